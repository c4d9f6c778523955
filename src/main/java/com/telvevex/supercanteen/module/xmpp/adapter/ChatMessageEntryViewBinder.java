/*
 * Renders one row of the recent-conversations list for chat messages. It works out which side of
 * the conversation is the other user, shows that user's nickname and avatar, and makes the avatar
 * open that user's info page. The logged-in user's bare JID is cached in mUserJid: it is loaded
 * lazily on the first bind or click, and the logout broadcast clears it so the next use reloads
 * it. Peer vCards come from an in-memory map, then a local lookup. When neither has one, the row
 * shows a roster or stored nickname and starts a remote lookup; its callback fills the map and
 * refreshes the adapter so the next bind finds the vCard.
 */
package com.telvevex.supercanteen.module.xmpp.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.ViewHolder;
import com.telvevex.supercanteen.common.utils.ImageUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.xmpp.bean.SimpleRoster;
import com.telvevex.supercanteen.module.xmpp.bean.SimpleVCard;
import com.telvevex.supercanteen.module.xmpp.message.MessageType;
import com.telvevex.supercanteen.module.xmpp.service.RosterManager2;
import com.telvevex.supercanteen.module.xmpp.service.SimpleVCardServiceFacade;
import com.telvevex.supercanteen.module.xmpp.vcard.VCardHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

/**
 * {@link RecentMsgAdapter.RecentMessageEntry}视图渲染器
 */
public class ChatMessageEntryViewBinder extends MessageEntryViewBinder {
	/**
	 * Key under which bindView stores the row's entry on its avatar view, so the one shared click
	 * listener can tell which conversation was tapped.
	 */
	private static final int TAG_MESSAGE_ENTRY = 0x1fffffff;

	private IUserService mUserService;

	/* 缓存用户JID对应的SimpleVCard */
	private Map<String, SimpleVCard> mUserBinding = new HashMap<String, SimpleVCard>();
	/**
	 * Bare JID of the logged-in user; volatile because the logout receiver clears it while
	 * bindView and the click listener read and reload it.
	 */
	private volatile String mUserJid;

