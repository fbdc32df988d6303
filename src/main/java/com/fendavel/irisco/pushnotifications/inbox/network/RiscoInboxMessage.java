package com.fendavel.irisco.pushnotifications.inbox.network;

import org.json.JSONObject;

/**
 * One message of the installer inbox, as /api/wuws/inbox lists it:
 * {"id","title","body","createdAt","imageUrl","isRead"}. The read flag can also be set here once
 * the user has seen the message.
 */
public class RiscoInboxMessage {

    private String id;
    private String title;
    private String content;
    private String createdAt;
    private String imageUrl;
    private boolean readed;

    public static RiscoInboxMessage fromJson(JSONObject json) {
        RiscoInboxMessage message = new RiscoInboxMessage();
        message.id = json.isNull("id") ? null : json.optString("id");
        message.title = json.isNull("title") ? null : json.optString("title");
        message.content = json.isNull("body") ? null : json.optString("body");
        message.createdAt = json.isNull("createdAt") ? null : json.optString("createdAt");
        String imageUrl = json.isNull("imageUrl") ? null : json.optString("imageUrl");
        message.imageUrl = imageUrl == null || imageUrl.isEmpty() ? null : imageUrl;
        message.readed = json.optBoolean("isRead", false);
        return message;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * Null when the message has no picture.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isReaded() {
        return readed;
    }

    void setReaded(boolean readed) {
        this.readed = readed;
    }
}
