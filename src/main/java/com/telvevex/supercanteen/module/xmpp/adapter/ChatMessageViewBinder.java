/*
 * Base for the renderers of single messages in a chat screen, keyed by which side of the
 * conversation they draw. Each instance registers itself in a static SparseArray under its
 * chatFor() value at construction, and getChatMessageBinder looks it up. A later instance with the
 * same value replaces the earlier one. setUserAvatar tries a vCard cache, then a local lookup;
 * otherwise it shows the default avatar and starts a remote lookup, whose callback fills the cache
 * and refreshes the remembered adapter. Nicknames are cached in one map shared by all instances.
 */
package com.telvevex.supercanteen.module.xmpp.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.utils.ImageUtil;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.xmpp.bean.MessageInfo;
import com.telvevex.supercanteen.module.xmpp.bean.SimpleVCard;
import com.telvevex.supercanteen.module.xmpp.service.SimpleVCardServiceFacade;
import com.telvevex.supercanteen.module.xmpp.vcard.VCardHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link MessageInfo}的UI渲染器
 */
public abstract class ChatMessageViewBinder {
	/**
	 * Nicknames by JID, shared by every binder instance and kept for the life of the process.
	 */
	private static final Map<String, String> mNicknameMap = new ConcurrentHashMap<String, String>();
	
	private static final SparseArray<ChatMessageViewBinder> VIEW_BINDING_MAPPING = new SparseArray<ChatMessageViewBinder>();

	/**
	 * Decoded at class load, so the application object must already exist when this class is first
	 * used.
	 */
	private static BitmapDrawable mDefaltAvatar = new BitmapDrawable(BitmapFactory.decodeResource(SuperCanteenApplication
            .getApplication().getResources(), R.drawable.avatar_default));
	private static Drawable mDefaultSelfIcon = SuperCanteenApplication.getApplication().getResources().getDrawable(R.drawable.avatar_default);
	private static Drawable mDefaultPeerIcon = SuperCanteenApplication.getApplication().getResources().getDrawable(R.drawable.avatar_default);
	
	/**
	 * Adapter from the latest bindView; the vCard callback refreshes it, and the logout receiver
	 * drops it so a refresh after logout reaches no old list.
	 */
	protected volatile SimpleChatAdapter mAdapter;

	/* 用户VCard解析及缓存 */
	private SimpleVCardServiceFacade mSimpleVCardResolver;
	/* 缓存用户JID对应的SimpleVCard */
	private Map<String, SimpleVCard> mUserBinding = new HashMap<String, SimpleVCard>();

	/* SimpleVCard解析完成的回调 */
	private final SimpleVCardServiceFacade.SimpleVCardCallback mCallback = new SimpleVCardServiceFacade.SimpleVCardCallback() {

		@Override
		public void notifySimpleVCard(String userJid, SimpleVCard vcard) {
			mUserBinding.put(userJid, vcard);
			if (null != mAdapter) {
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	protected ChatMessageViewBinder() {
		// chatFor() runs here before the subclass's own fields are set, so it must return a
		// constant, as LocalUserViewBinder's does.
		VIEW_BINDING_MAPPING.put(this.chatFor(), this);

		this.mSimpleVCardResolver = new SimpleVCardServiceFacade(SuperCanteenApplication.getApplication());
		this.mSimpleVCardResolver.setSimpleVCardCallback(mCallback);

		IntentFilter filter = new IntentFilter("com.telvevex.android.intent.action.logout");
		LocalBroadcastManager.getInstance(SuperCanteenApplication.getApplication()).registerReceiver(
				new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						if (null != intent && "com.telvevex.android.intent.action.logout".equals(intent.getAction())) {
							mAdapter = null;
						}
					}
				}, filter);
	}

	/**
	 * 渲染View
	 * @param position 当前条目位置.
	 * @param context Context对象
	 * @param adapter 聊天列表适配器
	 * @param messageInfo 要渲染的消息
	 * @param convertView ListView item.
	 * @param localJid 本机用户JID
	 * @param peerJid 对方用户JID
	 * @param loginUser 当前登录用户
	 * @param peerUser 对端用户
	 * @param showTime 是否显示时间
	 */
	public void bindView(int position, Context context, SimpleChatAdapter adapter, MessageInfo messageInfo, View convertView, String localJid,
			String peerJid, User loginUser, User peerUser, boolean showTime) {
		// Only this assignment sets mAdapter, so an override must call super for the vCard
		// callback to refresh the list.
		this.mAdapter = adapter;
	}

	protected String resolveNickName(String peerJid) {
		String nickname = mNicknameMap.get(peerJid);
		// An empty cached name counts as a miss, so a name the database had empty is looked up
		// again on each call.
		if (TextUtils.isEmpty(nickname)) {
			nickname = resolveNicknameFromDB(peerJid);
			mNicknameMap.put(peerJid, nickname);
		}
		return nickname;
	}
	
	protected final void setUserAvatar(String userJid, ImageView avatarView, boolean remote) {
		// E.g. for a JID not yet seen and with no local vCard, the default avatar shows and a
		// remote lookup starts; after the callback, the next bind finds the vCard in mUserBinding.
		SimpleVCard vcard = mUserBinding.get(userJid);
		if (null == vcard) {
			vcard = mSimpleVCardResolver.resolveLocalSimpleVCard(userJid);
		}
		if (null != vcard) {
			ImageLoader.getInstance().displayImage(vcard.getAvatarThumbnailUri(), avatarView, ImageUtil.DISPLAY_IMAGE_OPTIONS);
		} else {
			avatarView.setImageDrawable(mDefaltAvatar);
			this.mSimpleVCardResolver.resolveRemoteSimpleVCard(userJid);
		}
	}
	
	private final String resolveNicknameFromDB(String peerJid) {
		return VCardHelper.resolveNicknameFromDB(peerJid);
	}

	/**
	 * 获取聊天对象
	 * @return 聊天对象类型，本机用户（右手边）为1
	 */
	protected abstract int chatFor();
	
	/**
	 * Returns null when no binder for that value has been constructed; 1 selects the local user's
	 * binder.
	 */
	public static ChatMessageViewBinder getChatMessageBinder(int chatFor) {
		return VIEW_BINDING_MAPPING.get(chatFor);
	}
}
