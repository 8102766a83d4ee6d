/*
 * Defines media kind codes, upload progress states and the upload endpoint; these media codes
 * differ from the content codes in PttConstant.
 */
package com.dalvelio.ptt.constant;

public class MediaUploadConstant {

    public static final int IMAGE = 0;
    public static final int VIDEO = 1;
    public static final int AUDIO = 2;

    public static final int UPLOAD_PROCESSING = 0;
    public static final int UPLOAD_FAIL = 1;
    public static final int UPLOAD_SUCCESS = 2;

    public static final String UPLOAD_URL = "http://203.0.113.12:1880/airtalkeemobile/mobile/fupload.action";
}
