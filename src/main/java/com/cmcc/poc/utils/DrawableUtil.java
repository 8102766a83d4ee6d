package com.cmcc.poc.utils;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class DrawableUtil {

    /** Loads the image of a content://, file:// or http:// URI into the view. */
    public static void displayImage(ImageView imageView, String uri) {
        ImageLoader.getInstance().displayImage(uri, imageView);
    }
}
