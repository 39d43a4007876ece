package com.albelia.dragonballsuper.tonesoffline;

import android.content.Context;

import java.util.Random;

/**
 * The app's own label for share texts when no track is named, and the swatch a screen picks once.
 */
public final class AppFormatter {
    static final int SWATCH_COUNT = 6;
    private static final Random random = new Random();

    private AppFormatter() {
    }

    /**
     * One of the palette's swatches, never -1.
     */
    public static int getRandomSwatchIndex(Context context) {
        return random.nextInt(SWATCH_COUNT);
    }

    /**
     * The app's name; it reads the same whatever swatch the screen picked.
     */
    public static String formatAppName(Context context, int swatchIndex) {
        return context.getString(R.string.app_name);
    }
}
