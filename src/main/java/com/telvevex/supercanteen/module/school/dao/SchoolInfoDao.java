/*
 * Persists SchoolInfo entities in the SCHOOL_INFO table through greenDAO's AbstractDao, keyed by
 * the numeric school id rather than the _id rowid. Province, city and district Area objects are
 * written as their area id strings and rebuilt on read as new Area objects that hold only that id.
 * Lookups of a user's school use EXISTS subqueries against USER_DETAIL_INFO, and for the active
 * user also USER_INFO, selecting only s.* so the rows fit readEntity's column offsets.
 * saveOrUpdateUserSchoolInfo calls a UserDetailInfoDao that must first be set with
 * setUserDetailInfoDao.
 */
package com.telvevex.supercanteen.module.school.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.telvevex.supercanteen.application.database.DaoSession;
import com.telvevex.supercanteen.common.Area;
import com.telvevex.supercanteen.module.school.domain.SchoolInfo;
import com.telvevex.supercanteen.module.user.dao.UserDetailInfoDao;
import com.telvevex.supercanteen.module.user.domain.UserDetail;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.async.AsyncOperation;
import de.greenrobot.dao.async.AsyncSession;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.List;

/**
 * 学校信息数据操作类
 */
public class SchoolInfoDao extends AbstractDao<SchoolInfo, Long> {

    public static final String TABLENAME = "SCHOOL_INFO";

    /**
     * Ordinals 0 to 11 fix both the bind position (ordinal + 1) and the cursor offset (index +
     * ordinal), and follow createTable's column order.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", false,
                "_id");

        public final static Property mSchoolId = new Property(1, Long.class, "mSchoolId", true,
                "SCHOOL_ID");

        public final static Property mSchoolName = new Property(2, String.class, "mSchoolName",
                false, "SCHOOL_NAME");

        public final static Property mChargeman = new Property(3, String.class, "mChargeman",
                false, "CHARGEMAN");

        public final static Property mChargetel = new Property(4, String.class, "mChargetel",
                false, "CHARGETEL");

        /**
         * Area properties are stored as TEXT area ids, not as whole Area objects.
         */
        public final static Property mProvince = new Property(5, Area.class, "mProvince", false,
                "PROVINCE_ID");

        public final static Property mCity = new Property(6, Area.class, "mCity", false, "CITY_ID");

        public final static Property mDistrict = new Property(7, Area.class, "mDistrict", false,
                "DISTRICT_ID");

        public final static Property mLongtitude = new Property(8, Double.class, "mLongtitude",
                false, "LONGTITUDE");

        public final static Property mLatitude = new Property(9, Double.class, "mLatitude", false,
                "LATITUDE");

        public final static Property mLocation = new Property(10, String.class, "mLocation", false,
                "LOCATION");

