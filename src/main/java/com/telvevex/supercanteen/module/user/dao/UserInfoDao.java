/*
 * Maps the User entity to the USER_INFO table for greenDAO, and runs hand-written SQL on a
 * USER_AVATAR table that is created and dropped together with it. bindValues and readEntity
 * convert between a User and a row by column position, and those positions must match the ordinals
 * in Properties and the column order in createTable. The entity key is the USER_ID text, while _id
 * keeps the SQLite row id. Extra methods find the active user, switch which user is active inside
 * a transaction, update or delete users by USER_ID, and load or save avatar rows for a user.
 */
package com.telvevex.supercanteen.module.user.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.telvevex.supercanteen.application.database.DaoSession;
import com.telvevex.supercanteen.module.user.domain.Avatar;
import com.telvevex.supercanteen.module.user.domain.Gender;
import com.telvevex.supercanteen.module.user.domain.User;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The key type is String because greenDAO identifies a User by USER_ID; the numeric _id is only
 * copied back after an insert.
 */
public class UserInfoDao extends AbstractDao<User, String> {

    public static final String TABLENAME = "USER_INFO";

    /**
     * Each ordinal equals the cursor offset used in readEntity and is one less than the bind index
     * in bindValues. Adding or reordering a column means changing all three places together.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", false, "_id");
        public final static Property mUserId = new Property(1, String.class, "mUserId", true, "USER_ID");
        public final static Property mUsername = new Property(2, String.class, "mUsername", false, "USER_NAME");
        public final static Property mRealname = new Property(3, String.class, "mRealname", false, "REL_NAME");
        public final static Property mNickname = new Property(4, String.class, "mNickname", false, "NICK_NAME");
        public final static Property mPassword = new Property(5, String.class, "mPassword", false, "PASSWORD");
        public final static Property mMsisdn = new Property(6, String.class, "mMsisdn", false, "MSISDN");
        public final static Property mSignature = new Property(7, String.class, "mSignature", false, "SIGNATURE");
        public final static Property mGender = new Property(8, Integer.class, "mGender", false, "GENDER");
        public final static Property mRegTime = new Property(9, String.class, "mRegTime", false, "REG_DATE");
        public final static Property mActive = new Property(10, Integer.class, "mActive", false, "ACTIVE");
    }

    public UserInfoDao(DaoConfig config) {
        super(config);
    }

    public UserInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, the statement becomes CREATE TABLE IF NOT EXISTS 'USER_INFO', so
        // calling it again on an existing database does not throw.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'USER_ID' TEXT UNIQUE," + // 1: mUserId
                "'USER_NAME' TEXT," + // 2: mUsername
                "'REL_NAME' TEXT," + // 3: mRealname
                "'NICK_NAME' TEXT," + // 4: mNickname
                "'PASSWORD' TEXT," + // 5: mPassword
                "'MSISDN' TEXT," + // 6: mMsisdn
                "'SIGNATURE' TEXT," + // 7: mSignature
                "'GENDER' INTEGER DEFAULT -1," + // 8: mGender
                "'REG_DATE' TEXT," + // 9: mRegTime
                "'ACTIVE' INTEGER DEFAULT 0);"); // 10: mActive


        // The avatar table is created in the same call, so USER_AVATAR exists whenever USER_INFO
        // was created through this method.
        createAvatarTable(db, ifNotExists);
    }

    private static void createAvatarTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AVATAR_ID is the primary key, so the INSERT OR REPLACE in saveOrUpdateAvatars replaces a
        // row with the same avatar id. USER_ID here is not declared as a foreign key.
        db.execSQL("CREATE TABLE " + constraint + "'USER_AVATAR' (" +
                "'AVATAR_ID' TEXT PRIMARY KEY," +
                "'USER_ID' TEXT," +
                "'IMAGE_URI' TEXT," +
                "'THUMBNAIL_URI' TEXT," +
                "'IS_DEFAULT' INTEGER DEFAULT 0," +
                "'UPDATE_TIME' TEXT);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);

        // Dropping the user table also drops the avatar table, which mirrors createTable.
        dropAvatarTable(db, ifExists);
    }

    private static void dropAvatarTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER_AVATAR'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, User entity) {
        // Clearing first makes every parameter that is skipped below go in as NULL instead of
        // keeping a value from the previous entity bound to this reused statement.
        stmt.clearBindings();

        Long id = entity.getId();
        // Only a positive id is bound. For example, a null or 0 id leaves parameter 1 NULL, so
        // SQLite assigns a new rowid to the INTEGER PRIMARY KEY column.
        if(id != null && id > 0){
            stmt.bindLong(1, id);
        }

        String mUserId = entity.getUserId();
        if (mUserId != null) {
            stmt.bindString(2, mUserId);
        }

        String mUsername = entity.getUsername();
        if (mUsername != null) {
            stmt.bindString(3, mUsername);
        }

        String mRealname = entity.getRealname();
        if (mRealname != null) {
            stmt.bindString(4, mRealname);
        }

        String mNickname = entity.getNickname();
        if (mNickname != null) {
            stmt.bindString(5, mNickname);
        }

        String mPassword = entity.getPassword();
        if (mPassword != null) {
            stmt.bindString(6, mPassword);
        }

        String mMsisdn = entity.getMsisdn();
        if (mMsisdn != null) {
            stmt.bindString(7, mMsisdn);
        }

        String mSignature = entity.getSignature();
        if (mSignature != null) {
            stmt.bindString(8, mSignature);
        }

        Gender mGender = entity.getGender();
        if (mGender != null) {
            // Gender is stored as its getType() integer. A null gender stays NULL and is read back
            // as -1 in readEntity.
            stmt.bindLong(9, mGender.getType());
        }

        String mRegTime = entity.getRegTime();
        if (mRegTime != null) {
            stmt.bindString(10, mRegTime);
        }

        // ACTIVE is always written as 1 or 0, so an insert-or-replace of an inactive user clears
        // any existing active flag on that row.
        stmt.bindLong(11, entity.isActive() ? 1L : 0);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads column offset + 1, which is USER_ID (ordinal 1), to match the String key used by
        // getKey.
        return cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
    }

    /**
     * @inheritdoc
     */
    @Override
    public User readEntity(Cursor cursor, int offset) {
        User entity = new User();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        Long id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        String mUserId = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        String mUsername = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        String mRealname = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        String mNickname = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        String mPassword = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
        String mMsisdn = cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6);
        String mSignature = cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7);
        // A NULL GENDER becomes -1, the same value as the column default, before it goes through
        // Gender.fromType.
        int mGender = (int) (cursor.isNull(offset + 8) ? -1 : cursor.getLong(offset + 8));
        String mRegTime = cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9);
        // Only an exact value of 1 counts as active. A stored 2, for example, reads back as false.
        boolean mActive = cursor.isNull(offset + 10) ? false : cursor.getLong(offset + 10) == 1;

        entity.setId(id);
        entity.setUserId(mUserId);
        entity.setUsername(mUsername);
        entity.setRealname(mRealname);
        entity.setNickname(mNickname);
        entity.setPassword(mPassword);
        entity.setMsisdn(mMsisdn);
        entity.setSignature(mSignature);
        entity.setGender(Gender.fromType(mGender));
        entity.setRegTime(mRegTime);
        entity.setActive(mActive);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected String updateKeyAfterInsert(User entity, long rowId) {
        // The new SQLite rowid is copied into id, but the value returned is the user id, because
        // that is the key greenDAO caches.
        entity.setId(rowId);
        return entity.getUserId();
    }

    /**
     * @inheritdoc
     */
    @Override
    public String getKey(User entity) {
        if (entity != null) {
            return entity.getUserId();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    public User loadActiveUser() {
        // The clause is appended to greenDAO's base SELECT over this table. If more than one row
        // has ACTIVE = 1, the first row the query returns is used.
        List<User> list = queryRaw(" WHERE ACTIVE = 1", null);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public User loadUser(String userId) {
        // USER_ID is declared UNIQUE, so at most one row can match here.
        List<User> list = queryRaw(" WHERE USER_ID = ?", userId);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public User loadUserByUsername(String username) {
        // USER_NAME has no unique constraint, so when several rows share a username, only the
        // first returned row is used.
        List<User> list = queryRaw(" WHERE USER_NAME = ?", username);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /**
     * 将指定用户标识对应的用户设置为活动用户
     *
     * @param userId 用户标识
     * @return 如果更新成功则返回true，否则返回false
     */
    public boolean markUserActive(String userId) {
        // 1、将所有用户的ACTIVE字段设置为0
        ContentValues args = new ContentValues(1);
        args.put(Properties.mActive.columnName, 0);
        boolean success = false;
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
        // Clearing the flag covers every row. On an empty table the count is 0, so success stays
        // false and nothing is committed.
        int count = db.update(TABLENAME, args, null, null);
        if(count > 0){
            // 2、将指定用户标识对应的用户设置为ACTIVE字段设置为1
            args.put(Properties.mActive.columnName, 1);
            // If userId matches no row, count is 0 and the transaction is not marked successful.
            // endTransaction then rolls back the clearing step, so the previously active user
            // stays active.
            count = db.update(TABLENAME, args, "USER_ID=?", new String[]{userId});
            if(count > 0){
                success = true;
            }
        }
        if(success){
            db.setTransactionSuccessful();
        }
        } finally {
            db.endTransaction();
        }

        return success;
    }

    public boolean saveOrUpdateUser(User user){
        // insertOrReplace returns the row id. Because USER_ID is UNIQUE, an existing row with the
        // same user id is deleted and the new row is inserted in its place.
        return insertOrReplace(user) > 0;
    }

    public void saveOrUpdateUserAsync(User user){
        // The write is queued on an async session and this method returns at once, with no result
        // or error reported to the caller.
        getSession().startAsyncSession().insertOrReplace(user);
    }

    public boolean removeUser(String userId){
        boolean success;
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
        // The transaction is committed even when no row matched. The result reflects only whether
        // a row was deleted.
        int count = db.delete(TABLENAME, "USER_ID=?", new String[]{userId});
        if(count > 0){
            success = true;
        } else {
            success = false;
        }
        db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return success;
    }

    public boolean updatePassword(String userId, String encryptedPassword){
        boolean success;
        ContentValues args = new ContentValues(1);
        args.put(Properties.mPassword.columnName, encryptedPassword);
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
        // As in removeUser, the result is true only when a row with this USER_ID exists. The
        // commit happens in either case.
        int count = db.update(TABLENAME, args, "USER_ID = ?", new String[]{userId});
        if(count > 0){
            success = true;
        } else {
            success = false;
        }
        db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return success;
    }

    private Avatar retrieveAvatarFromCursor(Cursor cursor){
        Avatar avatar = new Avatar();
        // Columns are looked up by name, so this helper depends on the queries selecting every
        // USER_AVATAR column, as SELECT * does.
        avatar.setUserId(cursor.getString(cursor.getColumnIndex("USER_ID")));
        avatar.setAvatarId(cursor.getString(cursor.getColumnIndex("AVATAR_ID")));
        avatar.setAvatar(cursor.getString(cursor.getColumnIndex("IMAGE_URI")));
        avatar.setThumbnail(cursor.getString(cursor.getColumnIndex("THUMBNAIL_URI")));
        // IS_DEFAULT is stored as an integer, and only 1 maps to true.
        avatar.setDefaultAvatar(1 == cursor.getInt(cursor.getColumnIndex("IS_DEFAULT")));
        avatar.setUpdateTime(cursor.getString(cursor.getColumnIndex("UPDATE_TIME")));
        return avatar;
    }

    public List<Avatar> loadUserAvatars(String userId){
        List<Avatar> avatars = null;
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM USER_AVATAR WHERE USER_ID = ?", new String[]{userId});
        if(cursor != null){
            try {
                if(cursor.moveToFirst()){
                    // The list is only created when at least one row exists, so a user with no
                    // avatars gets null rather than an empty list.
                    avatars = new ArrayList<Avatar>(cursor.getCount());
                    do {
                        avatars.add(retrieveAvatarFromCursor(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                if(cursor != null){
                    cursor.close();
                }
            }
        }
        return avatars;
    }

    public Avatar loadUserDefaultAvatar(String userId){
        Avatar avatar = null;
        SQLiteDatabase db = getDatabase();
        // The EXISTS clause returns the default avatar only while the owning user still has a
        // USER_INFO row. If several rows are flagged default, the first returned row wins.
        String sql = "SELECT * FROM USER_AVATAR ua WHERE ua.USER_ID = ? AND ua.IS_DEFAULT = 1 " +
                "AND EXISTS (SELECT _id FROM USER_INFO u WHERE u.USER_ID = ua.USER_ID)";
        Cursor cursor = db.rawQuery(sql, new String[]{userId});
        if(cursor != null){
            try {
                if(cursor.moveToFirst()){
                    avatar = retrieveAvatarFromCursor(cursor);
                }
            } finally {
                if(cursor != null){
                    cursor.close();
                }
            }
        }

        return avatar;
    }

    public boolean setAsDefaultAvatar(String userId, String avatarId){
        SQLiteDatabase database = getDatabase();
        // The two updates run without a transaction. If avatarId matches no row, this user is left
        // with no default avatar, and the method still returns true.
        database.execSQL("UPDATE USER_AVATAR SET IS_DEFAULT = 0 WHERE USER_ID = ?", new Object[]{userId});
        database.execSQL("UPDATE USER_AVATAR SET IS_DEFAULT = 1 WHERE USER_ID = ? AND AVATAR_ID = ?", new Object[]{userId, avatarId});

        // 表示操作一定可以成功
        return true;
    }

    public boolean saveOrUpdateAvatars(List<Avatar> avatars){
        // Null or empty input returns false before the database is touched.
        if(avatars == null || avatars.isEmpty()){
            return false;
        }
        boolean success = false;
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
        for (Avatar avatar : avatars) {
            // Each row replaces any existing row with the same AVATAR_ID. If any insert throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back every row written
            // in this loop.
            database.execSQL("INSERT OR REPLACE INTO USER_AVATAR(USER_ID, AVATAR_ID, IMAGE_URI, THUMBNAIL_URI, IS_DEFAULT, UPDATE_TIME) VALUES (?, ?, ?, ?, ?, ?)",
                        new Object[]{avatar.getUserId(), avatar.getAvatarId(), avatar.getAvatar(), avatar.getThumbnail(),
                                avatar.isDefaultAvatar() ? 1 : 0, avatar.getUpdateTime()});
        }
        success = true;
        database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return success;
    }
}
