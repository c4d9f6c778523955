/*
 * Serves the mucroominfo table from a shared database file through a ContentProvider. It matches
 * two URIs: the collection "mucroominfo" and one row "mucroominfo/#". For a row URI, the id from
 * the path becomes an _id filter, and the switch falls through to the collection case, so both
 * forms use the same table call and notification. Queries register their cursor on the request
 * URI, and update and delete notify that URI. Unknown URIs are logged and give null or 0.
 */
package com.telvevex.supercanteen.module.xmpp.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.telvevex.supercanteen.application.database.DaoMaster;

public class RoomVCardProvider extends ContentProvider
{
    private static final String AUTHORITY = "com.telvevex.supercanteen.xmpp.provider.roomvcardprovider";
    private DaoMaster.DevOpenHelper openHelper;

    /**
     * insert builds the URIs it returns by appending new row ids to this base.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/mucroominfo");

    private static final int ROOMS = 1;
    private static final int ROOM_ID = 2;

    private static final UriMatcher uriMatcher;

    /**
     * Holds the column names and table DDL. FULL_PROJECTION can use the constants declared below
     * it because they are compile-time string constants. IF NOT EXISTS means running CREATE_TABLE
     * again leaves an existing table alone.
     */
    public static final class MucRoomColumns implements BaseColumns
    {

        public static final String TABLE_NAME = "mucroominfo";

        public static final String[] FULL_PROJECTION = new String[] { _ID, MucRoomColumns.ROOM_JID,
                MucRoomColumns.ROOM_NAME, MucRoomColumns.ROOM_SUBJECT };

        public static final String CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                        + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," + MucRoomColumns.ROOM_JID
                        + " VARCHAR2(100)," + MucRoomColumns.ROOM_NAME + " VARCHAR2(50)," + MucRoomColumns.ROOM_SUBJECT
                        + " TEXT)";

        public static final String ROOM_JID = "room_jid";
        public static final String ROOM_NAME = "room_name";
        public static final String ROOM_SUBJECT = "room_subject";
    }

    static
    {
        // Unmatched URIs return NO_MATCH, which every switch below sends to its default branch.
        // The "#" segment matches digits only.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "mucroominfo", ROOMS);
        uriMatcher.addURI(AUTHORITY, "mucroominfo/#", ROOM_ID);
    }

    @Override
    public boolean onCreate()
    {
        // Opens the same database file name that VCardProvider uses, through a separate helper
        // instance.
        openHelper = new DaoMaster.DevOpenHelper(getContext(), "mootop_db.db", null);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor c = null;
        SQLiteDatabase db;
        switch (uriMatcher.match(uri))
        {
            case ROOM_ID:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            case ROOMS:
                qb.setTables("mucroominfo");
                db = openHelper.getReadableDatabase();
                c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                // Registers the cursor so that a later notifyChange on this URI reaches its
                // observers.
                c.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            default:
                // The cursor stays null, so an unknown URI yields a null result.
                Log.e("URI MATCH ERROR", "Unknown URI" + uri);
        }
        return c;
    }

    @Override
    public String getType(Uri uri)
    {
        // Starts as the directory type, so unknown URIs also report it.
        String contentType = "vnd.android.cursor.dir/vnd.oceansoft.mucroom";
        switch (uriMatcher.match(uri))
        {
            case ROOMS:
                contentType = "vnd.android.cursor.dir/vnd.oceansoft.mucroom";
                break;
            case ROOM_ID:
                contentType = "vnd.android.cursor.item/vnd.oceansoft.mucroom";
                break;
            default:
                Log.e("URI MATCH ERROR", "Unknown URI" + uri);
        }
        return contentType;

    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        switch (uriMatcher.match(uri))
        {
            case ROOM_ID:
                // Prepends the id to the caller's filter: id 7 with "room_jid=?" gives "_id=7 AND
                // (room_jid=?)"; an empty filter gives just "_id=7".
                String segment = uri.getPathSegments().get(1);
                where = "_id=" + segment
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
            case ROOMS:
                int updateCount = db.update("mucroominfo", values, where, whereArgs);
                // Observers are notified even when no rows changed.
                getContext().getContentResolver().notifyChange(uri, null);
                return updateCount;
            default:
                Log.e("URI MATCH ERROR", "Unknown URI" + uri);
        }
        // Reached only for unmatched URIs.
        return 0;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs)
    {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        switch (uriMatcher.match(uri))
        {
            case ROOM_ID:
                String segment = uri.getPathSegments().get(1);
                where = "_id=" + segment
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
            case ROOMS:
                int deleteCount = db.delete(MucRoomColumns.TABLE_NAME, where, whereArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return deleteCount;
            default:
                Log.e("URI MATCH ERROR", "Unknown URI" + uri);
        }
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues)
    {
        // Copies the caller's values, or uses an empty set when none are given.
        ContentValues values;
        if (initialValues != null)
        {
            values = new ContentValues(initialValues);
        }
        else
        {
            values = new ContentValues();
        }
        SQLiteDatabase db = openHelper.getWritableDatabase();
        // The URI is not matched, so every insert goes to mucroominfo whatever URI was used.
        long rowId = db.insert(MucRoomColumns.TABLE_NAME, "", values);
        // SQLiteDatabase.insert returns -1 on failure, so only a positive id yields a row URI. The
        // notification goes to that new row URI.
        if (rowId > 0)
        {
            Uri rowUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }
        Log.e("INSERT ERROR", "Failed to insert row into");
        return null;
    }

}
