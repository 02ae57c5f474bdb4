/*
 * Decodes drawable resources into bitmaps of a given size and writes bitmaps out as PNG files.
 */
package com.mivavan.soundrecorder.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    /**
     * Decodes a drawable resource scaled to reqWidth x reqHeight.
     */
    public static Bitmap fromResource(Resources resources, int resId, int reqWidth, int reqHeight) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
        // Sizes below 1 are raised to 1 because createScaledBitmap rejects zero or negative sizes;
        // true turns on filtering while scaling.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, reqWidth), Math.max(1, reqHeight), true);
    }

    public static void saveToFile(Bitmap bitmap, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // Closed in finally, so the file stream is released even when compress throws.
            out.close();
        }
    }
}
