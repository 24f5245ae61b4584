/*
 * An immutable alert from the server: its id, date, message text and link are set once in the
 * constructor and only read afterwards, and MainActivity lists the message.
 */
package com.raldebex.monaco.models;

import java.util.Date;

/**
 * One server alert, as Notification reads it.
 */
public class Alert {
    private final String id;
    private final Date date;
    private final String message;
    private final String link;

    public Alert(String id, Date date, String message, String link) {
        this.id = id;
        this.date = date;
        this.message = message;
        this.link = link;
    }

    public String getId() { return id; }
    public Date getDate() { return date; }
    public String getMessage() { return message; }
    public String getLink() { return link; }
}
