/*
 * Plain mutable holder for one ticker item: an id, message text, a link and a thumbnail file name.
 * All four are Strings that stay null until their setters run, and nothing is validated or
 * derived.
 */
package jp.co.dranorix.habapp.bean;

/**
 * One telop (ticker) entry of the home screen.
 */
public class TelopData {
    private String id;
    private String message;
    /**
     * linkUrl and thumbFile come back exactly as stored, so a missing value reads as null, not as
     * an empty string.
     */
    private String linkUrl;
    private String thumbFile;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getThumbFile() {
        return thumbFile;
    }

    public void setThumbFile(String thumbFile) {
        this.thumbFile = thumbFile;
    }
}
