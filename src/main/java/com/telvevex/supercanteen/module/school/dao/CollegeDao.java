/*
 * Maps College rows to and from the COLLEGE_INFO SQLite table through greenDAO's AbstractDao,
 * keyed by the college id string rather than the numeric _id rowid. createTable fixes the column
 * order, and readEntity relies on it when it reads SELECT * columns by offset from the index it is
 * given. bindValues writes those columns when greenDAO inserts or replaces. loadColleges and
 * loadCollegeById run raw queries and pass the cursors to greenDAO's load helpers, which also
 * close them.
 */
package com.telvevex.supercanteen.module.school.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.telvevex.supercanteen.application.database.DaoSession;
import com.telvevex.supercanteen.module.school.domain.College;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.List;

/**
 * 院系数据操作类
 */
public class CollegeDao extends AbstractDao<College, String> {

    public static final String TABLENAME = "COLLEGE_INFO";

    /**
     * Each ordinal sets both the bind position (ordinal + 1) and the cursor offset (index +
     * ordinal), and matches createTable's column order.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", false,
                "_id");

        public final static Property mCollegeId = new Property(1, String.class, "mCollegeId", true,
                "COLLEGE_ID");

        public final static Property mSchoolId = new Property(2, Long.class, "mSchoolId", false,
                "SCHOOL_ID");

        public final static Property mCollegeName = new Property(3, String.class, "mCollegeName",
                false, "COLLEGE_NAME");

        public final static Property mUpdateTime = new Property(4, String.class, "mUpdateTime",
                false, "UPDATE_TIME");
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(constraint);
        builder.append("'").append(TABLENAME).append("' (");
        // _id is INTEGER PRIMARY KEY, so SQLite assigns a fresh rowid whenever the bound value is
        // NULL.
        builder.append("'").append("_id").append("' INTEGER PRIMARY KEY ,");
        // UNIQUE on COLLEGE_ID makes insertOrReplace overwrite the stored college with the same id
        // instead of adding a second row.
        builder.append("'").append(Properties.mCollegeId.columnName).append("' TEXT UNIQUE,");
        builder.append("'").append(Properties.mSchoolId.columnName).append("' INTEGER,");
        builder.append("'").append(Properties.mCollegeName.columnName).append("' TEXT,");
        builder.append("'").append(Properties.mUpdateTime.columnName).append("' TEXT");
        builder.append(");");
        db.execSQL(builder.toString());
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        StringBuilder builder = new StringBuilder();
        builder.append("DROP TABLE ").append(ifExists ? "IF EXISTS " : "");
        builder.append("'").append(TABLENAME).append("'");
        db.execSQL(builder.toString());
    }

    public CollegeDao(DaoConfig config) {
        super(config);
    }

    public CollegeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, College entity) {
        // The statement is reused, so clearing it first makes every value skipped below NULL
        // rather than the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null or non-positive id is left unbound, so for example id 0 is inserted as NULL and
        // gets a new rowid.
        if (id != null && id > 0) {
            stmt.bindLong(1, id);
        }

        String collegeId = entity.getCollegeId();
        // Empty strings are stored as NULL, and readEntity turns NULL back into an empty string.
        if (!TextUtils.isEmpty(collegeId)) {
            stmt.bindString(2, collegeId);
        }

        long schoolId = entity.getSchoolId();
        stmt.bindLong(3, schoolId);

        String collegeName = entity.getCollegeName();
        if (!TextUtils.isEmpty(collegeName)) {
            stmt.bindString(4, collegeName);
        }

        String updateTime = entity.getUpdateTime();
        if (!TextUtils.isEmpty(updateTime)) {
            stmt.bindString(5, updateTime);
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see de.greenrobot.dao.AbstractDao#readEntity(android.database.Cursor,
     * com.telvevex.supercanteen.module.school.domain.College, int)
     */
    @Override
    protected void readEntity(Cursor cursor, College entity, int index) {
        // NULL columns come back as 0 or an empty string, so this read never hands null to the
        // setters.
        Long id = cursor.isNull(index + 0) ? 0 : cursor.getLong(index + 0);
        String collegeId = cursor.isNull(index + 1) ? "" : cursor.getString(index + 1);
        long schoolId = cursor.isNull(index + 2) ? 0 : cursor.getLong(index + 2);
        String collegeName = cursor.isNull(index + 3) ? "" : cursor.getString(index + 3);
        String updateTime = cursor.isNull(index + 4) ? "" : cursor.getString(index + 4);

        entity.setId(id);
        entity.setCollegeId(collegeId);
        entity.setSchoolId(schoolId);
        entity.setCollegeName(collegeName);
        entity.setUpdateTime(updateTime);
    }

