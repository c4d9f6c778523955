/*
 * Wraps ShareSDK to share a title, link, text and image, either through the OnekeyShare dialog or
 * directly to QZone or WeChat Moments. The constructor initializes the SDK, and the stored context
 * is later used to show the dialog and to look up the WeChat platform.
 */
package com.telvevex.supercanteen.common.utils;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.Locale;

/**
 * ShareSDK工具类
 */
public class ShareSDKUtil {

	private Context context;

	/**
	 * 初始化ShareSDK方法
	 * 
	 * @param context
	 */
	public ShareSDKUtil(Context context) {
		// Initialization comes before the getPlatform calls that the share methods make.
		ShareSDK.initSDK(context);
		this.context = context;
	}

	/**
	 * 分享
	 * @param titie
	 * @param titleUrl
	 * @param content
	 * @param ImageUrl
	 * @param comment
	 * @param venue
	 */
	public void oneKeyShowShare(String titie, String titleUrl, String content, String ImageUrl,
			String comment, String venue) {
		OnekeyShare oks = new OnekeyShare();
		// 标题
		oks.setTitle(titie);
		oks.setTitleUrl(titleUrl);
		oks.setText(content);
		oks.setImageUrl(ImageUrl);
		// titleUrl serves as the title link, the content URL and the site URL, and the title
		// doubles as the site name.
		oks.setUrl(titleUrl);
		// comment and venue are optional; a null value skips the setter.
		if (comment != null) {
			oks.setComment(comment);
		}
		oks.setSite(titie);
		oks.setSiteUrl(titleUrl);


		if (venue != null) {
			oks.setVenueName(venue);
			oks.setVenueDescription("This is a beautiful place!");
		}

		// 设置弹出窗口样式
		String theme = "classic";
		// The theme string is fixed, so the dialog is CLASSIC unless SKYBLUE's lowercase name
		// equals "classic".
		if (OnekeyShareTheme.SKYBLUE.toString().toLowerCase(Locale.getDefault())
				.equals(theme)) {
			oks.setTheme(OnekeyShareTheme.SKYBLUE);
		} else {
			oks.setTheme(OnekeyShareTheme.CLASSIC);
		}
		// 设置为对话框模式
		oks.setDialogMode();
		// 授权时禁用SSO
		oks.disableSSOWhenAuthorize();
		// 显示窗口
		oks.show(context);
	}

	/**
	 * 快速分享至QZone方法
	 * @param titie
	 * @param titleUrl
	 * @param content
	 * @param ImageUrl
	 * @param comment
	 * @param paListener
	 */
	public void shareToQZone(String titie, String titleUrl, String content, String ImageUrl,
			String comment, PlatformActionListener paListener) {
		QZone.ShareParams sp = new QZone.ShareParams();
		// 标题
		sp.setTitle(titie);
		sp.setTitleUrl(titleUrl);
		sp.setText(content);
		sp.setImageUrl(ImageUrl);
		sp.setSite(titie);
		sp.setSiteUrl(titleUrl);
		Platform qzone = ShareSDK.getPlatform(QZone.NAME);
		// With a null listener, whatever listener the platform already has stays in place.
		if (paListener != null) {
			qzone.setPlatformActionListener(paListener);
		}
		// 执行图文分享
		qzone.share(sp);
	}

	/**
	 * 快速分享至微信朋友圈方法
	 * @param titie
	 * @param titleUrl
	 * @param content
	 * @param ImageUrl
	 * @param comment
	 * @param paListener
	 */
	public void shareToWX(String titie, String titleUrl, String content, String ImageUrl,
			String comment, PlatformActionListener paListener) {
		QZone.ShareParams wechatMoments = new QZone.ShareParams();
		wechatMoments.setTitle(titie);
		wechatMoments.setText(content);
		wechatMoments.setUrl(titleUrl);
		wechatMoments.setImageUrl(ImageUrl);
		wechatMoments.setComment(comment);
		wechatMoments.setShareType(2);

		Platform weixin = ShareSDK.getPlatform(context, WechatMoments.NAME);
		// Unlike shareToQZone, this sets the listener even when it is null.
		weixin.setPlatformActionListener(paListener);
		// 执行图文分享
		weixin.share(wechatMoments);
	}
}
