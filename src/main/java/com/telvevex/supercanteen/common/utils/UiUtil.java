/*
 * Static helpers for the Android client, grouped around session handling, styled text, toasts,
 * screen navigation and keyboard or context checks. Login starts the chat service with a login
 * action, and logoff or exit tear the session down in a fixed order and clear a stored logged-in
 * flag. Most launch methods build an explicit Intent for one screen and start it. Larger domain
 * objects go through CommonThreadPool.asyncTransferObject, and only the String key it returns is
 * put in the Intent. The receiving screen must read that key under the exact extra name used here,
 * so the extra names are the contract between caller and screen.
 */
package com.telvevex.supercanteen.common.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.application.XGAppConfig;
import com.telvevex.supercanteen.common.PreviewAble;
import com.telvevex.supercanteen.common.gis.service.UploadLocationService;
import com.telvevex.supercanteen.common.ui.GalleryPreviewUI;
import com.telvevex.supercanteen.common.utils.reflection.Reflector;
import com.telvevex.supercanteen.common.utils.reflection.invoker.FieldInvoker;
import com.telvevex.supercanteen.module.canteen.domain.Canteen;
import com.telvevex.supercanteen.module.dish.domain.Dish;
import com.telvevex.supercanteen.module.forum.domain.ForumTheme;
import com.telvevex.supercanteen.module.forum.ui.AnonymousDynamicDetailUI;
import com.telvevex.supercanteen.module.forum.ui.AnonymousPublishDynamicUI;
import com.telvevex.supercanteen.module.forum.ui.NonAnonymousDynamicDetailUI;
import com.telvevex.supercanteen.module.forum.ui.NonAnonymousPublishDynamicUI;
import com.telvevex.supercanteen.module.main.ui.GuideUI;
import com.telvevex.supercanteen.module.merchant.domain.Merchant;
import com.telvevex.supercanteen.module.merchant.ui.MerchantDishListUI;
import com.telvevex.supercanteen.module.mootalk.ui.ForumUI;
import com.telvevex.supercanteen.module.order.domain.CarryTask;
import com.telvevex.supercanteen.module.order.domain.DishPeriod;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;
import com.telvevex.supercanteen.module.order.ui.ApplyForRefundUI;
import com.telvevex.supercanteen.module.order.ui.CarryTaskAboutUsUI;
import com.telvevex.supercanteen.module.order.ui.CarryTaskAccountUI;
import com.telvevex.supercanteen.module.order.ui.CarryTaskDetailFromTaskSquareUI;
import com.telvevex.supercanteen.module.order.ui.CarryTaskDetailUI;
import com.telvevex.supercanteen.module.order.ui.CarryTaskFeedbackUI;
import com.telvevex.supercanteen.module.order.ui.CarryTaskSquare;
import com.telvevex.supercanteen.module.order.ui.CollarMealForCarryTaskUI;
import com.telvevex.supercanteen.module.order.ui.CollarMealUI;
import com.telvevex.supercanteen.module.order.ui.MarkAndEvaluateUI;
import com.telvevex.supercanteen.module.order.ui.MyBalance;
import com.telvevex.supercanteen.module.order.ui.MyEarnings;
import com.telvevex.supercanteen.module.order.ui.PayMainUI;
import com.telvevex.supercanteen.module.order.ui.Payed4CarryTaskSuccessUI;
import com.telvevex.supercanteen.module.order.ui.PayedSuccessUI;
import com.telvevex.supercanteen.module.order.ui.PublishCarryTaskUI;
import com.telvevex.supercanteen.module.order.ui.ReportMerchantUI;
import com.telvevex.supercanteen.module.order.ui.ShakeUI;
import com.telvevex.supercanteen.module.order.ui.ShareQR;
import com.telvevex.supercanteen.module.order.ui.ShowFood;
import com.telvevex.supercanteen.module.order.ui.Treat;
import com.telvevex.supercanteen.module.user.service.impl.SchoolProviderManager;
import com.telvevex.supercanteen.module.user.ui.ForgetPasswordUI;
import com.telvevex.supercanteen.module.user.ui.HelpUI;
import com.telvevex.supercanteen.module.user.ui.LoginUI;
import com.telvevex.supercanteen.module.user.ui.ModifyUserSettingUI;
import com.telvevex.supercanteen.module.user.ui.NewPasswordUI;
import com.telvevex.supercanteen.module.user.ui.RegisterProtocalDialog;
import com.telvevex.supercanteen.module.user.ui.RegisterUI;
import com.telvevex.supercanteen.module.user.ui.UserSettingUI;
import com.telvevex.supercanteen.module.xmpp.XMPPLoginUtil;
import com.telvevex.supercanteen.module.xmpp.service.TelvevexChatService;
import com.telvevex.supercanteen.module.xmpp.ui.ChatMainUI;
import com.telvevex.supercanteen.module.xmpp.ui.ChatUI;
import com.telvevex.supercanteen.module.xmpp.ui.SearchRosterUI;
import com.telvevex.supercanteen.module.xmpp.ui.UserConflictUI;
import com.telvevex.supercanteen.module.xmpp.vcard.VCardHelper;

