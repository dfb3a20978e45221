/*
 * Tests ensureTreeAccess and the activity's handling of the document-tree grant on Android/data.
 * StorageProvider is registered under the external-storage authority, so the launcher's queries
 * and document creation reach it. setUp marks the launch as not the first and builds the activity,
 * whose onCreate leaves a permission request pending. Each test that needs a tree installs the
 * provider with the package folders it should list.
 */
package com.renvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 and 8: access to Android/data through the granted document tree. */
@RunWith(RobolectricTestRunner.class)
public class TreeAccessTest {

    /**
     * The document ID of Android/data on primary storage; listed children and created documents
     * get IDs under it.
     */
    static final String AUTHORITY = "com.android.externalstorage.documents";
    static final String DATA_ID = "primary:Android/data";

    /** The system's external-storage documents provider, holding the folders of Android/data. */
    public static class StorageProvider extends ContentProvider {
        /**
         * These are static so the tests can fill and read them from outside; onCreate clears both,
         * so each install starts empty.
         */
        static final List<String> children = new ArrayList<>();
        static final List<String> created = new ArrayList<>();

        @Override
        public boolean onCreate() {
            children.clear();
            created.clear();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Rows carry one value, so a query must ask for a single column; MatrixCursor rejects
            // a row whose length differs from the projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            // A children query lists one ID per folder. Any other query gives the last segment of
            // the document ID, e.g. primary:Android/data/com.other.game gives com.other.game.
            if (uri.getPath().endsWith("/children")) {
                for (String name : children) {
                    cursor.addRow(new Object[] {DATA_ID + "/" + name});
                }
            } else {
                String id = DocumentsContract.getDocumentId(uri);
                cursor.addRow(new Object[] {id.substring(id.lastIndexOf('/') + 1)});
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // DocumentsContract.createDocument reaches the provider through call and reads the new
            // document's URI from the uri key. The method name is not checked, so every call
            // records a name.
            String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            created.add(name);
            Bundle out = new Bundle();
            out.putParcelable("uri", DocumentsContract.buildDocumentUri(AUTHORITY, DATA_ID + "/" + name));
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
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private MainActivity activity;

    @Before
    public void setUp() {
        MainActivity.permissions = null;
        MainActivityTest.mountSharedStorage();
        // Not the first launch: a launch that goes on to the game unpacks nothing.
        RuntimeEnvironment.getApplication().getSharedPreferences("savegame", 0).edit()
                .putBoolean("notfirst", true).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clearNextStartedActivities();
    }

    private void installProvider(String... folders) {
        // create runs onCreate, which empties the lists before the folders are added.
        Robolectric.buildContentProvider(StorageProvider.class).create(AUTHORITY);
        for (String folder : folders) {
            StorageProvider.children.add(folder);
        }
    }

    @Test
    public void packageFolderInTheTreeGivesAccess() {
        // The tree lists the app's own folder among others, so access counts as present and no
        // picker starts.
        installProvider("com.other.game", activity.getPackageName());

        assertTrue(activity.ensureTreeAccess(activity, 0x400, 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void missingFolderOrFailedQueryOpensThePicker() {
        // No provider answers: the query fails.
        assertFalse(activity.ensureTreeAccess(activity, 0x400, 0));
        assertPickerStarted();

        // A provider now answers, but its list lacks this app's folder.
        installProvider("com.other.game");
        assertFalse(activity.ensureTreeAccess(activity, 0x400, 0));
        assertPickerStarted();
    }

    private void assertPickerStarted() {
        // The picker is expected to start for result 0x400 as ACTION_OPEN_DOCUMENT_TREE, opening
        // at Android/data inside MainActivity.treeUri, with read, write, persistable and prefix
        // grants, after a toast.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0x400, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(Uri.parse(MainActivity.treeUri), DATA_ID),
                picker.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
        assertEquals(grants, picker.intent.getFlags());
        assertEquals("安卓11及以上系统需授权使用这个文件夹", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modeOneMakesTheAppFolders() {
        File obb = activity.getObbDir();
        File files = activity.getExternalFilesDir(null);
        // Both app folders are removed first. Mode 1 is expected to make them again and report
        // access without any provider.
        assertTrue(obb.delete() && files.delete());

        assertTrue(activity.ensureTreeAccess(activity, 0x400, 1));
        assertTrue(obb.isDirectory() && files.isDirectory());
    }

    /**
     * onCreate's permission request is still pending, so Android answers each new one at once with
     * no permissions, which the launcher counts as granted: it goes on to the game.
     */
    @Test
    public void grantedAccessGoesOnToThePermissionCheck() throws InterruptedException {
        // The folder list is empty, so the app's folder has to be created.
        installProvider();
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, DATA_ID);
        Object firstRequest = shadowOf(activity).getLastRequestedPermission();
        Intent picked = new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // -1 is RESULT_OK.
        activity.onActivityResult(0x400, -1, picked);

        // The tree grant is expected to be kept as a persisted permission.
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        // The missing package folder is created once through the provider's call, named after the
        // package.
        assertEquals(List.of(activity.getPackageName()), StorageProvider.created);
        Object treeRequest = shadowOf(activity).getLastRequestedPermission();
        // A new request object shows that a fresh permission request was made after the grant.
        assertNotSame(firstRequest, treeRequest);
        MainActivityTest.awaitStartedActivity(activity);

        // The user turned on all-files access.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // Request code 0x200 with no data; another permission request and the game's start are
        // expected.
        activity.onActivityResult(0x200, -1, null);
        assertNotSame(treeRequest, shadowOf(activity).getLastRequestedPermission());
        MainActivityTest.awaitStartedActivity(activity);
    }
}
