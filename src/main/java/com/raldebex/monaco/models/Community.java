/*
 * An immutable post of the community wall. DataProvider.addCommunity turns it into a database row,
 * and it sorts by the same rule as Comment.
 */
package com.raldebex.monaco.models;

import java.util.Date;

/**
 * One post of the community wall. Posts sort newest first; a post without a date comes last.
 */
public class Community implements Comparable<Community> {
    private final String id;
    private final String user;
    private final String message;
    private final String link;
    private final Date date;

    public Community(String id, String user, String message, String link, Date date) {
        this.id = id;
        this.user = user;
        this.message = message;
        this.link = link;
        this.date = date;
    }

    public String getId() { return id; }
    public String getUser() { return user; }
    public String getMessage() { return message; }
    public String getLink() { return link; }
    public Date getDate() { return date; }

    @Override
    public int compareTo(Community other) {
        // newestFirst is package-private and can be called here because both models sit in one
        // package, so posts and comments sort the same way.
        return Comment.newestFirst(date, other.date);
    }
}
