// Stand-in for the Firebase C++ SDK's Java ListenerService, which no registry serves. The real
// one hands each message on to the native app, which is not part of this project; this one is
// the real FirebaseMessagingService and nothing more.
package com.google.firebase.messaging.cpp;

import com.google.firebase.messaging.FirebaseMessagingService;

public class ListenerService extends FirebaseMessagingService {
}
