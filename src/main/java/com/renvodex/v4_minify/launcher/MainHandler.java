/*
 * Bound to the main looper, so messages that ExtractTask posts from its own thread are handled on
 * the UI thread, in the order they were sent. Both cases use MainActivity's static progressDialog,
 * which must exist before the first message arrives.
 */
package com.renvodex.v4_minify.launcher;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renvodex.MainActivity;

/**
 * Carries the extraction thread's steps to the UI thread: shows the progress dialog when the work
 * starts, and when it is done dismisses it and starts the game's entry activity.
 */
public class MainHandler extends Handler {

    public static final int SHOW_PROGRESS = 0;
    public static final int FINISH = 1;

    private final MainActivity activity;

    public MainHandler(MainActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Other what values are ignored.
        switch (msg.what) {
            case SHOW_PROGRESS:
                MainActivity.progressDialog.show();
                break;
            case FINISH:
                MainActivity.progressDialog.dismiss();
                // The target comes from MainActivity's static package and entry names.
                activity.startComponent(new String[]{MainActivity.packageName, MainActivity.enterName});
                break;
        }
    }
}