        public final static Property mUpdateTime = new Property(11, String.class, "mUpdateTime",
                false, "UPDATE_TIME");
    };

    /**
     * Until setUserDetailInfoDao is called this stays null, and saveOrUpdateUserSchoolInfo throws
     * NullPointerException when given a non-null school.
     */
    private UserDetailInfoDao mUserDetailInfoDao;

    /**
     * 设置用户详细信息数据DAO
     * 
     * @param userDetailInfoDao
     *            用户详细信息数据DAO
     */
    public void setUserDetailInfoDao(UserDetailInfoDao userDetailInfoDao) {
        this.mUserDetailInfoDao = userDetailInfoDao;
    }

    public SchoolInfoDao(DaoConfig config) {
        super(config);
    }

    public SchoolInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(constraint);
        builder.append("'").append(TABLENAME).append("' (");
        builder.append("'").append("_id").append("' INTEGER PRIMARY KEY ,");
        // UNIQUE on SCHOOL_ID makes insertOrReplace replace the stored school with the same id.
        builder.append("'").append(Properties.mSchoolId.columnName).append("' INTEGER UNIQUE,");
        builder.append("'").append(Properties.mSchoolName.columnName).append("' TEXT,");
        builder.append("'").append(Properties.mChargeman.columnName).append("' TEXT,");
        builder.append("'").append(Properties.mChargetel.columnName).append("' TEXT,");
        builder.append("'").append(Properties.mProvince.columnName).append("' TEXT,");
        builder.append("'").append(Properties.mCity.columnName).append("' TEXT,");
        builder.append("'").append(Properties.mDistrict.columnName).append("' TEXT,");
        // Declared DOUBLE, which SQLite maps to REAL affinity.
        builder.append("'").append(Properties.mLongtitude.columnName).append("' DOUBLE,");
        builder.append("'").append(Properties.mLatitude.columnName).append("' DOUBLE,");
        builder.append("'").append(Properties.mLocation.columnName).append("' TEXT,");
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

    /*
     * (non-Javadoc)
     * @see de.greenrobot.dao.AbstractDao#bindValues(android.database.sqlite.
     * SQLiteStatement,
     * com.telvevex.supercanteen.module.school.domain.SchoolInfo)
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, SchoolInfo entity) {
        // The reused statement is cleared so every value skipped below is NULL instead of a
        // leftover from the previous entity.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null && id > 0) {
            stmt.bindLong(1, id);
        }

        long schoolId = entity.getSchoolId();
        // A school id of 0 or less stays NULL; saveOrUpdateSchoolInfo filters such schools out
        // before writing.
        if (schoolId > 0) {
            stmt.bindLong(2, schoolId);
        }

        String schoolname = entity.getSchoolName();
        if (schoolname != null) {
            stmt.bindString(3, schoolname);
        }

        String chargeman = entity.getChargeman();
        if (chargeman != null) {
            stmt.bindString(4, chargeman);
        }

        String chargetel = entity.getChargetel();
        if (chargetel != null) {
            stmt.bindString(5, chargetel);
        }

        Area province = entity.getProvince();
        // Only the area id is written, so an Area with a null id is stored as NULL, the same as
        // having no Area.
        if (province != null && province.getAreaId() != null) {
            stmt.bindString(6, province.getAreaId());
        }

        Area city = entity.getCity();
        if (city != null && city.getAreaId() != null) {
            stmt.bindString(7, city.getAreaId());
        }

        Area district = entity.getDistrict();
        if (district != null && district.getAreaId() != null) {
            stmt.bindString(8, district.getAreaId());
        }

        double longtitude = entity.getLongtitude();
        // Coordinates are bound only when greater than 0; otherwise the column stays NULL, and
        // readEntity turns that into 0.
        if (longtitude > 0) {
            stmt.bindDouble(9, longtitude);
        }

        double latitude = entity.getLatitude();
        if (latitude > 0) {
            stmt.bindDouble(10, latitude);
        }

        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(11, location);
        }

        String updateTime = entity.getUpdateTime();
        if (updateTime != null) {
            stmt.bindString(12, updateTime);
        }
    }

    /*
     * (non-Javadoc)
     * @see de.greenrobot.dao.AbstractDao#readKey(android.database.Cursor, int)
     */
    @Override
    public Long readKey(Cursor cursor, int index) {
        // Reads SCHOOL_ID one column past _id, treating NULL as key 0.
        return cursor.isNull(index + 1) ? 0 : cursor.getLong(index + 1);
    }

    /*
     * (non-Javadoc)
     * @see de.greenrobot.dao.AbstractDao#readEntity(android.database.Cursor,
     * int)
     */
    @Override
    public SchoolInfo readEntity(Cursor cursor, int index) {
        SchoolInfo entity = new SchoolInfo();
        this.readEntity(cursor, entity, index);
        return entity;
    }

    /*
     * (non-Javadoc)
     * @see de.greenrobot.dao.AbstractDao#readEntity(android.database.Cursor,
     * com.telvevex.supercanteen.module.school.domain.SchoolInfo, int)
     */
    @Override
    public void readEntity(Cursor cursor, SchoolInfo entity, int index) {
        // Unlike the numeric columns, NULL text columns and a NULL _id stay null here.
        Long id = cursor.isNull(index + 0) ? null : cursor.getLong(index + 0);
        long schoolId = cursor.isNull(index + 1) ? 0 : cursor.getLong(index + 1);
        String schoolName = cursor.isNull(index + 2) ? null : cursor.getString(index + 2);
        String chargeman = cursor.isNull(index + 3) ? null : cursor.getString(index + 3);
        String chargetel = cursor.isNull(index + 4) ? null : cursor.getString(index + 4);
        String provinceId = cursor.isNull(index + 5) ? null : cursor.getString(index + 5);
        String cityId = cursor.isNull(index + 6) ? null : cursor.getString(index + 6);
        String districtId = cursor.isNull(index + 7) ? null : cursor.getString(index + 7);
        double longtitude = cursor.isNull(index + 8) ? 0 : cursor.getDouble(index + 8);
        double latitude = cursor.isNull(index + 9) ? 0 : cursor.getDouble(index + 9);
        String location = cursor.isNull(index + 10) ? null : cursor.getString(index + 10);
        String updateTime = cursor.isNull(index + 11) ? null : cursor.getString(index + 11);

        entity.setId(id);
        entity.setSchoolId(schoolId);
        entity.setSchoolName(schoolName);
        entity.setChargeman(chargeman);
        entity.setChargetel(chargetel);

        // A new Area is set for each of the three fields even when its id column is NULL, so the
        // entity gets Area objects whose area id may be null.
        Area province = new Area();
        province.setAreaId(provinceId);
        entity.setProvince(province);

        Area city = new Area();
        city.setAreaId(cityId);
        entity.setCity(city);

        Area district = new Area();
        district.setAreaId(districtId);
        entity.setDistrict(district);

        entity.setLongtitude(longtitude);
        entity.setLatitude(latitude);
        entity.setLocation(location);
        entity.setUpdateTime(updateTime);
    }

    /*
     * (non-Javadoc)
     * @see de.greenrobot.dao.AbstractDao#updateKeyAfterInsert(java.lang.Object,
     * long)
     */
    @Override
    protected Long updateKeyAfterInsert(SchoolInfo entity, long date) {
        // greenDAO passes the new rowid here, and it becomes the entity id, while the returned key
        // stays the school id.
        entity.setId(date);
        return entity.getSchoolId();
    }

    /*
     * (non-Javadoc)
     * @see de.greenrobot.dao.AbstractDao#getKey(java.lang.Object)
     */
    @Override
    public Long getKey(SchoolInfo entity) {
        // A null entity yields a null key instead of a NullPointerException.
        return entity == null ? null : entity.getSchoolId();
    }

    /*
     * (non-Javadoc)
     * @see de.greenrobot.dao.AbstractDao#isEntityUpdateable()
     */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /**
     * 查询用户（用户详细信息中的）所属学校
     * 
     * @param userId
     * @return
     */
    public SchoolInfo loadUserSchoolInfo(String userId) {
        SQLiteDatabase db = getDatabase();
        // EXISTS limits the result to SCHOOL_INFO columns, so readEntity's offsets from index 0
        // still line up. The user's detail row supplies the SCHOOL_ID to match.
        Cursor cursor = db
                .rawQuery(
                        "SELECT s.* FROM "
                                + TABLENAME
                                + " s WHERE EXISTS (SELECT ud._id"
                                + " FROM USER_DETAIL_INFO"
                                + " ud WHERE ud.SCHOOL_ID"
                                + " = s."
                                + Properties.mSchoolId.columnName
                                + " AND ud.USER_ID"
                                + " = ?)",
                        new String[] {
                            userId
                        });
        // Returns null when the user has no detail row or that school is not stored in this table.
        return loadUniqueAndCloseCursor(cursor);
    }

    /**
     * 查询学校列表
     * 
     * @return
     */
    public List<SchoolInfo> loadSchoolList() {
        SQLiteDatabase db = getDatabase();
        // SCHOOL_ID is an INTEGER column, so this order is numeric.
        Cursor cursor = db.rawQuery("SELECT * from " + TABLENAME + " ORDER BY "
                + Properties.mSchoolId.columnName + " ASC", null);
        return loadAllAndCloseCursor(cursor);
    }

    /**
     * 根据学校Id查询学校信息
     * 
     * @param schoolId
     *            学校id
     * @return
     */
    public SchoolInfo loadSchoolInfoById(long schoolId) {
        SQLiteDatabase db = getDatabase();
        // The id is sent as text, and SQLite applies SCHOOL_ID's INTEGER affinity to it before
        // comparing.
        Cursor cursor = db.rawQuery("SELECT s.* from " + TABLENAME + " s WHERE s."
                + Properties.mSchoolId.columnName + " = ?", new String[] {
            String.valueOf(schoolId)
        });
        return loadUniqueAndCloseCursor(cursor);
    }

    /**
     * 查询当前用户（激活用户）所属学校信息
     * 
     * @return
     */
    public SchoolInfo loadActiveUserSchoolInfo() {
        SQLiteDatabase db = getDatabase();
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT s.* FROM ").append(TABLENAME);
        // EXISTS ignores which column the subquery selects; this reuses this table's _id column
        // name on the user detail alias.
        builder.append(" s WHERE EXISTS (SELECT ud.").append(Properties.Id.columnName);
        builder.append(" from ").append("USER_DETAIL_INFO").append(" ud");
        builder.append(" INNER JOIN ").append("USER_INFO").append(" u on ");
        // Joins user details to USER_INFO on USER_ID, keeps only rows where ACTIVE is 1, and then
        // matches their SCHOOL_ID to the outer school.
        builder.append("ud").append(".").append("USER_ID");
        builder.append(" = ").append("u").append(".").append("USER_ID");
        builder.append(" and ");
        builder.append("u").append(".").append("ACTIVE");
        builder.append(" = 1").append(" AND ");
        builder.append("ud").append(".").append("SCHOOL_ID");
        builder.append(" = ");
        builder.append("s").append(".").append(Properties.mSchoolId.columnName);
        builder.append(")");
        Cursor cursor = db.rawQuery(builder.toString(), null);
        // Returns the school tied to the active user's detail row, or null when there is none.
        return loadUniqueAndCloseCursor(cursor);
    }

    /**
     * 保存或更新用户学校信息
     * 
     * @param userId
     *            用户Id
     * @param schoolInfo
     *            学校信息
     * @return
     */
    public boolean saveOrUpdateUserSchoolInfo(String userId, SchoolInfo schoolInfo) {
        boolean result = false;
        if (schoolInfo != null) {
            // 保证userDetail是持久化对象
            final UserDetail userDetail = mUserDetailInfoDao.loadUserDetail(userId);
            if (userDetail != null) {
                userDetail.setSchool(schoolInfo);
                // The user detail is saved before the school row, and the two writes share no
                // transaction, so an exception in the second leaves the first write in place.
                mUserDetailInfoDao.saveOrUpdateUserDetail(userDetail);
                // The result reflects only the school write; insertOrReplace returns a positive
                // rowid on success.
                result = insertOrReplace(schoolInfo) > 0;
            }
        }
        return result;
    }

    /**
     * 使用户所属学校信息无效化
     * 
     * @param userId
     * @return
     */
    public boolean invalidateUserSchoolInfo(String userId) {
        // The transaction commits only when execSQL returns normally. An exception skips
        // setTransactionSuccessful, so endTransaction rolls back and the exception reaches the
        // caller.
        getDatabase().beginTransaction();
        try {

        // 删除用户当前的所属学校信息
        Object[] sqlArgs = {
            userId
        };
        String deleteStmt = "DELETE FROM USER_SCHOOL_INFO WHERE USER_ID = ?";

        getDatabase().execSQL(deleteStmt, sqlArgs);

        // True whenever the delete ran, even if no row matched the user.
        boolean result = true;
        getDatabase().setTransactionSuccessful();
        return result;
        } finally {
            getDatabase().endTransaction();
        }
    }

    /**
     * 保存或更新学校信息
     * 
     * @param schoolInfo
     *            学校信息
     * @return
     */
    public boolean saveOrUpdateSchoolInfo(SchoolInfo schoolInfo) {
        // Short-circuiting means nothing is written for a null school or for a school id that is
        // not positive.
        final boolean result = schoolInfo != null && schoolInfo.getSchoolId() > 0
                && insertOrReplace(schoolInfo) > 0;
        return result;
    }

    /**
     * 保存或更新学校信息
     * 
     * @param schoolInfos
     * @return
     */
    public boolean saveOrUpdateSchoolInfos(List<SchoolInfo> schoolInfos) {
        final boolean result = schoolInfos != null && !schoolInfos.isEmpty();
        if (result) {
            AsyncSession asyncSession = getSession().startAsyncSession();
            // Unlike the college batch save, this blocks until the queued transaction finishes.
            AsyncOperation handle = asyncSession.insertOrReplaceInTx(SchoolInfo.class, schoolInfos);
            handle.waitForCompletion();
        }
        // True only means the list was non-empty; it does not report whether the batch write
        // succeeded.
        return result;
    }

    /**
     * 获取最大的学校信息更新时间
     * 
     * @return
     */
    public String getMaxUpdateTime() {
        String updateTime = "";
        // MAX compares the TEXT values as strings, so for example "2" ranks above "10".
        String stmt = "SELECT MAX(" + Properties.mUpdateTime.columnName + ") FROM " + TABLENAME;
        Cursor cursor = getDatabase().rawQuery(stmt, null);
        if (cursor != null) {
            try {
                // On an empty table the single aggregate row holds NULL, so the method returns
                // null instead of the empty-string default.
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
