/*
 * Draws a message sent by the logged-in user on the right side of the chat: nickname, avatar,
 * timestamp, send status and the content built from the message's pieces. It registers as chatFor
 * value 1 through the base constructor. Padding sizes are read once into static fields at class
 * load. Two shared click listeners read their targets from view tags set in bindView: the resend
 * button carries its message and progress bar, and the avatar carries the user id. Resending
 * either reloads the first image piece or marks the message in flight and passes it back to
 * MessageSendingManager.
 */
package com.telvevex.supercanteen.module.xmpp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.ViewHolder;
import com.telvevex.supercanteen.common.utils.SimpleDateUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.AvatarUtil;
import com.telvevex.supercanteen.module.xmpp.bean.MessageInfo;
import com.telvevex.supercanteen.module.xmpp.message.MessagePiece;
import com.telvevex.supercanteen.module.xmpp.message.MessageSendingManager;
import com.telvevex.supercanteen.module.xmpp.message.impl.ImagePiece;

import java.util.Date;
import java.util.List;

/**
 * 本登录用户UI渲染器
 */
public class LocalUserViewBinder extends ChatMessageViewBinder {

	/**
	 * Padding for content that holds any text; the DIMEN_IMAGE_ values below apply when every
	 * piece is an image.
	 */
	private static final int DIMEN_TOP_PADDING;

	private static final int DIMEN_BOTTOM_PADDING;

	private static final int DIMEN_LEFT_PADDING;

	private static final int DIMEN_RIGHT_PADDING;
	
	private static final int DIMEN_IMAGE_LEFT_PADDING;
	
	private static final int DIMEN_IMAGE_TOP_PADDING;
	
	private static final int DIMEN_IMAGE_RIGHT_PADDING;
	
	private static final int DIMEN_IMAGE_BOTTOM_PADDING;

	/**
	 * Tag keys for the resend button's message and progress bar and the avatar's user id; they
	 * must differ, since the two resend tags sit on the same view.
	 */
	private static final int TAG_RESEND_MESSAGE = 0x1fffffff;

	private static final int TAG_PROGRESS_VIEW = 0x20000000;
	
	private static final int TAG_USER_ID = 0x20000001;
	
	/**
	 * Shared by all instances and created at class load, so the application must already exist.
	 */
	private static AvatarUtil mAvatarUtil = new AvatarUtil(SuperCanteenApplication.getApplication());

	static {
		// Read once at class load; later binds reuse these values.
		DIMEN_TOP_PADDING = SuperCanteenApplication.getApplication().getResources()
				.getDimensionPixelSize(R.dimen.dimen_local_text_padding_top);
		DIMEN_BOTTOM_PADDING = SuperCanteenApplication.getApplication().getResources()
				.getDimensionPixelSize(R.dimen.dimen_local_text_padding_bottom);
		DIMEN_LEFT_PADDING = SuperCanteenApplication.getApplication().getResources()
				.getDimensionPixelSize(R.dimen.dimen_local_text_padding_left);
		DIMEN_RIGHT_PADDING = SuperCanteenApplication.getApplication().getResources()
				.getDimensionPixelSize(R.dimen.dimen_local_text_padding_right);
		DIMEN_IMAGE_LEFT_PADDING = SuperCanteenApplication.getApplication().getResources()
				.getDimensionPixelSize(R.dimen.dimen_local_image_padding_left);
		DIMEN_IMAGE_TOP_PADDING = SuperCanteenApplication.getApplication().getResources()
				.getDimensionPixelSize(R.dimen.dimen_local_image_padding_top);
		DIMEN_IMAGE_RIGHT_PADDING = SuperCanteenApplication.getApplication().getResources()
				.getDimensionPixelSize(R.dimen.dimen_local_image_padding_right);
		DIMEN_IMAGE_BOTTOM_PADDING = SuperCanteenApplication.getApplication().getResources()
				.getDimensionPixelSize(R.dimen.dimen_local_image_padding_bottom);
	}

