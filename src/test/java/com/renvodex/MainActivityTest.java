/*
 * Robolectric tests of the launcher: a full launch from the permission grant to the game's start,
 * the fullscreen layout listener, first-launch unpacking, and the asset copy helpers. Two pieces
 * of state outlive each test: MainActivity's static permissions, reset before each test, and the
 * app's data folder, deleted before and after each one. The expected file contents come from the
 * app's assets and the test class path, so changing those packs means changing the strings here.
 */
package com.renvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import com.mirovik.border.patrol.police.simulator.BuildConfig;
import com.mirovik.border.patrol.police.simulator.GameActivity;
import com.renvodex.v4_minify.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Comparator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String PACKAGE = BuildConfig.APPLICATION_ID;
    /**
     * The launch and layout tests compare the whole flag value, so one extra or missing flag fails
     * them.
     */
    static final int FULLSCREEN_FLAGS = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The tests expect the app's files under this absolute path. It lies outside TemporaryFolder,
     * so only removeDataDir clears it between tests.
     */
    private final File dataDir = new File("/data/data/" + PACKAGE);
    private final Context context = RuntimeEnvironment.getApplication();

    /** The device has its shared storage mounted, as a phone has. */
    static void mountSharedStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers a throwaway folder as the external storage root, so shared-storage paths
        // resolve into it.
        ShadowEnvironment.addExternalDir(RuntimeEnvironment.getTempDirectory().create("emulated").toString());
    }

    @Before
    public void setUp() throws IOException {
        // The activity fills this static array; clearing it keeps one test's value from reaching
        // the next.
        MainActivity.permissions = null;
        mountSharedStorage();
        removeDataDir();
    }

    @After
    public void removeDataDir() throws IOException {
        if (dataDir.exists()) {
            try (var paths = Files.walk(dataDir.toPath())) {
                // Reverse order puts each folder's contents ahead of the folder itself, so every
                // folder is already empty when File.delete reaches it, as that call needs.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** Job 1, and the start command: the launcher as Android starts it, up to the game. */
    @Test
    public void launch() throws Exception {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(PACKAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Window window = activity.getWindow();
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals(0, window.getStatusBarColor());
        assertEquals(FULLSCREEN_FLAGS, window.getDecorView().getSystemUiVisibility());
        assertTrue(CommonUtils.contentView.getPaddingTop() > 0);
        // onCreate is expected to ask for permissions with request code 0x200, the code answered
        // below.
        assertEquals(0x200, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Drops anything started during setup, so the wait below sees only the start that follows
        // the answer.
        shadowOf(activity).clearNextStartedActivities();

        shadowOf((Application) context).grantPermissions(MainActivity.permissions);
        // A fresh int array is all zeros, which is PERMISSION_GRANTED, with one entry per
        // permission.
        activity.onRequestPermissionsResult(0x200, MainActivity.permissions, new int[MainActivity.permissions.length]);
        // The unpacking runs on another thread, so the test has to wait for the start.
        Intent game = awaitStartedActivity(activity);
        System.out.println("Game entry activity started: " + game.getComponent().flattenToString());

        assertEquals(PACKAGE, game.getComponent().getPackageName());
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());
        assertSame(MainActivity.progressDialog, ShadowDialog.getLatestDialog());
        assertFalse(MainActivity.progressDialog.isShowing());
        assertFalse(shadowOf(MainActivity.progressDialog).isCancelable());
        // Both files exist only if the first-launch packs and the obb asset folder were copied
        // before the game started.
        assertEquals("slot 1: stage 3\n", read(new File(dataDir, "save/slot1.txt")));
        assertEquals("obb data pack\n", read(new File(activity.getObbDir(), "main.obb")));
    }

    /**
     * Polls up to 1000 rounds, 10 ms apart, for about 10 s in all. Each round runs the main
     * looper's queued messages, where FINISH is handled, and then checks for a started activity.
     */
    static Intent awaitStartedActivity(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the game's entry activity was not started");
    }

    @Test
    public void layoutChangesPutFullscreenBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decorView = activity.getWindow().getDecorView();
        // Clearing every flag and setting the height to 1 makes both of the listener's corrections
        // necessary.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        CommonUtils.contentLayoutParams.height = 1;

        // Fires the registered listeners directly, as a layout pass would.
        CommonUtils.contentView.getViewTreeObserver().dispatchOnGlobalLayout();

        assertEquals(FULLSCREEN_FLAGS, decorView.getSystemUiVisibility());
        Rect frame = new Rect();
        CommonUtils.contentView.getWindowVisibleDisplayFrame(frame);
        // The test expects frame.bottom rather than frame.height(), which is the fullscreen case.
        assertEquals(frame.bottom, CommonUtils.contentLayoutParams.height);
        assertTrue(CommonUtils.contentView.isLayoutRequested());
    }

    @Test
    public void firstLaunchPacksAreUnpackedOnlyOnce() throws IOException {
        // A failed unpacking is tried again on the next launch.
        File stray = new File(dataDir, "save");
        // A plain file named save blocks the folder the pack needs, so this unpacking fails.
        write(stray, "not a folder");
        MainActivity.extractInitialData(context);
        // The savegame flag notfirst marks success, and it stays unset after a failure.
        assertFalse(context.getSharedPreferences("savegame", 0).getBoolean("notfirst", false));
        assertTrue(stray.delete());

        MainActivity.extractInitialData(context);

        assertTrue(context.getSharedPreferences("savegame", 0).getBoolean("notfirst", false));
        File slot = new File(dataDir, "save/slot1.txt");
        assertTrue(slot.isFile());
        assertTrue(new File(dataDir, "data/config.txt").isFile());
        // The packs also fill the app's folder in shared storage.
        assertEquals("external data\n", read(new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + PACKAGE + "/files/ext.txt")));

        assertTrue(slot.delete());
        // With notfirst set, nothing is unpacked again, so the deleted slot file stays gone.
        MainActivity.extractInitialData(context);
        assertFalse(slot.exists());
    }

    @Test
    public void unzipKeepsExistingFilesUnlessOverriding() throws IOException {
        File dir = temp.getRoot();
        File config = new File(dir, "data/config.txt");
        write(config, "old");

        // Without override, an existing file is kept while missing ones are still written.
        MainActivity.unzipAsset(context, "data.zip", dir.getPath(), false);
        assertEquals("old", read(config));
        assertEquals("game library\n", read(new File(dir, "lib/libgame.so")));

        MainActivity.unzipAsset(context, "data.zip", dir.getPath(), true);
        assertEquals("quality=high\n", read(config));
        // An overwritten file takes the zip entry's stored time as its modification time.
        assertEquals(entryTime("data.zip", "data/config.txt"), config.lastModified());

        // The app's own lib/ folder is never overwritten.
        File lib = new File(dataDir, "lib/libgame.so");
        write(lib, "old");
        // Even with override, the existing file under lib/ is kept while data/ is still written.
        MainActivity.unzipAsset(context, "data.zip", dataDir.getPath(), true);
        assertEquals("old", read(lib));
        assertEquals("quality=high\n", read(new File(dataDir, "data/config.txt")));

        // Not in the apk's assets: found on the class path.
        MainActivity.unzipAsset(context, "classpath.save", dir.getPath(), true);
        assertEquals("slot 1: stage 3\n", read(new File(dir, "save/slot1.txt")));
    }

    @Test
    public void copyAssetsKeepsOrDropsThePathsFirstSegment() throws IOException {
        File dir = temp.getRoot();
        // A fourth argument of true keeps the asset path's first segment, giving obb/main.obb
        // under the target.
        MainActivity.copyAssets(context, "obb", dir.getPath(), true, false);
        assertEquals("obb data pack\n", read(new File(dir, "obb/main.obb")));

        File obb = new File(dir, "main.obb");
        write(obb, "old");
        // With false the obb/ segment is dropped, so the file lands at the target root. The last
        // argument is override, which is off here, so the old file stays.
        MainActivity.copyAssets(context, "obb/main.obb", dir.getPath(), false, false);
        assertEquals("old", read(obb));
        MainActivity.copyAssets(context, "obb/main.obb", dir.getPath(), false, true);
        assertEquals("obb data pack\n", read(obb));

        dataDir.mkdirs();
        // Once copied into the app's data folder, the file is expected to be executable by its
        // owner and neither writable nor executable by others.
        MainActivity.copyAssets(context, "obb/main.obb", dataDir.getPath(), false, false);
        Set<PosixFilePermission> perms = Files.getPosixFilePermissions(new File(dataDir, "main.obb").toPath());
        assertTrue(perms.contains(PosixFilePermission.OWNER_EXECUTE));
        assertFalse(perms.contains(PosixFilePermission.OTHERS_WRITE) || perms.contains(PosixFilePermission.OTHERS_EXECUTE));
    }

    /**
     * Scans the zip asset entry by entry for an exact name match and returns that entry's stored
     * time in milliseconds, the value unzipAsset is expected to give the extracted file.
     */
    private long entryTime(String asset, String name) throws IOException {
        try (InputStream in = context.getAssets().open(asset); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals(name)) {
                    return entry.getTime();
                }
            }
        }
        throw new AssertionError(name + " not in " + asset);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
