/*
 * Reads display density and size, scales bitmaps to a launcher icon size derived from density, and
 * builds linear-gradient shader factories for shadows. The scale helpers take a fraction of an int
 * using integer arithmetic, and scaleToAppLauncherIcon applies the six-twentieths helper to the
 * density dpi. The size readers need an Activity context because they query the window manager's
 * default display.
 */
package com.zentedor.ape.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.util.DisplayMetrics;

public class ScreenUtils {
       
    public static float getDensity(Context context){
        return context.getResources().getDisplayMetrics().density;
    }
   
    /**
     * Multiplying before dividing truncates only once: 50 gives 50*2/20 = 5, and 9 gives 18/20 =
     * 0.
     */
    static int scaleTwoTwentieths( int size) {
        return size * 2 / 20;
    }

    static int scaleThreeTwentieths( int size) {
        return size * 3 / 20;
    }

    static int scaleFourTwentieths( int size) {
        return size * 4 / 20;
    }

    static int scaleSixTwentieths( int size) {
        return size * 6 / 20;
    }

    public static Bitmap getScaledBitmap(Context context, Bitmap bitmap){
        // Only forwards, so it gives the same result as scaleToAppLauncherIcon.
        return scaleToAppLauncherIcon(context, bitmap);
    }
    
    // This is used for icon to be scaled to size which is suitable for all android devices
    public static Bitmap scaleToAppLauncherIcon(Context context, Bitmap bitmap) {
                    
        if(context == null) {
            return null;
        }

        if(bitmap == null) {
            return null;
        }
        
        // Size derived from the screen density
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int densityDpi = metrics.densityDpi;
        // Side of the square in pixels: 160 dpi gives 160*6/20 = 48, and 480 dpi gives 144.
        int px = scaleSixTwentieths(densityDpi);
                                
        // With filtering off, scaling samples the nearest pixels, and the bitmap is forced to a
        // square whatever its aspect ratio.
        return Bitmap.createScaledBitmap(bitmap, px, px, false);
    }

    public static int getSmallestDisplay(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        // context must be an Activity, or this cast throws ClassCastException.
        Activity activity = (Activity) context;
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Returns the shorter side; when the sides are equal, height is returned, which is the
        // same value.
        if(width < height) {
            return width;
        }
        return height;
    }

    public static int getBiggestDisplay(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        Activity activity = (Activity) context;
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        if(width > height) {
            return width;
        }
        return height;
    }

    public static ShapeDrawable.ShaderFactory createVerticalShadow(final int height) {
        return new ShapeDrawable.ShaderFactory () {
            @Override
            public Shader resize(int w, int h) {
                // The gradient length comes from the height captured at creation; the w and h
                // passed to resize are ignored, and REPEAT tiles the gradient beyond that length.
                return new LinearGradient(0, 0, 0, height, new int[] {
                        Color.DKGRAY, Color.parseColor("#44000000") },
                        new float[] { 0, 1 }, Shader.TileMode.REPEAT);
            }
        };
    }

    public static ShapeDrawable.ShaderFactory createHorizontalShadow(final int width) {
        return new ShapeDrawable.ShaderFactory () {
            @Override
            public Shader resize(int w, int h) {
                return new LinearGradient(0, 0, width, 0, new int[] {
                        Color.DKGRAY, Color.parseColor("#44000000") },
                        new float[] { 0, 1 }, Shader.TileMode.REPEAT);
            }
        };
    }

    public static ShapeDrawable.ShaderFactory createCornerShadow(final int size) {
        return new ShapeDrawable.ShaderFactory () {
            @Override
            public Shader resize(int w, int h) {
                // Runs diagonally from the origin to (size, size), with the middle color stop at
                // 40 percent along that line.
                return new LinearGradient(0, 0, size, size, new int[] {
                        Color.DKGRAY, Color.parseColor("#66000000"), Color.parseColor("#44000000") },
                        new float[] { 0, 0.4f, 1 }, Shader.TileMode.REPEAT);
            }
        };
    }
}
