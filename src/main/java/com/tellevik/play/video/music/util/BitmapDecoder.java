/*
 * Decodes an image file at a target width in up to three steps: a size-only read, a power-of-two
 * subsampled decode, and a final exact scale.
 */
package com.tellevik.play.video.music.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files no wider than a given width, so that large pictures fit in memory.
 */
public class BitmapDecoder {

    public BitmapDecoder(Context context) {
    }

    /**
     * Decodes the file and scales it down to the width, keeping its shape; narrower images keep
     * their size. Returns null for a null path or a file that is not an image.
     */
    public Bitmap decodeScaled(String path, int width) {
        if (path == null || width <= 0) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        // Halve while the result stays at least as wide as wanted, then scale the rest exactly.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Example with a 4000-pixel-wide image and width 900: 4000/2=2000 and 4000/4=1000 pass,
        // but 4000/8=500 fails, so inSampleSize ends at 4 and about 1000 pixels are decoded.
        while (bounds.outWidth / (options.inSampleSize * 2) >= width) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || bitmap.getWidth() <= width) {
            return bitmap;
        }
        // Keeps the shape: a 1000×750 decode at width 900 gives a height of 675; max keeps very
        // flat images from reaching a height of 0.
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // createScaledBitmap may return the same object, which must not be recycled.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
