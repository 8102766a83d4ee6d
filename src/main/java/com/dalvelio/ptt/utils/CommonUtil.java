/*
 * Stateless helpers for text checks, hashing, app and device facts, and media storage paths. Every
 * save-path method builds on getMediaDir, which nests the given names below the MEDIA_DIR folder
 * on external storage and creates the folders. Per-call audio and video files are named by the
 * current time in milliseconds. Other media files go into fixed subfolders by name or hash.
 */
package com.dalvelio.ptt.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

public class CommonUtil {

    private static final String MEDIA_DIR = "cmccpoc";

    /** The account part of "sip:13800000001@poc.example", or the text itself when it has none; null stays null. */
    public static String ExtractPhone(String uri) {
        if (uri == null) {
            return null;
        }
        // Examples: "sip:1001@host" becomes "1001", and "1001" stays "1001".
        String phone = uri.startsWith("sip:") ? uri.substring(4) : uri;
        int at = phone.indexOf('@');
        return at < 0 ? phone : phone.substring(0, at);
    }

    public static boolean checkSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isNumeric(String s) {
        // The empty string is false because + needs at least one digit; signs and decimal points
        // also give false.
        return s != null && s.matches("[0-9]+");
    }

    public static String stringMD5(String s) {
        try {
            // A null s throws a NullPointerException here, which the catch turns into a null
            // result.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            // Signum 1 reads the digest as positive, and %032x pads with zeros, so a digest
            // starting with 0x00 still gives 32 hex characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return null;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Whole seconds of an audio file, 0 when it can't be read. */
    public static int getAudioDuration(String path) {
        if (path == null) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata is in milliseconds and is rounded up: 1001 gives 2, 1000 gives 1, 0
            // gives 0.
            return duration == null ? 0 : (Integer.parseInt(duration) + 999) / 1000;
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                // Release runs on every path, including early returns, and its own failure is only
                // printed.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** The app's media folder below external storage, made when missing. */
    static File getMediaDir(String... names) {
        // Names nest in order, so getMediaDir("a", "7") is <external>/MEDIA_DIR/a/7. The mkdirs
        // result is ignored.
        File dir = new File(Environment.getExternalStorageDirectory(), MEDIA_DIR);
        for (String name : names) {
            dir = new File(dir, name);
        }
        dir.mkdirs();
        return dir;
    }

    public static String getAudioSavePath(String account, int callHash) {
        // Two saves for the same account and call within one millisecond get the same name.
        return new File(getMediaDir(account, String.valueOf(callHash)), DateUtil.getTime() + ".amr").getAbsolutePath();
    }

    public static String getVideoSavePath(String account, int callHash) {
        return new File(getMediaDir(account, String.valueOf(callHash)), DateUtil.getTime() + ".mp4").getAbsolutePath();
    }

    public static String getImageSavePath(String name) {
        return new File(getMediaDir("image"), name).getAbsolutePath();
    }

    /**
     * Unlike the per-call overload, this puts the file by name into one shared "video" folder.
     */
    public static String getVideoSavePath(String name) {
        return new File(getMediaDir("video"), name).getAbsolutePath();
    }

    public static String getThumbSavePath(int pathHash) {
        return new File(getMediaDir("thumb"), pathHash + ".jpg").getAbsolutePath();
    }
}
