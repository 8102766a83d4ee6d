/*
 * Runs media uploads in the background: uploadMedia writes each item to the database and then
 * starts a MediaUploadThread, which posts the file as multipart form data and reports progress and
 * the outcome as MediaUploadEvent. Running threads are kept in a map keyed by media id, and list
 * reads from the database use that map to mark which entries are still in progress. EventBus
 * delivers MediaUploadEvent to onEventMainThread, which persists a success and removes finished,
 * failed or cancelled threads from the map. doOnStart registers for those events; reset
 * unregisters and cancels every running upload.
 */
package com.dalvelio.ptt.pttservice.manager;

import com.dalvelio.ptt.constant.MediaUploadConstant;
import com.dalvelio.ptt.db.PttDBInterface;
import com.dalvelio.ptt.db.entity.MediaUploadEntity;
import com.dalvelio.ptt.db.sp.PttLoginSp;
import com.dalvelio.ptt.pttservice.event.MediaUploadEvent;
import com.dalvelio.ptt.utils.CommonUtil;
import com.dalvelio.ptt.utils.DateUtil;
import com.dalvelio.ptt.utils.FileUtil;
import com.dalvelio.ptt.utils.Logger;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaUploadManager extends BaseManager {
    private static MediaUploadManager inst = new MediaUploadManager();
    private Logger logger = Logger.getLogger(MediaUploadManager.class);
    /**
     * Maps a media id to its running upload; an entry lasts from start until a success, fail,
     * cancel or delete removes it, so its presence means the upload is in progress.
     */
    private Map<Long, MediaUploadThread> mediaUploadThreadMap = new HashMap<Long, MediaUploadThread>();

    public static MediaUploadManager instance() {
        return inst;
    }

    public MediaUploadManager() {
        logger.v("creating MediaUploadManager");
    }

    @Override
    public void doOnStart() {
        // Guarded because EventBus throws when an already registered subscriber registers again.
        if (!EventBus.getDefault().isRegistered(inst)) {
            EventBus.getDefault().register(inst);
        }
    }

    @Override
    public void reset() {
        EventBus.getDefault().unregister(inst);
        clearMediaUploadThread();
    }

    private void addMediaUploadThread(MediaUploadThread mediaUploadThread) {
        logger.v("addMediaUpload upload size: %d", mediaUploadThreadMap.size());
        // put replaces any entry with the same id; reUploadMedia only calls uploadMedia when no
        // entry exists for that id.
        mediaUploadThreadMap.put(mediaUploadThread.getMediaId(), mediaUploadThread);
    }

    private MediaUploadThread getMediaUploadThread(Long id) {
        return mediaUploadThreadMap.get(id);
    }

    private void deleteMediaUploadThread(Long id) {
        MediaUploadThread thread = mediaUploadThreadMap.get(id);
        if (thread != null) {
            // Cancelling first clears the thread's connection, so its catch block reports a cancel
            // rather than a failure.
            thread.cancelUpload();
            mediaUploadThreadMap.remove(id);
        }
    }

    private int getMediaUploadThreadNum() {
        return mediaUploadThreadMap.size();
    }

    private void clearMediaUploadThread() {
        MediaUploadThread thread;
        // Cancels every running upload before emptying the map; the cancel events those threads
        // post later then find no entry to remove.
        Iterator<Map.Entry<Long, MediaUploadThread>> iter = mediaUploadThreadMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Long, MediaUploadThread> entry = iter.next();
            thread = entry.getValue();
            thread.cancelUpload();
        }
        mediaUploadThreadMap.clear();
    }

    public int getMediaSchedule(long id) {
        MediaUploadThread mediaUploadThread = getMediaUploadThread(id);
        if (mediaUploadThread != null) {
            // Percent of file bytes written, 0 to 100; -1 means no running upload for that id,
            // whether it finished, failed or never started.
            return mediaUploadThread.getSchedule();
        }
        return -1;
    }

    public List<MediaUploadEntity> getMediaList() {
        List<MediaUploadEntity> mediaList = PttDBInterface.instance().getMediaUpload();
        // Live uploads override the stored status; the counter stops the scan once every running
        // thread is matched, e.g. with 2 running uploads it returns right after the second
        // matching row.
        int processNum = getMediaUploadThreadNum();
        if (processNum > 0) {
            for (MediaUploadEntity mediaUploadEntity : mediaList) {
                if (getMediaUploadThread(mediaUploadEntity.getId()) != null) {
                    mediaUploadEntity.setStatus(MediaUploadConstant.UPLOAD_PROCESSING);
                    if (--processNum <= 0) {
                        return mediaList;
                    }
                }
            }
        }
        return mediaList;
    }

    public List<MediaUploadEntity> getHistoryMediaUpload(long lastCreateTime, int count) {
        List<MediaUploadEntity> mediaList = PttDBInterface.instance().getHistoryMediaUpload(lastCreateTime, count);
        // Same marking as getMediaList, applied to one page of history read from the database.
        int processNum = getMediaUploadThreadNum();
        if (processNum > 0) {
            for (MediaUploadEntity mediaUploadEntity : mediaList) {
                if (getMediaUploadThread(mediaUploadEntity.getId()) != null) {
                    mediaUploadEntity.setStatus(MediaUploadConstant.UPLOAD_PROCESSING);
                    if (--processNum <= 0) {
                        return mediaList;
                    }
                }
            }
        }
        return mediaList;
    }

    public MediaUploadEntity getMedia(long id) {
        MediaUploadThread mediaUploadThread = getMediaUploadThread(id);
        if (mediaUploadThread != null) {
            // A running upload's in-memory entity carries the PROCESSING status, so it is returned
            // ahead of the stored row.
            return mediaUploadThread.getMediaUploadEntity();
        }
        return PttDBInterface.instance().getMediaUpload(id);
    }

    public void deleteMedia(Long id) {
        // The running upload is cancelled and unmapped before its row is deleted.
        deleteMediaUploadThread(id);
        PttDBInterface.instance().deleteMediaUpload(id);
    }

    public void deleteMediaList(List<MediaUploadEntity> mediaList) {
        for (MediaUploadEntity mediaUploadEntity : mediaList) {
            deleteMediaUploadThread(mediaUploadEntity.getId());
        }
        PttDBInterface.instance().deleteMediaUpload(mediaList);
    }

    public void clearMedia() {
        clearMediaUploadThread();
        PttDBInterface.instance().clearMediaUpload();
    }

    public MediaUploadEntity uploadMedia(MediaUploadEntity mediaUploadEntity, String path, String compressPath, boolean highQuality, int type, String desc, String latitude, String longitude) {

        // A null path returns null before anything is stored or started.
        if (path == null) {
            logger.w("uploadMedia path is null");
            return null;
        }
        // The original file is sent when high quality is requested, no compressed copy exists, or
        // the media is video; the entity's path always records the original.
        if (highQuality || compressPath == null || type == MediaUploadConstant.VIDEO) {
            compressPath = path;
        }
        String userId = PttLoginSp.instance().getUserId();
        String password = PttLoginSp.instance().getPassword();

        if (desc == null) {
            desc = "";
        }
        String lx = latitude;
        String ly = longitude;
        logger.v("uploadMedia lx " + lx + " ly " + ly);
        Map<String, String> content = new HashMap<String, String>();
        content.put("ipocid", userId);
        // The password is sent as its lowercase MD5 hex digest.
        content.put("password", CommonUtil.stringMD5(password).toLowerCase());
        // contect is built as JSON by hand; backslashes are escaped before quotes so the
        // backslashes added for quotes are not doubled, e.g. desc say "hi" becomes say \"hi\".
        // Latitude and longitude go in as given.
        content.put("contect", "{\"lt\":1,\"lx\":\"" + lx + "\",\"ly\":\"" + ly + "\",\"ct\":\""
                + desc.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
        content.put("target", "2");
        content.put("dir", "report");

        // type 0 sends restype 1 and type 1 sends restype 3; any other type sends no restype
        // field.
        if (type == 0) {
            content.put("restype", "1");
        } else if (1 == type) {
            content.put("restype", "3");
        }

        if (mediaUploadEntity == null) {
            mediaUploadEntity = new MediaUploadEntity();
        }
        mediaUploadEntity.setMediaType(type);
        mediaUploadEntity.setMediaDesc(desc);
        mediaUploadEntity.setPath(path);
        mediaUploadEntity.setQuality(highQuality);
        mediaUploadEntity.setCreated(DateUtil.getTime());
        // Size is that of the file actually sent, the compressed copy when one is used.
        mediaUploadEntity.setSize(FileUtil.getFileLen(new File(compressPath)));
        mediaUploadEntity.setSeek(0);
        // Stored with status FAIL first; PROCESSING is set on the entity afterwards and is not
        // written back here.
        mediaUploadEntity.setStatus(MediaUploadConstant.UPLOAD_FAIL);
        // Latitude and longitude must parse as floats, or parseFloat throws before the database
        // write and no upload starts.
        mediaUploadEntity.setLatitude(Float.parseFloat(latitude));
        mediaUploadEntity.setLongitude(Float.parseFloat(longitude));
        // The returned id must be on the entity before the thread is mapped, since the map key
        // comes from it.
        Long id = PttDBInterface.instance().insertOrUpdateMediaUpload(mediaUploadEntity);
        mediaUploadEntity.setId(id);
        mediaUploadEntity.setStatus(MediaUploadConstant.UPLOAD_PROCESSING);
        MediaUploadThread mediaUploadThread = new MediaUploadThread("http://203.0.113.10:1880/airtalkeemobile/mobile/fupload.action", content, compressPath, mediaUploadEntity);
        addMediaUploadThread(mediaUploadThread);
        // The thread is in the map before it starts, so its own events always find it there.
        mediaUploadThread.start();
        triggerEvent(new MediaUploadEvent(MediaUploadEvent.Event.MEDIA_UPLOAD_CREATE, mediaUploadEntity));
        return mediaUploadEntity;
    }

    public MediaUploadEntity reUploadMedia(MediaUploadEntity mediaUploadEntity, String compressPath, boolean highQuality) {
        // Does nothing while an upload for this id is running; otherwise it sends the same entity,
        // with its id, back through uploadMedia using the stored path, type, description and
        // coordinates.
        if (getMediaUploadThread(mediaUploadEntity.getId()) == null) {
            return uploadMedia(mediaUploadEntity, mediaUploadEntity.getPath(), compressPath, highQuality,
                    mediaUploadEntity.getMediaType(), mediaUploadEntity.getMediaDesc(), String.valueOf(mediaUploadEntity.getLatitude()), String.valueOf(mediaUploadEntity.getLongitude()));
        }
        return mediaUploadEntity;
    }

    public void cancelMedia(long id) {
        MediaUploadThread mediaUploadThread = getMediaUploadThread(id);
        // No running thread means the upload already ended or never started, and its stored status
        // is left unchanged.
        if (mediaUploadThread == null) {
            logger.v("cancelMediaUpload id: %d has finished", id);
            return;
        }
        deleteMediaUploadThread(id);
        MediaUploadEntity mediaUploadEntity = mediaUploadThread.getMediaUploadEntity();
        // The entity held PROCESSING in memory; FAIL is written back, and the thread's later
        // cancel event finds no map entry.
        mediaUploadEntity.setStatus(MediaUploadConstant.UPLOAD_FAIL);
        PttDBInterface.instance().insertOrUpdateMediaUpload(mediaUploadEntity);
    }

    /**
     * Only SUCCESS writes to the database here, storing the resid and SUCCESS status; FAIL and
     * CANCEL just drop the thread and leave the row as last stored. SCHEDULE and CREATE events
     * fall through unhandled.
     */
    public void onEventMainThread(MediaUploadEvent event) {
        switch (event.getEvent()) {
            case MEDIA_UPLOAD_SUCCESS:
                PttDBInterface.instance().insertOrUpdateMediaUpload(event.getMediaUpload());
                deleteMediaUploadThread(event.getMediaUpload().getId());
                break;
            case MEDIA_UPLOAD_FAIL:
            case MEDIA_UPLOAD_CANCEL:
                deleteMediaUploadThread(event.getMediaUpload().getId());
        }
    }

    /**
     * Empty defaults make a reply without info or resid fail the success check in uploadMedia.
     */
    private class UploadResponse {
        @SuppressWarnings("unused")
        private int mc = 0;
        private String info = "";
        private String resid = "";
    }

    private class MediaUploadThread extends Thread {

        /**
         * Volatile because cancelUpload clears it from another thread; the upload's catch block
         * reads null as a cancel.
         */
        volatile HttpURLConnection conn;
        private String uploadUrl;
        private Map<String, String> content;
        private String path;
        private MediaUploadEntity mediaUploadEntity;
        private int schedule = 0;

        public MediaUploadThread(String url, Map<String, String> content, String path, MediaUploadEntity mediaUploadEntity) {
            this.uploadUrl = url;
            this.content = content;
            this.path = path;
            this.mediaUploadEntity = mediaUploadEntity;
        }

        @Override
        public void finalize() {
            try {
                logger.v("MediaUploadThread finalize");
                super.finalize();
                path = null;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        public Long getMediaId() {
            return mediaUploadEntity.getId();
        }

        public int getSchedule() {
            return schedule;
        }

        public MediaUploadEntity getMediaUploadEntity() {
            return mediaUploadEntity;
        }

        @Override
        public void run() {
            uploadMedia();
        }

        public void cancelUpload() {
            logger.v("MediaUploadThread cancelUpload");
            try {
                if (conn != null) {
                    // cleared before the disconnect wakes the upload thread, which then reads
                    // the upload as cancelled
                    HttpURLConnection connection = conn;
                    conn = null;
                    connection.disconnect();
                }
            } catch (Exception e) {
                logger.w(e.getMessage());
            }
        }

        public void uploadMedia() {

            try {
                String BOUNDARY = "---------7d4a6d158c9"; //数据分隔线
                URL url = new URL(uploadUrl);
                // Assigned before any I/O, so a cancel during connect, write or read can
                // disconnect it.
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("connection", "Closed");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="
                        + BOUNDARY);
                conn.setRequestProperty("Accept", "*/*");
                conn.setReadTimeout(1 * 60 * 1000);
                conn.setConnectTimeout(30 * 1000);

                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> entry : content.entrySet()) {
                    sb.append("--");
                    sb.append(BOUNDARY);
                    sb.append("\r\n");
                    sb.append("Content-Disposition: form-data;name=\""
                            + entry.getKey() + "\"\r\n\r\n");
                    sb.append(entry.getValue());
                    sb.append("\r\n");
                }
                sb.append("--");
                sb.append(BOUNDARY);
                sb.append("\r\n");
                if (mediaUploadEntity.getMediaType() == MediaUploadConstant.IMAGE) {
                    sb.append("Content-Disposition: form-data;name=\"upload\";filename=\"AirTalkee.jpg\"\r\n");
                    sb.append("Content-Type:image/jpeg\r\n\r\n");
                } else if (mediaUploadEntity.getMediaType() == MediaUploadConstant.VIDEO) {
                    sb.append("Content-Disposition: form-data;name=\"upload\";filename=\"AirTalkee.3gp\"\r\n");
                    sb.append("Content-Type:application/octet-stream\r\n\r\n");
                }
                // The header bytes use the platform default charset; their length feeds the fixed
                // body length below.
                byte[] data = sb.toString().getBytes();


                FileInputStream fis = new FileInputStream(path);
                // available() is taken as the file's byte count; header plus file plus trailer
                // must equal exactly the bytes written, because fixed-length streaming mode
                // rejects a body of any other size.
                long total = fis.available();
                byte[] end_data = ("\r\n--" + BOUNDARY + "--\r\n").getBytes();//定义最后数据分隔线
                conn.setFixedLengthStreamingMode(data.length + total + end_data.length);
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(data);
                byte[] buffer = new byte[8192]; // 8k
                int count;
                int length = 0;
                while ((count = fis.read(buffer)) != -1) {
                    os.write(buffer, 0, count);
                    length += count;
                    // Progress from bytes sent, e.g. 8192 of 32768 bytes gives 25; a SCHEDULE
                    // event follows each chunk of up to 8 KB.
                    schedule = (int) ((((float) length / (float) total) * 100));
                    triggerEvent(new MediaUploadEvent(MediaUploadEvent.Event.MEDIA_UPLOAD_SCHEDULE, mediaUploadEntity));
                    logger.v("MediaUploadManager schedule " + schedule);
                }
                fis.close();
                os.write(end_data);
                os.flush();
                os.close();
                path = null;

                // The whole reply is read into one string, without line breaks, before XML
                // parsing.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = null;
                StringBuffer response = new StringBuffer();
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                UploadResponse result = parseResponse(response.toString());
                // Success needs info equal to ok in any case and a non-empty resid; anything else
                // reports FAIL without throwing.
                if (!result.info.toLowerCase().equals("ok") || result.resid.equals("")) {
                    mediaUploadEntity.setStatus(MediaUploadConstant.UPLOAD_FAIL);
                    triggerEvent(new MediaUploadEvent(MediaUploadEvent.Event.MEDIA_UPLOAD_FAIL, mediaUploadEntity));
                    return;
                }
                mediaUploadEntity.setResid(result.resid);
                mediaUploadEntity.setStatus(MediaUploadConstant.UPLOAD_SUCCESS);
                triggerEvent(new MediaUploadEvent(MediaUploadEvent.Event.MEDIA_UPLOAD_SUCCESS, mediaUploadEntity));
            } catch (Exception e) {
                // Any exception in connect, write, read or parse lands here, and the entity's
                // status becomes FAIL either way.
                logger.w(e.getMessage());
                mediaUploadEntity.setStatus(MediaUploadConstant.UPLOAD_FAIL);
                // a cancelled upload has already dropped its connection
                if (conn == null) {
                    triggerEvent(new MediaUploadEvent(MediaUploadEvent.Event.MEDIA_UPLOAD_CANCEL, mediaUploadEntity));
                } else {
                    triggerEvent(new MediaUploadEvent(MediaUploadEvent.Event.MEDIA_UPLOAD_FAIL, mediaUploadEntity));
                }
            }
        }

        /**
         * Takes the text of the first info and first resid elements found anywhere under the root;
         * an absent element leaves the empty default.
         */
        public UploadResponse parseResponse(String response) throws Exception {

            UploadResponse result = new UploadResponse();
            DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
            try {
                // DOCTYPE declarations are refused where the parser supports this feature, and
                // entity references are not expanded, so the reply is parsed as plain elements and
                // text.
                fac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // feature not supported by this parser
            }
            fac.setExpandEntityReferences(false);
            DocumentBuilder builder = fac.newDocumentBuilder();

            InputStream is = new ByteArrayInputStream(response.getBytes("UTF-8"));

            Document doc = builder.parse(is);
            Element rootElement = doc.getDocumentElement();


            //info
            NodeList items = rootElement.getElementsByTagName("info");
            if (items != null) {
                // An element with no child node makes getFirstChild return null and the read
                // throws, which uploadMedia reports as FAIL.
                Node item = items.item(0);
                if (item instanceof Element) {
                    result.info = item.getFirstChild().getNodeValue();
                }
            }

            //resid
            items = rootElement.getElementsByTagName("resid");
            if (items != null) {
                Node item = items.item(0);
                if (item instanceof Element) {
                    // Same rule for resid; a missing or empty resid fails the success check, and
                    // an element with no child throws.
                    result.resid = item.getFirstChild().getNodeValue();
                }
            }
            return result;
        }
    }


}
