/*
 * Fetches a user's school and college records, and pages the full school and college lists from
 * the server into the local database. Results go to listener objects that are held only weakly.
 * Single lookups build an AbstractAsyncRequest with a callback adapter and send it at once; the
 * school lookup first asks the user service for a stored record and goes to the network only when
 * none is stored. List loads submit a Runnable to CommonThreadPool with a fresh LoadingContext,
 * and each run posts one page request to the main handler. The page response updates that context,
 * saves the page, notifies the listener and resubmits the same task for the next page. Listeners
 * must be set before a load to receive its results, and the caller must keep its own strong
 * reference to them.
 */
package com.telvevex.supercanteen.module.school.service;

import android.content.Context;
import android.text.TextUtils;

import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.application.database.DaoSession;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.school.dao.CollegeDao;
import com.telvevex.supercanteen.module.school.dao.SchoolInfoDao;
import com.telvevex.supercanteen.module.school.domain.College;
import com.telvevex.supercanteen.module.school.domain.LoadCollegeInfoRequest;
import com.telvevex.supercanteen.module.school.domain.LoadCollegeListRequest;
import com.telvevex.supercanteen.module.school.domain.LoadSchoolListRequest;
import com.telvevex.supercanteen.module.school.domain.SchoolInfo;
import com.telvevex.supercanteen.module.user.domain.LoadSchoolInfoRequest;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SchoolInfoUtil {
	/**
	 * Built on the application context; supplies the active user and stores or returns a user's
	 * school record.
	 */
	private final IUserService userService;
	
	/**
	 * Both DAOs come from the one session opened in the constructor; they supply the newest stored
	 * update time that bounds each list load, and they receive every page that is saved.
	 */
	private final SchoolInfoDao mSchoolInfoDao;
	private final CollegeDao mCollegeDao;
	
	/**
	 * Holds the application context, not the Activity passed in; once it has been collected, a
	 * list task stops at its next run.
	 */
	private Reference<Context> mContextRef;
	/**
	 * Weak, so a listener with no other strong reference can be collected and its results then go
	 * nowhere; null until the matching setter is called, which is why every use checks both the
	 * field and the referent for null.
	 */
	private Reference<LoadSchoolInfoCallback> mSchoolCallbackRef;
	private Reference<LoadCollegeInfoCallback> mCollegeCallbackRef;
	
	/**
	 * Sorts newest first by comparing update times in reverse, using String.compareTo, so the
	 * order is the text order of the time strings.
	 */
	private static Comparator<SchoolInfo> sSchoolTimeComparator = new Comparator<SchoolInfo>() {
		@Override
		public int compare(SchoolInfo lhs, SchoolInfo rhs) {
			return rhs.getUpdateTime().compareTo(lhs.getUpdateTime());
		}
	};
	/**
	 * Same reverse order for colleges; after sorting, index 0 holds the largest update time.
	 */
	private static Comparator<College> sCollegeTimeComparator = new Comparator<College>() {
		@Override
		public int compare(College lhs, College rhs) {
			return rhs.getUpdateTime().compareTo(lhs.getUpdateTime());
		}
	};

	/**
	 * @param context
	 * <br />可以使用注册该对象的Activity实例
	 */
	public SchoolInfoUtil(Context context) {
		// Only the application context is kept, so holding this object does not keep the passed
		// Activity alive.
		context = context.getApplicationContext();
		this.mContextRef = new WeakReference<Context>(context);
		this.userService = new UserServiceImpl(context);
		
		// Each instance opens its own DAO session from the application's DaoMaster.
		DaoSession daoSession = SuperCanteenApplication.getApplication().getDaoMaster().newSession();
		this.mSchoolInfoDao = daoSession.getSchoolInfoDao();
		this.mCollegeDao = daoSession.getCollegeDao();
	}
	
	/**
	 * 设置加载学校信息回调接口
	 * @param callback
	 */
	public void setLoadSchoolInfoCallback(LoadSchoolInfoCallback callback) {
		// Replaces any earlier listener; a listener passed only here, with no other reference, may
		// be collected before a result arrives.
		this.mSchoolCallbackRef = new WeakReference<LoadSchoolInfoCallback>(callback);
	}
	
	/**
	 * 设置加载院系信息回调接口
	 * @param callback
	 */
	public void setLoadCollegeInfoCallback(LoadCollegeInfoCallback callback) {
		// Same weak holding rule as the school listener.
		this.mCollegeCallbackRef = new WeakReference<LoadCollegeInfoCallback>(callback);
	}
	
	/**
	 * 加载当前登录用户的所在学校信息
	 */
	public void loadUserSchoolInfo() {
		// Requires that the user service returns an active user, since its id is read without a
		// null check.
		String activeUserId = userService.loadActiveUser().getUserId();
		loadUserSchoolInfo(activeUserId);
	}
	
	/**
	 * 加载某个用户的院系信息
	 * @param userId
	 * <br />要加载院系信息的用户
	 * @param schoolId
	 * <br />学校id
	 */
	public void loadUserCollegeInfo(final String userId, long schoolId) {
		// Goes to the network on every call; unlike the school lookup, nothing is read from or
		// saved to local storage.
		LoadCollegeInfoRequest request = new LoadCollegeInfoRequest();
		request.setUserId(userId);
		request.setSchoolId(schoolId);
		final Context context = mContextRef.get();
		AbstractAsyncRequest<?, ?, College> requestHandle = new AbstractAsyncRequest<>(context, request);
		requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<College>() {
			
			@Override
			public void notifySingleObject(College college) {
				// The overload without a code forwards with code 0, so both paths reach the
				// listener the same way.
				notifySingleObject(0, college);
			}
			
			@Override
			public void notifySingleObject(int code, College college) {
				// The weak reference is read at delivery time, so a listener set or replaced after
				// sending still receives the result.
				LoadCollegeInfoCallback callback = mCollegeCallbackRef == null ? null : mCollegeCallbackRef.get();
				if(callback != null) {
					callback.collegeLoaded(userId, college);
				}
			}
			
			@Override
			public void notifyError(int code, String desc) {
				LoadCollegeInfoCallback callback = mCollegeCallbackRef == null ? null : mCollegeCallbackRef.get();
				if(callback != null) {
					callback.error(code, desc);
				}
			}
			
			@Override
			public void notifyTimeout() {
				LoadCollegeInfoCallback callback = mCollegeCallbackRef == null ? null : mCollegeCallbackRef.get();
				if(callback != null) {
					callback.timeout();
				}
			}
		});
		// Marks the response as a single object, matching the notifySingleObject overrides above.
		requestHandle.setParseType(AbstractAsyncRequest.ParseType.SINGLE_OBJECT);
		request.setRequestHandle(requestHandle);
		request.sendRequest();
	}
	
	/**
	 * 加载某个用户的学校信息
	 * @param userId
	 * <br />要加载学校信息的用户
	 */
	public void loadUserSchoolInfo(final String userId) {
		// A stored record is answered synchronously on the calling thread; the network path
		// answers later through the adapter.
		SchoolInfo school = userService.loadUserSchoolInfo(userId);
		if(school == null) {
			LoadSchoolInfoRequest request = new LoadSchoolInfoRequest(userId);
			final Context context = mContextRef.get();
			AbstractAsyncRequest<?, ?, SchoolInfo> requestHandle = new AbstractAsyncRequest<>(context, request);
			requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<SchoolInfo>() {
				@Override
				public void notifySingleObject(SchoolInfo school) {
					notifySingleObject(0, school);
				}
				
				@Override
				public void notifySingleObject(int code, SchoolInfo school) {
					// Saved before notifying, so a listener that looks up the user's school again
					// finds it stored and triggers no second request.
					userService.saveOrUpdateUserSchoolInfo(userId, school);
					LoadSchoolInfoCallback callback = mSchoolCallbackRef == null ? null : mSchoolCallbackRef.get();
					if(callback != null) {
						callback.schoolLoaded(userId, school);
					}
				}
				
				@Override
				public void notifyError(int code, String desc) {
					LoadSchoolInfoCallback callback = mSchoolCallbackRef == null ? null : mSchoolCallbackRef.get();
					if(callback != null) {
						callback.error(code, desc);
					}
				}
				
				@Override
				public void notifyTimeout() {
					LoadSchoolInfoCallback callback = mSchoolCallbackRef == null ? null : mSchoolCallbackRef.get();
					if(callback != null) {
						callback.timeout();
					}
				}
			});
			requestHandle.setParseType(AbstractAsyncRequest.ParseType.SINGLE_OBJECT);
			request.setRequestHandle(requestHandle);
			request.sendRequest();
		} else {
			// Stored record found: the listener is called before this method returns.
			LoadSchoolInfoCallback callback = mSchoolCallbackRef == null ? null : mSchoolCallbackRef.get();
			if(callback != null) {
				callback.schoolLoaded(userId, school);
			}
		}
	}
	
	/**
	 * 加载大佬当前数据库支持的所有学校列表<br />
	 * 该方法会更新本地数据库中的学校列表，请在后台线程中调用
	 */
	public void loadSchoolList() {
		// Newest update time already stored; it is sent as the max update time with every page
		// request of this load.
		String maxUpdateTime = mSchoolInfoDao.getMaxUpdateTime();
		LoadingContext context = new LoadingContext();
		// Starting at page 1 with a total of 2 lets the first run pass the mCurrentPage <
		// mTotalPages check (1 < 2) before the real total is known.
		context.mCurrentPage = 1;
		context.mTotalPages = context.mCurrentPage + 1;
		context.mPageSize = 10;
		// TextUtils.isEmpty is true for null as well as for an empty string, so a null from the
		// DAO is sent as an empty string.
		context.mMaxUpdateTime = TextUtils.isEmpty(maxUpdateTime) ? "" : maxUpdateTime;
		LoadSchoolListTask task = new LoadSchoolListTask(context);
		// Zero delay runs the first page as soon as the pool schedules it; later pages reuse this
		// same task and context.
		CommonThreadPool.submitDelayed(task, 0, TimeUnit.SECONDS);
	}
	
	/**
	 * 加载本地数据库中的学校列表
	 */
	public List<SchoolInfo> loadLocalSchoolList(){
		// Reads local rows only; no request is made and no listener is called.
		return mSchoolInfoDao.loadSchoolList();
	}
	
	/**
	 * 根据schoolId加载对应学校的所有院系<br />
	 * 该方法会更新本地数据库中的院系列表，请在后台线程中调用
	 * @param schoolId
	 * <br />学校id，在数据库中定义的id
	 */
	public void loadCollegeList(long schoolId) {
		String maxUpdateTime = mCollegeDao.getMaxUpdateTime();
		LoadingContext context = new LoadingContext();
		context.mCurrentPage = 1;
		context.mTotalPages = context.mCurrentPage + 1;
		context.mPageSize = 10;
		context.mMaxUpdateTime = TextUtils.isEmpty(maxUpdateTime) ? "" : maxUpdateTime;
		// The school id stays fixed for every page of this load.
		LoadCollegeListTask task = new LoadCollegeListTask(context, schoolId);
		CommonThreadPool.submitDelayed(task, 0, TimeUnit.SECONDS);
	}
	
	//加载学校信息任务
	private final class LoadSchoolListTask implements Runnable {
		
		/**
		 * Shared with the page callbacks, which advance it; because the same task instance is
		 * resubmitted, page state carries across runs.
		 */
		private LoadingContext mLoadingContext;
		
		private LoadSchoolListTask(LoadingContext context) {
			this.mLoadingContext = context;
		}

		@Override
		public void run() {
			//重点检查持有Context的地方是否被释放
			final Context context = SchoolInfoUtil.this.mContextRef.get();
			// Ends the load silently; no listener is told.
			if(context == null) { return; }
			
			// Once a response has moved mCurrentPage up to mTotalPages, a resubmitted run does
			// nothing, which ends the load.
			if(mLoadingContext.mCurrentPage < mLoadingContext.mTotalPages){
				//保证asyncRequest在主线程中运行
				UiUtil.COMMON_HANDLER.post(new Runnable() {
					
					@Override
					public void run() {
						final LoadSchoolListRequest request = new LoadSchoolListRequest();
						request.setMaxUpdateTime(mLoadingContext.mMaxUpdateTime);
						request.setCurrentPage(mLoadingContext.mCurrentPage);
						request.setPageSize(mLoadingContext.mPageSize);
						// Uses the context captured and checked before posting.
						AbstractAsyncRequest<?, ?, SchoolInfo> requestHandle = new AbstractAsyncRequest<>(context, request);
						requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<SchoolInfo>() {
							@Override
							public void notifyObjectList(int page, int pageSize, int totalPages, List<SchoolInfo> schools) {
								// Forwards with code 0 to the full overload below.
								notifyObjectList(0, page, pageSize, totalPages, schools);
							}
							
							@Override
							public void notifyObjectList(int code, int page, int pageSize, int totalPages, List<SchoolInfo> schools) {
								// A null or empty page ends the load: the listener gets null
								// instead of a list, and no next page is scheduled.
								if(schools == null || schools.isEmpty()) {
									LoadSchoolInfoCallback callback = mSchoolCallbackRef == null ? null : mSchoolCallbackRef.get();
									if(callback != null) {
										callback.schoolListLoaded(null);
									}
									return;
								}
								else {
									// Example: page 1 of 4 sets mCurrentPage to 2 and mTotalPages
									// to 4, the values the next run checks.
									mLoadingContext.mCurrentPage = page + 1;
									mLoadingContext.mTotalPages = totalPages;
									Collections.sort(schools, sSchoolTimeComparator);
									// The lower bound stays the same for every page of this load.
									// The newest time is recorded only once the last page arrives.
									if(page >= totalPages) {
										mLoadingContext.mMaxUpdateTime = schools.get(0).getUpdateTime();
									}
									// Saved before the listener hears of the page, so the listener
									// can read it back from the database.
									mSchoolInfoDao.saveOrUpdateSchoolInfos(schools);
									LoadSchoolInfoCallback callback = mSchoolCallbackRef == null ? null : mSchoolCallbackRef.get();
									if(callback != null) {
										// Called once per page with that page's sorted list, not
										// with an accumulated list.
										callback.schoolListLoaded(schools);
									}
									if(page < totalPages) {
										// The next page waits one second on the pool.
										CommonThreadPool.submitDelayed(LoadSchoolListTask.this, 1, TimeUnit.SECONDS);
									}
								}
							}
							
							@Override
							public void notifyError(int code, String desc) {
								// Errors are only reported; unlike timeouts they schedule no
								// retry, so the load stops here.
								LoadSchoolInfoCallback callback = mSchoolCallbackRef == null ? null : mSchoolCallbackRef.get();
								if(callback != null) {
									callback.error(code, desc);
								}					
							}
							
							@Override
							public void notifyTimeout() {
								LoadSchoolInfoCallback callback = mSchoolCallbackRef == null ? null : mSchoolCallbackRef.get();
								if(callback != null) {
									callback.timeout();
								}
								// Post-increment compares the old count: counts 0, 1 and 2 pass,
								// so a load gets at most three retries, because the count is never
								// reset after a success.
								if(mLoadingContext.mRetryCount++ < 3) {
									// A retry reruns the same page after five seconds, since
									// mCurrentPage has not moved.
									CommonThreadPool.submitDelayed(LoadSchoolListTask.this, 5, TimeUnit.SECONDS);
								}
							}
						});
						request.setRequestHandle(requestHandle);			
						request.setPageSize(mLoadingContext.mPageSize);
						request.setCurrentPage(mLoadingContext.mCurrentPage);
						request.sendRequest();
					}
				});
			}
		}
	}
	
	//加载院系信息任务
	private final class LoadCollegeListTask implements Runnable {
		/**
		 * Sent with every page request of this load.
		 */
		private long mSchoolId;
		private LoadingContext mLoadingContext;
		
		private LoadCollegeListTask(LoadingContext context, long schoolId) {
			this.mLoadingContext = context;
			this.mSchoolId = schoolId;
		}

		@Override
		public void run() {
			//重点检查持有Context的地方是否被释放
			final Context context = SchoolInfoUtil.this.mContextRef.get();
			if(context == null) { return; }
			
			if(mLoadingContext.mCurrentPage < mLoadingContext.mTotalPages){
				//保证asyncRequest在主线程中运行
				UiUtil.COMMON_HANDLER.post(new Runnable() {
					
					@Override
					public void run() {
						final LoadCollegeListRequest request = new LoadCollegeListRequest();
						request.setSchoolId(mSchoolId);
						request.setMaxUpdateTime(mLoadingContext.mMaxUpdateTime);
						request.setCurrentPage(mLoadingContext.mCurrentPage);
						request.setPageSize(mLoadingContext.mPageSize);
						AbstractAsyncRequest<?, ?, College> requestHandle = new AbstractAsyncRequest<>(context, request);
						requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<College>() {
							@Override
							public void notifyObjectList(int page, int pageSize, int totalPages, List<College> colleges) {
								notifyObjectList(0, page, pageSize, totalPages, colleges);
							}
							
							@Override
							public void notifyObjectList(int code, int page, int pageSize, int totalPages, List<College> colleges) {
								// Same end-of-load rule as for schools: null is reported and
								// paging stops.
								if(colleges == null || colleges.isEmpty()) {
									LoadCollegeInfoCallback callback = mCollegeCallbackRef == null ? null : mCollegeCallbackRef.get();
									if(callback != null) {
										callback.collegeListLoaded(null);
									}
									return;
								}
								else {
									mLoadingContext.mCurrentPage = page + 1;
									mLoadingContext.mTotalPages = totalPages;
									// Newest first, so index 0 gives the newest time of the page.
									// The lower bound stays the same for every page of this load.
									// A null update time throws here.
									Collections.sort(colleges, sCollegeTimeComparator);
									if(page >= totalPages) {
										mLoadingContext.mMaxUpdateTime = colleges.get(0).getUpdateTime();
									}
									// Saved before the listener is notified, as in the school
									// task.
									mCollegeDao.saveOrUpdateColleges(colleges);
									LoadCollegeInfoCallback callback = mCollegeCallbackRef == null ? null : mCollegeCallbackRef.get();
									if(callback != null) {
										callback.collegeListLoaded(colleges);
									}
									if(page < totalPages) {
										CommonThreadPool.submitDelayed(LoadCollegeListTask.this, 1, TimeUnit.SECONDS);
									}
								}
							}
							
							@Override
							public void notifyError(int code, String desc) {
								LoadCollegeInfoCallback callback = mCollegeCallbackRef == null ? null : mCollegeCallbackRef.get();
								if(callback != null) {
									callback.error(code, desc);
								}					
							}
							
							@Override
							public void notifyTimeout() {
								LoadCollegeInfoCallback callback = mCollegeCallbackRef == null ? null : mCollegeCallbackRef.get();
								if(callback != null) {
									callback.timeout();
								}
								// Same budget of three timeout retries per load as the school
								// task, shared across all pages.
								if(mLoadingContext.mRetryCount++ < 3) {
									CommonThreadPool.submitDelayed(LoadCollegeListTask.this, 5, TimeUnit.SECONDS);
								}
							}
						});
						request.setRequestHandle(requestHandle);			
						request.setPageSize(mLoadingContext.mPageSize);
						request.setCurrentPage(mLoadingContext.mCurrentPage);
						request.sendRequest();
					}
				});
			}
		}
	}
	
	//加载上下文
	private static final class LoadingContext {
		/**
		 * Next page to request; starts at 1 and is set to page + 1 after each non-empty response.
		 */
		private int mCurrentPage;
		/**
		 * Set to 2 at start, then to the total reported by each non-empty response.
		 */
		private int mTotalPages;
		/**
		 * Fixed at 10 by both list load methods.
		 */
		private int mPageSize;
		/**
		 * Sent as the update-time bound with each request; an empty string when nothing is stored.
		 */
		private String mMaxUpdateTime;
		/**
		 * Timeouts retried so far in this load; starts at 0 and is never reset.
		 */
		private int mRetryCount;
	}
	
	//加载学校信息回调
	public interface LoadSchoolInfoCallback {
		/**
		 * 当网络请求请求到某个用户的学校信息时回调
		 * @param userId
		 * <br />用户的Id
		 * @param school
		 * <br />学校的信息
		 */
		void schoolLoaded(String userId, SchoolInfo school);
		/**
		 * 当网络请求请求到学校列表时回调
		 * @param schools
		 * <br />学校列表
		 */
		void schoolListLoaded(List<SchoolInfo> schools);
		/**
		 * 网络访问出错时回调
		 * @param code
		 * @param info
		 */
		void error(int code, String info);
		/**
		 * 网络访问超时时回调
		 */
		void timeout();
	}
	//加载院系信息回调
	public interface LoadCollegeInfoCallback {
		/**
		 * 当网络请求请求到某个用户的院系信息时回调
		 * @param userId
		 * <br />用户的Id
		 * @param college
		 * <br />院系的信息
		 */
		void collegeLoaded(String userId, College college);
		/**
		 * 当网络请求请求到院系列表时回调
		 * @param colleges
		 * <br />院系列表
		 */
		void collegeListLoaded(List<College> colleges);
		/**
		 * 网络访问出错时回调
		 * @param code
		 * @param info
		 */
		void error(int code, String info);
		/**
		 * 网络访问超时时回调
		 */
		void timeout();
	}

}
