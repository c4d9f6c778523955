package com.telvevex.supercanteen.module.user.service;

import com.telvevex.supercanteen.module.school.domain.College;
import com.telvevex.supercanteen.module.school.domain.SchoolInfo;
import com.telvevex.supercanteen.module.school.domain.Specialty;
import com.telvevex.supercanteen.module.user.domain.Avatar;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.domain.UserDetail;

import java.util.List;

/**
 * 用户服务
 * 
 */
public interface IUserService {
	/*
	 * 用户信息
	 */
	/**
	 * Insert or update application user.
	 * 
	 * @param user
	 *            user account object.
	 * @return true if operate successfully else false.
	 */
	boolean saveOrUpdateUser(User user);

	/**
	 * @see #saveOrUpdateUser(User)
	 * @param user
	 *            user account object.
	 */
	void saveOrUpdateUserAsync(User user);

	/**
	 * 加载活动用户
	 * @return
	 */
	User loadActiveUser();

	/**
	 * Load user by id.
	 * 
	 * @param userId
	 *            local db user id.
	 * @return user object if found else null.
	 */
	User loadUser(String userId);

	/**
	 * Load user by username
	 * 
	 * @param username
	 *            the unique username character sequence
	 * @return user object if found else null.
	 */
	User loadUserByUsername(String username);

	/**
	 * Load user jabber id
	 * 
	 * @param userId
	 * @return
	 */
	String loadUserJid(String userId);

	/**
	 * Remove user
	 * 
	 * @param userId
	 * @return
	 */
	boolean removeUser(String userId);

	/**
	 * Load current user jabber id
	 * 
	 * @return
	 */
	String loadActiveUserJid();

	/**
	 * Mark user in active status.
	 * 
	 * @param userId
	 * @return
	 */
	boolean markUserActive(String userId);

	/**
	 * Resolve a valid jabber id from user username or jabber id.
	 * 
	 * @param userIdOrJid
	 *            user id or user jabber id.
	 * @return Null if nothing found.
	 */
	String resolveUserJid(String userIdOrJid);

	/**
	 * Resolve a valid jabber id from user object.
	 * 
	 * @param user
	 *            user object.
	 * @return Null if nothing found.
	 */
	String resolveUserJid(User user);

	/**
	 * Update the password for account
	 * 
	 * @param userId
	 * @param password
	 * @return
	 */
	boolean updatePassword(String userId, String password);

	/**
	 * 更新用户余额
	 * @param userId
	 * @param balance
	 * @return
	 */
	boolean updateUserBalance(String userId, float balance);

	/**
	 * 加载用户余额
	 * @param userId
	 * @return
	 */
	float loadUserBalance(String userId);

	/*
	 * 用户详情
	 */
	/**
	 * save or update user detail information
	 * @param userDetail user detail object
	 * @return
	 */
	boolean saveOrUpdateUserDetail(UserDetail userDetail);

	/**
	 * 加载用户详情
	 * @param userId 用户id
	 * @return 用户详情
	 */
	public UserDetail loadUserDetail(String userId);

	/*
	 * 头像
	 */
	/**
	 * save or update user avatars
	 * @param avatars user avatars list
	 * @return
	 */
	boolean saveOrUpdateAvatars(List<Avatar> avatars);

	/**
	 * 设置默认头像
	 * @param userId 用户id
	 * @param filename 头像存储路径或uri
	 * @return
	 */
	boolean setAsDefaultAvatar(String userId, String filename);

	/**
	 * 加载默认头像
	 * @param userId 用户id
	 * @return 用户默认头像
	 */
	Avatar loadUserDefaultAvatar(String userId);

	/**
	 * 加载用户所有头像列表
	 * @param userId 用户id
	 * @return 用户头像列表
	 */
	public List<Avatar> loadUserAvatars(String userId);

	/*
	 * 用户学校信息
	 */
	/**
	 * query school 
	 * @return schools or empty list
	 */
	List<SchoolInfo> loadSchools();

	/**
	 * save or update user school information
	 * @param userId user id
	 * @param school school information object
	 * @return
	 */
	boolean saveOrUpdateUserSchoolInfo(String userId, SchoolInfo school);

	/**
	 * 加载用户学校信息
	 * @param userId 用户id
	 * @return 用户学校信息
	 */
	SchoolInfo loadUserSchoolInfo(String userId);

	/**
	 * 删除用户学校信息
	 * @param userId 用户id
	 * @return
	 */
	boolean invalidateUserSchoolInfo(String userId);

	/**
	 * 加载活动用户学校信息
	 * @return 学校信息或null（如果拉取失败）
	 */
	SchoolInfo loadActiveUserSchoolInfo();

	/**
	 * 加载活动用户详情信息
	 * @return 用户详情信息或null（如果拉取失败）
	 */
	UserDetail loadActiveUserDetail();

	/**
	 * 拉取学校对应的所有专业
	 * @param schoolId 学校id
	 * @return
	 */
	List<College> loadColleges(long schoolId);

	/**
	 * 加载学校专业
	 * @param collegeId 专业id
	 * @return 学校专业描述
	 */
	College loadCollegeById(String collegeId);

	/**
	 * 拉取专业下所有科目
	 * @param collegeId 专业id
	 * @return
	 */
	List<Specialty> loadSpecialties(String collegeId);

	/**
	 * 加载专业下的科目
	 * @param specialtyId 科目id
	 * @return 科目信息
	 */
	Specialty loadSpecialtyById(String specialtyId);
}
