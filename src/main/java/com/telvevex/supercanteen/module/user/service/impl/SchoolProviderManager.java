/*
 * Tracks the active user's current school. Setting a school caches it in memory, saves it through
 * the school DAO and stores its id in preferences under a key built from the active user's id.
 * Reading looks that id up again and reloads the school from the DAO. Listeners in a copy-on-write
 * set are told when a different school replaces the cached one. The static initializer builds its
 * services from the application singleton, so the application object must exist before this class
 * is first used.
 */
package com.telvevex.supercanteen.module.user.service.impl;

import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.utils.PreferencesWrapper;
import com.telvevex.supercanteen.module.school.dao.SchoolInfoDao;
import com.telvevex.supercanteen.module.school.domain.SchoolInfo;
import com.telvevex.supercanteen.module.user.service.IUserService;

import java.util.concurrent.CopyOnWriteArraySet;

public class SchoolProviderManager {

    private static final String CURRENT_SCHOOL = "telvevex.current_school.";

    private static IUserService mUserService;

    private static PreferencesWrapper mPreferences;

    private static SchoolInfoDao mSchoolDao;

    private static SchoolInfo mCurrentSchool;

    /**
     * Copy-on-write, so iteration in fireSchoolChanged works on a snapshot and listeners may add
     * or remove themselves while being notified; set semantics ignore a second add of the same
     * listener.
     */
    private static CopyOnWriteArraySet<SchoolChangeListener> SCHOOL_CHANGE_LISTENERS;

    static {
        mUserService = new UserServiceImpl(SuperCanteenApplication.getApplication());
        mPreferences = new PreferencesWrapper(SuperCanteenApplication.getApplication());
        mSchoolDao = SuperCanteenApplication.getApplication().getDaoMaster().newSession().getSchoolInfoDao();
        SCHOOL_CHANGE_LISTENERS = new CopyOnWriteArraySet<SchoolChangeListener>();
    }

    public interface SchoolChangeListener {
        void schoolChanged(SchoolInfo newSchool);
    }

    public static void addSchoolChangeListener(SchoolChangeListener listener) {
        if (listener != null) {
            SCHOOL_CHANGE_LISTENERS.add(listener);
        }
    }

    public static void removeSchoolChangeListener(SchoolChangeListener listener) {
        SCHOOL_CHANGE_LISTENERS.remove(listener);
    }

    public static void setCurrentSchool(SchoolInfo school) {
        if (school != null) {
            boolean fireSchoolChanged = false;
            // Notification needs a cached school that differs by equals: the first set after
            // startup, while mCurrentSchool is still null, is silent, and so is setting an equal
            // school. Because getCurrentSchool also fills the cache, calling it first makes the
            // next different set fire.
            if (mCurrentSchool != null && !mCurrentSchool.equals(school)) {
                fireSchoolChanged = true;
            }
            mCurrentSchool = school;
            mSchoolDao.saveOrUpdateSchoolInfo(school);
            String activeUserId = mUserService.loadActiveUser().getUserId();
            // Example: active user "42" stores the id under "telvevex.current_school.42". An active
            // user must exist, or getUserId throws.
            mPreferences.setPreferencesLongValue(CURRENT_SCHOOL.concat(activeUserId), school.getSchoolId());
            // Listeners run on the calling thread, after the school is saved and its id is stored
            // under the user's key.
            if (fireSchoolChanged) {
                fireSchoolChanged(school);
            }
        }
    }

    private static void fireSchoolChanged(SchoolInfo newSchool) {
        for (SchoolChangeListener listener : SCHOOL_CHANGE_LISTENERS) {
            listener.schoolChanged(newSchool);
        }
    }

    public static SchoolInfo getCurrentSchool() {
        String activeUserId = mUserService.loadActiveUser().getUserId();
        // Returns 0 when no id has been stored for this user, and that 0 is passed to the DAO
        // lookup as it stands.
        long schoolId = mPreferences.getPreferencesLongValue(CURRENT_SCHOOL.concat(activeUserId), 0L);
        // The cache is overwritten with whatever the DAO returns, which also changes the baseline
        // that setCurrentSchool compares against.
        mCurrentSchool = mSchoolDao.loadSchoolInfoById(schoolId);
        return mCurrentSchool;
    }

}
