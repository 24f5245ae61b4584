/*
 * Serves two SQLite tables, community and pollcomment, through a content provider. table maps each
 * URI to its table, and selection and selectionArgs let a per-poll URI override the caller's
 * filter before query and delete reach the database. The static addCommunity and addPollComment
 * build ContentValues whose keys match the table columns, for callers to pass to insert.
 */
package com.raldebex.monaco.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.raldebex.monaco.models.Comment;
import com.raldebex.monaco.models.Community;

import java.util.Date;

/**
 * Stores the community posts and the poll comments in SQLite. URI_POLLCOMMENT + "/" + pollId
 * narrows query and delete to that poll. Dates are kept in milliseconds.
 */
public class DataProvider extends ContentProvider {

    public static final String AUTHORITY = "com.raldebex.monaco.provider";
    public static final Uri URI_COMMUNITY = Uri.parse("content://" + AUTHORITY + "/community");
    public static final Uri URI_POLLCOMMENT = Uri.parse("content://" + AUTHORITY + "/pollcomment");

    /**
     * These column lists follow the order of the CREATE TABLE statements below.
     */
    public static final String[] projection_community = {"id", "user", "message", "link", "date"};
    public static final String[] projection_pollcomment = {"id", "idPoll", "user", "message", "date", "link"};

    private static final int COMMUNITY = 1;
    private static final int POLLCOMMENT = 2;
    private static final int POLLCOMMENT_OF_POLL = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "community", COMMUNITY);
        MATCHER.addURI(AUTHORITY, "pollcomment", POLLCOMMENT);
        MATCHER.addURI(AUTHORITY, "pollcomment/*", POLLCOMMENT_OF_POLL);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Opens version 1 of the database in the file monaco.db. The tables have no primary key,
        // so rows with the same id are all kept.
        helper = new SQLiteOpenHelper(getContext(), "monaco.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE community (id TEXT, user TEXT, message TEXT, link TEXT, date INTEGER)");
                db.execSQL("CREATE TABLE pollcomment (id TEXT, idPoll TEXT, user TEXT, message TEXT, date INTEGER, link TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case COMMUNITY:
                return "community";
            case POLLCOMMENT:
            case POLLCOMMENT_OF_POLL:
                return "pollcomment";
            default:
                // An unknown URI makes query, insert and delete throw IllegalArgumentException.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The caller's selection, or that poll's rows for URI_POLLCOMMENT + "/" + pollId. */
    private static String selection(Uri uri, String selection) {
        // For ".../pollcomment/42", a caller's "user = ?" is replaced by "idPoll = ?", so the
        // caller's filter is dropped rather than combined.
        return MATCHER.match(uri) == POLLCOMMENT_OF_POLL ? "idPoll = ?" : selection;
    }

    private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
        // Works together with selection: the argument becomes the last path segment, so
        // ".../pollcomment/42" binds "42".
        return MATCHER.match(uri) == POLLCOMMENT_OF_POLL ? new String[] {uri.getLastPathSegment()} : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection(uri, selection),
                selectionArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows go into the URI's table as given. SQLiteDatabase.insert returns -1 on failure, so
        // the returned URI then ends in -1. On a per-poll URI the poll id comes from the values,
        // not from the path.
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of deleted rows; a per-poll URI removes that poll's comments whatever
        // selection was passed.
        return helper.getWritableDatabase().delete(table(uri), selection(uri, selection), selectionArgs(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Rows are replaced, not updated");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    public static ContentValues addCommunity(Community community) {
        ContentValues values = new ContentValues();
        values.put("id", community.getId());
        values.put("user", community.getUser());
        values.put("message", community.getMessage());
        values.put("link", community.getLink());
        // The date is stored in milliseconds, and a null date stores NULL.
        values.put("date", time(community.getDate()));
        return values;
    }

    public static ContentValues addPollComment(Comment comment) {
        ContentValues values = new ContentValues();
        values.put("id", comment.getId());
        values.put("idPoll", comment.getIdPoll());
        values.put("user", comment.getUser());
        values.put("message", comment.getMessage());
        values.put("date", time(comment.getDate()));
        values.put("link", comment.getLink());
        return values;
    }

    private static Long time(Date date) {
        // Returns a boxed Long so that a null date reaches ContentValues as null instead of
        // failing on unboxing.
        return date == null ? null : date.getTime();
    }
}
