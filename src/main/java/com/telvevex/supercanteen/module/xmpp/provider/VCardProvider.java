/*
 * Serves the VCARD table through a ContentProvider, following the same URI pattern: "vcards" for
 * the collection and "vcards/#" for one row. query, update, delete and insert are synchronized on
 * the provider instance, so they run one at a time. query opens the writable database, and delete
 * uses breaks instead of fall-through. insert accepts only the collection URI and returns a row
 * URI based on VCardProviderManager.CONTENT_URI.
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
import android.text.TextUtils;
import android.util.Log;

import com.telvevex.supercanteen.application.database.DaoMaster;

public class VCardProvider extends ContentProvider
{

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int VCARDS = 1;
    private static final int VCARDS_ID = 2;

    private DaoMaster.DevOpenHelper openHelper;

    static
    {
        uriMatcher.addURI("com.telvevex.supercanteen.xmpp.provider.vcards", "vcards",
            VCARDS);
        uriMatcher.addURI("com.telvevex.supercanteen.xmpp.provider.vcards", "vcards/#",
            VCARDS_ID);
    }

    @Override
    public boolean onCreate()
    {
        // Same database file name as RoomVCardProvider, opened by its own helper.
        openHelper = new DaoMaster.DevOpenHelper(getContext(), "mootop_db.db", null);
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder)
    {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor c = null;
        SQLiteDatabase db;
        switch (uriMatcher.match(uri))
        {
            // Falls through into VCARDS with an _id filter taken from path segment 1, e.g.
            // vcards/12 gives "_id=12".
            case VCARDS_ID:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            case VCARDS:
                qb.setTables("VCARD");
                // Reads also go through the writable database handle.
                db = openHelper.getWritableDatabase();
                c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            default:
                // c stays null, so the caller receives null for an unknown URI.
                Log.e("URI MATCH ERROR", "Unknown URI" + uri);
        }
        return c;
    }

    @Override
    public String getType(Uri uri)
    {
        // Unknown URIs fall back to the directory type.
        String contentType = "vnd.android.cursor.dir/vnd.telvevex.vcard";
        switch (uriMatcher.match(uri))
        {
            case VCARDS:
                contentType = "vnd.android.cursor.dir/vnd.telvevex.vcard";
                break;
            case VCARDS_ID:
                contentType = "vnd.android.cursor.item/vnd.telvevex.vcard";
                break;
            default:
                Log.e("URI MATCH ERROR", "Unknown URI" + uri);
        }
        return contentType;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        switch (uriMatcher.match(uri))
        {
            case VCARDS_ID:
                // Combines the id with any caller filter: id 3 with "jid=?" gives "_id=3 AND
                // (jid=?)".
                String segment = uri.getPathSegments().get(1);
                where = "_id=" + segment
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
            case VCARDS:
                int updateCount = db.update("VCARD", values, where, whereArgs);
                // Notifies observers even when the update count is zero.
                getContext().getContentResolver().notifyChange(uri, null);
                return updateCount;
            default:
                Log.e("URI MATCH ERROR", "Unknown URI" + uri);
        }
        return 0;
    }

    @Override
    public synchronized int delete(Uri uri, String where, String[] whereArgs)
    {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        switch (uriMatcher.match(uri))
        {
            // A collection URI deletes with the caller's filter unchanged.
            case VCARDS:
                break;
            case VCARDS_ID:
                String segment = uri.getPathSegments().get(1);
                where = "_id=" + segment
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                break;
            default:
                Log.e("URI MATCH ERROR", "Unknown URI" + uri);
                // An unmatched URI returns 0 before touching the table, though the database has
                // already been opened.
                return 0;
        }
        int deleteCount = db.delete("VCARD", where, whereArgs);
        // The notification goes out after the delete, even when it removed no rows.
        getContext().getContentResolver().notifyChange(uri, null);
        return deleteCount;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues initialValues)
    {
        switch (uriMatcher.match(uri))
        {
            // Only the collection URI accepts inserts; a row or unknown URI ends in a null return.
            case VCARDS:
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
                long rowId = db.insert("VCARD", "", values);
                if (rowId > 0)
                {
                    // The new id is appended to VCardProviderManager.CONTENT_URI, while the change
                    // notification goes to the request URI.
                    Uri rowUri = ContentUris.withAppendedId(VCardProviderManager.CONTENT_URI,
                        rowId);
                    getContext().getContentResolver().notifyChange(uri, null);
                    return rowUri;
                }
                Log.e("INSERT ERROR", "Failed to insert row into table VCARD");
                // After a failed insert, control leaves the switch and returns null.
                break;
            default:
                Log.e("URI MATCH ERROR", "Unknown URI" + uri);
        }

        return null;
    }

}
