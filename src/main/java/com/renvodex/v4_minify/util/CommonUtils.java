/*
 * Holds shared UI state and small helpers. contentView and contentLayoutParams are static and stay
 * null until some caller sets them, and GlobalLayoutListener reads and changes them on every
 * layout pass.
 */
package com.renvodex.v4_minify.util;

import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;

import java.io.Closeable;
import java.io.IOException;

public class CommonUtils {

    public static ViewGroup contentView;
    public static ViewGroup.LayoutParams contentLayoutParams;

    /**
     * The status bar height from the framework's status_bar_height dimension, in px, or in dp when
     * inDp is set; 0 where the system has no such dimension.
     */
    public static int getStatusBarHeight(Context context, boolean inDp) {
        Resources resources = context.getResources();
        // getIdentifier gives 0 when the framework has no such dimension.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (id == 0) {
            return 0;
        }
        int height = resources.getDimensionPixelSize(id);
        // Dp rounds pixels divided by density: 63 px at density 2.625 gives 24.
        return inDp ? Math.round(height / resources.getDisplayMetrics().density) : height;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing is left to do with a stream that fails to close.
            }
        }
    }
}