import java.util.List;

public class UiUtil {
	/**
	 * Bound to the main looper, so anything posted through it runs on the UI thread whichever
	 * thread posts it; it is created once when the class loads and shared by all callers.
	 */
	public static final Handler COMMON_HANDLER=new Handler(Looper.getMainLooper());
	
	public static final int LAUNCH_WHEEL_DATE_PICKER_CODE=268435455;
	
	/**
	 * 如果当前没有用户登录,启动一个连接xmpp连接
	 */
	public static void ensureXmppLogin(Context context){
		//做该操作之前必须将disable标志复位,否则xmpp登录会被禁止
		XMPPLoginUtil.enableLogin();
		
		// Login is requested by starting TelvevexChatService with a custom action string rather
		// than by calling it directly; each call delivers one more start command to the service,
		// which decides what to do with it.
		final Intent intent = new Intent(context, TelvevexChatService.class);
		intent.setAction("android.intent.action.login");
		context.startService(intent);
	}
	
	/**
	 * 注销登录
	 */
	public static void logoff(Context context, boolean clearStack, XMPPLoginUtil.LogoutCallback callback){
		// Teardown runs in this order: clear the current school, log out of XMPP with the caller's
		// callback, drop queued vCard JIDs, unregister the push account, clear the logged-in flag,
		// stop location upload, and only then open the login screen, so the new screen starts with
		// the session already cleared.
		SchoolProviderManager.setCurrentSchool(null);
		XMPPLoginUtil.logout(callback, true);
		VCardHelper.removeQueuedJids();
		XGAppConfig.unregisterAccount(context); //退出账号时反注册
		// This preference key must match the key that other code reads to decide whether a user is
		// logged in; exit writes the same key with the same value.
		new PreferencesWrapper(context).setPreferencesBooleanValue(
				"com.mootop.user_logined", false);
		Intent i = new Intent();
		// The service is stopped through an explicit class Intent; stopping a service that is not
		// running has no effect.
		i.setClass(context, UploadLocationService.class);
		context.stopService(i);
		launchLoginUI(context,clearStack);
	}
	
	/**
	 * 注销登录
	 */
	public static void exit(Context context) {
		// Same teardown as logoff but without a callback, without clearing the current school,
		// without stopping location upload and without opening any screen.
		XMPPLoginUtil.logout(null, true);
		VCardHelper.removeQueuedJids();
		XGAppConfig.unregisterAccount(context); //退出账号时反注册
		new PreferencesWrapper(context).setPreferencesBooleanValue(
				"com.mootop.user_logined", false);
	}
	
	/**
	 * 显示应用主界面
	 */
	public static void showHome(){
		Context context = SuperCanteenApplication.getApplication();
		// getLaunchIntentForPackage returns the Intent for the app's launcher entry activity, so
		// this reaches the same screen as tapping the app icon.
		Intent mainIntent = SuperCanteenApplication.getApplication().getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// NEW_TASK is required because the start comes from the application context, not an
		// Activity; CLEAR_TOP finishes any activities above an existing instance of the entry
		// screen.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(mainIntent);
	}
	
