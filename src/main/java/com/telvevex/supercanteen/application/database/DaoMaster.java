/*
 * Defines version 7 of the app's SQLite schema and the set of tables that goes with it.
 * createAllTables builds each table through its DAO or through raw SQL, and every statement only
 * creates a table that is absent, so it can run on a database that already holds some of them. The
 * constructor registers nine DAO classes, and every DaoSession from newSession clones its
 * configuration from the resulting map. OpenHelper runs createAllTables when Android first creates
 * the database file, and DevOpenHelper upgrades by running that creation again and then rebuilding
 * the tables whose layout differs in the versions passed.
 */
package com.telvevex.supercanteen.application.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telvevex.supercanteen.module.forum.dao.ForumThemeDao;
import com.telvevex.supercanteen.module.school.dao.CollegeDao;
import com.telvevex.supercanteen.module.school.dao.SchoolInfoDao;
import com.telvevex.supercanteen.module.school.dao.SpecialtyDao;
import com.telvevex.supercanteen.module.user.dao.UserDetailInfoDao;
import com.telvevex.supercanteen.module.user.dao.UserInfoDao;
import com.telvevex.supercanteen.module.xmpp.dao.MessageInfoDao;
import com.telvevex.supercanteen.module.xmpp.dao.RoomInfoDao;
import com.telvevex.supercanteen.module.xmpp.dao.RosterInfoDao;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 7): knows all DAOs.
*/ 
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both the DAO master and SQLiteOpenHelper, so raising it makes Android call
     * onUpgrade on an existing file with the stored version as oldVersion and this value as
     * newVersion; a changed table layout then needs its own rebuild branch in
     * DevOpenHelper.onUpgrade.
     */
    public static final int SCHEMA_VERSION = 7;

    /** Creates underlying database tables if they do not exist yet. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // Every DAO call passes true, so tables that already exist are left alone; onUpgrade
        // relies on this when it calls onCreate on a populated database.
        UserInfoDao.createTable(db, true);
        UserDetailInfoDao.createTable(db, true);
        SchoolInfoDao.createTable(db, true);
        CollegeDao.createTable(db, true);
        SpecialtyDao.createTable(db, true);
        MessageInfoDao.createTable(db, true);
        RosterInfoDao.createTable(db, true);
        RoomInfoDao.createTable(db, true);
        ForumThemeDao.createTable(db, true);
        // These tables have no DAO and are built from raw SQL; WORDS and UID are UNIQUE, so a
        // second insert of the same value fails unless the caller's insert uses a conflict clause.
        db.execSQL("CREATE TABLE IF NOT EXISTS 'PINYIN_CACHE' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT,'WORDS' VARCHAR NOT NULL UNIQUE,'PINYIN' VARCHAR NOT NULL);");
        db.execSQL("CREATE TABLE IF NOT EXISTS 'UPDATE_PASSWORD' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT,'UID' VARCHAR NOT NULL UNIQUE,'USER_NAME' VARCHAR NOT NULL,'PASSWORD' VARCHAR NOT NULL);");
        db.execSQL("CREATE TABLE IF NOT EXISTS 'IM_ACCOUNT' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT,'USER_NAME' VARCHAR NOT NULL,'PASSWORD' VARCHAR NOT NULL);");
        
        db.execSQL("CREATE TABLE IF NOT EXISTS VCARD (_id INTEGER PRIMARY KEY AUTOINCREMENT,ORG_NAME VARCHAR2(30),ORG_UNIT VARCHAR2(30),POUID VARCHAR2(48),OUID VARCHAR2(48),FINAL_NAME VARCHAR2(30),NICKNAME VARCHAR2(30),JABBERID VARCHAR2(100),GENDER SMALLINT,SIGNATURE TEXT,AVATER BLOB,AVATAR_URL VARCHAR2(300), AVATAR_THUMBNAIL_URL VARCHAR2(300), CELL_PHONE VARCHAR2(30), HOME_PHONE VARCHAR2(30), WORK_PHONE VARCHAR2(30),IP_PHONE VARCHAR2(30),EMAIL_WORK VARCHAR2(30));");
        db.execSQL("CREATE TABLE IF NOT EXISTS mucroominfo(_id INTEGER PRIMARY KEY AUTOINCREMENT,room_jid VARCHAR2(100),room_name VARCHAR2(50),room_subject TEXT)");
        // the user-to-school link that SchoolInfoDao.invalidateUserSchoolInfo deletes from
        db.execSQL("CREATE TABLE IF NOT EXISTS 'USER_SCHOOL_INFO' ('USER_ID' TEXT NOT NULL,'SCHOOL_ID' INTEGER);");
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        // Removes seven DAO tables, handing ifExists on to each, then the raw VCARD and
        // mucroominfo tables, whose statements always carry IF EXISTS.
        UserInfoDao.dropTable(db, ifExists);
        UserDetailInfoDao.dropTable(db, ifExists);
        SchoolInfoDao.dropTable(db, ifExists);
        MessageInfoDao.dropTable(db, ifExists);
        RosterInfoDao.dropTable(db, ifExists);
        RoomInfoDao.dropTable(db, ifExists);
        ForumThemeDao.dropTable(db, ifExists);
        // The concatenation yields DROP TABLE IF EXISTS 'VCARD', and SQLite reads the
        // single-quoted name as the table identifier here.
        db.execSQL("DROP TABLE IF EXISTS '".concat("VCARD").concat("'"));
        db.execSQL("DROP TABLE IF EXISTS '".concat("mucroominfo").concat("'"));
    }
    
    /**
     * Each registered class gets an entry in the inherited daoConfigMap, and DaoSession looks
     * every DAO up in that map, so a DAO used there but not registered here gives a null lookup
     * and fails when the session is built.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(UserInfoDao.class);
        registerDaoClass(UserDetailInfoDao.class);
        registerDaoClass(SchoolInfoDao.class);
        registerDaoClass(CollegeDao.class);
        registerDaoClass(SpecialtyDao.class);
        registerDaoClass(MessageInfoDao.class);
        registerDaoClass(RoomInfoDao.class);
        registerDaoClass(RosterInfoDao.class);
        registerDaoClass(ForumThemeDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // Session scope caches loaded entities per session, so loading the same key twice in one
        // session returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
    /**
     * Calls {@link #createAllTables(SQLiteDatabase, boolean)} in {@link #onCreate(SQLiteDatabase)}.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        /**
         * Passing SCHEMA_VERSION is what lets SQLiteOpenHelper compare it with the version stored
         * in the file and choose onCreate or onUpgrade; the class stays abstract so that a
         * subclass supplies onUpgrade.
         */
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }
    
    /** On upgrade, creates missing tables and rebuilds the tables changed in each schema version passed. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Despite the log text, nothing is dropped wholesale. onCreate first adds any table
            // missing at the new version, and then each branch for a version passed rebuilds the tables whose
            // columns changed.
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            onCreate(db);
            // Each rebuild runs when its version lies after oldVersion and up to newVersion.
            // Drop-then-create empties the rebuilt table, so its stored rows are lost.
            if (newVersion == 2) {
              db.execSQL("CREATE TABLE IF NOT EXISTS 'PINYIN_CACHE' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT,'WORDS' VARCHAR NOT NULL UNIQUE,'PINYIN' VARCHAR NOT NULL);");
              db.execSQL("CREATE TABLE IF NOT EXISTS 'UPDATE_PASSWORD' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT,'UID' VARCHAR NOT NULL UNIQUE,'USER_NAME' VARCHAR NOT NULL,'PASSWORD' VARCHAR NOT NULL);");
              db.execSQL("CREATE TABLE IF NOT EXISTS VCARD (_id INTEGER PRIMARY KEY AUTOINCREMENT,ORG_NAME VARCHAR2(30),ORG_UNIT VARCHAR2(30),POUID VARCHAR2(48),OUID VARCHAR2(48),FINAL_NAME VARCHAR2(30),NICKNAME VARCHAR2(30),JABBERID VARCHAR2(100),GENDER SMALLINT,SIGNATURE TEXT,AVATER BLOB,AVATAR_URL VARCHAR2(300), AVATAR_THUMBNAIL_URL VARCHAR2(300), CELL_PHONE VARCHAR2(30), HOME_PHONE VARCHAR2(30), WORK_PHONE VARCHAR2(30),IP_PHONE VARCHAR2(30),EMAIL_WORK VARCHAR2(30));");
              db.execSQL("CREATE TABLE IF NOT EXISTS mucroominfo(_id INTEGER PRIMARY KEY AUTOINCREMENT,room_jid VARCHAR2(100),room_name VARCHAR2(50),room_subject TEXT)");
              db.execSQL("CREATE TABLE IF NOT EXISTS 'IM_ACCOUNT' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT,'USER_NAME' VARCHAR NOT NULL,'PASSWORD' VARCHAR NOT NULL);");
            }
            // Example: from 3 to 7 this branch runs because 3 < 4 and 7 >= 3, while from 4 it is
            // skipped because 4 < 4 fails.
            if (oldVersion < 4 && newVersion >= 3) {
            	RosterInfoDao.dropTable(db, true);
            	RosterInfoDao.createTable(db, true);
            }
            if (oldVersion < 5 && newVersion >= 5) {
                // Drop comes before create because createTable with true keeps a table that
                // already exists, so create alone would keep the old columns.
                ForumThemeDao.dropTable(db, true);  
                ForumThemeDao.createTable(db, true);
		}
		// From 4 or earlier to 7, the forum theme table was already rebuilt by the branch above
		// and is rebuilt again here, and the message table is rebuilt here and once more by the
		// branch below.
		if (oldVersion < 6 && newVersion >= 6) {
			MessageInfoDao.dropTable(db, true);  
			MessageInfoDao.createTable(db, true);
			
			ForumThemeDao.dropTable(db, true);  
            ForumThemeDao.createTable(db, true);
		}
		// From 6 to 7 this is the only branch that runs, so only the message table loses its rows.
		if (oldVersion < 7 && newVersion >= 7) {
			MessageInfoDao.dropTable(db, true);
            MessageInfoDao.createTable(db, true);
		}
        }
    }

}
