/*
 * Runs on each global layout pass of the view tree it is registered on, and undoes two kinds of
 * drift: system UI flags that were lost, and a content height that no longer matches the visible
 * frame. It resizes CommonUtils.contentView through the shared CommonUtils.contentLayoutParams, so
 * both statics must be set before the first pass.
 */
package com.renvodex.v4_minify.launcher;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.renvodex.v4_minify.util.CommonUtils;

/**
 * Keeps the window fullscreen: puts the system UI flags back when something cleared them, and fits
 * the content view's height to the visible display frame, e.g. while the soft keyboard shows.
 */
public class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final Activity activity;
    private final boolean fullscreen;
    private final int systemUiFlags;

    public GlobalLayoutListener(Activity activity, boolean fullscreen, int systemUiFlags) {
        this.activity = activity;
        this.fullscreen = fullscreen;
        this.systemUiFlags = systemUiFlags;
    }

    @Override
    public void onGlobalLayout() {
        View decorView = activity.getWindow().getDecorView();
        // A reset happens only when a wanted flag is missing; extra flags set elsewhere are left
        // as they are.
        if ((decorView.getSystemUiVisibility() & systemUiFlags) != systemUiFlags) {
            decorView.setSystemUiVisibility(systemUiFlags);
        }

        Rect frame = new Rect();
        // The frame excludes the keyboard and the system bars. For example, a frame from top 63 to
        // bottom 1920 gives 1920 when fullscreen and 1857 otherwise.
        CommonUtils.contentView.getWindowVisibleDisplayFrame(frame);
        // Fullscreen content starts at the top of the screen, under the status bar.
        int height = fullscreen ? frame.bottom : frame.height();
        // Checking first matters: requestLayout brings another global layout, which then finds the
        // height equal and stops.
        if (CommonUtils.contentLayoutParams.height != height) {
            CommonUtils.contentLayoutParams.height = height;
            CommonUtils.contentView.requestLayout();
        }
    }
}
