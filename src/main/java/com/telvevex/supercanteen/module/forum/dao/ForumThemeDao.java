/*
 * Stores forum themes in SQLite through greenDAO's AbstractDao, keyed by the THEME_ID string, and
 * also manages by hand three side tables for theme media, critiques and forum users in the same
 * database. Writes go through saveOrUpdateForumThemes, which saves each theme's user, replaces its
 * media and critiques, and then inserts or replaces the theme row. Reads go through
 * loadForumThemes or loadForumTheme into readEntity, which attaches the user, the media and, when
 * asked, the critiques by running extra queries for each row. A thread-local flag, set by those
 * two load methods and cleared in their finally blocks, tells readEntity whether to load
 * critiques. Critique rows with a theme id are top-level; rows with a null theme id are session
 * replies grouped by SESSION_ID.
 */
package com.telvevex.supercanteen.module.forum.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.telvevex.supercanteen.application.database.DaoSession;
import com.telvevex.supercanteen.module.forum.domain.ForumTheme;
import com.telvevex.supercanteen.module.forum.domain.ForumUser;
import com.telvevex.supercanteen.module.forum.domain.MediaType;
import com.telvevex.supercanteen.module.forum.domain.ThemeCritique;
import com.telvevex.supercanteen.module.forum.domain.ThemeMedia;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DAO for table "FORUM_THEME".
 */
public class ForumThemeDao extends AbstractDao<ForumTheme, String> {

    /**
     * Main greenDAO table; the three names below are the side tables that createTable and
     * dropTable handle together with it.
     */
    public final static String TABLENAME = "FORUM_THEME";
    private static final String FORUM_USER_TABLENAME = "FORUM_USER";
    private static final String THEME_MEDIA_TABLENAME = "THEME_MEDIA";
    private static final String THEME_CRITIQUE_TABLENAME = "THEME_CRITIQUE";

