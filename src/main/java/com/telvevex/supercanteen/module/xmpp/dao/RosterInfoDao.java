/*
 * Maps SimpleRoster contacts to the ROSTER_INFO SQLite table through greenDAO's AbstractDao.
 * bindValues writes an entity into an insert statement, and readEntity reads a row back. Both use
 * the same column order as createTable and the Properties ordinals, so all four must change
 * together. The helper queries scope every row by REF_USER_ID, the id of the logged-in account,
 * and pick a contact by USER_NAME. The UNIQUE pair on those two columns lets insertOrReplace
 * overwrite an existing contact instead of adding a second row.
 */
package com.telvevex.supercanteen.module.xmpp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.telvevex.supercanteen.application.database.DaoSession;
import com.telvevex.supercanteen.module.user.domain.Gender;
import com.telvevex.supercanteen.module.xmpp.bean.SimpleRoster;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/** 
 * DAO for table ROSTER_INFO.
*/
public class RosterInfoDao extends AbstractDao<SimpleRoster, Long> {

    public static final String TABLENAME = "ROSTER_INFO";

    /**
     * Properties of entity SimpleRoster.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals are column positions: ordinal n is read at cursor offset+n in readEntity and
         * bound at index n+1 in bindValues, e.g. mNickname ordinal 4 is offset+4 and bind index 5.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property mRefUserId = new Property(1, String.class, "mRefUserId", false, "REF_USER_ID");
        public final static Property mUserId = new Property(2, String.class, "mUserId", false, "USER_ID");
        public final static Property mUsername = new Property(3, String.class, "mUsername", false, "USER_NAME");
        public final static Property mNickname = new Property(4, String.class, "mNickname", false, "NICK_NAME");
        public final static Property mPingyin = new Property(5, String.class, "mPingyin", false, "PINYIN");
        public final static Property mSignature = new Property(6, String.class, "mSignature", false, "SIGNATURE");
        public final static Property mAvatarThumbnail = new Property(7, String.class, "mAvatarThumbnail", false, "AVATAR_THUMBNAIL");
        public final static Property mGender = new Property(8, String.class, "mGender", false, "GENDER");
        public final static Property mInBlackList = new Property(9, String.class, "mInBlackList", false, "IN_BLACK_LIST");
        public final static Property mUpdateTime = new Property(10, String.class, "mUpdateTime", false, "UPDATE_TIME");
    };


    /**
     * Both constructors call init, whose body is empty.
     */
    public RosterInfoDao(DaoConfig config) {
        super(config);
        init();
    }
    