	/**
	 * 通过外部浏览器打开
	 * @param context
	 * @param url
	 */
	public static void openBrowser(Context context,String url) {
		// Uri.parse does not validate the string, so a bad or unhandled URL fails at
		// startActivity, for example when no app can view it, and that failure is caught below.
		try{
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW,uri);
			context.startActivity(it);
		}catch(Exception e){
			e.printStackTrace();
			
			// The caller sees only this toast; the exception is printed and not rethrown.
			toastMsg(context, "无法浏览此网页", 500);
		}
	}
	
	/**
	 * 对主动回复的文字作特殊处理
	 * @param sendMsisdn
	 * @param content
	 * @return
	 */
	public static SpannableString parseActiveReply(String sendMsisdn, String content){
		// sendMsisdn must not be null, since its length is read below. Example: sender "Tom" and
		// content "hi" give "Tom：hi", and both spans cover [0,3), so only the sender is bold and
		// colored, not the full-width colon.
		SpannableString sp = new SpannableString(sendMsisdn+"："+content);
		// SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge of the sender from
		// taking on the style.
		sp.setSpan(new StyleSpan(Typeface.BOLD),
				0, sendMsisdn.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sp.setSpan(new ForegroundColorSpan(Color.parseColor("#0e5986")),
				0, sendMsisdn.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return sp;
	}
	
	/**
	 * 对文字作特殊处理
	 * @param sendMsisdn
	 * @param content
	 * @return
	 */
	public static SpannableString parseMessageSpan(String sendMsisdn, String content,String mootalkmsg){
		SpannableString sp;
		int fromIndex = 0;
		int toIndex = 0;
		// TextUtils.isEmpty treats null and "" the same way, so both give the plain
		// sender-colon-content form with the style starting at 0.
		if(TextUtils.isEmpty(mootalkmsg)){
			sp = new SpannableString(sendMsisdn+"："+content);
			fromIndex =0;
			toIndex = sendMsisdn.length();
		}
		else{
			// The prefix shifts the styled range. Example: prefix "[tag]" (5 chars) and sender
			// "Amy" (3 chars) give spans over [5,8), which leaves the prefix and the content
			// unstyled.
			sp = new SpannableString(mootalkmsg+sendMsisdn+"："+content);
			fromIndex =mootalkmsg.length();
			toIndex = mootalkmsg.length()+sendMsisdn.length();
		}
		
		sp.setSpan(new StyleSpan(Typeface.BOLD),
				fromIndex, toIndex,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sp.setSpan(new ForegroundColorSpan(Color.parseColor("#0e5986")),
				fromIndex, toIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return sp;
	}
	
	/**
	 * 对文字作特殊处理
	 * @param quotedContent
	 * @param content
	 * @return
	 */
	public static SpannableString parseQuoteSpan(String quotedContent,String content){
		SpannableString sp = new SpannableString("回复："+quotedContent+"\n"+content);
		// 3 is the length of the "回复：" prefix (two characters plus a full-width colon), so the
		// style starts at the first character of the quoted text. Example: quoted "abc" is styled
		// over [3,6), and the content after the newline stays plain.
		int beginIndex = 3;
		sp.setSpan(new StyleSpan(Typeface.BOLD),
				beginIndex, beginIndex+quotedContent.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sp.setSpan(new ForegroundColorSpan(Color.parseColor("#0e5986")),
				beginIndex, beginIndex+quotedContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return sp;
	}
	
	public static void toastMsg(Context context,String msg){
		// Both of these overloads hand the message to ToastUtil, one taking a String and one
		// taking a resource id.
		ToastUtil.toast(context, msg);
	}
	
	public static void toastMsg(Context context,int msg){
		ToastUtil.toast(context, msg);
	}
	
	public static void toastMsg(Context context,String msg,int duration){
		// Unlike the other overloads this one builds the Toast directly and passes the caller's
		// duration straight to Toast.makeText.
		Toast.makeText(context, msg, duration).show();
	}
	
	/**
	 * 显示账号冲突界面
	 */
	public final static void showAccountConflict() {
		// The application context is used so this can be called from services or background code
		// that has no Activity at hand.
		Context appContext = SuperCanteenApplication.getApplication().getApplicationContext();
		Intent i = new Intent();
		// NEW_TASK is needed when starting an activity from a non-Activity context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setClass(appContext, UserConflictUI.class);
		appContext.startActivity(i);
	}
	
	/**
	 * 返回到首页
	 * @param context
	 */
	@SuppressLint("InlinedApi")
	public static void forward2MainPage(Context context,Bundle bundle){
		Intent intent = new Intent();
		// An implicit Intent by custom action, so the main screen is whichever activity declares
		// this action in its intent filter.
		intent.setAction("com.telvevex.android.intent.action.main_ui");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
		// Extras are copied only when a bundle is given; null means the main screen gets no
		// extras.
		if(bundle!=null){
			intent.putExtras(bundle);
		}
		
		context.startActivity(intent);
	}
	
	public static void launchGuidePage(Context context){
		final Intent i = new Intent();
		i.setClass(context, GuideUI.class);
		// CLEAR_TOP: if the guide screen already exists in the task, the activities above it are
		// finished instead of stacking a second copy.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
	}
	
	public static void launchGalleryPreviewUI(Context context,List<? extends PreviewAble> previewAbleImages,int initialIndex){
		final Intent i = new Intent();
		i.setClass(context, GalleryPreviewUI.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Passed as the index of the image to start on; the list itself travels only as a transfer
		// key.
		i.putExtra("initial_index", initialIndex);
		i.putExtra("gallery_files", CommonThreadPool.asyncTransferObject(previewAbleImages));//减少在intent传输
		context.startActivity(i);
	}

	public static void launchRegisterProtocalUI(Context context) {
		final Intent i = new Intent();
		i.setClass(context, RegisterProtocalDialog.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
	}
	
	public static void launchPublishDynamicUI(Context context,boolean isAnonymous) {
		final Intent i = new Intent();
		// The anonymity flag alone chooses which of the two publish screens opens.
		i.setClass(context, isAnonymous?AnonymousPublishDynamicUI.class:NonAnonymousPublishDynamicUI.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
	}

	public static void launchSearchRosterUI(Context context) {
		final Intent i = new Intent();
		i.setClass(context, SearchRosterUI.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
	}
	
	public static void launchHelpUI(Context context) {
		final Intent i = new Intent();
		i.setClass(context, HelpUI.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
	}

	public static void launchUserInfoSettingPage(Context context, String userId,String userName){
		final Intent i = new Intent();
		i.setClass(context, UserSettingUI.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Extra names "userid" and "username" must match what UserSettingUI reads.
		i.putExtra("userid", userId);
		i.putExtra("username", userName);		
		context.startActivity(i);
	}
	
	public static void forward2ModifyUserInfoSettingPage(Context context,Bundle bundle){
		final Intent i = new Intent();
		i.setClass(context, ModifyUserSettingUI.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		
		// The bundle is optional; with null, ModifyUserSettingUI starts with no extras.
		if(bundle != null){
			i.putExtras(bundle);
		}
		context.startActivity(i);
	}

	public static void launchMessagesAndContactsUI(Context context) {
		final Intent i = new Intent();
		i.setClass(context, ChatMainUI.class);
		context.startActivity(i);
	}
	public static void launchRegisterUI(Context context,Bundle bundle) {
		final Intent i = new Intent();
		i.setClass(context, RegisterUI.class);
		context.startActivity(i);
	}

	public static void launchMerchantDishListUI(Context context,Merchant merchant,DishPeriod dishPeriod, int todayOrTomorrow) {
		final Intent i = new Intent();
		i.setClass(context, MerchantDishListUI.class);
		// The merchant travels by key, but dishPeriod goes into the Intent directly, so DishPeriod
		// must be a type putExtra accepts (Serializable or Parcelable).
		final String key = CommonThreadPool.asyncTransferObject(merchant);
		i.putExtra("merchant_transfer_key", key);
		i.putExtra("dishperiod", dishPeriod);
		// Stored under "today_or_tomorrow"; launchShakeUI uses the camelCase name
		// "todayOrTomorrow" for the same kind of value.
		i.putExtra("today_or_tomorrow", todayOrTomorrow);
		context.startActivity(i);
	}

	public static void launchOrderListMainUI(Context context) {
		final Intent i = new Intent();
		// Resolved through an intent filter for this custom action, with no flags set.
		i.setAction("com.telvevex.android.intent.action.launch.orderlistpage");
		context.startActivity(i);
	}

	public static void launchChatUI(Context context,String peerJID,String peerNickname, boolean mCreatedLocally) {
		final Intent i = new Intent();
		i.setClass(context, ChatUI.class);		
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("peerJID", peerJID);
        i.putExtra("peerNickname", peerNickname);
        // The caller's mCreatedLocally flag is sent under the short name "locally".
        i.putExtra("locally", mCreatedLocally);
		context.startActivity(i);
	}

	public static void lanchCollarMealUI(Activity context,Order<ShoppingAble> order) {
		final Intent i = new Intent();
		i.setClass(context, CollarMealUI.class);
		final String key = CommonThreadPool.asyncTransferObject(order);
		i.putExtra("order_transfer_key_for_confirm", key);
		// Request code 0 means the result comes back to this Activity's onActivityResult, which is
		// why the parameter must be an Activity, not just a Context.
		context.startActivityForResult(i,0);
	}
	
	public static void lanchPaySucceed(Activity context,Order<ShoppingAble> order){
		final Intent i = new Intent();
		i.setClass(context, PayedSuccessUI.class);
		final String key = CommonThreadPool.asyncTransferObject(order);
		// PayedSuccessUI gets the order under this key here, but under
		// "order_success_transfer_key" from launchPaySuccessUI, so the screen sees a different
		// extra name depending on which launcher opened it.
		i.putExtra("order_transfer_key_for_confirm", key);
		context.startActivityForResult(i,0);
	
	}
	public static void lanchCollarMealForCarryTaskUI(Activity context, CarryTask task) {
		final Intent i = new Intent();
		i.setClass(context, CollarMealForCarryTaskUI.class);
		final String key = CommonThreadPool.asyncTransferObject(task);
		i.putExtra("task_transfer_key_for_confirm", key);
		context.startActivityForResult(i,0);
	}
	public static void lanchPublishCarryTaskUI(Context context, String orderId, int storeId) {
		final Intent i = new Intent();
		i.setClass(context, PublishCarryTaskUI.class);
		i.putExtra("order_id", orderId);
		// The storeId argument is sent under the name "canteen_id".
		i.putExtra("canteen_id", storeId);
		context.startActivity(i);
	}
	public static void launchCarryTaskDetailUI(Context context, String orderId, CarryTask task) {
		final Intent i = new Intent();
		i.setClass(context, CarryTaskDetailUI.class);
		// Both extras are optional and independent; with both null the detail screen starts with
		// no extras.
		if (orderId != null) {
			i.putExtra("order_id", orderId);
		}
		if (task != null) {
			String key = CommonThreadPool.asyncTransferObject(task);
			i.putExtra("carrytask_transfer_key", key);
		}
		context.startActivity(i);
	}
	public static void launchCarryFeedback(Context context,String orderId) {
		final Intent i = new Intent();
		i.setClass(context, CarryTaskFeedbackUI.class);
		i.putExtra("order_id", orderId);
		context.startActivity(i);
	}
	public static void launchCarryAccount(Context context,String orderId) {
		final Intent i = new Intent();
		i.setClass(context, CarryTaskAccountUI.class);
		i.putExtra("order_id", orderId);
		context.startActivity(i);
	}
	public static void launchMyEarnings(Context context){
		final Intent i = new Intent();
		i.setClass(context, MyEarnings.class);
		context.startActivity(i);
	}
	public static void launchMyBalance(Context context,String balance){
		final Intent i = new Intent();
		i.setClass(context, MyBalance.class);
		i.putExtra("balance", balance);
		context.startActivity(i);
	}
	public static void launchShareQR(Context context){
		final Intent i = new Intent();
		i.setClass(context, ShareQR.class);
		context.startActivity(i);
	}
	public static void launchCarryAboutUs(Context context){
		final Intent i = new Intent();
		i.setClass(context, CarryTaskAboutUsUI.class);
		context.startActivity(i);
	}
	public static void launchCarryTaskDetailFromTaskSquareUI(Context context,CarryTask task) {
		final Intent i = new Intent();
		i.setClass(context, CarryTaskDetailFromTaskSquareUI.class);
		if (task != null) {
			String key = CommonThreadPool.asyncTransferObject(task);
			// Uses a different extra name from launchCarryTaskDetailUI, so the two detail screens
			// cannot read each other's keys.
			i.putExtra("carrytask_transfer_key_from_square", key);
		}
		context.startActivity(i);
	}
	public static void launchForumUI(Context context) {
		Intent i = new Intent();
		i.setClass(context,ForumUI.class);
		context.startActivity(i);
	}
	public static void launchForumThemeDetailUI(Context context, ForumTheme forumTheme,boolean initFocus) {
		Intent i = new Intent();
		// forumTheme must not be null, since it is dereferenced both to choose the screen and to
		// make the transfer key.
		i.setClass(context, forumTheme.isAnonymous()? AnonymousDynamicDetailUI.class : NonAnonymousDynamicDetailUI.class);
		String forumThemeTransferKey = CommonThreadPool.asyncTransferObject(forumTheme);
		i.putExtra("forum_theme_transfer_key", forumThemeTransferKey);
		i.putExtra("init_focus", initFocus);
		context.startActivity(i);
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	public static void launchLoginUI(Context context,boolean isClearRootActivities) {
		// Destroys every activity tracked by the application's activity stack;
		// getApplicationContext() must be a SuperCanteenApplication or the cast fails.
		if(isClearRootActivities){//注销操作后返回登录界面 清除所有已打开界面
			((SuperCanteenApplication)context.getApplicationContext()).getActivityManagerStack().destroyAllActivities();
		}
		// The component is built from the package name and LoginUI's canonical class name, which
		// makes the Intent explicit even though it carries the launcher action and category.
		ComponentName componentName = 
				new ComponentName(context.getPackageName(), LoginUI.class.getCanonicalName());
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);   //"android.intent.category.LAUNCHER"
	    intent.setComponent(componentName);
	    // setFlags replaces all earlier flags and the two addFlags calls add to it, so the final
	    // set is CLEAR_TASK, CLEAR_TOP and NEW_TASK together, which empties the task and leaves
	    // LoginUI as its root.
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
	    context.startActivity(intent);
	}
	
	public static void launchSystemDialPad(Context context, String msisdn){
		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_DIAL);
		// ACTION_DIAL only opens the dialer with the number filled in and places no call. msisdn
		// must not be null, because concat is called on "tel:".
		intent.setData(Uri.parse("tel:".concat(msisdn)));
		context.startActivity(intent);
	}

	public static void launchCarryTaskSquare(Context context) {
		Intent i = new Intent();
		i.setClass(context, CarryTaskSquare.class);
		context.startActivity(i);
		
	}

	/**
	 * Like the other bare launchers here, it adds no extras or flags, so ShowFood opens in the
	 * caller's task.
	 */
	public static void launchShowFood(Context context) {
		Intent i = new Intent();
		i.setClass(context, ShowFood.class);
		context.startActivity(i);
	}

	public static void launchTreat(Context context) {
		Intent i = new Intent();
		i.setClass(context, Treat.class);
		context.startActivity(i);
		
	}

	public static void launchRefundUI(Context context,Order<Dish> order) {
		Intent i = new Intent();
		i.setClass(context, ApplyForRefundUI.class);
		// The order is optional; without it ApplyForRefundUI gets no transfer key.
		if(order!=null){
			final String key = CommonThreadPool.asyncTransferObject(order);
			i.putExtra("refund_order_transfer_key", key);	//订单信息转存
		}
		context.startActivity(i);
	}

	public static void launchShakeUI(Context context,int todayOrTomorrow, DishPeriod dishPeriod,Canteen canteen) {
		Intent i = new Intent();
		i.setClass(context, ShakeUI.class);
		i.putExtra("todayOrTomorrow", todayOrTomorrow);
		// Both the canteen and the dish period go by transfer key here, unlike
		// launchMerchantDishListUI, which puts the period in directly.
		i.putExtra("canteen_transferkey", CommonThreadPool.asyncTransferObject(canteen));
		i.putExtra("dish_period_transferkey", CommonThreadPool.asyncTransferObject(dishPeriod));
		context.startActivity(i);
	}

	public static void launchMarkAndEvaluteUI(Context context, Order<Dish> order) {
		Intent i = new Intent();
		i.setClass(context, MarkAndEvaluateUI.class);
		// As with refunds, a null order just means no key is sent.
		if(order!=null){
			String key = CommonThreadPool.asyncTransferObject(order);
			i.putExtra("mark_and_evalute_order_key", key);	//订单信息转存
		}
		context.startActivity(i);
	}

	public static void launchPaySuccessUI(Context context,Order<ShoppingAble> payedOrder) {
		Intent i = new Intent();
		i.setClass(context, PayedSuccessUI.class);
		final String key = CommonThreadPool.asyncTransferObject(payedOrder);
		i.putExtra("order_success_transfer_key", key);
		context.startActivity(i);		
	}
	
	public static void launchPayWithCarryTaskSuccessUI(Context context 
			,Order<ShoppingAble> payedOrder,CarryTask payedCarryTask) {
		Intent i = new Intent();
		i.setClass(context, Payed4CarryTaskSuccessUI.class);
		// Two objects are transferred, each under its own key, so the success screen must read
		// both extra names.
		final String key = CommonThreadPool.asyncTransferObject(payedOrder);
		i.putExtra("order_success_transfer_key", key);
		final String key2 = CommonThreadPool.asyncTransferObject(payedCarryTask);
		i.putExtra("order_with_carrytask_success_transfer_key", key2);
		context.startActivity(i);
	}

	public static <T extends ShoppingAble> void launchPayUI(Context context,
			Order<T> order) {
		Intent i = new Intent();
		i.setClass(context, PayMainUI.class);
		// Generic over any ShoppingAble order; the element type is not visible to the receiving
		// screen, which gets only the key.
		final String key = CommonThreadPool.asyncTransferObject(order);
		i.putExtra("order_for_pay_transfer_key", key);
		context.startActivity(i);
	}
	
	public static void launchForgetPasswordUI(Activity context){
		Intent i = new Intent();
		i.setClass(context, ForgetPasswordUI.class);
		// Request code 0; the result returns to the calling Activity's onActivityResult.
		context.startActivityForResult(i,0);
	}
	
	public static void launchNewPasswordUI(Activity context,Bundle b){
		Intent i = new Intent();
		i.setClass(context, NewPasswordUI.class);
		// Every entry of b is copied into the Intent's extras, so b must not be null.
		i.putExtras(b);
		context.startActivityForResult(i,0);
	}

	public static void launchReportMerchantUI(Context context, Order<Dish> order) {
		Intent i = new Intent();
		i.setClass(context, ReportMerchantUI.class);
		// The order is used with no null check here, unlike the refund and evaluation launchers.
		final String orderKey = CommonThreadPool.asyncTransferObject(order);
		i.putExtra("report_merchant_order_transfer_key", orderKey);
		context.startActivity(i);
	}
	
	public static void hideInputMethod(Activity context)
	{
		// Changes the window's soft input mode so the layout resizes around the keyboard and the
		// hidden state is requested; it acts on the whole window, not on a particular input field.
		context.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); 
	}
	
	public static void hideKeyBoard(EditText editText) {		
		InputMethodManager imm = (InputMethodManager) editText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// The EditText's window token identifies which window loses the keyboard, so the view must
		// be attached to a window for this to act.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	public static void showKeyBoard(EditText editText){
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly; the EditText should
        // already have focus for the request to take effect.
        imm.showSoftInput(editText,InputMethodManager.SHOW_FORCED);
	}
	
	/**
	 * 上下文是否可用
	 * @param context
	 * @return
	 */
	@SuppressLint("NewApi")
	public static boolean isContextAvailable(Context context){
		if(context==null){
			return false;
		}

		// API 17 and up have Activity.isDestroyed, so an Activity counts as available until it is
		// destroyed. Any other context counts as available while its main looper's thread is
		// alive.
		if(Build.VERSION.SDK_INT>16){
			if(context instanceof Activity){
				return ((Activity)context).isDestroyed() ? false : true;
			}else{
				Looper mainLooper = context.getMainLooper();
				if(mainLooper!=null&&mainLooper.getThread()!=null&&mainLooper.getThread().isAlive()){
					return true;
				}else{
					return false;
				}
			}
		}else{
			if(context instanceof Activity){
				FieldInvoker fieldInvoker;
				try {
					// Below API 17 there is no isDestroyed, so the Activity's private mUiThread
					// field is read by reflection and its liveness is used in place of it. A
					// missing field is reported as unavailable.
					fieldInvoker = Reflector.getFieldInvoker("mUiThread", Activity.class, Thread.class);
					fieldInvoker.threadInvokeType(FieldInvoker.InvokeType.GET);
					Thread uiThread = (Thread) fieldInvoker.invoke(context);
					if(uiThread!=null&&uiThread.isAlive()){
						return true;
					}else{
						return false;
					}
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
					return false;
				}
			}else{
				Looper mainLooper = context.getMainLooper();
				if(mainLooper!=null&&mainLooper.getThread()!=null&&mainLooper.getThread().isAlive()){
					return true;
				}else{
					return false;
				}
			}
		}
	}
	
	/**
	 * 控制 键盘布局，键盘弹出时自动滚动到输入框
	 * @param root 整体布局
	 * @param scrollToView 需要滚动到的输入控件
	 */
	public static void controlKeyboardLayout(final View root, final View scrollToView) {
        // Each call registers another global layout listener on root's tree observer, and nothing
        // here removes it, so it runs on every layout pass for as long as the view tree lives.
        root.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect rect = new Rect();
                        // 获取root在窗体的可视区域
                        root.getWindowVisibleDisplayFrame(rect);
                        // 获取root在窗体的不可视区域高度(被其他View遮挡的区域高度)
                        int rootInvisibleHeight = root.getRootView().getHeight()
                                - rect.bottom;
                        // 若不可视区域高度大于100，则键盘显示
                        if (rootInvisibleHeight > 100) {
                            // Example: root view height 1920 and visible bottom 1100 give 820
                            // hidden pixels, above 100, so the keyboard counts as shown. If
                            // scrollToView is at y 1000 with height 150, root scrolls by 1000 +
                            // 150 - 1100 = 50 pixels, which brings its bottom edge to the visible
                            // bottom.
                            int[] location = new int[2];
                            // 获取scrollToView在窗体的坐标
                            scrollToView.getLocationInWindow(location);
                            // 计算root滚动高度，使scrollToView在可见区域
                            int srollHeight = (location[1] + scrollToView.getHeight())
                                    - rect.bottom;
                            // Scrolling root moves its content, not its frame, so only the
                            // children shift up by the computed amount.
                            root.scrollTo(0, srollHeight);
                        } else {
                            // 键盘隐藏
                            root.scrollTo(0, 0);
                        }
                    }
                });
	}
	
	public static boolean isMainProcess(Context context){
		ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		// The main process is the one named exactly after the package; processes declared with
		// their own process attribute have different names and do not match.
		final String mainProcessName = context.getPackageName();
		final int myPid = android.os.Process.myPid();
		
		// Both the pid and the name must match, so a process that reuses the package name under
		// another pid is not counted.
		for(ActivityManager.RunningAppProcessInfo info : processInfos){
			if(info.pid == myPid && mainProcessName.equals(info.processName)){
				return true;
			}
		}
	
		return false;
	}
}