    /**
     * Properties of entity ForumTheme.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");//主键ID
        public static final Property themeId = new Property(1, String.class, "themeId", true, "THEME_ID");//主题ID
        public static final Property schoolId = new Property(2, int.class, "schoolId", true, "SCHOOL_ID");//学校ID
        public static final Property themeType = new Property(3, int.class, "themeType", false, "THEME_TYPE");//主题类别
        public static final Property channel = new Property(4, int.class, "channel", false, "CHANNEL");//主题&栏目频道
        /**
         * The property is typed ForumUser, but the USER_ID column holds only the user's id string:
         * bindValues writes getUser().getUserId() and readEntity rebuilds the user with
         * loadForumUser.
         */
        public static final Property userId = new Property(5, ForumUser.class, "user", false, "USER_ID");//发布者ID
        public static final Property title = new Property(6, String.class, "title", false, "TITLE");//主题标题
        public static final Property content = new Property(7, String.class, "content", false, "CONTENT");//主题内容
        public static final Property address = new Property(8, String.class, "address", false, "ADDRESS");//地址
        public static final Property laudCount = new Property(9, String.class, "laudCount", false, "LAUD_COUNT");//点赞数量
        public static final Property forwardCount = new Property(10, String.class, "forwardCount", false, "FORWARD_COUNT");//转发数量
        public static final Property critiqueCount = new Property(11, String.class, "critiqueCount", false, "CRITIQUE_COUNT");//评价数量
        public static final Property nickname = new Property(12, String.class, "nickname", false, "NICKNAME");//昵称
        public static final Property color = new Property(13, String.class, "color", false, "COLOR");//显示颜色
        public static final Property anonymous = new Property(14, boolean.class, "anonymous", false, "ANONYMOUS");//是否匿名
        public static final Property showSchool = new Property(15, boolean.class, "showSchool", false, "SHOW_SCHOOL");//是否显示学校
        public static final Property alreadyLaud = new Property(16, boolean.class, "alreadyLaud", false, "ALREADY_LAUD");//是否已点赞
        public static final Property updateTime = new Property(17, String.class, "updateTime", false, "UPDATE_TIME");//最后一次更新时间
    }

    /**
     * Per-thread switch read by readEntity to decide whether to load critiques. readEntity is
     * called from inside greenDAO's cursor loaders, so it cannot be passed as an argument. Being
     * thread-local, concurrent loads on other threads do not see each other's setting, and the
     * default false makes other read paths skip critiques.
     */
    private static final ThreadLocal<Boolean> LOCAL_RESOLVE_CRITIQUES = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    public ForumThemeDao(DaoConfig config) {
        super(config);
        init();
    }
    
    public ForumThemeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        init();
    }

    private void init() {
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Only the FORUM_THEME statement honours ifNotExists; the three side-table statements
        // always use IF NOT EXISTS, so calling this again on an existing database leaves those
        // tables in place.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: id
                "'THEME_ID' VARCHAR NOT NULL UNIQUE," + // 1: themeId
                "'SCHOOL_ID' INTEGER NOT NULL," + // 2: schoolId
                "'THEME_TYPE' INTEGER NOT NULL ," + // 3: themeType
                "'CHANNEL' INTEGER NOT NULL ," + // 4: channel
                "'USER_ID' VARCHAR NOT NULL ," + // 5: userId
                "'TITLE' VARCHAR," + // 6: title
                "'CONTENT' TEXT," + // 7: content
                "'ADDRESS' VARCHAR NOT NULL ," + // 8: address
                "'LAUD_COUNT' INTEGER NOT NULL ," + // 9: laudCount
                "'FORWARD_COUNT' INTEGER NOT NULL ," + // 10: forwardCount
                "'CRITIQUE_COUNT' INTEGER NOT NULL ," + // 11: critiqueCount
                "'NICKNAME' VARCHAR," + // 12: nickname
                "'COLOR' VARCHAR," + // 13: color
                "'ANONYMOUS' INTEGER NOT NULL ," + // 14: anonymous
                "'SHOW_SCHOOL' INTEGER NOT NULL ," + // 15: showSchool
                "'ALREADY_LAUD' INTEGER NOT NULL ," + // 16: alreadyLaud
                "'UPDATE_TIME' TEXT NOT NULL);"); // 17: updateTime
        // Side tables are created in the same call, so every schema creation or upgrade path that
        // calls createTable also gets the media, critique and user tables.
        db.execSQL(CREATE_THEME_MEDIA);//创建主题媒体元素表
        db.execSQL(CREATE_THEME_CRITIQUE);//创建主题评论表
        db.execSQL(CREATE_FORUM_USER);//创建用户表
    }
    
    //ThemeMedia
    private static final String CREATE_THEME_MEDIA = "CREATE TABLE IF NOT EXISTS " //
            + "'"+ THEME_MEDIA_TABLENAME + "' (" + //
            "'_id' INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: id
            "'THEME_ID' VARCHAR NOT NULL," + // 1: themeId
            "'URI' VARCHAR," + // 2: uri
            "'THUMBNAIL' VARCHAR," + // 3: thumbnail
            "'SORT_INDEX' INTEGER NOT NULL," + // 4: sortIndex
            "'MEDIA_TYPE' INTEGER NOT NULL);"; // 5: mediaType
    
    //ThemeCritique
    private static final String CREATE_THEME_CRITIQUE = "CREATE TABLE IF NOT EXISTS " //
            + "'"+ THEME_CRITIQUE_TABLENAME + "' (" + //
            "'_id' INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: id
            "'THEME_ID' VARCHAR," + // 1: themeId
            "'SESSION_ID' VARCHAR,"+ //2: sessionId
            "'FROM_USER_ID' VARCHAR," + // 3: fromUserId
            "'TO_USER_ID' VARCHAR," + // 4: toUserId
            "'CONTENT' TEXT," + // 5: content
            "'NICKNAME' VARCHAR," + // 6: nickname
            "'COLOR' VARCHAR," + // 7: color
            "'ANONYMOUS' INTEGER NOT NULL," + // 8: anonymous
            "'UPDATE_TIME' VARCHAR NOT NULL);"; // 9: updateTime
    
    //ForumUser
    private static final String CREATE_FORUM_USER = "CREATE TABLE IF NOT EXISTS " //
            + "'"+ FORUM_USER_TABLENAME + "' (" + //
            "'_id' INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: id
            "'USER_ID' VARCHAR NOT NULL UNIQUE," + // 1: userId
            "'USERNAME' VARCHAR NOT NULL," + // 2: username
            "'NICKNAME' VARCHAR," + // 3: nickname
            "'AVATAR_THUMBNAIL' VARCHAR," + // 4: avatarThumbnail
            "'AVATAR' VARCHAR," + // 5: avatar
            "'UPDATE_TIME' VARCHAR);"; // 6: updateTime

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql;
        // Drops all four tables, so a schema reset through this DAO also discards cached media,
        // critiques and users, not only themes.
        sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
        
        sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + THEME_CRITIQUE_TABLENAME + "'";
        db.execSQL(sql);
        
        sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + THEME_MEDIA_TABLENAME + "'";
        db.execSQL(sql);
        
        sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + FORUM_USER_TABLENAME + "'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ForumTheme entity) {
        // Clearing first matters because the statement is reused: when id is null or negative,
        // placeholder 1 stays NULL and SQLite's AUTOINCREMENT assigns a new _id.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null && id >= 0) {
            stmt.bindLong(1, id);
        }
        // The placeholder order matches the column order in createTable, so a new column must be
        // added at the same position in both. Android's bindString rejects null, so themeId, the
        // user and its id, title, content, address, nickname, color and updateTime must all be set
        // before an insert.
        stmt.bindString(2, entity.getThemeId());
        stmt.bindLong(3, entity.getSchoolId());
        stmt.bindLong(4, entity.getThemeType());
        stmt.bindLong(5, entity.getChannel());
        stmt.bindString(6, entity.getUser().getUserId());
        stmt.bindString(7, entity.getTitle());
        stmt.bindString(8, entity.getContent());
        stmt.bindString(9, entity.getAddress());
        stmt.bindLong(10, entity.getLaudCount());
        stmt.bindLong(11, entity.getForwardCount());
        stmt.bindLong(12, entity.getCritiqueCount());
        stmt.bindString(13, entity.getNickname());
        stmt.bindString(14, entity.getColor());
        // Booleans are stored as 1 or 0, matching the 1 == getInt checks in readEntity.
        stmt.bindLong(15, entity.isAnonymous() ? 1l: 0l);
        stmt.bindLong(16, entity.isShowSchool() ? 1l: 0l);
        stmt.bindLong(17, entity.isAlreadyLaud() ? 1l: 0l);
        stmt.bindString(18, entity.getUpdateTime());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is THEME_ID at offset + 1, not the numeric _id at offset + 0, because this DAO
        // is declared with a String key.
        return cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
    }    
    
    @Override
    public ForumTheme readEntity(Cursor cursor, int offset) {
        ForumTheme entity = new ForumTheme();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, ForumTheme entity, int offset) {
        // A NULL _id reads as 0 rather than null.
        entity.setId(cursor.isNull(offset + 0) ? 0l : cursor.getLong(offset + 0));//id
        entity.setThemeId(cursor.getString(offset + 1));//themeId
        entity.setSchoolId(cursor.getInt(offset + 2));//schoolId
        entity.setThemeType(cursor.getInt(offset + 3));//themeType
        entity.setChannel(cursor.getInt(offset + 4));//channel
        // Runs one extra query per theme row; the user is null when no FORUM_USER row has this id.
        entity.setUser(loadForumUser(cursor.getString(offset + 5)));//user
        entity.setTitle(cursor.getString(offset + 6));//title
        entity.setContent(cursor.getString(offset + 7));//content
        entity.setAddress(cursor.getString(offset + 8));//address
        entity.setLaudCount(cursor.getInt(offset + 9));//laudCount
        entity.setForwardCount(cursor.getInt(offset + 10));//forwardCount
        entity.setCritiqueCount(cursor.getInt(offset + 11));//critiqueCount
        entity.setNickname(cursor.getString(offset + 12));//nickname
        entity.setColor(cursor.getString(offset + 13));//color
        entity.setAnonymous(1 == cursor.getInt(offset + 14)); //anonymous
        entity.setShowSchool(1 == cursor.getInt(offset + 15)); //showSchool
        entity.setAlreadyLaud(1 == cursor.getInt(offset + 16)); //alreadyLaud
        entity.setUpdateTime(cursor.getString(offset + 17));//updateTime
        // Media are always loaded, and the list is null when the theme has no media rows.
        // Critiques are loaded only when the thread-local flag was set by the calling load method,
        // because each critique costs further queries for its replies and both users.
        entity.setMediaList(loadThemeMedias(entity.getThemeId()));
        if(LOCAL_RESOLVE_CRITIQUES.get()){//加载评论
            entity.setCritiqueList(loadThemeCritiques(entity.getThemeId()));
        }
    }
    
    @Override
    protected String updateKeyAfterInsert(ForumTheme entity, long rowId) {
        // Stores the SQLite row id on the entity, but returns themeId, because greenDAO's identity
        // for this entity is the THEME_ID string.
        entity.setId(rowId);
        return entity.getThemeId();
    }
    
    @Override
    public String getKey(ForumTheme entity) {
        return entity != null ? entity.getThemeId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    //----------本类扩展 开始---------
    public boolean laudTheme(final ForumTheme theme){
        // Writes the laud count and the already-laud flag exactly as they are on the passed theme,
        // so the caller must change those fields first. Returns true when at least one row has the
        // theme's THEME_ID.
        ContentValues values = new ContentValues(2);
        values.put(Properties.laudCount.columnName, theme.getLaudCount());
        values.put(Properties.alreadyLaud.columnName, theme.isAlreadyLaud()?1:0);
        int updateRow = db.update(TABLENAME, values, Properties.themeId.columnName + " = ?", 
                new String[]{theme.getThemeId()});
        return updateRow > 0;
    }
    
    /**
     * <p>更新转发次数
     * */
    public boolean updateShareCount(final ForumTheme theme){
        // Copies the theme's current forward count into its row. Returns false when no stored
        // theme has that THEME_ID.
        ContentValues values = new ContentValues(1);
        values.put(Properties.forwardCount.columnName, theme.getForwardCount());
        int updateRow = db.update(TABLENAME, values, Properties.themeId.columnName + " = ?", 
                new String[]{theme.getThemeId()});
        return updateRow > 0;
    }
    
    /**
     * <p>添加评论
     * */
    public boolean addThemeCritique(ThemeCritique critique){
        // The critique is saved first and the theme's count is raised only if that save reports
        // success. For example, a stored CRITIQUE_COUNT of 4 becomes 5. The new count is read back
        // from the table rather than taken from any in-memory theme.
        boolean result = saveThemeCritiques(Arrays.asList(critique));
        if(result){
            ContentValues values = new ContentValues(1);
            int critiqueCount = loadThemeCritiqueCount(critique.getThemeId()) + 1;
            values.put(Properties.critiqueCount.columnName, 
                    critiqueCount);
            //update forum theme critique count
            int updateRow = db.update(TABLENAME, values, Properties.themeId.columnName + " = ?", 
                    new String[]{critique.getThemeId()});
            result = updateRow > 0;
        }
        return result;
    }
    
    /**
     * Returns 0 when the theme row does not exist, so addThemeCritique would then write 1 to an
     * update that matches no row and report false.
     */
    public int loadThemeCritiqueCount(String themeId){
        Cursor cursor = db.rawQuery("SELECT " + Properties.critiqueCount.columnName
                + " FROM " + "'" + TABLENAME + "'" +" WHERE " + Properties.themeId.columnName + " = ?", 
                new String[]{themeId});
        // Remembers whether a cursor exists, so the finally block closes it exactly once even if
        // reading throws.
        boolean isClose = cursor!=null;
        int critiqueCount = 0;
        try {
            if(cursor!=null && cursor.moveToFirst()){
                critiqueCount = cursor.getInt(0);
            }
        } finally {
            if(isClose){
                cursor.close();
            }
        }
        return critiqueCount;
    }
    
    /**
     * <p>读取论坛主题列表
     *
     *@param isNightSchool        是否匿名
     *@param latestUpdateTime    最后时间值
     *@param page                分页页数
     *@param size                每页数量
     *@param resolvePartCritique 是否解析当前主题下的所有评论
     */
    public List<ForumTheme> loadForumThemes(boolean isNightSchool, String latestUpdateTime, int page,
            int size, boolean resolvePartCritique){
        // The flag must be set before loadAllAndCloseCursor runs, because readEntity reads it for
        // every row; the finally block removes it so this thread's later reads do not inherit it.
        LOCAL_RESOLVE_CRITIQUES.set(resolvePartCritique);
        // The boolean parameter filters on the ANONYMOUS column, bound as "1" or "0".
        String sql = "SELECT * FROM " + TABLENAME + " WHERE " + Properties.anonymous.columnName + " = ?";
        String orderByClause = " ORDER BY " + Properties.updateTime.columnName + " DESC limit ? offset ?";
        String[] selectionArgs;
        // With a cursor time, only rows with UPDATE_TIME strictly below it are returned, compared
        // as strings, which lets callers page backwards from the oldest item they hold. The
        // placeholders are then, in order: anonymous flag, time, limit and offset.
        if(!TextUtils.isEmpty(latestUpdateTime)){
            sql = sql.concat(" AND ").concat(Properties.updateTime.columnName)
                    .concat(" < ?");
            // Pages start at 1, so the offset is (page - 1) * size; for example, page 3 with size
            // 10 gives limit 10 offset 20. Page 0 would give a negative offset.
            selectionArgs = new String[]{String.valueOf(isNightSchool?1:0), latestUpdateTime,
                    String.valueOf(size), String.valueOf((page - 1) * size)};
        } else {
            selectionArgs = new String[]{String.valueOf(isNightSchool?1:0), String.valueOf(size),
                    String.valueOf((page - 1) * size)};
        }
        sql = sql.concat(orderByClause);
        try {
            Cursor cursor = db.rawQuery(sql, selectionArgs);
            return loadAllAndCloseCursor(cursor);
        } finally {
            LOCAL_RESOLVE_CRITIQUES.remove();
        }
        
    }
    
    public ForumTheme loadForumTheme(String themeId){
        // A single-theme load always includes critiques, unlike the list load where the caller
        // chooses.
        LOCAL_RESOLVE_CRITIQUES.set(true);
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLENAME + " WHERE " + Properties.themeId.columnName 
                    + " = ?", new String[]{themeId});
            // greenDAO's unique loader returns null when no row matches the id.
            return loadUniqueAndCloseCursor(cursor);
        } finally {
            LOCAL_RESOLVE_CRITIQUES.remove();
        }
    }
    
    /**
     * <p>清除指定匿名状态下的全部主题，以及相关的媒体文件和用户数据
     */
    public void clearForumThemes(boolean isNightSchool){
        // All three deletes share one transaction, so either they all apply or none does.
        try {
            db.beginTransaction();
                
            //从THEME_MEDIA表中删除相关数据
            String condition = "SELECT " + Properties.themeId.columnName + " FROM " + TABLENAME 
                    + " WHERE " + Properties.anonymous.columnName + " = ?";
            // THEME_MEDIA uses the same THEME_ID column name as FORUM_THEME, so the Properties
            // column name is reused here for the other table.
            String sql = "DELETE FROM " + THEME_MEDIA_TABLENAME + " WHERE " + Properties.themeId.columnName + " IN (" + condition + ")";
            db.execSQL(sql, new String[]{String.valueOf(isNightSchool?1:0)});
            
            //从FORUM_USER表中删除相关数据
            condition = "SELECT " + Properties.userId.columnName + " FROM " + TABLENAME
                    + " WHERE " + Properties.anonymous.columnName + " = ?";
            // Removes every user referenced by a theme with the given anonymous flag, including
            // users who may also appear in critiques or themes with the other flag.
            sql = "DELETE FROM " + FORUM_USER_TABLENAME + " WHERE " + Properties.userId.columnName + " IN (" +condition + ")";
            db.execSQL(sql, new String[]{String.valueOf(isNightSchool?1:0)});
            
            //从ForumTheme表中删除相关数据
            sql = "DELETE FROM " + TABLENAME + " WHERE " + Properties.anonymous.columnName + " = ?";
            db.execSQL(sql, new String[]{String.valueOf(isNightSchool?1:0)});
            
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * <p>删除多媒体文件
     * 
     * @param mediaList 媒体文件列表
     */
    public void deleteThemeMedias(List<ThemeMedia> mediaList){
        // Null or empty input does nothing. Each media row is deleted by its _id in its own short
        // transaction.
        if(mediaList!=null && !mediaList.isEmpty()){
            for(ThemeMedia media: mediaList){
                deleteThemeMedia(media);
            }
        }
    }
    
    /**
     * <p>删除评论列表，连同各评论附带的会话评论
     *
     * @param critiqueList 评论列表
     */
    public void deleteThemeCritiques(List<ThemeCritique> critiqueList){
        // Recurses into each critique's session replies after deleting the critique itself; a null
        // reply list ends the recursion through the null check above.
        if(critiqueList!=null && !critiqueList.isEmpty()){
            for(ThemeCritique critique: critiqueList){
                deleteThemeCritique(critique);
                List<ThemeCritique> sessionCritiques = critique.getSessionCritiques();
                deleteThemeCritiques(sessionCritiques);
            }
        }
    }
    
    //删除单条评论
    private void deleteThemeCritique(ThemeCritique critique){
        try {
            db.beginTransaction();
            // Deletes by the numeric _id held on the critique object, so only critiques loaded
            // from the table, which carry their row id, match a row.
            db.execSQL("DELETE FROM " + THEME_CRITIQUE_TABLENAME + " WHERE " + Properties.Id.columnName + " = ?",
                    new String[]{String.valueOf(critique.getId())});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    
    private void deleteThemeMedia(ThemeMedia media){
        try {
            db.beginTransaction();
            // Deletes by the media's _id, which loadThemeMedias fills in from column 0.
            db.execSQL("DELETE FROM " + THEME_MEDIA_TABLENAME + " WHERE " + Properties.Id.columnName + " = ?",
                    new String[]{String.valueOf(media.getId())});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     *<p>保存或更新论坛主题
     *
     *@param themes date source
     *@return save result
     */
    //1.保存主题发布者
    //2.保存主题下对应的所有多媒体文件元素
    //3.保存主题下对应的所有评论
    //4.保存主题对象
    public boolean saveOrUpdateForumThemes(List<ForumTheme> themes){
        // Returns false only for null or empty input; otherwise it returns true no matter what
        // each inner save reports.
        if(themes==null || themes.isEmpty()){
            return false;
        }
        
        for(ForumTheme theme: themes){
            ForumUser user = theme.getUser();
            if(user != null){
                //保存发布者对象
                saveForumUser(user);
            }
            
            // Old media are replaced only when the incoming list is non-empty, so a theme sent
            // without media keeps the media already stored.
            List<ThemeMedia> mediaList = theme.getMediaList();
            if(mediaList!=null && !mediaList.isEmpty()){
                //先删除该主题旧的媒体文件，再保存新的
                deleteThemeMedias(loadThemeMedias(theme.getThemeId()));
                //保存媒体文件
                saveThemeMedias(mediaList);
            }
            
            List<ThemeCritique> critiqueList = theme.getCritiqueList();
            if(critiqueList!=null && !critiqueList.isEmpty()){
                //先删除该主题旧的评论，再保存新的
                deleteThemeCritiques(loadThemeCritiques(theme.getThemeId()));
                saveThemeCritiques(critiqueList);
            }
            
            //保存主题对象
            saveForumThemeInner(theme);
        }
        
        return true;
    }
    
    /**
     *<p>保存论坛主题
     *
     *@param theme date source
     */
    private boolean saveForumThemeInner(ForumTheme theme){
        // insertOrReplace uses INSERT OR REPLACE, so an existing row with the same THEME_ID, which
        // is UNIQUE, is replaced rather than duplicated.
        long id = insertOrReplace(theme);
        return id >= 0;
    }
    
    /**
     *<p>保存主题对应的评论
     *
     *@param critiqueList date source
     */
    private boolean saveThemeCritiques(List<ThemeCritique> critiqueList){
        // One transaction wraps every insert in the list, and the recursive call for replies nests
        // inside it, so the whole critique tree is committed together.
        db.beginTransaction();
        
        // One ContentValues is reused and cleared on each pass; the recursive call makes its own,
        // so this one is not disturbed mid-loop.
        ContentValues values = new ContentValues(9);
        try {
        for(ThemeCritique critique: critiqueList){
            values.clear();
            values.put(Properties.themeId.columnName, critique.getThemeId());
            values.put("SESSION_ID", critique.getSessionId());
            // Both the sending and the receiving user must be non-null, because their ids are read
            // here without checks.
            values.put("FROM_USER_ID", critique.getFromUser().getUserId());
            values.put("TO_USER_ID", critique.getToUser().getUserId());
            values.put(Properties.content.columnName, critique.getContent());
            values.put(Properties.nickname.columnName, critique.getNickname());
            values.put(Properties.color.columnName, critique.getColor());
            values.put(Properties.anonymous.columnName, critique.isAnonymous()? 1 : 0);
            values.put(Properties.updateTime.columnName, critique.getUpdateTime());
            
            long critiqueId = db.insert(THEME_CRITIQUE_TABLENAME, null, values);
            // db.insert returns -1 on failure, so users and replies are saved only for critiques
            // that were actually inserted.
            if(critiqueId >= 0){
                //保存或更新评论对应的用户
                ForumUser user = loadForumUser(critique.getFromUser().getUserId());
                if(user!=null)
                    removeForumUser(user.getUserId());
                // Stores the user carried by the critique, replacing any stored row with the same
                // USER_ID, because that column is UNIQUE and a plain insert would fail.
                saveForumUser(critique.getFromUser());
                
                user = loadForumUser(critique.getToUser().getUserId());
                if(user!=null)
                    removeForumUser(user.getUserId());
                saveForumUser(critique.getToUser());
                
                List<ThemeCritique> subCritiques = critique.getSessionCritiques();
                // Replies are inserted with whatever theme id they carry; loadSubThemeCritiques
                // reads back only rows whose theme id is null, so replies must be stored that way
                // to be found again.
                if(subCritiques!=null && !subCritiques.isEmpty()){
                    saveThemeCritiques(subCritiques);
                }
            }
        }
        
        db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        
        // Always returns true, even when some inserts failed.
        return true;
    }
    
    /**
     *<p>保存主题媒体文件
     *
     *@param mediaList  date source
     */
    private boolean saveThemeMedias(List<ThemeMedia> mediaList){
        // All media of the list are inserted in one transaction; results of single inserts are not
        // checked, and the method always returns true.
        db.beginTransaction();
        
        ContentValues values = new ContentValues(5);
        try {
        for(ThemeMedia media: mediaList){
            values.clear();
            values.put(Properties.themeId.columnName, media.getThemeId());
            values.put("URI", media.getUri());
            values.put("THUMBNAIL", media.getThumbnail());
            values.put("SORT_INDEX", media.getSortIndex());
            // The media type is stored as its integer code and turned back into a MediaType by
            // MediaType.fromType in loadThemeMedias.
            values.put("MEDIA_TYPE", media.getMediaType().getType());
            
            db.insert(THEME_MEDIA_TABLENAME, null, values);
        }
        
        db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }
    
    /**
     * 读取主题评论列表
     *
     *@param themeId 主题ID
     *
     *@return 主题评论列表
     */
    public List<ThemeCritique> loadThemeCritiques(String themeId){
        // Selects only top-level critiques of the theme, oldest first, by string order of
        // UPDATE_TIME.
        Cursor cursor = db.rawQuery("SELECT * FROM " + THEME_CRITIQUE_TABLENAME 
                + " WHERE " + Properties.themeId.columnName + " = ? ORDER BY " 
                + Properties.updateTime.columnName + " ASC", new String[]{themeId});
        // Returns null rather than an empty list when the theme has no critiques, so callers must
        // check for null.
        List<ThemeCritique> critiqueList = null;
        if(cursor!=null && cursor.getCount() > 0){
            critiqueList = new ArrayList<ThemeCritique>(cursor.getCount());
        }
        
        boolean isClose = cursor!=null;
        try {
            while(cursor!=null && cursor.moveToNext()){
                ThemeCritique critique = new ThemeCritique();
                // Column 0 is _id, the value deleteThemeCritique later matches on.
                critique.setId(cursor.getLong(0));
                critique.setThemeId(cursor.getString(cursor.getColumnIndex(Properties.themeId.columnName)));
                critique.setSessionId(cursor.getString(cursor.getColumnIndex("SESSION_ID")));
                critique.setFromUser(loadForumUser(cursor.getString(cursor.getColumnIndex("FROM_USER_ID"))));
                critique.setToUser(loadForumUser(cursor.getString(cursor.getColumnIndex("TO_USER_ID"))));
                critique.setContent(cursor.getString(cursor.getColumnIndex(Properties.content.columnName)));
                critique.setNickname(cursor.getString(cursor.getColumnIndex(Properties.nickname.columnName)));
                critique.setColor(cursor.getString(cursor.getColumnIndex(Properties.color.columnName)));
                critique.setAnonymous(1 == cursor.getInt(cursor.getColumnIndex(Properties.anonymous.columnName)));
                critique.setUpdateTime(cursor.getString(cursor.getColumnIndex(Properties.updateTime.columnName)));
                //load sub-critiques
                List<ThemeCritique> subCritiques = loadSubThemeCritiques(critique.getSessionId());
                critique.setSessionCritiques(subCritiques);
                critiqueList.add(critique);
            }
        } finally {
            if(isClose){
                cursor.close();
            }
        }
        
        return critiqueList;
    }
    
    private List<ThemeCritique> loadSubThemeCritiques(String sessionId){
        // Replies are rows with a NULL THEME_ID that share the parent's SESSION_ID. Since every
        // row matched has the same session id, ordering by SESSION_ID first leaves UPDATE_TIME as
        // the order that counts.
        String sql = "SELECT * FROM ".concat(THEME_CRITIQUE_TABLENAME)
                .concat(" WHERE ").concat(Properties.themeId.columnName).concat(" IS NULL")
                .concat(" AND ")
                .concat("SESSION_ID").concat(" = ?")
                .concat(" ORDER BY ").concat("SESSION_ID").concat(", ").concat(Properties.updateTime.columnName).concat(" ASC");
        Cursor cursor = db.rawQuery(sql, new String[]{sessionId});
        // Returns null when the session has no replies; deleteThemeCritiques and
        // saveThemeCritiques both accept null here.
        List<ThemeCritique> subCritiques = null;
        if(cursor!=null && cursor.getCount() > 0){
            subCritiques = new ArrayList<ThemeCritique>(cursor.getCount());
        }
        
        boolean isClose = cursor!=null;
        try {
            while(cursor!=null && cursor.moveToNext()){
                ThemeCritique critique = new ThemeCritique();
                critique.setId(cursor.getLong(0));
                critique.setThemeId(cursor.getString(cursor.getColumnIndex(Properties.themeId.columnName)));
                critique.setSessionId(cursor.getString(cursor.getColumnIndex("SESSION_ID")));
                critique.setFromUser(loadForumUser(cursor.getString(cursor.getColumnIndex("FROM_USER_ID"))));
                critique.setToUser(loadForumUser(cursor.getString(cursor.getColumnIndex("TO_USER_ID"))));
                critique.setContent(cursor.getString(cursor.getColumnIndex(Properties.content.columnName)));
                critique.setNickname(cursor.getString(cursor.getColumnIndex(Properties.nickname.columnName)));
                critique.setColor(cursor.getString(cursor.getColumnIndex(Properties.color.columnName)));
                critique.setAnonymous(1 == cursor.getInt(cursor.getColumnIndex(Properties.anonymous.columnName)));
                critique.setUpdateTime(cursor.getString(cursor.getColumnIndex(Properties.updateTime.columnName)));
                
                subCritiques.add(critique);
            }
        } finally {
            if(isClose){
                cursor.close();
            }
        }
        
        return subCritiques;
    }
    
    /**
     * 获取主题媒体列表
     *
     *@param themeId 主题ID
     *@return media list
     */
    private List<ThemeMedia> loadThemeMedias(String themeId){
        // Media come back in ascending SORT_INDEX order, which is the display order kept from when
        // they were saved.
        String sql = "SELECT * FROM ".concat(THEME_MEDIA_TABLENAME).concat(" WHERE ")
                .concat(Properties.themeId.columnName).concat(" = ?")
                .concat(" ORDER BY ").concat("SORT_INDEX").concat(" ASC");
        Cursor cursor = db.rawQuery(sql, new String[]{themeId});
        // Null, not an empty list, when the theme has no media; readEntity stores this null on the
        // entity.
        List<ThemeMedia> mediaList = null;
        if(cursor!=null && cursor.getCount() > 0){
            mediaList = new ArrayList<ThemeMedia>(cursor.getCount());
        }
        
        boolean isClose = cursor!=null;
        try {
            while(cursor!=null && cursor.moveToNext()){
                ThemeMedia media = new ThemeMedia();
                media.setId(cursor.getLong(0));
                media.setThemeId(cursor.getString(cursor.getColumnIndex(Properties.themeId.columnName)));
                media.setUri(cursor.getString(cursor.getColumnIndex("URI")));
                media.setThumbnail(cursor.getString(cursor.getColumnIndex("THUMBNAIL")));
                media.setSortIndex(cursor.getInt(cursor.getColumnIndex("SORT_INDEX")));
                media.setMediaType(MediaType.fromType(cursor.getInt(cursor.getColumnIndex("MEDIA_TYPE"))));
                  
                mediaList.add(media);
            }
        } finally {
            if(isClose){
                cursor.close();
            }
        }
        
        return mediaList;
    }
    
    /**
     * 保存论坛用户对象
     *
     *@param user 用户
     *
     *@return result
     */
    private boolean saveForumUser(ForumUser user){
        //clean
        ForumUser cachedUser = loadForumUser(user.getUserId());
        if(cachedUser!=null) removeForumUser(cachedUser.getUserId());

        db.beginTransaction();
        
        ContentValues values = new ContentValues(6);
        try {
        values.put("USER_ID", user.getUserId());
        values.put("USERNAME", user.getUsername());
        values.put("NICKNAME", user.getNickname());
        values.put("AVATAR_THUMBNAIL", user.getAvatarThumbnail());
        values.put("AVATAR", user.getAvatar());
        values.put("UPDATE_TIME", user.getUpdateTime());
        
        // SQLiteDatabase.insert returns -1 on failure, and the transaction is marked successful
        // only when a row id came back, so a failed insert is rolled back.
        boolean saveResult = db.insert(FORUM_USER_TABLENAME, null, values) >= 0;
        if(saveResult){
            db.setTransactionSuccessful();
        }
        
        return saveResult;
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * 读取指定用户对象
     *
     *@param userId 用户ID
     *@return ForumUser
     */
    private ForumUser loadForumUser(String userId){
        // Columns are read by position, which relies on the column order in CREATE_FORUM_USER;
        // SELECT * on that table returns _id, USER_ID, USERNAME, NICKNAME, AVATAR_THUMBNAIL,
        // AVATAR and UPDATE_TIME in that order.
        Cursor cursor = db.rawQuery("SELECT * FROM ".concat(FORUM_USER_TABLENAME).concat(" WHERE ")
                .concat("USER_ID").concat(" = ?"), 
                new String[]{userId});
        
        // Stays null when no row has this id, which callers use to tell an unknown user from a
        // stored one.
        ForumUser user = null;
        boolean isClose = cursor!=null;
        try {
            if(cursor!=null && cursor.moveToFirst()){
                user = new ForumUser();
                user.setId(cursor.getLong(0));
                user.setUserId(cursor.getString(1));
                user.setUsername(cursor.getString(2));
                user.setNickname(cursor.getString(3));
                user.setAvatarThumbnail(cursor.getString(4));
                user.setAvatar(cursor.getString(5));
                user.setUpdateTime(cursor.getString(6));
            }
        } finally {
            if(isClose){
                cursor.close();
            }
        }
        
        return user;
    }
    
    /**
     * 移除指定用户对象
     *
     *@param userId 用户ID
     *@return 移除结果
     */
    private boolean removeForumUser(String userId){
        db.beginTransaction();
        try {
        // Deletes every row with this USER_ID, which the UNIQUE constraint limits to at most one.
        // Always returns true, whether or not a row existed.
        db.delete(FORUM_USER_TABLENAME, "USER_ID = ?", new String[]{userId});
        db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }
    //----------本类扩展 结束---------
}
