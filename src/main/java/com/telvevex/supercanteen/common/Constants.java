/*
 * Shared constant values for the app: a database file name, directory names, keys for metadata and
 * help addresses, two timeout values, and string keys and action names for preferences, intents
 * and stored settings. Each member is a public static final field with no behaviour, so the class
 * is only read, never instantiated for state.
 */
package com.telvevex.supercanteen.common;

public class Constants {

	/**
	 * Every String or int field here with a literal initializer is a compile-time constant, so the
	 * compiler copies its value into each class that uses it; after changing a value, recompile
	 * every user as well as this class.
	 */
	public static final String DB_NAME = "mootop_db.db";
	public static final String APP_ROOT_DIR = "supercanteen";
	/**
	 * Because this field is typed Object, it is not a compile-time constant, unlike its
	 * neighbours: users read it at run time and need a cast or toString() where a String is
	 * expected.
	 */
	public static final Object APP_TEMP_DIR = "temp";
	public static final String APP_DATA_DIR = "data";
	public static final String APP_CACHE_DIR = "cache";
	public static final String APP_DOWNLOAD_DIR = "download";
	public static final String APP_LOG_DIR = "log";
	public static final String APP_LOG_CRASH_DIR = "crash";
	public static final String APP_UPGRADE_DIR = "upgrade";
	public static final String APP_CACHE_IMAGE_DIR = "image";

	/**
	 * These four values are key names, not addresses themselves; the actual URIs are looked up
	 * under them elsewhere.
	 */
	public static final String APP_METADATA_SERVER_BASE_URI = "app_metadata_baseuri";
	public static final String APP_METADATA_FORUM_BASE_URI = "app_forum_baseuri";
	public static final String USER_PROTOCAL_URI = "app_user_protocal_uri";
	public static final String USER_HELP_URI = "app_user_help_uri";
	
	/**
	 * These evaluate to 10,000 and 30,000; any change to the multiplier or count changes both the
	 * value and the inlined copies in callers.
	 */
	public static final int HTTP_CONNECT_TIMEOUT = 1000 * 10;
	public static final int HTTP_REQUEST_TIMEOUT = 1000 * 30;

	/**
	 * Preference keys and intent action names are matched by exact string value, so every sender,
	 * receiver or reader of one must use this same constant; the values mix several prefixes, so
	 * no naming pattern can be assumed when adding new ones.
	 */
	public static final String PREFERENCES_USER_LOGINED = "com.mootop.user_logined";
	public static final String DISH_THRESHOLD_PER_ORDER = "com.mootop.dish_threshold_per_order";
	public static final String PREFERENCES_XMPP_LOGIN_REQUIRED = "com.telvevex.xmpplogin.required";
	public static final String INTENT_USER_LOGOUT = "com.telvevex.android.intent.action.logout";
	public static final String INTENT_SYNC_CONTACT = "com.telvevex.android.intent.action.sync_contact";
	public static final String INTENT_SAVE_USER_SCHOOL = "com.telvevex.android.intent.action.school.save";
	public static final String INTENT_ACTION_NOTIFY_GRAB_CARRY_TASK = "com.telvevex.android.intent.action.grabbed.task";
	public static final String INTENT_ACTION_NOTIFY_NEW_TASKS = "com.telvevex.android.intent.action.carrytask.new.publish";
	public static final String INTENT_ACTION_NOTIFY_DROP_CARRY_TASK = "com.telvevex.android.intent.action.dropped.task";
	public static final String INTENT_ACTION_NOTIFY_BALANVE_CHANGE = "com.telvevex.android.intent.action.balance.change";
	public static final String INTENT_ACTION_NOTIFY_STONE_ARRIVE = "com.telvevex.android.intent.action.stone.arrive";
	public static final String INTENT_LAUNCH_ORDER_LIST_PAGE = "com.telvevex.android.intent.action.launch.orderlistpage";
	public static final String INTENT_ACTION_NOTIFY_MERCHANT_OUT_OF_BUSSINESS = "com.telvevex.android.intent.action.merchant.outofbussiness";
	public static final String INTENT_ACTION_ORDER_CANCELLED = "com.telvevex.android.intent.action.order.cancelled";
	public static final String INTENT_IM_CONFLICT = "com.telvevex.android.intent.action.im_conflict";
	public static final String INTENT_ACTION_SHARE_PROFIT_ARRIVE = "com.telvevex.android.intent.action.share_profit.arrive";
	public static final String ANDROID_INTENT_MAIN_UI = "com.telvevex.android.intent.action.main_ui";
	public static final String INTENT_WEBVIEW_RECEIVE_CHOOSE_RESULT = "com.telvevex.android.intent.action.receive_choose_result_for_webview";//webview回调Intent
	public static final String INTENT_AVATAR_UPDATE = "com.telvevex.android.intent.avatar.update";
	// 订单退款状态改变action
	public static final String INTENT_ORDER_REFUND_STATUS = "com.telvevex.android.intent.action.order.refund.status";
	// 审核通过
	public static final String INTENT_ACTION_REFUND_APPROVED = "com.telvevex.android.intent.action.refund.approved";
	// 审核拒绝
	public static final String INTENT_ACTION_REFUND_REJECTED = "com.telvevex.android.intent.action.refund.rejected";
	
	
	public static final String CARRYTASK_NEWLY_PUBLISH_TIME = "telvevex.carrytask.publish.newly.time";
	/**
	 * The value ends with a dot, so a suffix appended directly to it yields a distinct dotted key
	 * per suffix.
	 */
	public static final String CARRYTASK_ADDRESS_PREFIX = "telvevex.carrytask.address.prefix.";
	public static final String CONSTANTS_FIRST_USE = "telvevex.app.firstuse";
	public static final String LAST_USER_BINDING_UPLOAD_TIME = "com.telvevex.userbinding.lastupload";
}
