/*
 * Fills a chat-list row for a message from the other party: the timestamp, nickname, avatar and
 * message body go into left-side views fetched through ViewHolder. The nickname and avatar come
 * from the vCard last delivered to this binder, then from a locally resolved vCard, then from the
 * User object or the JID. When no vCard is found, a remote lookup starts, and its callback stores
 * the result and calls notifyDataSetChanged on mAdapter so the row is bound again. Message pieces
 * render into one spannable, and tapping the avatar opens the user info page using IDs stored as
 * view tags.
 */
package com.telvevex.supercanteen.module.xmpp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.ViewHolder;
import com.telvevex.supercanteen.common.utils.ImageUtil;
import com.telvevex.supercanteen.common.utils.SimpleDateUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.AvatarUtil;
import com.telvevex.supercanteen.module.xmpp.bean.MessageInfo;
import com.telvevex.supercanteen.module.xmpp.bean.SimpleVCard;
import com.telvevex.supercanteen.module.xmpp.message.MessagePiece;
import com.telvevex.supercanteen.module.xmpp.message.impl.ImagePiece;
import com.telvevex.supercanteen.module.xmpp.service.SimpleVCardServiceFacade;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class PeerUserViewBinder extends ChatMessageViewBinder {
    @SuppressWarnings("unused")
	private static final String TAG = PeerUserViewBinder.class.getSimpleName();
    
    /**
     * These are keys for View.setTag(int, Object) on the avatar view and are read back in
     * mAvatarClickListener; the two values differ, so both entries coexist on the same view.
     */
    private static final int TAG_USERNAME 							= 536870912;	//头像视图标签——用户名。
    private static final int TAG_USER_ID 							= 536870911;	//头像视图标签——用户ID。
	
    /**
     * Text padding is read once, when the class loads, so the application instance must already be
     * available at that point.
     */
    private static final int DIMEN_TOP_PADDING						= SuperCanteenApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.dimen_peer_text_padding_top);
    private static final int DIMEN_BOTTOM_PADDING					= SuperCanteenApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.dimen_peer_text_padding_bottom);
    private static final int DIMEN_LEFT_PADDING						= SuperCanteenApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.dimen_peer_text_padding_left);
    private static final int DIMEN_RIGHT_PADDING					= SuperCanteenApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.dimen_peer_text_padding_right);
  	
    /**
     * This padding is used instead of the text padding when every piece of the message is an
     * image.
     */
    private static final int DIMEN_IMAGE_LEFT_PADDING				= SuperCanteenApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.dimen_peer_image_padding_left);
    private static final int DIMEN_IMAGE_TOP_PADDING					= SuperCanteenApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.dimen_peer_image_padding_top);
    private static final int DIMEN_IMAGE_RIGHT_PADDING					= SuperCanteenApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.dimen_peer_image_padding_right);
    private static final int DIMEN_IMAGE_BOTTOM_PADDING					= SuperCanteenApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.dimen_peer_image_padding_bottom);
  	
    /**
     * The drawable is static, so every instance of this binder shares one object.
     */
    private static final Drawable mDefaultAvatar = SuperCanteenApplication.getApplication().getResources().getDrawable(R.drawable.avatar_default);
	
	private static AvatarUtil mAvatarUtil = new AvatarUtil(SuperCanteenApplication.getApplication());
	
	//头像点击监听器。
	private final View.OnClickListener mAvatarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//获取对方用户ID。
			String userId = (String) v.getTag(TAG_USER_ID);
			//对方用户名。
			String username = (String) v.getTag(TAG_USERNAME);
			// One listener serves every avatar view; it reads only the tags that bindView set on
			// the tapped view.
			UiUtil.launchUserInfoSettingPage(v.getContext(), userId, username);
		}
	};
	//用于获取对方VCard信息。
	private SimpleVCardServiceFacade mSimpleVCardResolver;
	/**
	 * It holds the last vCard delivered by mCallback; it is not keyed by JID, so it applies to
	 * whatever targetUserJid this binder binds next.
	 */
	private SimpleVCard mPeerUserVCard;
	private final SimpleVCardServiceFacade.SimpleVCardCallback mCallback = new SimpleVCardServiceFacade.SimpleVCardCallback() {
		@Override
		public void notifySimpleVCard(String userJid, SimpleVCard vcard) {
			// The userJid argument is ignored; the vCard is stored as is, and a null vCard makes
			// the next bind fall back to local resolution.
			mPeerUserVCard = vcard;
			if(mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	};
	
	@Override
	public void bindView(int position, Context context, SimpleChatAdapter adapter,
						 MessageInfo messageInfo, View convertView,
						 String userJid, String targetUserJid, User loginUser, User targetUser,
						 boolean theSameDate) {
		// The resolver is created lazily on the first bind, because it needs a Context; the
		// callback is registered only once.
		if(mSimpleVCardResolver == null) {
			mSimpleVCardResolver = new SimpleVCardServiceFacade(context);
			mSimpleVCardResolver.setSimpleVCardCallback(mCallback);
		}
		//获取控件引用。
		ImageView avatarView = (ImageView) ViewHolder.get(convertView, R.id.userAvatarViewLeft);
		TextView chatContentView = (TextView) ViewHolder.get(convertView, R.id.chatContentViewLeft);
    	TextView timestampView = (TextView) ViewHolder.get(convertView, R.id.timestampViewLeft);
    	TextView nicknameView = (TextView) ViewHolder.get(convertView, R.id.nicknameViewLeft);

    	//显示本组信息的时间。
		Date currentMessageTime = messageInfo.getCreationDate();
		timestampView.setText(SimpleDateUtil.getMalformedDateString(currentMessageTime));
		// Only the caller's theSameDate flag decides visibility; the text is set either way.
		if(theSameDate) {
			timestampView.setVisibility(View.VISIBLE);
		} else {
			timestampView.setVisibility(View.GONE);
		}

		// The order of preference is the cached vCard, then the locally stored vCard, then the
		// non-vCard fallbacks below.
		SimpleVCard vcard = mPeerUserVCard;
		if(vcard == null)
			vcard = mSimpleVCardResolver.resolveLocalSimpleVCard(targetUserJid);
		if(vcard != null) {
			String nickname = vcard.getNickname();
			// For an empty vCard nickname, the fallback is the username, or else the JID's local
			// part; for example, "alice@host/res" becomes "alice".
			if(TextUtils.isEmpty(nickname)) {
				if(targetUser != null) {
					nickname = targetUser.getUsername();
				} else {
					nickname = StringUtils.parseName(targetUserJid);
				}
			}
			nicknameView.setText(nickname);
			ImageLoader.getInstance().displayImage(vcard.getAvatarThumbnailUri(), avatarView,
					ImageUtil.DISPLAY_IMAGE_OPTIONS);
		} else {
			if(targetUser != null) {
				String nickname = targetUser.getNickname();
				if(TextUtils.isEmpty(nickname)) {
					nickname = targetUser.getUsername();
				}
				nicknameView.setText(nickname);
				mAvatarUtil.displayUserAvatar(targetUser, avatarView);
			} else {
				setUserAvatar(targetUserJid, avatarView, true);
				nicknameView.setText(resolveNickName(targetUserJid));
				avatarView.setImageDrawable(mDefaultAvatar);
			}
			// The remote fetch starts only when no vCard was found; its result arrives in
			// mCallback, which triggers a rebind that takes the vCard branch.
			mSimpleVCardResolver.resolveRemoteSimpleVCard(targetUserJid);
		}

		String targetUserId;
		if(targetUser != null)
			targetUserId = targetUser.getUserId(); 		//查看对方信息时要传对方id
		else
			targetUserId = messageInfo.getUserId();
		// When the peer ID matches the login user, it becomes an empty string before it is stored
		// as a tag and passed to the info page.
		if(targetUserId.equals(loginUser.getUserId()))
			targetUserId = "";
		avatarView.setTag(TAG_USER_ID, targetUserId);
		avatarView.setTag(TAG_USERNAME, StringUtils.parseName(targetUserJid));
		avatarView.setOnClickListener(mAvatarClickListener);

		//渲染消息。
		SpannableStringBuilder chatContentSpannable = new SpannableStringBuilder();
		List<MessagePiece> messagePieces = messageInfo.getMessagePieces();
		// It starts as true, so a null or empty piece list counts as image-only and gets the image
		// padding.
		boolean isImagePieceOnly = true;
		if(messagePieces != null) {
			for(MessagePiece piece : messagePieces) {
				//记录消息片段是否全部为图片。
				isImagePieceOnly &= piece instanceof ImagePiece;
				//渲染消息片段。
				piece.renderMessage(chatContentView, messageInfo, chatContentSpannable);
			}				
		}
		
		chatContentView.setTextColor(Color.parseColor("#000000"));
		
		if(!isImagePieceOnly) {
			//文本消息的内边距。
			chatContentView.setPadding(DIMEN_LEFT_PADDING, DIMEN_TOP_PADDING, DIMEN_RIGHT_PADDING, DIMEN_BOTTOM_PADDING);
		} else {	
			//纯图片消息的内边距。
			chatContentView.setPadding(DIMEN_IMAGE_LEFT_PADDING, DIMEN_IMAGE_TOP_PADDING, DIMEN_IMAGE_RIGHT_PADDING, DIMEN_IMAGE_BOTTOM_PADDING);
		}
		// The spannable is set only after every piece has rendered into it and the padding is
		// chosen.
		chatContentView.setText(chatContentSpannable);
	}

	@Override
	protected int chatFor() {
		return 2;
	}
}
