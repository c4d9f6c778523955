/*
 * Maps user detail records to and from the USER_DETAIL_INFO SQLite table through greenDAO, keyed
 * by the user id string while SQLite's _id serves as the row id. On write, bindValues flattens the
 * entity: related school, college and specialty objects become their id columns, enums become
 * integers and the tag list becomes one comma-joined string. On read, readEntity rebuilds those
 * objects by asking the three related DAOs passed to the constructor to load each id. The
 * remaining methods are direct queries for one user's balance or detail, for the user marked
 * active in USER_INFO, and an insert-or-replace that also saves the related school records.
 */
package com.telvevex.supercanteen.module.user.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.telvevex.supercanteen.application.database.DaoSession;
import com.telvevex.supercanteen.module.school.dao.CollegeDao;
import com.telvevex.supercanteen.module.school.dao.SchoolInfoDao;
import com.telvevex.supercanteen.module.school.dao.SpecialtyDao;
import com.telvevex.supercanteen.module.school.domain.College;
import com.telvevex.supercanteen.module.school.domain.SchoolInfo;
import com.telvevex.supercanteen.module.school.domain.Specialty;
import com.telvevex.supercanteen.module.user.domain.Education;
import com.telvevex.supercanteen.module.user.domain.EmotionStatus;
import com.telvevex.supercanteen.module.user.domain.UserDetail;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Arrays;
import java.util.List;

/**
 * DAO for table "USER_DETAIL_INFO".
 */
public class UserDetailInfoDao extends AbstractDao<UserDetail, String> {

    public static final String TABLENAME = "USER_DETAIL_INFO";
    private static final String[] USER_DETAIL_PROJECTIONS = {"_id", "USER_ID", "SCHOOL_ID", "COLLEGE", "CLASS",
            "EDUCATION", "TAGS", "EMOTION", "QQ", "WEIBO", "FACEBOOK", "EMAIL", "BALANCE"};

