/*
 * Does the launcher's file work off the UI thread and reports through activity.handler.
 * SHOW_PROGRESS goes out before any copying, and FINISH only after both copies return, so the game
 * starts only once its files are in place.
 */
package com.renvodex.v4_minify.launcher;

import com.renvodex.MainActivity;

/**
 * The launcher's work, run on its own thread: unpacks the first-launch data packs and restores the
 * OBB data pack, with the progress dialog showing meanwhile, then has the game started.
 */
public class ExtractTask implements Runnable {

    private final MainActivity activity;

    public ExtractTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // This is sent as a Handler message because dialogs must be shown from the UI thread.
        activity.handler.sendEmptyMessage(MainHandler.SHOW_PROGRESS);
        MainActivity.extractInitialData(activity);
        // The asset folder obb/ is copied into the app's OBB folder; files already there are kept,
        // so only a missing or deleted pack is restored.
        MainActivity.copyAssets(activity, "obb", activity.getObbDir().getPath(), false, false);
        activity.handler.sendEmptyMessage(MainHandler.FINISH);
    }
}
