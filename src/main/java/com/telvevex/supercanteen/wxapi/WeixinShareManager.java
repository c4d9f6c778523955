/*
 * Wraps the WeChat SDK's IWXAPI in a singleton for the whole process, which registers the app id
 * once and sends image shares. shareByWeixin accepts only ShareContentPic; any other content
 * returns false without calling the SDK. The picture is decoded from a resource id and sent either
 * to a chat or to the timeline, chosen by the share type.
 */
package com.telvevex.supercanteen.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信分享管理：分享到微信好友或朋友圈
 */
public class WeixinShareManager {

	/** 分享给微信好友 */
	public static final int WEIXIN_SHARE_TYPE_TALK = 0;
	/** 分享到朋友圈 */
	public static final int WEIXIN_SHARE_TYPE_FRENDS = 1;

	private static final String APP_ID = "YOUR_WECHAT_APP_ID";//替换为在微信开放平台申请的APP_ID

	private static WeixinShareManager sInstance;

	private IWXAPI mWxApi;
	private Context mContext;

	/**
	 * Keeps the application context, so the singleton holds on to no activity.
	 */
	private WeixinShareManager(Context context) {
		mContext = context.getApplicationContext();
		mWxApi = WXAPIFactory.createWXAPI(mContext, APP_ID, true);
		mWxApi.registerApp(APP_ID);
	}

	/**
	 * Synchronized so that two first callers get one instance; later calls ignore their context.
	 */
	public static synchronized WeixinShareManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new WeixinShareManager(context);
		}
		return sInstance;
	}

	/**
	 * 分享内容
	 * @param shareContent 分享的内容
	 * @param shareType 分享类型：{@link #WEIXIN_SHARE_TYPE_TALK} 或 {@link #WEIXIN_SHARE_TYPE_FRENDS}
	 */
	public boolean shareByWeixin(ShareContent shareContent, int shareType) {
		if (shareContent instanceof ShareContentPic) {
			return sharePicture(shareType, (ShareContentPic) shareContent);
		}
		return false;
	}

	private boolean sharePicture(int shareType, ShareContentPic shareContent) {
		Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), shareContent.getPictureResource());
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = new WXImageObject(bitmap);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "img" + System.currentTimeMillis();//transaction字段用于唯一标识一个请求
		req.message = msg;
		// Any type other than WEIXIN_SHARE_TYPE_FRENDS goes to a chat.
		req.scene = shareType == WEIXIN_SHARE_TYPE_FRENDS ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		return mWxApi.sendReq(req);
	}

	/**
	 * 分享内容的基类
	 */
	public abstract class ShareContent {
	}

	/**
	 * 分享的图片（资源id）
	 */
	public class ShareContentPic extends ShareContent {

		private int mPictureResource;

		/**
		 * As an inner class it is created through a manager instance, e.g. manager.new
		 * ShareContentPic(resId).
		 */
		public ShareContentPic(int pictureResource) {
			mPictureResource = pictureResource;
		}

		public int getPictureResource() {
			return mPictureResource;
		}
	}
}
