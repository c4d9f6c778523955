/*
 * Holds one session's DAOs over a single open SQLite database. The constructor copies each DAO
 * configuration from the map the master built, gives each copy its own identity scope of the
 * requested type, then builds the DAOs and maps each entity class to its DAO so that the inherited
 * generic entity methods can route by class. The DAOs last as long as the session and are handed
 * out by getters, while clear empties only the user and user detail caches.
 */
package com.telvevex.supercanteen.application.database;

import android.database.sqlite.SQLiteDatabase;

import com.telvevex.supercanteen.module.forum.dao.ForumThemeDao;
import com.telvevex.supercanteen.module.forum.domain.ForumTheme;
import com.telvevex.supercanteen.module.school.dao.CollegeDao;
import com.telvevex.supercanteen.module.school.dao.SchoolInfoDao;
import com.telvevex.supercanteen.module.school.dao.SpecialtyDao;
import com.telvevex.supercanteen.module.school.domain.College;
import com.telvevex.supercanteen.module.school.domain.SchoolInfo;
import com.telvevex.supercanteen.module.school.domain.Specialty;
import com.telvevex.supercanteen.module.user.dao.UserDetailInfoDao;
import com.telvevex.supercanteen.module.user.dao.UserInfoDao;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.domain.UserDetail;
import com.telvevex.supercanteen.module.xmpp.bean.BaseMessageInfo;
import com.telvevex.supercanteen.module.xmpp.bean.SimpleRoster;
import com.telvevex.supercanteen.module.xmpp.beans.RoomInfo;
import com.telvevex.supercanteen.module.xmpp.dao.MessageInfoDao;
import com.telvevex.supercanteen.module.xmpp.dao.RoomInfoDao;
import com.telvevex.supercanteen.module.xmpp.dao.RosterInfoDao;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the master's configs, each carrying this session's identity scope, so
     * entity caches are not shared between sessions.
     */
    private final DaoConfig userInfoDaoConfig;
    private final DaoConfig userDetailInfoDaoConfig;
    private final DaoConfig schoolInfoDaoConfig;
    private final DaoConfig collegeDaoConfig;
    private final DaoConfig specialtyDaoConfig;
    private final DaoConfig rosterInfoDaoConfig;
    private final DaoConfig forumThemeDaoConfig;
    /**
     * Built once in the constructor and returned unchanged by the getters for the whole life of
     * the session.
     */
    private final UserInfoDao userInfoDao;
    private final SchoolInfoDao schoolInfoDao;
    private final CollegeDao collegeDao;
    private final SpecialtyDao specialtyDao;
    private final UserDetailInfoDao userDetailInfoDao;
    private final DaoConfig messageInfoDaoConfig;
    private final MessageInfoDao messageInfoDao;
    private final DaoConfig roomInfoDaoConfig;
    private final RoomInfoDao roomInfoDao;
    private final RosterInfoDao rosterInfoDao;
    private final ForumThemeDao forumThemeDao;

    /**
     * Expects the map that DaoMaster's constructor filled, keyed by DAO class, with an entry for
     * every DAO looked up below.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
    	
        super(db);

        // Cloning leaves the master's shared config untouched, and initIdentityScope then attaches
        // a cache of the given type to this copy only, or none when the type is None.
        userInfoDaoConfig = daoConfigMap.get(UserInfoDao.class).clone();
        userInfoDaoConfig.initIdentityScope(type);

        userDetailInfoDaoConfig = daoConfigMap.get(UserDetailInfoDao.class).clone();
        userDetailInfoDaoConfig.initIdentityScope(type);

        schoolInfoDaoConfig = daoConfigMap.get(SchoolInfoDao.class).clone();
        schoolInfoDaoConfig.initIdentityScope(type);

        collegeDaoConfig = daoConfigMap.get(CollegeDao.class).clone();
        collegeDaoConfig.initIdentityScope(type);

        specialtyDaoConfig = daoConfigMap.get(SpecialtyDao.class).clone();
        specialtyDaoConfig.initIdentityScope(type);
        
        rosterInfoDaoConfig = daoConfigMap.get(RosterInfoDao.class).clone();
        rosterInfoDaoConfig.initIdentityScope(type);
        
        forumThemeDaoConfig = daoConfigMap.get(ForumThemeDao.class).clone();
        forumThemeDaoConfig.initIdentityScope(type);

        userInfoDao = new UserInfoDao(userInfoDaoConfig, this);
        schoolInfoDao = new SchoolInfoDao(schoolInfoDaoConfig, this);
        collegeDao = new CollegeDao(collegeDaoConfig, this);
        specialtyDao = new SpecialtyDao(specialtyDaoConfig, this);
        // Takes the school, college and specialty DAOs as arguments, so those three must be
        // created above this line; Java rejects reading these final fields before they are
        // assigned.
        userDetailInfoDao = new UserDetailInfoDao(userDetailInfoDaoConfig, this, schoolInfoDao, collegeDao, specialtyDao);

        messageInfoDaoConfig = daoConfigMap.get(MessageInfoDao.class).clone();
        messageInfoDaoConfig.initIdentityScope(type);

        messageInfoDao = new MessageInfoDao(messageInfoDaoConfig, this);
        
        roomInfoDaoConfig = daoConfigMap.get(RoomInfoDao.class).clone();
        roomInfoDaoConfig.initIdentityScope(type);
        
        roomInfoDao = new RoomInfoDao(roomInfoDaoConfig, this);
        
        rosterInfoDao = new RosterInfoDao(rosterInfoDaoConfig, this);
        forumThemeDao = new ForumThemeDao(forumThemeDaoConfig, this);
        
        // The inherited session methods such as insert or load find the DAO by the entity's exact
        // runtime class, so an entity whose class is not listed here gets no DAO from them.
        registerDao(RoomInfo.class, roomInfoDao);
        registerDao(BaseMessageInfo.class, messageInfoDao);
        registerDao(User.class, userInfoDao);
        registerDao(UserDetail.class, userDetailInfoDao);
        registerDao(SchoolInfo.class, schoolInfoDao);
        registerDao(College.class, collegeDao);
        registerDao(Specialty.class, specialtyDao);
        registerDao(SimpleRoster.class, rosterInfoDao);
        registerDao(ForumTheme.class, forumThemeDao);
    }
    
    /**
     * Only these two scopes are emptied, so entities already cached by the school, college,
     * specialty, message, room, roster and forum DAOs are kept.
     */
    public void clear() {
        userInfoDaoConfig.getIdentityScope().clear();
        userDetailInfoDaoConfig.getIdentityScope().clear();
    }

    public UserInfoDao getUserInfoDao() {
        return userInfoDao;
    }

    public UserDetailInfoDao getUserDetailInfoDao() {
        return userDetailInfoDao;
    }

    public SchoolInfoDao getSchoolInfoDao() {
        return schoolInfoDao;
    }

    public CollegeDao getCollegeDao() {
        return collegeDao;
    }

    public SpecialtyDao getSpecialtyDao() {
        return specialtyDao;
    }

    public MessageInfoDao getMessageInfoDao() {
        return messageInfoDao;
    }
    
    public RoomInfoDao getRoomInfoDao() {
        return roomInfoDao;
    }

	public RosterInfoDao getRosterInfoDao() {
		return rosterInfoDao;
	}


	public ForumThemeDao getForumThemeDao() {
		return forumThemeDao;
	}
    
}
