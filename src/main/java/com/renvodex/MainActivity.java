/*
 * Runs a launcher screen that secures storage access and then unpacks bundled data before handing
 * off. onCreate styles the window as full-screen immersive, builds the shared progress dialog and
 * calls checkStoragePermissions. On Android 11+ that method goes through ensureTreeAccess, then
 * re-enters itself for the runtime permission check. Results come back through
 * onRequestPermissionsResult or onActivityResult and end in initAndStart or in process exit.
 * initAndStart reads launch metadata into static fields and starts ExtractTask on a background
 * thread. The static helpers unzipAsset, extractInitialData and copyAssets copy APK assets to
 * disk, finding each asset through AssetManager, then the class loader, then the APK file itself.
 */
package com.renvodex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.renvodex.v4_minify.util.CommonUtils;
import com.renvodex.v4_minify.util.DocumentNode;
import com.renvodex.v4_minify.launcher.ExtractTask;
import com.renvodex.v4_minify.launcher.GlobalLayoutListener;
import com.renvodex.v4_minify.launcher.MainHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class MainActivity extends Activity {

    /**
     * Tag for the log line that initAndStart writes when its metadata lookup throws.
     */
    public static String logTag = "by_ABC";
    /**
     * Single shared dialog built by setupProgressDialog; being static, it is replaced each time an
     * instance of this activity runs onCreate.
     */
    public static ProgressDialog progressDialog;
    /**
     * These three are filled by initAndStart; enterName stays null when the activity has no
     * enter_name meta-data entry.
     */
    public static String packageName;
    public static String enterName;
    public static ActivityInfo activityInfo;

    /**
     * Document tree URI for the Android/data folder on primary external storage, used by
     * ensureTreeAccess when savePathMode is not 1; onActivityResult declares a local of the same
     * name that shadows it.
     */
    public static String treeUri = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata";
    /**
     * targetSdk and permissions are computed on the first checkStoragePermissions call and then
     * reused, because the null check there skips recomputation; being static, they persist across
     * instances in the same process.
     */
    public static int targetSdk;
    public static String[] permissions;

    public Handler handler = new MainHandler(this);

    /**
     * Checks whether this app's folder is reachable through the Android/data tree grant;
     * if not, asks the user to grant access to that tree.
     */
    public boolean ensureTreeAccess(Activity context, int requestCode, int savePathMode) {
        // getExternalFilesDir creates the app's external files directory when needed; mode 1 then
        // reports success without looking at the document tree.
        if (savePathMode == 1) {
            context.getObbDir();
            context.getExternalFilesDir(null);
            return true;
        } else {
            Uri uri = Uri.parse(treeUri);
            DocumentNode treeNode = DocumentNode.fromTreeUri(context, uri);
            String targetName = context.getPackageName();
            boolean success = false;
            Uri rootUri = treeNode.uri;

            // Children of the tree root are listed by querying only their document IDs and turning
            // each ID into a document URI under the same tree grant.
            ContentResolver resolver = treeNode.context.getContentResolver();
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(rootUri,
                    DocumentsContract.getDocumentId(rootUri));

            final List<Uri> results = new ArrayList<>();
            Cursor c = null;
            try {
                c = resolver.query(childrenUri, new String[] {
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID
                }, null, null, null);
                while (c.moveToNext()) {
                    final String documentId = c.getString(0);
                    final Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(rootUri, documentId);
                    results.add(documentUri);
                }
            } catch (Exception e) {
                // A failed query, including a null cursor, is only logged; results then stay
                // empty, no child matches, and the folder picker is launched.
                Log.w("DocumentFile", "Failed query: " + e);
            } finally {
                CommonUtils.closeQuietly(c);
            }
            Uri[] childUris = results.toArray(new Uri[results.size()]);

            DocumentNode[] children = new DocumentNode[childUris.length];
            for (int i=0;i<childUris.length;i++) {
                children[i] = new DocumentNode(treeNode, treeNode.context, childUris[i]);
            }
            // Children are matched by display name, and the first one equal to the package name
            // ends the search; a child whose name cannot be read keeps a null name and never
            // matches.
            for (DocumentNode childNode : children) {
                String displayName = null;
                Uri itemUri = childNode.uri;
                ContentResolver resolver1 = childNode.context.getContentResolver();
                Cursor cursor = null;
                try {
                    cursor = resolver1.query(itemUri, new String[] {
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME
                    }, null, null, null);
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        displayName = cursor.getString(0);
                    }
                } catch (Exception e) {
                    Log.w("DocumentFile", "Failed query: " + e);
                } finally {
                    CommonUtils.closeQuietly(cursor);
                }
                if (targetName.equals(displayName)) {
                    success = true;
                    break;
                }
            }
            if (!success) {
                // Without a match, the system folder picker is opened with read, write,
                // persistable and prefix grants; its answer returns to onActivityResult under
                // requestCode, and false tells the caller to wait for it.
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                // EXTRA_INITIAL_URI exists only from Android 8.0 (API 26), so older systems open
                // the picker at its default location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, treeNode.uri);
                }
                context.startActivityForResult(intent, requestCode);
                Toast.makeText(context, "安卓11及以上系统需授权使用这个文件夹", Toast.LENGTH_LONG).show();
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes are handled only on Android 11 (API 30) and later; on older systems
        // only the super call runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // For 0x200, all-files access decides the path: with it, setup continues through mode
            // 1 and the runtime check at Q; without it, a message is shown and the process exits.
            if (requestCode == 0x200) {
                if (Environment.isExternalStorageManager()) {
                    if (ensureTreeAccess(this, 0x400, 1)) {
                        checkStoragePermissions(Build.VERSION_CODES.Q);
                    }
                } else {
                    Toast.makeText(this, "没有获得所有文件的管理权限(11.0+)", Toast.LENGTH_LONG).show();
                    System.exit(0);
                }
            } else if (requestCode == 0x400) {
                // For 0x400, the picked tree's grant is persisted so it survives restarts, a
                // directory named after the package is created under it, and setup resumes at Q;
                // any failure, including a missing result Intent, shows a message and exits.
                try {
                    Uri treeUri = data.getData();
                    if (treeUri != null) {
                        // Only the read and write bits of the returned flags are passed, since
                        // takePersistableUriPermission accepts only those modes.
                        getContentResolver().takePersistableUriPermission(treeUri,
                                data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                        DocumentNode treeNode = DocumentNode.fromTreeUri(this, treeUri);
                        String targetName = getPackageName();
                        Uri rootUri = treeNode.uri;
                        DocumentsContract.createDocument(treeNode.context.getContentResolver(),
                                rootUri, "vnd.android.document/directory", targetName);
                        // Passing Q (29) skips the Android 11 tree step and goes straight to the
                        // runtime permission check.
                        checkStoragePermissions(Build.VERSION_CODES.Q);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "没有获得data权限(11.0+)", Toast.LENGTH_LONG).show();
                    System.exit(0);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before any content is set, so it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // From Lollipop the system draws the status bar transparent; older versions get a
        // transparent view, sized to the status bar height, added to the decor view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
            View statusBarView = new View(this);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    CommonUtils.getStatusBarHeight(this, false));
            statusBarView.setBackgroundColor(Color.TRANSPARENT);
            decorView.addView(statusBarView, layoutParams);
        }

        // The layout extends under the status bar, which is why the content view is padded by the
        // status bar height below.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        CommonUtils.contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        CommonUtils.contentView.setPadding(0, CommonUtils.getStatusBarHeight(this, false), 0, 0);
        // The listener receives the same flag set and runs on every global layout of the content
        // view.
        CommonUtils.contentView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(this, true,
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
        // The content view's layout params are saved to CommonUtils after the padding is applied.
        CommonUtils.contentLayoutParams = CommonUtils.contentView.getLayoutParams();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setupProgressDialog();

        // Startup goes on only through checkStoragePermissions, which ends in initAndStart or in a
        // permission request.
        checkStoragePermissions(Build.VERSION.SDK_INT);
    }

    public static void extractInitialData(Context context) {
        // The notfirst flag in the savegame preferences marks a completed first-run unpack; once
        // it is set, this method does nothing.
        SharedPreferences savedataInfo = context.getSharedPreferences("savegame", Context.MODE_PRIVATE);
        boolean notFirst = savedataInfo.getBoolean("notfirst", false);
        if (!notFirst) {
            String savedataPath = "/data/data/" + context.getPackageName();
            // Three archives go to the app's internal data directory and two go to its folder
            // under Android/data on external storage.
            boolean unpacked = unzipAsset(context, "ty.save", savedataPath, true);
            // &= evaluates its right side every time, so each archive is attempted even after an
            // earlier one fails; unpacked ends true only if all five calls return true, and a
            // missing asset returns true.
            unpacked &= unzipAsset(context, "data.save", savedataPath, true);
            unpacked &= unzipAsset(context, "data.zip", savedataPath, true);
            savedataPath = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName();
            unpacked &= unzipAsset(context, "extdata.save", savedataPath, true);
            unpacked &= unzipAsset(context, "extdata.zip", savedataPath, true);
            // The flag is committed only once every archive is unpacked, so a failed or
            // interrupted extraction is tried again on the next launch.
            if (unpacked) {
                // commit writes the preference synchronously before the method returns.
                savedataInfo.edit().putBoolean("notfirst", true).commit();
            }
        }
    }

    /** Returns false when unpacking failed; a missing asset counts as done. */
    public static boolean unzipAsset(Context context, String zipFile, String targetDir, boolean isOverride) {
        // A trailing separator is ensured because entry names are appended directly; for example
        // /data/data/pkg becomes /data/data/pkg/, so entry a/b.dat maps to /data/data/pkg/a/b.dat.
        if (!targetDir.endsWith(File.separator)){
            targetDir += File.separator;
        }

        File targetDirFile = new File(targetDir);
        if (!targetDirFile.exists()) {
            targetDirFile.mkdirs();
        }
        InputStream inputStream = null;
        ZipFile packageZip = null;
        try {
            // Asset lookup falls back in three steps: AssetManager, then the class loader resource
            // under assets/, then the entry read straight from the APK zip at
            // getPackageResourcePath.
            try {
                inputStream = context.getAssets().open(zipFile);
            } catch (IOException e) {
                inputStream = context.getClassLoader().getResourceAsStream("assets/" + zipFile);
                if (inputStream == null) {
                    packageZip = new ZipFile(context.getPackageResourcePath());
                    ZipEntry ze = packageZip.getEntry("assets/" + zipFile);
                    if (ze != null) {
                        inputStream = packageZip.getInputStream(ze);
                    }

                    // If no step yields a stream, the asset is treated as absent and the call
                    // succeeds, so callers need not know which archives are packaged.
                    if (inputStream == null) {
                        packageZip.close();
                        return true;
                    }
                }
            }

            // Reading stops for each entry when the ZipInputStream reports -1 at that entry's end;
            // getNextEntry then moves on, and reading resumes from the new entry.
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(zipInputStream);
            ZipEntry entry = zipInputStream.getNextEntry();
            // 1024 * 1024 = 1,048,576 bytes per read.
            int BUFFER = 1024 * 1024;
            byte[] buffer = new byte[BUFFER];

            while(entry != null) {
                // Directory entries are created with mkdir, which makes no parents; file entries
                // below create any missing parents themselves.
                if (entry.isDirectory()) {
                    File extractedFile = new File(targetDir + entry.getName());
                    if (!extractedFile.exists() || isOverride) {
                        extractedFile.mkdir();
                    }
                } else {
                    File extractedFile = new File(targetDir + entry.getName());
                    // An existing file is kept when isOverride is false, and always when it lies
                    // under the app's /data/data/<package>/lib/ folder; for example, with
                    // isOverride true, /data/data/<package>/lib/x.so is skipped while
                    // /data/data/<package>/files/x is rewritten.
                    if (extractedFile.exists() && (!isOverride || extractedFile.getPath().startsWith("/data/data/" + context.getPackageName() + "/lib/"))) {
                    } else {
                        (new File(extractedFile.getParent())).mkdirs();
                        FileOutputStream fileOutputStream = new FileOutputStream(extractedFile);
                        
                        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                        try {
                            int length;
                            while((length = bufferedInputStream.read(buffer)) > 0) {
                                bufferedOutputStream.write(buffer, 0, length);
                            }

                            bufferedOutputStream.flush();
                        } finally {
                            bufferedOutputStream.close();
                            fileOutputStream.close();
                        }
                        // The extracted file takes the modification time stored in the entry.
                        extractedFile.setLastModified(entry.getTime());
                    }
                }

                entry = zipInputStream.getNextEntry();
            }

            bufferedInputStream.close();
            zipInputStream.close();
            inputStream.close();
            if (packageZip != null) {
                packageZip.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            CommonUtils.closeQuietly(inputStream);
            CommonUtils.closeQuietly(packageZip);
        }
    }


    /**
     * Copies one asset file, or an asset directory recursively, to disk; errors are printed, not
     * thrown.
     */
    public static void copyAssets(Context context, String assetPath, String targetDir, boolean isExtract, boolean isOverride) {
        try {
            String fileName = "";
            // For the target path, isExtract keeps the whole asset path under targetDir; otherwise
            // the first path segment is dropped, and a path with no / maps to targetDir itself.
            // For example, assetPath game/data/a.bin with targetDir /x gives /x/game/data/a.bin
            // when extracting and /x/data/a.bin otherwise.
            if (isExtract) {
                fileName = targetDir + (targetDir.endsWith(File.separator)?"":File.separator) + assetPath;
            } else {
                if (!assetPath.contains("/")) {
                    fileName = targetDir;
                } else {
                    fileName = targetDir + (targetDir.endsWith(File.separator)?"":File.separator) +
                            assetPath.substring(assetPath.indexOf("/")+1);
                }
            }
            // A non-empty listing means a directory: it is created, and each child is copied by
            // recursion with the same targetDir, so each child's path comes from its full asset
            // path; an empty listing is handled as a file.
            String assets[] = context.getAssets().list(assetPath);
            if (assets.length > 0) {
                new File(fileName).mkdirs();
                for (String asset : assets){
                    copyAssets(context, assetPath + "/" + asset, targetDir, isExtract, isOverride);
                }
            } else {
                File file = new File(fileName);
                if (!isOverride && file.exists()) {
                    return;
                }
                File targetDirFile = new File(targetDir);
                // With isExtract, targetDir itself is created; otherwise only targetDir's parent
                // is, as a single-file copy writes to targetDir itself.
                if (isExtract) targetDirFile.mkdirs();
                else {
                    new File(targetDirFile.getParent()).mkdirs();
                }
                InputStream inputStream = null;
                ZipFile packageZip = null;
                try {
                    // The same three-step lookup as in unzipAsset is used; a missing asset returns
                    // with nothing written.
                    inputStream = context.getAssets().open(assetPath);
                } catch (IOException e) {
                    inputStream = context.getClassLoader().getResourceAsStream("assets/" + assetPath);
                    if (inputStream == null) {
                        packageZip = new ZipFile(context.getPackageResourcePath());
                        ZipEntry ze = packageZip.getEntry("assets/" + assetPath);
                        if (ze != null) {
                            inputStream = packageZip.getInputStream(ze);
                        }
                        if (inputStream == null) {
                            packageZip.close();
                            return;
                        }
                    }
                }

                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(file);
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                    int BUFFER = 1024 * 1024;
                    int length;
                    byte[] buffer = new byte[BUFFER];
                    while((length = bufferedInputStream.read(buffer)) > 0) {
                        bufferedOutputStream.write(buffer, 0, length);
                    }
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                    fileOutputStream.close();
                    bufferedInputStream.close();
                    inputStream.close();
                    if (packageZip != null) {
                        packageZip.close();
                    }
                } catch (IOException e) {
                    // A partly written file is removed, so a later copy that keeps existing files
                    // writes it again.
                    file.delete();
                    throw e;
                } finally {
                    CommonUtils.closeQuietly(fileOutputStream);
                    CommonUtils.closeQuietly(inputStream);
                    CommonUtils.closeQuietly(packageZip);
                }
                // Permission bits are changed only for targets under /data/.
                if (targetDir.startsWith("/data/")) {
                    // Passing true for ownerOnly grants read, write and execute to this app's uid
                    // alone.
                    file.setReadable(true, true);
                    file.setWritable(true, true);
                    file.setExecutable(true, true);
                }
            }
        } catch (Exception e) {
            // Every failure, including a rethrown copy error, ends here and is only printed; in a
            // recursive copy, one failing child does not stop its siblings.
            e.printStackTrace();
        }
    }

    public void initAndStart() {
        try {
            packageName = getPackageName();
            // GET_META_DATA is needed for activityInfo.metaData to be filled; when the activity
            // has no meta-data at all, the access throws and is only logged.
            activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            enterName = activityInfo.metaData.getString("enter_name");
        } catch (Exception e) {
            Log.e(logTag, e.toString());
        }
        // ExtractTask is started even when the lookups above failed.
        new Thread(new ExtractTask(this)).start();
    }

    public void checkStoragePermissions(int sdkVersion) {
        if (permissions == null) {
            ApplicationInfo applicationInfo = getApplicationInfo();
            targetSdk = applicationInfo.targetSdkVersion;

            // Media permissions are chosen only when both the device and the app's target are
            // Android 13 (API 33) or later; otherwise the older read/write storage pair is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    targetSdk >= Build.VERSION_CODES.TIRAMISU) {
                permissions = new String[]{
                        "android.permission.READ_MEDIA_AUDIO",
                        "android.permission.READ_MEDIA_IMAGES",
                        "android.permission.READ_MEDIA_VIDEO",
                };
            }else {
                permissions = new String[]{
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                };
            }
        }

        // On Android 11 (API 30) and later, mode 1 of ensureTreeAccess always returns true. This
        // re-enters with Q (29), which is below R, so the runtime permission check below runs next.
        if (sdkVersion >= Build.VERSION_CODES.R) {
            if (ensureTreeAccess(this, 0x400, 1)) {
                checkStoragePermissions(Build.VERSION_CODES.Q);
            }
            return;
        }

        boolean granted = true;
        // Runtime checks apply only when both the device and the target are at least Android 6.0
        // (API 23); below that, the permissions count as granted. PERMISSION_GRANTED is 0 and a
        // denial is -1, so the sum is 0 only when every permission is held; for example, three
        // permissions with one denied give -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && targetSdk >= Build.VERSION_CODES.M) {
            int permissionResult = 0;
            for (int i=0;i<permissions.length;i++) {
                permissionResult += checkPermission(permissions[i], android.os.Process.myPid(), android.os.Process.myUid());
            }
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            initAndStart();
        } else {
            // The answer arrives in onRequestPermissionsResult under 0x200.
            requestPermissions(permissions, 0x200);
        }
    }

    public void startComponent(String[] component) {
        Intent intent = new Intent();
        // component[0] is the package name and component[1] is the class name. finish() removes
        // this launcher from the back stack.
        intent.setComponent(new ComponentName(component[0], component[1]));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    public void setupProgressDialog() {
        // Builds the shared progressDialog with a light device theme, a spinner and fixed title
        // and message text; this method does not call show().
        progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setTitle("解压数据包中，请耐心等待...");
        String message = "1、高速解压算法，每秒几百MB解压速度\n";
        message += "2、智能检查新版数据包是否被手机管家或玩家误删除\n";
        message += "3、直装版形式，一步到位，无需安装器再次安装，我的百倍用心，愿您10分满意";
        progressDialog.setMessage(message);
        // The dialog cannot be dismissed with Back while extraction runs.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 0x200) {
            // The current state of each requested permission is read again rather than taken from
            // grantResults, and summed as in checkStoragePermissions; an empty permissions array
            // sums to 0 and leads to initAndStart, while any denial shows a message and exits the
            // process.
            int permissionResult = 0;
            for (int i=0;i<permissions.length;i++) {
                permissionResult += checkPermission(permissions[i], android.os.Process.myPid(), android.os.Process.myUid());
            }
            if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                initAndStart();
            } else {
                Toast.makeText(this, "缺少所需权限", Toast.LENGTH_LONG).show();
                System.exit(0);
            }
        }
    }

}
