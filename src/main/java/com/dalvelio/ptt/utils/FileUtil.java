/*
 * Static file and media helpers. Per-call audio files and compressed images get their paths from
 * CommonUtil's media folders, and deleteOldestFile trims an account's folder tree by modification
 * time. The Uri helpers translate in both directions between file paths and MediaStore content
 * Uris. The bitmap helpers decode at a reduced size first and then crop to the exact size
 * requested.
 */
package com.dalvelio.ptt.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileUtil {

    // the most media files kept for one account; deleteOldestFile removes the oldest beyond it
    private static final int MAX_ACCOUNT_FILES = 500;

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    public static int getFileLen(File file) {
        return (int) file.length();
    }

    /** Writes the first len bytes of an AMR recording of the call and returns its path, or null. */
    public static String saveAudioResourceToFile(byte[] data, int len, String account, int callHash) {
        // The path is <media>/account/callHash/<millis>.amr, and the folders are created on the
        // way.
        String path = CommonUtil.getAudioSavePath(account, callHash);
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                // len must not exceed data.length; otherwise an IndexOutOfBoundsException escapes,
                // since only IOException is caught.
                out.write(data, 0, len);
            } finally {
                // Closing happens even if the write fails; a failed close also ends in a null
                // result.
                out.close();
            }
            return path;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void saveFile(Bitmap bitmap, String path) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            // JPEG has no alpha channel, so transparent pixels lose their transparency.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } finally {
            out.close();
        }
    }

    /** Keeps the account's media folder to MAX_ACCOUNT_FILES files, the oldest going first. */
    public static void deleteOldestFile(String account) {
        List<File> files = new ArrayList<File>();
        // Counts files in every nested call folder of the account, not only the top level.
        collectFiles(CommonUtil.getMediaDir(account), files);
        if (files.size() <= MAX_ACCOUNT_FILES) {
            return;
        }
        // Sorts ascending by lastModified, so the oldest files come first.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(lhs.lastModified(), rhs.lastModified());
            }
        });
        // With 503 files, subList(0, 3) deletes the three oldest. Failed deletes are ignored.
        for (File file : files.subList(0, files.size() - MAX_ACCOUNT_FILES)) {
            file.delete();
        }
    }

    private static void collectFiles(File dir, List<File> files) {
        File[] children = dir.listFiles();
        // listFiles returns null when dir is missing, isn't a directory, or can't be read.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(child, files);
            } else {
                files.add(child);
            }
        }
    }

    /** A file path for a content or file Uri, or null. */
    public static String getPath(Context context, Uri uri) {
        // uri must not be null. File Uris give their path directly, with no query.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first row is read; an empty result gives null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The content:// Uri under which MediaStore knows an image file, or its file:// Uri when it knows none. */
    public static String getImageContentUriPath(Context context, String path) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?", new String[]{path}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Appends the row _ID, for example ".../images/media/42".
                    return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(0)).toString();
                }
            } finally {
                cursor.close();
            }
        }
        return Uri.fromFile(new File(path)).toString();
    }

    public static Bitmap getVideoThumbnail(String path, int kind) {
        return ThumbnailUtils.createVideoThumbnail(path, kind);
    }

    public static Bitmap getVideoThumbnail(String path, int width, int height, int kind) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, kind);
        // OPTIONS_RECYCLE_INPUT frees the full-size frame once the cropped copy exists.
        return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /** The image scaled and cropped to width x height, decoded no larger than it needs. */
    public static Bitmap getBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size into outWidth and outHeight, without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size while the result stays at least width x height. 4000x3000 to
        // 500x500 stops at 4, since 8 would give height 375, so the decode is 1000x750.
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        // Must be reset, or the second decode would again return no pixels.
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // An image that can't be decoded gives null; otherwise the sampled bitmap is
        // centre-cropped to the exact size and then recycled.
        return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }
}
