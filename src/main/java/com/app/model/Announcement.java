/*
 * A mutable holder for one announcement's title, message, update flag and version code, set
 * through its setters and printed whole by toString.
 */
package com.app.model;

import androidx.annotation.NonNull;

/**
 * A message from the remote "announcements" node. An update announcement asks the user to update
 * the app from the store.
 */
public class Announcement {

    private String title;
    private String message;
    /**
     * Unset fields keep Java's defaults: null for the strings, false for isUpdate and 0 for
     * versionCode.
     */
    private boolean isUpdate;
    private int versionCode;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isIsUpdate() {
        return isUpdate;
    }

    public void setIsUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    @NonNull
    @Override
    public String toString() {
        // All four fields appear, and null strings print as null inside the quotes.
        return "Announcement{title='" + title + "', message='" + message + "', isUpdate=" + isUpdate
                + ", versionCode=" + versionCode + "}";
    }
}
