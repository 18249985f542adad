/*
 * Holds one review as plain fields with getters and setters, with both a display date and a
 * numeric timestamp.
 */
package com.w38s.g;

/**
 * A review of a voucher or the user's own testimonial. The timestamp is in seconds.
 */
public class ReviewModel {
    private int id;
    /**
     * True when the review is the signed-in user's own, false for another buyer's.
     */
    private boolean user;
    private String name;
    private String phone;
    private String message;
    private String date;
    private boolean published;
    private long timestamp;

    public void setId(int id) {
        this.id = id;
    }

    public boolean isUser() {
        return user;
    }

    public void setUser(boolean user) {
        this.user = user;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Display text from the server; getTimestamp gives the same moment as a number, for sorting or
     * comparing.
     */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
