/*
 * Writes a JPEG copy of an image into the shared image media folder and returns the copy's path.
 * The copy is named from the hash of the source file name.
 */
package com.dalvelio.ptt.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCompress {

    /** A JPEG copy of the image at the given quality; returns its path. */
    public static String compressImage(String path, int quality) throws FileNotFoundException {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            // An image that can't be decoded is reported as FileNotFoundException, the same
            // exception the output stream throws.
            throw new FileNotFoundException(path);
        }
        // Only the file name is hashed, so equal names in different folders write to the same
        // copy.
        String compressPath = CommonUtil.getImageSavePath("compress_" + new File(path).getName().hashCode() + ".jpg");
        FileOutputStream out = new FileOutputStream(compressPath);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } finally {
            try {
                // A close failure is only printed, and the path is still returned.
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return compressPath;
    }
}