	private final View.OnClickListener mResendClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MessageInfo messageInfo = (MessageInfo) v.getTag(TAG_RESEND_MESSAGE);
			List<MessagePiece> messagePieces = messageInfo.getMessagePieces();
			if (null != messagePieces && !messagePieces.isEmpty()) {
				// Only the first piece decides how to resend; e.g. a message whose first piece is
				// an image reloads that image rather than sending again.
				MessagePiece messagePiece = messagePieces.get(0);
				if (messagePiece instanceof ImagePiece) {
					/* 如果是图片，则重新加载图片 */
					ImagePiece imagePiece = (ImagePiece) messagePiece;
					imagePiece.rescheduleDrawable();
				} else {
					// In flight again until the send is reported.
					messageInfo.setInitial(true);
					MessageSendingManager.sendMessage(messageInfo);
				}
			}
			// The progress bar is shown and the button hidden whichever path ran, until the next
			// bind shows the new state.
			ProgressBar pb = (ProgressBar) v.getTag(TAG_PROGRESS_VIEW);
			pb.setVisibility(View.VISIBLE);
			v.setVisibility(View.GONE);
		}
	};
	
	private final View.OnClickListener mAvatarClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String userId = (String) v.getTag(TAG_USER_ID);
			// Opens the info page by user id, with no username.
			UiUtil.launchUserInfoSettingPage(v.getContext(), userId, null);
		}
	};

	@Override
	public void bindView(int position, Context context, SimpleChatAdapter adapter, MessageInfo messageInfo, View convertView, String localJid,
			String peerJid, User loginUser, User peerUser, boolean showTime) {
		ImageView avatarView = ViewHolder.get(convertView, R.id.userAvatarViewRight);
		TextView contentView = ViewHolder.get(convertView, R.id.chatContentViewRight); // 聊天内容
		TextView timestampView = ViewHolder.get(convertView, R.id.timestampViewRight); // 聊天时间
		TextView nicknameView = ViewHolder.get(convertView, R.id.nicknameViewRight); // 昵称
		
		// Set on each bind so the shared avatar listener opens the page for this row's user.
		avatarView.setTag(TAG_USER_ID, loginUser.getUserId());
		avatarView.setOnClickListener(mAvatarClickListener);
		
		String nickname =  loginUser.getNickname();
		if (TextUtils.isEmpty(nickname)) {
			// Falls back to the username when the nickname is empty.
			nickname = loginUser.getUsername();
		}
		nicknameView.setText(nickname);
		
		mAvatarUtil.displayUserAvatar(loginUser, avatarView);
		
		Date currentMessageTime = messageInfo.getCreationDate();
		timestampView.setText(SimpleDateUtil.getMalformedDateString(currentMessageTime));
		// 设置显示/隐藏时间
		if (showTime) {
			timestampView.setVisibility(View.VISIBLE);
		} else {
			timestampView.setVisibility(View.GONE);
		}

		// 发送警告和进度条
		View resendButton = convertView.findViewById(R.id.warn);
		ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.progress);
		// The initial state lasts until the send is reported a success or a failure, so a rebind
		// while the message is in flight still shows the progress bar. A message that arrives
		// already sent, such as one received from another login, shows none.
		if (messageInfo.isInitial() && !messageInfo.isSendSuccessful()) {
			/* 初始化状态 */
			progress.setVisibility(View.VISIBLE);
			resendButton.setVisibility(View.GONE);
		} else if (messageInfo.isSendSuccessful()) { // 发送成功后隐藏进度条，并隐藏重新发送按钮
			// A successful send hides both views, whether or not the initial flag is still set.
			progress.setVisibility(View.GONE);
			resendButton.setVisibility(View.GONE);
		} else {
			// Neither initial nor successful means the send was reported failed, so only the
			// resend button shows.
			progress.setVisibility(View.GONE);
			resendButton.setVisibility(View.VISIBLE);
		}
		// Refreshed on each bind because rows are recycled; the shared listener reads the message
		// and progress bar from these tags.
		resendButton.setTag(TAG_RESEND_MESSAGE, messageInfo);
		resendButton.setTag(TAG_PROGRESS_VIEW, progress);
		resendButton.setOnClickListener(mResendClickListener);

		// 渲染消息区域
		SpannableStringBuilder sb = new SpannableStringBuilder();
		List<MessagePiece> messagePieces = messageInfo.getMessagePieces();
		// Stays true only if every piece is an ImagePiece; e.g. [text, image] clears it and picks
		// text padding, while a null or empty list keeps it true and picks image padding.
		boolean onlyPiture = true;
		if (null != messagePieces) {
			for (MessagePiece mp : messagePieces) {
				/* 如果在单个消息中包含有纯文本消息和图片，那么在设置contentView的padding时取文字区域的padding */
				onlyPiture &= mp instanceof ImagePiece;
				// Each piece appends its rendering to sb, which is set on the view once after the
				// loop.
				mp.renderMessage(contentView, messageInfo, sb);
			}
		}
		if (!onlyPiture) {
			contentView.setPadding(DIMEN_LEFT_PADDING, DIMEN_TOP_PADDING, DIMEN_RIGHT_PADDING, DIMEN_BOTTOM_PADDING);
		} else {
			contentView.setPadding(DIMEN_IMAGE_LEFT_PADDING, DIMEN_IMAGE_TOP_PADDING, DIMEN_IMAGE_RIGHT_PADDING, DIMEN_IMAGE_BOTTOM_PADDING);
		}
		
		contentView.setTextColor(Color.parseColor("#ffffff"));
		contentView.setText(sb); // 显示对话内容
	}

	@Override
	protected int chatFor() {
		// Value 1 registers this as the binder for the local user.
		return 1;
	}
}
