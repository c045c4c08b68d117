// Stand-in for Qt for Android's QtActivity, which no registry serves. The real one loads the
// app's native Qt libraries and runs the Qt application inside this activity; the native app is
// not part of this project, so this is a plain Activity.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
