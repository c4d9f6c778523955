/*
 * Maps RoomInfo objects to rows of the ROOM_INFO table for greenDAO. Four things must agree: the
 * column order fixed by createTable, the ordinals in Properties, the 1-based bind positions in
 * bindValues and the cursor offsets in readEntity. A new column therefore has to go in at the same
 * position in all four. loadRoomInfoByJid adds a lookup by room JID, and the UNIQUE constraint
 * keeps that lookup to at most one row.
 */
package com.telvevex.supercanteen.module.xmpp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.telvevex.supercanteen.application.database.DaoSession;
import com.telvevex.supercanteen.module.xmpp.beans.RoomInfo;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table ROOM_INFO.
*/
public class RoomInfoDao extends AbstractDao<RoomInfo, Long> {

    public static final String TABLENAME = "ROOM_INFO";

    /**
     * Properties of entity RoomInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column's position: bindValues binds it at ordinal + 1 and
         * readEntity reads it at offset + ordinal.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Roomjid = new Property(1, String.class, "roomjid", false, "ROOM_JID");
        public final static Property Roomname = new Property(2, String.class, "roomname", false, "ROOM_NAME");
        public final static Property Description = new Property(3, String.class, "description", false, "DESCRIPTION");
        public final static Property Subject = new Property(4, String.class, "subject", false, "SUBJECT");
    };


    public RoomInfoDao(DaoConfig config) {
        super(config);
    }
    
    public RoomInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists, an existing table is left untouched instead of causing an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ROOM_JID is unique, so insertOrReplace replaces the cached info of a room.
        db.execSQL("CREATE TABLE " + constraint + "'ROOM_INFO' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: id
                "'ROOM_JID' VARCHAR NOT NULL UNIQUE," + // 1: roomjid
                "'ROOM_NAME' VARCHAR," + // 2: roomname
                "'DESCRIPTION' VARCHAR," + // 3: description
                "'SUBJECT' VARCHAR);"); // 4: subject
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ROOM_INFO'";
        db.execSQL(sql);
    }

    /**@inheritDoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, RoomInfo entity) {
        // The statement is reused for many entities. Without clearing, a null field skipped below
        // would keep the previous entity's value instead of being NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id is left unbound, so SQLite assigns the next AUTOINCREMENT value.
            stmt.bindLong(1, id);
        }
        // Bound without a null check because ROOM_JID is NOT NULL, so the entity must have a JID
        // before it is stored.
        stmt.bindString(2, entity.getRoomjid());
 
        String roomname = entity.getRoomname();
        if (roomname != null) {
            stmt.bindString(3, roomname);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }
 
        String subject = entity.getSubject();
        if (subject != null) {
            stmt.bindString(5, subject);
        }
    }

    /**@inheritDoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**@inheritDoc */
    @Override
    public RoomInfo readEntity(Cursor cursor, int offset) {
        RoomInfo entity = new RoomInfo();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /**@inheritDoc */
    @Override
    public void readEntity(Cursor cursor, RoomInfo entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRoomjid(cursor.getString(offset + 1));
        entity.setRoomname(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDescription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSubject(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    /**@inheritDoc */
    @Override
    protected Long updateKeyAfterInsert(RoomInfo entity, long rowId) {
        // Writes the generated row id back into the entity so that later updates and deletes by
        // key find this row.
        entity.setId(rowId);
        return rowId;
    }
    
    /**@inheritDoc */
    @Override
    public Long getKey(RoomInfo entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**@inheritDoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }

    /**
     * 根据房间jid获取缓存的房间信息.
     * @param roomJid 房间的jid
     * @return 房间信息，没有缓存时为null
     */
    public RoomInfo loadRoomInfoByJid(final String roomJid) {
        // SELECT * returns the columns in table order, which is the order readEntity's offsets
        // expect; loadUniqueAndCloseCursor closes the cursor.
        Cursor cursor = getDatabase().rawQuery("SELECT * FROM ROOM_INFO WHERE ROOM_JID = ?", new String[] { roomJid });
        return cursor != null ? loadUniqueAndCloseCursor(cursor) : null;
    }
    
}
