/*
 * Implements the user service on top of local DAOs taken from a single session opened in the
 * constructor. Nearly every method forwards its arguments to one DAO and returns that DAO's result
 * unchanged, so null, empty-list and failure behaviour is whatever the DAO gives. The exceptions
 * are the jid methods: they build a chat address of the form username@domain, reading the domain
 * from preferences and falling back to application metadata.
 */
package com.telvevex.supercanteen.module.user.service.impl;

import android.content.Context;

import com.telvevex.supercanteen.application.AppMetadata;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.application.database.DaoSession;
import com.telvevex.supercanteen.common.utils.PreferencesWrapper;
import com.telvevex.supercanteen.module.school.dao.CollegeDao;
import com.telvevex.supercanteen.module.school.dao.SchoolInfoDao;
import com.telvevex.supercanteen.module.school.dao.SpecialtyDao;
import com.telvevex.supercanteen.module.school.domain.College;
import com.telvevex.supercanteen.module.school.domain.SchoolInfo;
import com.telvevex.supercanteen.module.school.domain.Specialty;
import com.telvevex.supercanteen.module.user.dao.UserDetailInfoDao;
import com.telvevex.supercanteen.module.user.dao.UserInfoDao;
import com.telvevex.supercanteen.module.user.domain.Avatar;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.domain.UserDetail;
import com.telvevex.supercanteen.module.user.service.IUserService;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

public class UserServiceImpl implements IUserService {

    private final UserInfoDao mUserDao;

    private final CollegeDao mCollegeDao;

    private final SpecialtyDao mSpeicaltyDao;

    private final SchoolInfoDao mSchoolInfoDao;

    /**
     * User detail rows, including the stored balance, go through this DAO rather than the main
     * user DAO.
     */
    private final UserDetailInfoDao mUserDetailDao;

    private final PreferencesWrapper mPreferences;

    private Reference<Context> contextRef;

    /**
     * Uses the application context for both the reference and the preferences, so the caller's own
     * context is not retained. Each instance opens a new DaoSession from the application's
     * DaoMaster, so the application object must already exist.
     */
    public UserServiceImpl(Context context) {
        contextRef = new WeakReference<Context>(context.getApplicationContext());
        mPreferences = new PreferencesWrapper(context.getApplicationContext());
        DaoSession daoSession = SuperCanteenApplication.getApplication()
                .getDaoMaster().newSession();
        mUserDao = daoSession.getUserInfoDao();
        mUserDetailDao = daoSession.getUserDetailInfoDao();
        mSchoolInfoDao = daoSession.getSchoolInfoDao();
        mCollegeDao = daoSession.getCollegeDao();
        mSpeicaltyDao = daoSession.getSpecialtyDao();
    }

    /**
     * If loadActiveUser returns null, the User overload of resolveUserJid returns null rather than
     * throwing.
     */
    @Override
    public String loadActiveUserJid() {
        User activeUser = loadActiveUser();
        return resolveUserJid(activeUser);
    }

    @Override
    public String loadUserJid(String userId) {
        User user = loadUser(userId);
        return resolveUserJid(user);
    }

    @Override
    public final String resolveUserJid(User user) {
        // Final, so subclasses cannot change the jid format; a null user yields null, while the
        // String overload has no such guard and needs a non-null username.
        return user != null ? resolveUserJid(user.getUsername()) : null;
    }

    @Override
    public final String resolveUserJid(String username) {
        // The preference named chat_xmpp_domain wins, and the metadata value of the same name is
        // used only when the preference is absent.
        String xmppDomain = mPreferences.getPreferencesStringValue("chat_xmpp_domain",
                AppMetadata.getApplicationMetaData("chat_xmpp_domain"));
        // Example: username "u1" with domain "host" gives "u1@host".
        return username.concat("@").concat(xmppDomain);
    }

    @Override
    public User loadActiveUser() {
        return mUserDao.loadActiveUser();
    }

    @Override
    public User loadUser(String userId) {
        return mUserDao.loadUser(userId);
    }