    @Override
    protected String readKey(Cursor cursor, int index) {
        // The key is COLLEGE_ID, one column past _id at the given offset.
        return cursor.getString(index + 1);
    }

    @Override
    protected College readEntity(Cursor cursor, int index) {
        College entity = new College();
        readEntity(cursor, entity, index);
        return entity;
    }

    @Override
    protected String updateKeyAfterInsert(College entity, long date) {
        entity.setId(date);
        return entity.getCollegeId();
    }

    @Override
    protected String getKey(College entity) {
        return entity.getCollegeId();
    }

    /**
     * 查询院系
     * 
     * @param schoolId
     * @return
     */
    public List<College> loadColleges(long schoolId) {
        SQLiteDatabase db = getDatabase();
        // COLLEGE_ID is TEXT, so rows sort as strings, for example "10" before "9".
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLENAME + " WHERE "
                + Properties.mSchoolId.columnName + " = ? ORDER BY "
                + Properties.mCollegeId.columnName + " ASC", new String[] {
            String.valueOf(schoolId)
        });
        return loadAllAndCloseCursor(cursor);
    }

    /**
     * 根据院系id查询院系
     * 
     * @param collegeId
     * @return
     */
    public College loadCollegeById(String collegeId) {
        SQLiteDatabase db = getDatabase();
        // String.valueOf turns a null id into the text "null". When no row matches, the method
        // returns null.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLENAME + " WHERE "
                + Properties.mCollegeId.columnName + " = ?", new String[] {
            String.valueOf(collegeId)
        });
        return loadUniqueAndCloseCursor(cursor);
    }

    /**
     * 保存或更新院系信息
     * 
     * @param college
     * @return
     */
    public boolean saveOrUpdateCollege(College college) {
        // Nothing is written for a null college or an empty college id; insertOrReplace returns
        // the new rowid, which is positive on success.
        return college != null && !TextUtils.isEmpty(college.getCollegeId())
                && insertOrReplace(college) > 0;
    }

    /**
     * 保存或更新院系信息列表
     * 
     * @param colleges
     * @return
     */
    public boolean saveOrUpdateColleges(List<College> colleges) {
        boolean result = colleges != null && !colleges.isEmpty();
        if (result) {
            // The async session queues the batch and this method does not wait. True only means a
            // non-empty list was handed off, and the rows may not be written yet.
            getSession().startAsyncSession().insertOrReplaceInTx(College.class, colleges);
        }
        return result;
    }

    /**
     * 获取最大的院系更新时间
     * 
     * @return
     */
    public String getMaxUpdateTime() {
        String updateTime = "";
        // MAX on a TEXT column picks the greatest string, for example "2" over "10".
        String stmt = "SELECT MAX(" + Properties.mUpdateTime.columnName + ") FROM " + TABLENAME;
        Cursor cursor = getDatabase().rawQuery(stmt, null);
        if (cursor != null) {
            try {
                // The aggregate always yields one row, but on an empty table its value is NULL, so
                // getString returns null and replaces the empty-string default.
                if (cursor.moveToFirst()) {
                    updateTime = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return updateTime;
    }

}
