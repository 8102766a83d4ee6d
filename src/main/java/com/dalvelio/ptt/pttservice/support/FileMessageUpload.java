/*
 * Each uploadFile call marks its contributionId as pending, posts FILE_UPLOADING at once on the
 * caller's thread, and starts a thread that sends the file as a multipart POST and reads the
 * returned URL from the reply. The thread posts its result only if the id is still pending when it
 * finishes, so clearFile silences the uploads under way, though they keep running.
 */
package com.dalvelio.ptt.pttservice.support;

import com.dalvelio.ptt.constant.MediaUploadConstant;
import com.dalvelio.ptt.db.sp.PttLoginSp;
import com.dalvelio.ptt.pttservice.event.FileUploadEvent;
import com.dalvelio.ptt.utils.CommonUtil;
import com.dalvelio.ptt.utils.Logger;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Uploads the file of a chat message (2 image, 4 audio, 5 video) to the upload server, one
 * thread a file, and posts FileUploadEvent: FILE_UPLOADING, then FILE_UPLOAD_SUCCESS with the URL
 * the server keeps it under, or FILE_UPLOAD_FAIL.
 */
public class FileMessageUpload {
    /**
     * Separates the multipart parts; the header and the closing line both use it, so it must not
     * occur in the field values or the file.
     */
    private static final String BOUNDARY = "---------7d4a6d158c9";
    /**
     * Takes the text between the first <url> and the next </url> in the reply.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("<url>(.*?)</url>");

    private static FileMessageUpload inst = new FileMessageUpload();
    private Logger logger = Logger.getLogger(FileMessageUpload.class);
    // contributionIds still uploading; an upload dropped by clearFile reports nothing
    private final Set<String> uploading = new HashSet<String>();

    public static FileMessageUpload instance() {
        return inst;
    }

    public void uploadFile(final String path, final int type, final String contributionId, final String extra) {
        synchronized (uploading) {
            // A set, so two uploads with the same contributionId share one entry: the first to
            // finish removes it and posts; the second finds it gone and posts nothing.
            uploading.add(contributionId);
        }
        EventBus.getDefault().post(new FileUploadEvent(FileUploadEvent.Event.FILE_UPLOADING, contributionId));
        new Thread() {
            @Override
            public void run() {
                String fileUrl = null;
                try {
                    // Any exception, such as a failed connection or a timeout, leaves fileUrl null
                    // and so reports FILE_UPLOAD_FAIL.
                    fileUrl = upload(path, type, extra);
                } catch (Exception e) {
                    logger.w("uploadFile " + path + " " + e);
                }
                synchronized (uploading) {
                    if (!uploading.remove(contributionId)) {
                        return;
                    }
                }
                EventBus.getDefault().post(fileUrl == null
                        ? new FileUploadEvent(FileUploadEvent.Event.FILE_UPLOAD_FAIL, contributionId)
                        : new FileUploadEvent(FileUploadEvent.Event.FILE_UPLOAD_SUCCESS, contributionId, fileUrl));
            }
        }.start();
    }

    public void clearFile() {
        synchronized (uploading) {
            uploading.clear();
        }
    }

    private String upload(String path, int type, String extra) throws Exception {
        StringBuilder sb = new StringBuilder();
        appendField(sb, "ipocid", PttLoginSp.instance().getUserId());
        appendField(sb, "password", CommonUtil.stringMD5(PttLoginSp.instance().getPassword()).toLowerCase());
        appendField(sb, "target", "1");
        appendField(sb, "dir", "chat");
        appendField(sb, "restype", String.valueOf(type));
        // extra is appended as is; a null value becomes the text "null".
        appendField(sb, "extra", extra);
        // The file part's header ends with a blank line, after which the file bytes are streamed
        // straight into the request.
        sb.append("--").append(BOUNDARY).append("\r\n");
        sb.append("Content-Disposition: form-data;name=\"upload\";filename=\"").append(new File(path).getName()).append("\"\r\n");
        sb.append("Content-Type:application/octet-stream\r\n\r\n");

        HttpURLConnection conn = (HttpURLConnection) new URL(MediaUploadConstant.UPLOAD_URL).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        // 30 s to connect and 60 s for each read of the reply.
        conn.setConnectTimeout(30 * 1000);
        conn.setReadTimeout(60 * 1000);
        OutputStream os = conn.getOutputStream();
        os.write(sb.toString().getBytes("UTF-8"));
        InputStream fis = new FileInputStream(path);
        copy(fis, os);
        fis.close();
        os.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes());
        os.close();

        // Any status other than 200 counts as failure, and no body is read.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        copy(conn.getInputStream(), response);
        Matcher matcher = URL_PATTERN.matcher(response.toString("UTF-8"));
        // A 200 reply with no <url> element also yields null, and so a failure event.
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void appendField(StringBuilder sb, String name, String value) {
        sb.append("--").append(BOUNDARY).append("\r\n");
        sb.append("Content-Disposition: form-data;name=\"").append(name).append("\"\r\n\r\n");
        sb.append(value).append("\r\n");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1; neither stream is closed here.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