    @Override
    public User loadUserByUsername(String username) {
        return mUserDao.loadUserByUsername(username);
    }

    @Override
    public UserDetail loadUserDetail(String userId) {
        return mUserDetailDao.loadUserDetail(userId);
    }

    @Override
    public boolean markUserActive(String userId) {
        return mUserDao.markUserActive(userId);
    }

    @Override
    public boolean saveOrUpdateUser(User user) {
        return mUserDao.saveOrUpdateUser(user);
    }

    /**
     * Returns nothing, so completion and failure of the asynchronous save are not reported to the
     * caller here.
     */
    @Override
    public void saveOrUpdateUserAsync(User user) {
        mUserDao.saveOrUpdateUserAsync(user);
    }

    @Override
    public boolean saveOrUpdateUserDetail(UserDetail userDetail) {
        return mUserDetailDao.saveOrUpdateUserDetail(userDetail);
    }

    @Override
    public boolean removeUser(String userId) {
        return mUserDao.removeUser(userId);
    }

    @Override
    public boolean updatePassword(String userId, String newPassword) {
        return mUserDao.updatePassword(userId, newPassword);
    }

    /**
     * Writes the balance through the detail DAO; the reported boolean is that DAO's result.
     */
    @Override
    public boolean updateUserBalance(String userId, float balance) {
        return mUserDetailDao.updateUserBalance(userId, balance);
    }

    @Override
    public float loadUserBalance(String userId) {
        return mUserDetailDao.loadUserBalance(userId);
    }

    @Override
    public UserDetail loadActiveUserDetail() {
        return mUserDetailDao.loadActiveUserDetail();
    }

    /**
     * School info is stored per user, so loadActiveUserSchoolInfo and loadUserSchoolInfo can
     * differ for different ids.
     */
    @Override
    public SchoolInfo loadUserSchoolInfo(String userId) {
        return mSchoolInfoDao.loadUserSchoolInfo(userId);
    }

    @Override
    public SchoolInfo loadActiveUserSchoolInfo() {
        return mSchoolInfoDao.loadActiveUserSchoolInfo();
    }

    @Override
    public boolean saveOrUpdateUserSchoolInfo(String userId, SchoolInfo schoolInfo) {
        return mSchoolInfoDao.saveOrUpdateUserSchoolInfo(userId, schoolInfo);
    }

    /**
     * Delegates to the school DAO; what invalidation does to stored rows is decided there.
     */
    @Override
    public boolean invalidateUserSchoolInfo(String userId) {
        return mSchoolInfoDao.invalidateUserSchoolInfo(userId);
    }

    @Override
    public List<Avatar> loadUserAvatars(String userId) {
        return mUserDao.loadUserAvatars(userId);
    }

    @Override
    public Avatar loadUserDefaultAvatar(String userId) {
        return mUserDao.loadUserDefaultAvatar(userId);
    }

    @Override
    public boolean setAsDefaultAvatar(String userId, String fileId) {
        return mUserDao.setAsDefaultAvatar(userId, fileId);
    }

    @Override
    public boolean saveOrUpdateAvatars(List<Avatar> avatarList) {
        return mUserDao.saveOrUpdateAvatars(avatarList);
    }

    /**
     * The interface name loadSchools maps to the DAO's loadSchoolList.
     */
    @Override
    public List<SchoolInfo> loadSchools() {
        return mSchoolInfoDao.loadSchoolList();
    }

    /**
     * Colleges are keyed by the numeric school id, while college and specialty lookups below use
     * string ids.
     */
    @Override
    public List<College> loadColleges(long schoolId) {
        return mCollegeDao.loadColleges(schoolId);
    }

    @Override
    public College loadCollegeById(String collegeId) {
        return mCollegeDao.loadCollegeById(collegeId);
    }

    @Override
    public List<Specialty> loadSpecialties(String collegeId) {
        return mSpeicaltyDao.loadSpecialties(collegeId);
    }

    @Override
    public Specialty loadSpecialtyById(String specialtyId) {
        return mSpeicaltyDao.loadSpecialtyById(specialtyId);
    }
}
