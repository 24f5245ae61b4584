/*
 * An immutable poll comment whose natural order puts newer dates first. The ordering rule lives in
 * newestFirst, which Community reuses.
 */
package com.raldebex.monaco.models;

import java.util.Date;

/**
 * One comment on a poll. Comments sort newest first; a comment without a date comes last.
 */
public class Comment implements Comparable<Comment> {
    private final String id;
    private final String idPoll;
    private final String user;
    private final String message;
    private final Date date;
    private final String link;

    public Comment(String id, String idPoll, String user, String message, Date date, String link) {
        this.id = id;
        this.idPoll = idPoll;
        this.user = user;
        this.message = message;
        this.date = date;
        this.link = link;
    }

    public String getId() { return id; }
    public String getIdPoll() { return idPoll; }
    public String getUser() { return user; }
    public String getMessage() { return message; }
    public Date getDate() { return date; }
    public String getLink() { return link; }

    @Override
    public int compareTo(Comment other) {
        return newestFirst(date, other.date);
    }

    /** The order of Comment and Community: later dates first, null dates last. */
    static int newestFirst(Date a, Date b) {
        if (a == null || b == null) {
            // Cases with a null date: a null and b dated gives 1 - 0 = 1, so a goes after b; both
            // null gives 0; a dated and b null gives -1.
            return (a == null ? 1 : 0) - (b == null ? 1 : 0);
        }
        // The comparison is reversed: a at 2000 ms and b at 1000 ms gives b.compareTo(a) = -1, so
        // a sorts first.
        return b.compareTo(a);
    }
}
