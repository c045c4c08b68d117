/*
 * Tests the document import and export helpers against a fake documents provider that is
 * registered in the Robolectric package manager under com.example.documents. Each test first
 * writes real files into the provider's folder, or into the app's files folder for exports. It
 * then calls DocumentPathResolver with document or tree URIs for that authority and checks the
 * bytes that land in the cache or in the provider folder. The registerProvider setup must run
 * before each test so that content resolver calls for the authority reach a live Provider
 * instance.
 */
package com.belsaria.weducmobile.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentPathResolverTest {
    private static final String AUTHORITY = "com.example.documents";
    private static final byte[] HELLO = "hello".getBytes(StandardCharsets.UTF_8);

    /**
     * Stand-in for a picker's documents provider, another app on the phone: documents are the
     * files of one folder, named by their ids.
     */
    public static class Provider extends ContentProvider {
        /**
         * Both the tests and the provider call this, so files written here by a test are exactly
         * what the provider serves. mkdirs is harmless when the folder already exists.
         */
        static File folder(android.content.Context context) {
            File folder = new File(context.getFilesDir(), "provider");
            folder.mkdirs();
            return folder;
        }

        private File file(Uri uri) {
            return new File(folder(getContext()), uri.getLastPathSegment());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the projection and selection and always returns one row. SIZE is the file
         * length, so empty.txt reports 0 and big.bin reports 33,554,433.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {file(uri).getName(), file(uri).length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns "r" into read-only and "w" into write-only with create and truncate,
            // so an export's write open makes the target file.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * Answers every call, whatever the method, as a document creation. The new document's id
         * is the requested display name and the MIME type is ignored, so the created URI points at
         * a file of that name in the folder.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(
                    parent, extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private File documents;

    /**
     * The intent filter for PROVIDER_INTERFACE makes the package manager list this authority as a
     * documents provider, which DocumentsContract checks before treating a URI as a document URI.
     */
    @Before
    public void registerProvider() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.packageName = AUTHORITY;
        info.name = Provider.class.getName();
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(
                new ComponentName(AUTHORITY, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        // Creates and attaches the provider under info, so resolver queries, opens and calls for
        // AUTHORITY are routed to it.
        Robolectric.buildContentProvider(Provider.class).create(info);
        documents = Provider.folder(app);
    }

    private String importDocument(String name) {
        return DocumentPathResolver.getDocumentFromURI(app, DocumentsContract.buildDocumentUri(AUTHORITY, name));
    }

    @Test
    public void importCopiesTheDocumentIntoTheCache() throws Exception {
        Files.write(new File(documents, "notes.txt").toPath(), HELLO);

        String path = importDocument("notes.txt");

        assertEquals(new File(app.getCacheDir(), "notes.txt").getAbsolutePath(), path);
        assertArrayEquals(HELLO, Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * 32 * 1024 * 1024 + 1 is one byte past 32 MiB; setLength reaches that size without writing
     * the content.
     */
    @Test
    public void importRefusesEmptyOversizedAndNonDocumentUris() throws Exception {
        new File(documents, "empty.txt").createNewFile();
        try (RandomAccessFile big = new RandomAccessFile(new File(documents, "big.bin"), "rw")) {
            big.setLength(32 * 1024 * 1024 + 1);
        }
        File plain = new File(documents, "plain.txt");
        Files.write(plain.toPath(), HELLO);

        assertNull(importDocument("empty.txt"));
        assertNull(importDocument("big.bin"));
        assertNull(DocumentPathResolver.getDocumentFromURI(app, Uri.fromFile(plain)));
    }

    @Test
    public void exportCopiesEachFileIntoTheTree() throws Exception {
        File a = new File(app.getFilesDir(), "a.txt");
        File b = new File(app.getFilesDir(), "b.pdf");
        Files.write(a.toPath(), HELLO);
        Files.write(b.toPath(), new byte[] {1, 2, 3});
        // Builds a tree URI whose root document id is "root". Each created child resolves to a
        // file named after its display name.
        String tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root").toString();

        assertTrue(DocumentPathResolver.writeItems(app, tree, new String[] {a.getPath(), b.getPath()}));

        assertArrayEquals(HELLO, Files.readAllBytes(new File(documents, "a.txt").toPath()));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(documents, "b.pdf").toPath()));
        // A null tree gives false. So does a source path that does not exist, even though the tree
        // is valid.
        assertFalse(DocumentPathResolver.writeItems(app, null, new String[] {a.getPath()}));
        assertFalse(DocumentPathResolver.writeItems(app, tree, new String[] {app.getFilesDir() + "/missing.txt"}));
    }
}
