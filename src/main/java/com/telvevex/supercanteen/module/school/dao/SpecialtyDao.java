/*
 * Stores Specialty entities in SPECIALTY_INFO through greenDAO's AbstractDao, keyed by the
 * specialty id string, while _id serves as the SQLite rowid. createTable fixes the column order
 * that readEntity depends on when it reads by offset, and bindValues writes the same columns in
 * that order when greenDAO inserts or replaces. Specialties link to a college only through the
 * COLLEGE_ID text column, which loadSpecialties filters on.
 */
package com.telvevex.supercanteen.module.school.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.telvevex.supercanteen.application.database.DaoSession;
import com.telvevex.supercanteen.module.school.domain.Specialty;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.List;

/**
 * 专业数据操作类
 */
public class SpecialtyDao extends AbstractDao<Specialty, String> {

    public static final String TABLENAME = "SPECIALTY_INFO";

    /**
     * Ordinals set both bind positions (ordinal + 1) and read offsets (index + ordinal), matching
     * createTable's column order.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", false,
                "_id");

        public final static Property mSpecialtyId = new Property(1, String.class, "mSpecialtyId",
                true, "SPECIALTY_ID");

        public final static Property mCollegeId = new Property(2, String.class, "mCollegeId",
                false, "COLLEGE_ID");

        public final static Property mSpecialtyName = new Property(3, String.class,
                "mSpecialtyName", false, "SPECIALTY_NAME");

        public final static Property mUpdateTime = new Property(4, String.class, "mUpdateTime",
                false, "UPDATE_TIME");
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(constraint);
        builder.append("'").append(TABLENAME).append("' (");
        builder.append("'").append("_id").append("' INTEGER PRIMARY KEY ,");
        // UNIQUE on SPECIALTY_ID lets insertOrReplace overwrite a specialty with the same id,
        // though SQLite still allows several rows whose SPECIALTY_ID is NULL.
        builder.append("'").append(Properties.mSpecialtyId.columnName).append("' TEXT UNIQUE,");
        builder.append("'").append(Properties.mCollegeId.columnName).append("' TEXT,");
        builder.append("'").append(Properties.mSpecialtyName.columnName).append("' TEXT,");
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

    public SpecialtyDao(DaoConfig config) {
        super(config);
    }

    public SpecialtyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /*
     * (non-Javadoc)
     * @see de.greenrobot.dao.AbstractDao#bindValues(android.database.sqlite.
     * SQLiteStatement,
     * com.telvevex.supercanteen.module.school.domain.Specialty)
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, Specialty entity) {
        // Cleared so each field skipped below binds as NULL instead of keeping the prior entity's
        // value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null or non-positive id stays NULL, so SQLite assigns a fresh rowid.
        if (id != null && id > 0) {
            stmt.bindLong(1, id);
        }

        String specialtyId = entity.getSpecialtyId();
        // Null and empty strings are both skipped, so an empty string is stored as NULL and read
        // back as empty.
        if (!TextUtils.isEmpty(specialtyId)) {
            stmt.bindString(2, specialtyId);
        }

        String collegeId = entity.getCollegeId();
        if (!TextUtils.isEmpty(collegeId)) {
            stmt.bindString(3, collegeId);
        }

        String specialtyName = entity.getSpecialtyName();
        if (!TextUtils.isEmpty(specialtyName)) {
            stmt.bindString(4, specialtyName);
        }

        String updateTime = entity.getUpdateTime();
        if (!TextUtils.isEmpty(updateTime)) {
            stmt.bindString(5, updateTime);
        }
    }

    /*
     * (non-Javadoc)
     * @see de.greenrobot.dao.AbstractDao#readEntity(android.database.Cursor,
     * java.lang.Object, int)
     */
    @Override
    protected void readEntity(Cursor cursor, Specialty entity, int index) {
        // NULL columns become 0 or an empty string, so the entity never receives null from this
        // method.
        Long id = cursor.isNull(index + 0) ? 0 : cursor.getLong(index + 0);
        String specialtyId = cursor.isNull(index + 1) ? "" : cursor.getString(index + 1);
        String collegeId = cursor.isNull(index + 2) ? "" : cursor.getString(index + 2);
        String specialtyName = cursor.isNull(index + 3) ? "" : cursor.getString(index + 3);
        String updateTime = cursor.isNull(index + 4) ? "" : cursor.getString(index + 4);

        entity.setId(id);
        entity.setSpecialtyId(specialtyId);
        entity.setCollegeId(collegeId);
        entity.setSpecialtyName(specialtyName);
        entity.setUpdateTime(updateTime);
    }

    @Override
    protected String getKey(Specialty entity) {
        // Returns the same specialty id that readKey and updateKeyAfterInsert give.
        return entity.getSpecialtyId();
    }

    /*
     * (non-Javadoc)
     * @see de.greenrobot.dao.AbstractDao#isEntityUpdateable()
     */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see de.greenrobot.dao.AbstractDao#readEntity(android.database.Cursor,
     * int)
     */
    @Override
    protected Specialty readEntity(Cursor cursor, int index) {
        Specialty entity = new Specialty();
        readEntity(cursor, entity, index);
        return entity;
    }

    /*
     * (non-Javadoc)
     * @see de.greenrobot.dao.AbstractDao#readKey(android.database.Cursor, int)
     */
    @Override
    protected String readKey(Cursor cursor, int index) {
        // Unlike readEntity, this ignores the offset and finds SPECIALTY_ID by name;
        // getColumnIndex returns -1 if the cursor lacks that column.
        String key = cursor.getString(cursor.getColumnIndex(Properties.mSpecialtyId.columnName));
        return key;
    }

    /*
     * (non-Javadoc)
     * @see de.greenrobot.dao.AbstractDao#updateKeyAfterInsert(java.lang.Object,
     * long)
     */
    @Override
    protected String updateKeyAfterInsert(Specialty entity, long date) {
        // The long greenDAO passes in is the new rowid, stored as the entity id, while the
        // returned key is still the specialty id.
        entity.setId(date);
        return entity.getSpecialtyId();
    }

    /**
     * 查询专业
     * 
     * @param collegeId
     * @return
     */
    public List<Specialty> loadSpecialties(String collegeId) {
        SQLiteDatabase db = getDatabase();
        // With no ORDER BY, rows come back in whatever order SQLite yields. A null college id is
        // sent as the text "null".
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLENAME + " WHERE "
                + Properties.mCollegeId.columnName + " = ?", new String[] {
            String.valueOf(collegeId)
        });
        return loadAllAndCloseCursor(cursor);
    }

    /**
     * 根据专业id查询专业
     * 
     * @param specialtyId
     * @return
     */
    public Specialty loadSpecialtyById(String specialtyId) {
        SQLiteDatabase db = getDatabase();
        // SPECIALTY_ID is UNIQUE, so there is at most one non-NULL match, and no match returns
        // null.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLENAME + " WHERE "
                + Properties.mSpecialtyId.columnName + " = ?", new String[] {
            String.valueOf(specialtyId)
        });
        return loadUniqueAndCloseCursor(cursor);
    }

    /**
     * 保存或更新专业信息
     * 
     * @param specialty
     * @return
     */
    public boolean saveOrUpdateSpecialty(Specialty specialty) {
        // Only a null specialty is rejected; a specialty with an empty or null id is still
        // written, with SPECIALTY_ID stored as NULL.
        return specialty != null && insertOrReplace(specialty) > 0;
    }
}