	private final View.OnClickListener mAvatarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RecentMsgAdapter.RecentMessageEntry entry = (RecentMsgAdapter.RecentMessageEntry) v.getTag(TAG_MESSAGE_ENTRY);
			if (null != entry) {
				// Reloaded here as well as in bindView, since a logout after the last bind leaves
				// it empty.
				if (TextUtils.isEmpty(mUserJid)) {
					mUserJid = mUserService.loadActiveUserJid();
					mUserJid = StringUtils.parseBareAddress(mUserJid);
				}
				
				RecentMsgAdapter.CompoundKey key = entry.getCacheKey();
				// Whichever end of the conversation is not the local user is the peer; e.g. with
				// local "a@host", a key from "a@host" to "b@host" yields username "b".
				String username = StringUtils.parseName(mUserJid.equals(key.getFromJid()) ? key.getToJid() : key.getFromJid());
				UiUtil.launchUserInfoSettingPage(v.getContext(), "", username);
			}
		}
	};

	/* SimpleVCard解析完成的回调 */
	private final SimpleVCardServiceFacade.SimpleVCardCallback mCallback = new SimpleVCardServiceFacade.SimpleVCardCallback() {
		@Override
		public void notifySimpleVCard(String userJid, SimpleVCard vcard) {
			// Cached under the JID the resolver reports; the refresh makes bindView run again and
			// pick the vCard up from this map.
			mUserBinding.put(userJid, vcard);
			// Refreshes only if an adapter has been recorded in mAdapter.
			if (null != mAdapter) {
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	private final Drawable mDefaultAvatar;
	private SimpleVCardServiceFacade mSimpleVCardResolver;

	/**
	 * Needs the application object to exist, since the resolver, user service, resources and
	 * broadcast manager all come from it; the superclass constructor has already registered this
	 * instance under CHAT.
	 */
	public ChatMessageEntryViewBinder() {
		this.mSimpleVCardResolver = new SimpleVCardServiceFacade(SuperCanteenApplication.getApplication());
		this.mSimpleVCardResolver.setSimpleVCardCallback(mCallback);

		mUserService = new UserServiceImpl(SuperCanteenApplication.getApplication());
		mDefaultAvatar = SuperCanteenApplication.getApplication().getResources().getDrawable(R.drawable.avatar_default);
		IntentFilter filter = new IntentFilter("com.telvevex.android.intent.action.logout");
		LocalBroadcastManager.getInstance(SuperCanteenApplication.getApplication()).registerReceiver(
				new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						if (null != intent && "com.telvevex.android.intent.action.logout".equals(intent.getAction())) {
							mUserJid = null;
						}
					}
				}, filter);
	}

	@Override
	protected void bindView(View convertView, RecentMsgAdapter adapter, RecentMsgAdapter.RecentMessageEntry entry) {
		if (TextUtils.isEmpty(mUserJid)) {
			mUserJid = mUserService.loadActiveUserJid();
			mUserJid = StringUtils.parseBareAddress(mUserJid);
		}
		
		RecentMsgAdapter.CompoundKey key = entry.getCacheKey();
		// E.g. local "a@host", key from "b@host/phone" to "a@host": fromJid doesn't match, so the
		// peer is "b@host/phone", and the next line strips the resource to "b@host".
		String peerJid = mUserJid.equals(key.getFromJid()) ? key.getToJid() : key.getFromJid();
		String bareJid = StringUtils.parseBareAddress(peerJid);
		SimpleVCard vcard = mUserBinding.get(bareJid);
		if (null == vcard) {
			// Asks the resolver's local lookup only when the callback has not yet cached a vCard
			// for this JID.
			vcard = mSimpleVCardResolver.resolveLocalSimpleVCard(bareJid);
		}
		ImageView avatarView = ViewHolder.get(convertView, R.id.avatar);
		avatarView.setOnClickListener(mAvatarClickListener);
		avatarView.setTag(TAG_MESSAGE_ENTRY, entry);
		// Reset to the default first so a recycled row never keeps the previous conversation's
		// avatar while the image loader fetches this one.
		avatarView.setImageDrawable(mDefaultAvatar);

		TextView nicknameView = ViewHolder.get(convertView, R.id.nickname);
		SimpleRoster roster = RosterManager2.loadRosterByJid(bareJid);
		if (null != vcard) {
			String nickname = vcard.getNickname();
			// Nickname order: vCard nickname, then roster nickname, then the masked username.
			if (TextUtils.isEmpty(nickname) && null != roster) {
				nickname = roster.getNickname();
			}
			
			// E.g. username "12345678901" becomes "123****8901": the first four digits that follow
			// three digits are replaced, and a name with no run of seven digits is left unchanged.
			if (TextUtils.isEmpty(nickname)) {
				// 如果vcard的nickname为空，则用电话号码前三位和后四位加*代替
				nickname = vcard.getUsername().replaceFirst("(?<=\\d{3})\\d{4}", "****");
			}
			nicknameView.setText(nickname);
			// Only this branch records the shown nickname on the entry.
			entry.setNickname(nickname);
			ImageLoader.getInstance().displayImage(vcard.getAvatarThumbnailUri(), avatarView, ImageUtil.DISPLAY_IMAGE_OPTIONS);
		} else {
			String nickname = "";
			if (null != roster) {
				nickname = roster.getNickname();
			}
			if (TextUtils.isEmpty(nickname)) {
				// With no vCard and no roster nickname, the stored nickname is masked the same way
				// as the vCard username above.
				nickname = VCardHelper.resolveNicknameFromDB(peerJid);
				nickname = nickname.replaceFirst("(?<=\\d{3})\\d{4}", "****");
			}
			// Asks for the vCard remotely; when it arrives the callback caches it and refreshes
			// the list, so this branch is only the interim display.
			this.mSimpleVCardResolver.resolveRemoteSimpleVCard(peerJid);
			nicknameView.setText(nickname);
			// Clears any compound drawables left on a recycled nickname view.
			nicknameView.setCompoundDrawables(null, null, null, null);
		}
	}

	@Override
	protected MessageType forMessageType() {
		return MessageType.CHAT;
	}
}