    /**
     * Properties of entity UserDetail.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Column indexes 0 to 15 follow the column order in createTable, and bindValues binds each
         * at its index plus one; mUserId is the one property flagged as primary key, which is why
         * the DAO's key type is String.
         */
        public final static Property Id = new Property(0, Long.class, "id", false, "_id");
        public final static Property mUserId = new Property(1, String.class, "mUserId", true, "USER_ID");
        public final static Property mSchoolId = new Property(2, Integer.class, "mSchool", false, "SCHOOL_ID");
        public final static Property mCollege = new Property(3, String.class, "mCollege", false, "COLLEGE_ID");
        public final static Property mSpecialty = new Property(4, String.class, "mSpecialty", false, "SPECIALTY_ID");
        public final static Property mClassName = new Property(5, String.class, "mClassName", false, "CLASS");
        public final static Property mEducation = new Property(6, Education.class, "mEducation", false, "EDUCATION");
        public final static Property mTags = new Property(7, String.class, "mTags", false, "TAGS");
        public final static Property mEmotionStatus = new Property(8, EmotionStatus.class, "mEmotionStatus", false, "EMOTION");
        public final static Property mQq = new Property(9, String.class, "mQq", false, "QQ");
        public final static Property mWeibo = new Property(10, String.class, "mWeibo", false, "WEIBO");
        public final static Property mFacebook = new Property(11, String.class, "mFacebook", false, "FACEBOOK");
        public final static Property mEmail = new Property(12, String.class, "mEmail", false, "EMAIL");
        public final static Property mBalance = new Property(13, String.class, "mBalance", false, "BALANCE");
        public final static Property mBirthday = new Property(14, String.class, "mBirthday", false, "BIRTHDAY");
        public final static Property mOnSchoolYear = new Property(15, String.class, "mOnSchoolYear", false, "ON_SCHOOL_YEAR");
    }

    /**
     * Set only by the five-argument constructor; readEntity and saveOrUpdateUserDetail dereference
     * these three DAOs, so an instance built with the config-only constructor must not read
     * entities or save details.
     */
    private SchoolInfoDao mSchoolInfoDao;
    private CollegeDao mCollegeDao;
    private SpecialtyDao mSpecialtyDao;


    public UserDetailInfoDao(DaoConfig config) {
        super(config);
    }

    public UserDetailInfoDao(DaoConfig config, DaoSession daoSession, SchoolInfoDao schoolInfoDao, CollegeDao collegeDao,
                             SpecialtyDao specialtyDao) {
        super(config, daoSession);
        mSchoolInfoDao = schoolInfoDao;
        mCollegeDao = collegeDao;
        mSpecialtyDao = specialtyDao;

        if (schoolInfoDao != null) {
            // Hands the school DAO a back-reference to this DAO, so the two can call each other
            // once both exist.
            schoolInfoDao.setUserDetailInfoDao(this);
        }

    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true this yields "CREATE TABLE IF NOT EXISTS 'USER_DETAIL_INFO' (...)",
        // so repeated calls do not fail; USER_ID is UNIQUE, so a second row for the same user
        // conflicts.
        String ynExists = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + ynExists + "'" + TABLENAME + "' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'USER_ID' TEXT UNIQUE," + // 1: userId
                "'SCHOOL_ID' INTEGER," + // 2: mSchool
                "'COLLEGE_ID' TEXT," + // 3: mCollege
                "'SPECIALTY_ID' TEXT," + // 4: mSpecialty
                "'CLASS' TEXT," + // 5: mClassName
                "'EDUCATION' INTEGER," + // 6: mEducation
                "'TAGS' TEXT," + // 7: mTags
                "'EMOTION' INTEGER," + // 8: mEmotionStatus
                "'QQ' TEXT," + // 9: mQq
                "'WEIBO' TEXT," + // 10: mWeibo
                "'FACEBOOK' TEXT," + // 11: mFacebook
                "'EMAIL' TEXT," + // 12: mEmail
                "'BALANCE' DOUBLE DEFAULT 0," + // 13: mBalance
                "'BIRTHDAY' TEXT," + // 14: mBirthday
                "'ON_SCHOOL_YEAR' TEXT);"); // 15: mOnSchoolYear
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, UserDetail entity) {
        // Clearing first leaves every parameter skipped below bound as NULL, so absent fields
        // store NULL rather than values from the previous entity bound to this reused statement.
        stmt.clearBindings();

        Long id = entity.getId();
        // An id of null, zero or negative stays unbound, so SQLite assigns a new _id for the
        // INTEGER PRIMARY KEY column.
        if (id != null && id > 0) {
            stmt.bindLong(1, id);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }

        SchoolInfo school = entity.getSchool();
        if (school != null) {
            // Only the school's numeric id is stored; the school itself is written by
            // saveOrUpdateUserDetail, not here.
            stmt.bindLong(3, school.getSchoolId());
        }

        College college = entity.getCollege();
        if (college != null) {
            stmt.bindString(4, college.getCollegeId());
        }

        Specialty specialty = entity.getSpecialty();
        if (specialty != null) {
            stmt.bindString(5, specialty.getSpecialtyId());
        }

        String classname = entity.getClassName();
        if (classname != null) {
            stmt.bindString(6, classname);
        }

        Education education = entity.getEducation();
        if (education != null) {
            stmt.bindLong(7, education.getType());
        }

        List<String> tags = entity.getTags();
        if (tags != null && !tags.isEmpty()) {
            // Arrays.toString gives "[x, y z]", the two replaceFirst calls strip the brackets to
            // "x, y z", and replaceAll removes spaces after each comma, giving "x,y z"; an empty
            // or null list leaves the column NULL.
            stmt.bindString(8, Arrays.toString(tags.toArray(new String[0])).replaceFirst("^\\[", "").
                    replaceFirst("\\]$", "")
                    .replaceAll("(?<=,)\\s*", ""));
        }

        EmotionStatus emotionStatus = entity.getEmotionStatus();
        if (emotionStatus != null) {
            stmt.bindLong(9, emotionStatus.getStatus());
        } else {
            // A missing emotion status is stored as the UNKNOWN status value rather than NULL.
            stmt.bindLong(9, EmotionStatus.UNKNOWN.getStatus());
        }

        String qq = entity.getQq();
        if (qq != null) {
            stmt.bindString(10, qq);
        }

        String weibo = entity.getWeibo();
        if (weibo != null) {
            stmt.bindString(11, weibo);
        }

        String facebook = entity.getFacebook();
        if (facebook != null) {
            stmt.bindString(12, facebook);
        }

        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(13, email);
        }

        double balance = entity.getBalance();
        // A primitive double, so the balance is always bound, even when it is zero.
        stmt.bindDouble(14, balance);

        String birthday = entity.getBirthday();
        if (birthday != null) {
            stmt.bindString(15, birthday);
        }

        String onSchoolYear = entity.getOnSchoolYear();
        if (onSchoolYear != null) {
            stmt.bindString(16, onSchoolYear);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the USER_ID at column 1, not _id, matching getKey.
        return cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
    }

    /**
     * @inheritdoc
     */
    @Override
    public UserDetail readEntity(Cursor cursor, int offset) {
        UserDetail entity = new UserDetail();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, UserDetail entity, int offset) {
        Long id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        String userId = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        // A NULL school id becomes 0 and is still passed to loadSchoolInfoById below.
        long schoolId = cursor.isNull(offset + 2) ? 0L : cursor.getLong(offset + 2);
        String collegeId = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        String specialtyId = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        String classname = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
        // NULL maps to UNKNOWN here; stored integers go through fromType, the inverse of getType
        // used in bindValues.
        Education education = cursor.isNull(offset + 6) ? Education.UNKNOWN : Education.fromType(cursor.getInt(offset + 6));
        String tags = cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7);
        EmotionStatus emotionStatus = cursor.isNull(offset + 8) ? EmotionStatus.UNKNOWN : EmotionStatus.fromStatus(cursor.getInt(offset + 8));
        String qq = cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9);
        String weibo = cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10);
        String facebook = cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11);
        String email = cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12);
        // The stored DOUBLE is narrowed to float, so large or finely fractional balances lose
        // precision.
        float balance = (float) (cursor.isNull(offset + 13) ? 0L : cursor.getDouble(offset + 13));
        // A NULL birthday or start year becomes the empty string, not null, unlike the other text
        // columns.
        String birthday = cursor.isNull(offset + 14) ? "" : cursor.getString(offset + 14);
        String onSchoolYear = cursor.isNull(offset + 15) ? "" : cursor.getString(offset + 15);

        entity.setId(id);
        entity.setUserId(userId);
        // Each related object is loaded through its own DAO, so reading one user can issue up to
        // three further queries.
        entity.setSchool(mSchoolInfoDao.loadSchoolInfoById(schoolId));
        entity.setCollege(mCollegeDao.loadCollegeById(collegeId));
        entity.setSpecialty(mSpecialtyDao.loadSpecialtyById(specialtyId));
        entity.setClassName(classname);
        entity.setEducation(education);
        // The split pattern trims spaces around each comma, so "x,y z" gives ["x", "y z"]; NULL or
        // empty text gives a null list, never an empty one.
        entity.setTags(!TextUtils.isEmpty(tags) ? Arrays.asList(tags.split("\\s*,\\s*")) : null);
        entity.setEmotionStatus(emotionStatus);
        entity.setQq(qq);
        entity.setWeibo(weibo);
        entity.setFacebook(facebook);
        entity.setEmail(email);
        entity.setBalance(balance);
        entity.setBirthday(birthday);
        entity.setOnSchoolYear(onSchoolYear);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected String updateKeyAfterInsert(UserDetail entity, long rowId) {
        // Called after an insert: the SQLite row id becomes _id, while the greenDAO key stays the
        // user id.
        entity.setId(rowId);
        return entity.getUserId();
    }

    /**
     * @inheritdoc
     */
    @Override
    public String getKey(UserDetail entity) {
        // A null entity yields a null key instead of throwing.
        return entity != null ? entity.getUserId() : null;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected boolean isEntityUpdateable() {
        // Tells greenDAO that entities of this type can be written back with update.
        return true;
    }

    /**
     * 更新某个用户的余额
     */
    public boolean updateUserBalance(String userId, float newBalance) {
        // Writes only the BALANCE column, leaving every other field of the row unchanged.
        ContentValues contentValues = new ContentValues(1);
        contentValues.put("BALANCE", newBalance);
        SQLiteDatabase db = getDatabase();
        boolean updateSuccess = false;
        db.beginTransaction();
        try {
        // The update count is zero when no row has this user id, so false means the user has no
        // detail row.
        if (db.update(TABLENAME, contentValues, "USER_ID = ?", new String[]{userId}) > 0) {
            updateSuccess = true;
        }
        // Marked successful even when no row matched; the transaction only rolls back if update
        // throws.
        db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return updateSuccess;
    }

    /**
     * 获取某个用户的余额
     */
    public float loadUserBalance(String userId) {
        // Returned unchanged when no row matches, so a missing user reads as a balance of 0.
        float balance = 0f;
        SQLiteDatabase db = getDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT BALANCE FROM " + TABLENAME + " WHERE USER_ID = ?", new String[]{userId});
            if (c != null && c.moveToFirst()) {
                balance = (float) c.getDouble(0);
            }
        } finally {
            // The finally block closes the cursor even if the query or read throws.
            if (c != null) {
                c.close();
            }
        }
        return balance;
    }

    /**
     * 获取指定用户的详情
     */
    public UserDetail loadUserDetail(String userId) {
        UserDetail userDetail = null;
        // USER_ID is UNIQUE, so at most one row matches; taking the first one returns null when
        // none does.
        List<UserDetail> userDetails = queryRaw("WHERE USER_ID = ?", userId);
        if (userDetails != null && !userDetails.isEmpty()) {
            userDetail = userDetails.get(0);
        }
        return userDetail;
    }

    /**
     * 获取当前活动用户的详情
     */
    public UserDetail loadActiveUserDetail() {
        SQLiteDatabase db = getDatabase();
        // EXISTS keeps only detail rows whose user has ACTIVE = 1 in USER_INFO, without pulling
        // USER_INFO columns into ud.*, so readEntity's column offsets still line up.
        Cursor cursor = db.rawQuery("select ud.* from USER_DETAIL_INFO ud where " +
                "exists (select _id from USER_INFO u where u.ACTIVE = 1 AND u.USER_ID = ud.USER_ID)", null);
        // greenDAO's helper reads the single row, closes the cursor, and gives null when no user
        // is active.
        UserDetail userDetail = loadUniqueAndCloseCursor(cursor);
        return userDetail;
    }

    /**
     * 添加或更新用户详情
     */
    public boolean saveOrUpdateUserDetail(UserDetail userDetail) {
        boolean isInserted = false;
        // On a USER_ID or _id conflict, REPLACE deletes the old row and inserts this one, so
        // columns left null in the entity become NULL rather than keeping old values.
        long rowId = insertOrReplace(userDetail);
        // insertOrReplace returns the new row id, which is positive after a successful write, so
        // only then are the related records saved.
        if (rowId > 0) {
            isInserted = true;
        }
        if (isInserted) {
            SchoolInfo schoolInfo = userDetail.getSchool();
            // A school is saved only when it has a non-empty name, while a college or specialty is
            // saved whenever it is present; the detail row itself stores only their ids.
            if (schoolInfo != null && !TextUtils.isEmpty(schoolInfo.getSchoolName())) {
                mSchoolInfoDao.saveOrUpdateSchoolInfo(schoolInfo);
            }
            College college = userDetail.getCollege();
            if (college != null) {
                mCollegeDao.saveOrUpdateCollege(college);
            }
            Specialty specialty = userDetail.getSpecialty();
            if (specialty != null) {
                mSpecialtyDao.saveOrUpdateSpecialty(specialty);
            }
        }
        return isInserted;
    }
}