    public RosterInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        init();
    }

    private void init() {
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, calling this on a database that already has the table does nothing
        // instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // REF_USER_ID, USER_ID, USER_NAME, IN_BLACK_LIST and UPDATE_TIME are NOT NULL, so those
        // entity values must be set before any insert; the trailing UNIQUE pair allows one row per
        // contact per owning account.
        db.execSQL("CREATE TABLE " + constraint + "'ROSTER_INFO' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: id
                "'REF_USER_ID' VARCHAR NOT NULL," + // 1: mRefUserId
                "'USER_ID' VARCHAR NOT NULL," + // 2: mUserId
                "'USER_NAME' VARCHAR NOT NULL," + // 3: mUsername
                "'NICK_NAME' VARCHAR," + // 4: mNickname
                "'PINYIN' VARCHAR," + // 5: mPingyin
                "'SIGNATURE' VARCHAR," + // 6: mSignature
                "'AVATAR_THUMBNAIL' VARCHAR," + // 7: mAvatarThumbnail
                "'GENDER' SMALLINT," + // 8: mGender
                "'IN_BLACK_LIST' VARCHAR NOT NULL," + // 9: mInBlackList
                "'UPDATE_TIME' VARCHAR NOT NULL," + // 10: mUpdateTime
                "UNIQUE (REF_USER_ID,USER_NAME));");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ROSTER_INFO'";
        db.execSQL(sql);
    }

    /**@inheritDoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SimpleRoster entity) {
        // The statement is reused across entities, so clearing first makes each nullable column
        // skipped below go in as NULL rather than keep the previous entity's value; index 1 (_id)
        // is never bound, so it is NULL and SQLite assigns the rowid.
        stmt.clearBindings();
 
        // These three must be non-null: Android's bindString rejects null, and the columns are NOT
        // NULL.
        stmt.bindString(2, entity.getRefUserId());
        stmt.bindString(3, entity.getUserId());
        stmt.bindString(4, entity.getUsername());
 
        // Nickname, pinyin, signature and avatar are optional and are bound only when present,
        // leaving NULL otherwise.
        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(5, nickname);
        }
 
        String pingyin = entity.getPingyin();
        if (pingyin != null) {
            stmt.bindString(6, pingyin);
        }
 
        String signature = entity.getSignature();
        if (signature != null) {
            stmt.bindString(7, signature);
        }
 
        String avatarThumbnail = entity.getAvatarThumbnail();
        if (avatarThumbnail != null) {
            stmt.bindString(8, avatarThumbnail);
        }

        // Gender is stored as its numeric type, so getGender must not return null; readEntity
        // turns the number back with Gender.fromType.
        stmt.bindLong(9, entity.getGender().getType());

        // The blacklist flag is stored as 1 or 0.
        stmt.bindLong(10, entity.isInBlackList() ? 1 : 0);
        stmt.bindString(11, entity.getUpdateTime());
    }

    /**@inheritDoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 (_id), returned as null when that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**@inheritDoc */
    @Override
    public SimpleRoster readEntity(Cursor cursor, int offset) {
    	// Builds an empty entity and fills it through the overload below, so both read paths share
    	// one column mapping.
    	SimpleRoster entity = new SimpleRoster();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /**@inheritDoc */
    @Override
    public void readEntity(Cursor cursor, SimpleRoster entity, int offset) {
        // offset lets the entity's columns start later in a wider cursor; the offsets 0 to 10
        // follow the createTable order.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRefUserId(cursor.getString(offset + 1));
        entity.setUserId(cursor.getString(offset + 2));
        entity.setUsername(cursor.getString(offset + 3));
        entity.setNickname(cursor.getString(offset + 4));
        entity.setPingyin(cursor.getString(offset + 5));
        entity.setSignature(cursor.getString(offset + 6));
        entity.setAvatarThumbnail(cursor.getString(offset + 7));
        entity.setGender(Gender.fromType(cursor.getInt(offset + 8)));
        // Only a stored 1 reads as true; any other number reads as false.
        entity.setInBlackList(1L == cursor.getLong(offset + 9));
        entity.setUpdateTime(cursor.getString(offset + 10));
    }
    
    /**@inheritDoc */
    @Override
    protected Long updateKeyAfterInsert(SimpleRoster entity, long rowId) {
        // The SQLite row id becomes the entity's id, so later updates and deletes by key reach
        // this row.
        entity.setId(rowId);
        return rowId;
    }
    
    /**@inheritDoc */
    @Override
    public Long getKey(SimpleRoster entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**@inheritDoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells the base class it may write keys back into entities, which is what
        // makes it call updateKeyAfterInsert.
        return true;
    }

    /**
     * 添加一个联系人.
     * @param roster 联系人信息
     */
    public void addSimpleRoster(final SimpleRoster roster) {
    	// Because of the UNIQUE (REF_USER_ID, USER_NAME) pair, adding a contact that the account
    	// already has replaces that row.
    	insertOrReplace(roster);
    }
    
    /**
     * 获取指定的联系人.
     * 
     * @param refUserId 当前登录用户的Id
     * @param jabberId  xmpp的jid
     * @return 已登录用户所拥有的联系
     */
    public SimpleRoster loadRosterByJabberId(final String refUserId, final String jabberId) {
    	// parseName keeps only the node part of the JID, e.g. "user1@host/res" becomes "user1", so
    	// this matches only rows whose USER_NAME holds that bare node.
    	Cursor cursor = getDatabase().rawQuery("SELECT * FROM ROSTER_INFO WHERE REF_USER_ID = ? AND USER_NAME = ?", 
    					new String[] { refUserId, StringUtils.parseName(jabberId) });
    	// loadUniqueAndCloseCursor closes the cursor and gives null when no row matches; the
    	// UNIQUE pair keeps matches to at most one.
    	return cursor != null ? loadUniqueAndCloseCursor(cursor) : null;
    }

    /**
     * 根据用户标识获取联系人信息.
     * 
     * @param refUserId 当前登录用户的Id
     * @param username  联系人的用户标识
     * @return 联系人信息
     */
    public SimpleRoster loadRosterByUsername(final String refUserId, final String username) {
    	// Same lookup as loadRosterByJabberId, but the username is compared exactly as passed.
    	Cursor cursor = getDatabase().rawQuery("SELECT * FROM ROSTER_INFO WHERE REF_USER_ID = ? AND USER_NAME = ?", 
    					new String[] { refUserId, username });
    	return cursor != null ? loadUniqueAndCloseCursor(cursor) : null;
    }

    /**
     * 获取已登录用户所拥有的联系人列表.
     * @param refUserId 当前登录用户的Id
     * @return 联系人列表
     */
    public List<SimpleRoster> getSimpleRosterList(final String refUserId) {
    	// Contacts sort by pinyin ascending, where SQLite puts NULL pinyin first, and ties go
    	// newest UPDATE_TIME first by text order.
    	Cursor cursor = getDatabase().rawQuery("SELECT * FROM ROSTER_INFO WHERE REF_USER_ID = ? ORDER BY PINYIN ASC, UPDATE_TIME DESC", 
    					new String[] { refUserId });
    	// Returns an empty list when the account has no contacts; the cursor is closed by the base
    	// class.
    	return loadAllAndCloseCursor(cursor);
    }
    
    /**
     * 删除一个联系人.
     * @param refUserId 当前登录用户Id
     * @param rosterUsername 联系人的用户账号
     */
    public void removeSimpleRoster(final String refUserId, final String rosterUsername) {
    	// The single delete runs in its own transaction; a contact that is not stored simply
    	// matches no rows.
    	getDatabase().beginTransaction();
    	getDatabase().execSQL("DELETE FROM ROSTER_INFO WHERE REF_USER_ID = ? AND USER_NAME = ?", 
    				new String[] { refUserId, rosterUsername });
    	getDatabase().setTransactionSuccessful();
    	getDatabase().endTransaction();
    }
    
    /**
     * 获取联系人的个数.
     * @param refUserId 当前登录用户的Id
     * @return 联系人的个数
     */
    public long getSimpleRosterCount(final String refUserId) {
        int count = 0;
        // COUNT(1) always yields exactly one row, holding 0 for an account with no contacts, so
        // column 0 after moveToFirst is the count.
        Cursor cursor = getDatabase().rawQuery("SELECT COUNT(1) FROM ROSTER_INFO WHERE REF_USER_ID = ?", new String[] {refUserId});
        if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        }
        return count;
    }

    /**
     * 更新联系人信息.
     * @param roster 联系人信息
     */
    public void updateRoster(final SimpleRoster roster) {
    	// Updates go through insertOrReplace too, so a contact that is not stored yet gets
    	// inserted instead.
    	insertOrReplace(roster);
    }
    
}
