/*
 * Copies a document picked through the Storage Access Framework into the app's cache directory and
 * returns the copy's path, and writes local files into a document tree the user has granted.
 * getDocumentFromURI opens the document's stream and asks getDisplayNameWithinSizeLimit for its
 * display name. That helper returns a name only when the provider reports a size between 1 byte
 * and 32 MiB, and then the stream is copied into a cache file of that name. writeItems goes the
 * other way, creating one document under the tree for each local path and streaming the file's
 * bytes into it. Exceptions raised while copying are caught and reported as null or false.
 */
package com.belsaria.weducmobile.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DocumentPathResolver {

    /**
     * Returns the absolute path of the cached copy. It returns null when the Uri is not a document
     * Uri, the stream cannot be opened, the name lookup gives null (no size, or a size out of
     * range), or any step throws. An existing cache file with the same name is overwritten.
     */
    public static String getDocumentFromURI(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            try {
                InputStream input = context.getContentResolver().openInputStream(uri);

                if (input != null) {
                    String uriFileName = getDisplayNameWithinSizeLimit(context.getContentResolver(), uri);

                    if (uriFileName != null) {
                        // Only the last path segment is used so the copy stays inside the cache directory
                        File outFile = new File(context.getCacheDir(), new File(uriFileName).getName());
                        OutputStream out = new FileOutputStream(outFile);

                        // The buffer matches the 32 MiB cap that getDisplayNameWithinSizeLimit
                        // enforces: 1024 * 1024 * 32 = 33,554,432 bytes.
                        final int bufferSize = 1024 * 1024 * 32; //Set buffer to max filesize
                        byte[] buffer = new byte[bufferSize];

                        int count = 0;

                        // read returns -1 at end of stream, which ends the loop; each pass writes
                        // only the count actually read.
                        while ((count = input.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                        }

                        out.close();
                        input.close();

                        return outFile.getAbsolutePath();
                    }

                    // Closes the stream on the path where the document was rejected by size.
                    input.close();
                }
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Reads DISPLAY_NAME and SIZE from the provider's first row and returns the name only if SIZE
     * parses to a value from 1 to 33,554,432. For example, 5,000,000 returns the name, 40,000,000
     * returns null, and a null SIZE keeps "0" and returns null.
     */
    private static String getDisplayNameWithinSizeLimit(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        String uriFileName = null;
        String uriFileSize = "0";

        try {
            cursor = resolver.query(uri, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int displayNameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                if (displayNameIdx >= 0) {
                    uriFileName = cursor.getString(displayNameIdx);
                }

                int fileSizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE);

                // A null SIZE leaves the default "0", which the range check below rejects.
                if (!cursor.isNull(fileSizeIdx)) {
                    uriFileSize = cursor.getString(fileSizeIdx);
                }
            }
        } finally {
            // Closing in finally releases the cursor even when reading a column throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        //Maximum file size is 32MB
        int fileSize = Integer.parseInt(uriFileSize);
        final int maxSize = 1024 * 1024 * 32;

        if (fileSize <= 0 || fileSize > maxSize) {
            return null;
        }

        return uriFileName;
    }

    /**
     * Returns false as soon as one file fails, so documents for earlier files stay written.
     * Returns true when every file is copied, which includes an empty array.
     */
    public static boolean writeItems(Context context, String treeUri, String[] files) {
        if (treeUri == null) return false;

        Uri uri = Uri.parse(treeUri);
        DocumentFile dFile = DocumentFile.fromTreeUri(context, uri);

        for (String file : files) {
            try {
                // For "/data/x/report.pdf" the name is "report.pdf"; a path with no '/' gives
                // index -1 + 1 = 0, so the whole string is used.
                String fileName = file.substring(file.lastIndexOf('/') + 1);
                String extension = MimeTypeMap.getFileExtensionFromUrl(file);
                // An extension with no known mapping gives a null MIME type here.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                DocumentFile newFile = dFile.createFile(mimeType, fileName);

                InputStream input = context.getContentResolver().openInputStream(Uri.parse("file://" + file));
                OutputStream out = context.getContentResolver().openOutputStream(newFile.getUri());

                final int bufferSize = 1024 * 1024 * 32; //Set buffer to max filesize
                byte[] buffer = new byte[bufferSize];

                int count = 0;

                while ((count = input.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }

                input.close();
                out.flush();
                out.close();

            } catch (Exception e) {
                return false;
            }
        }

        return true;
    }
}
