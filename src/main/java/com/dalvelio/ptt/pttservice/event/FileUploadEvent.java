/*
 * Reports one upload's state, keyed by a contribution id. The URL is filled only by the
 * three-argument constructor and is otherwise null until setFileUrl runs. Every field has a
 * setter, so one instance can be updated after it is created.
 */
package com.dalvelio.ptt.pttservice.event;

public class FileUploadEvent {
    //state of upload
    public enum Event {
        NONE,
        FILE_UPLOAD_FAIL,
        FILE_UPLOADING,
        FILE_UPLOAD_SUCCESS
    }

    /**
     * Has no default; it holds whatever the constructor received, null included.
     */
    private Event event;
    private String fileUrl;
    private String contributionId;

    public FileUploadEvent(Event event, String contributionId) {
        this.event = event;
        this.contributionId = contributionId;
    }

    public FileUploadEvent(Event event, String contributionId, String fileUrl) {
        this.event = event;
        this.contributionId = contributionId;
        this.fileUrl = fileUrl;
    }


    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getContributionId() {
        return contributionId;
    }

    public void setContributionId(String contributionId) {
        this.contributionId = contributionId;
    }
}
