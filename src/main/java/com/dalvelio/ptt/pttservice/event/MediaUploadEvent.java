/*
 * Pairs an upload state with the MediaUploadEntity it concerns; both can be replaced later through
 * setters.
 */
package com.dalvelio.ptt.pttservice.event;

import com.dalvelio.ptt.db.entity.MediaUploadEntity;

public class MediaUploadEvent {
    //state of upload
    public enum Event {
        NONE,
        MEDIA_UPLOAD_CREATE,
        MEDIA_UPLOAD_FAIL,
        MEDIA_UPLOAD_SCHEDULE,
        MEDIA_UPLOAD_CANCEL,
        MEDIA_UPLOAD_SUCCESS
    }

    private Event event;
    private MediaUploadEntity mediaUploadEntity;

    public MediaUploadEvent(Event event, MediaUploadEntity mediaUploadEntity) {
        this.event = event;
        this.mediaUploadEntity = mediaUploadEntity;
    }


    /**
     * The accessor names say MediaUpload while the field is mediaUploadEntity; the getter returns
     * the same entity reference that was passed in.
     */
    public MediaUploadEntity getMediaUpload() {
        return mediaUploadEntity;
    }

    public void setMediaUpload(MediaUploadEntity mediaUploadEntity) {
        this.mediaUploadEntity = mediaUploadEntity;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }
}
