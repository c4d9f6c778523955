/*
 * Group chat screen built on AbstractChatUI that must know its room before joining it. Room info
 * comes from the launching intent. If it is absent, a non-cancelable progress dialog covers a
 * background lookup in the local cache and then on the server, after which the UI thread starts
 * the join. Joining runs on CommonThreadPool and reports failures through a handler that toasts
 * the reason.
 */
package com.telvevex.supercanteen.module.xmpp.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.ConferenceRoomUtil;
import com.telvevex.supercanteen.module.xmpp.XMPPLoginUtil;
import com.telvevex.supercanteen.module.xmpp.bean.MessageInfo;
import com.telvevex.supercanteen.module.xmpp.beans.RoomInfo;
import com.telvevex.supercanteen.module.xmpp.message.MessageType;
import com.telvevex.supercanteen.module.xmpp.message.TelvevexChatMessage;
import com.telvevex.supercanteen.module.xmpp.service.ChatMessageServiceFacade;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.XMPPException;

public class MucChatUI extends AbstractChatUI {
	/**
	 * Handler what-code for a failed join; msg.obj carries the reason text.
	 */
	private static final int MSG_JOIN_ROOM_ERROR = 0;
	private RoomInfo mRoomInfo;
	private String myNickName;
	
	private Handler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new MessageHandler(this);
		mRoomInfo = (RoomInfo) getIntent().getSerializableExtra("roomInfo");
		// The nickname used in the room falls back to the username when none is set.
		myNickName = (mUser.getNickname() != null) ?
				mUser.getNickname() : mUser.getUsername();
		
		if(mRoomInfo == null) {
			final ProgressDialog pd = ProgressDialog.show(MucChatUI.this, "加载中。。。", "正在加载聊天室信息。。。");
			pd.setCancelable(false);
			pd.setCanceledOnTouchOutside(false);
			CommonThreadPool.submit(new Runnable() {
				@Override
				public void run() {
					try {
						mRoomInfo = ChatMessageServiceFacade.getInstance().getRoomInfo(peerJID);
						//如果没有从本地缓存中获到聊天室信息，会尝试从远程xmpp服务端拉取聊天室信息
						if(mRoomInfo == null) {
							org.jivesoftware.smackx.muc.RoomInfo roomInfo =
									ConferenceRoomUtil.getRoomInfo(XMPPLoginUtil.activeConnection(),peerJID);
							if(roomInfo != null){
								// Builds a local RoomInfo from the server result, using the room
								// address as both name and JID and the subject as the displayed
								// peer name.
								mRoomInfo = new RoomInfo();
								mRoomInfo.setRoomname(roomInfo.getRoom());
								mRoomInfo.setRoomjid(roomInfo.getRoom());
								mRoomInfo.setSubject(roomInfo.getSubject());
								peerNickName = roomInfo.getSubject();
							}
						}
						// The join and the dismissal run on the UI thread. This path runs even
						// when neither lookup found the room, in which case peerNickName keeps its
						// earlier value.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								asyncJoinRoom();
								pd.dismiss();
							}
						});
					}catch(RuntimeException e){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pd.dismiss();
								Toast.makeText(MucChatUI.this, "访问聊天室信息失败", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			});
		} else {
			// When room info comes from the intent, its room name becomes the displayed peer name
			// and the join starts at once.
			peerNickName = mRoomInfo.getRoomname();
			asyncJoinRoom();
		}
	}
	
	private final void asyncJoinRoom() {
		CommonThreadPool.submit(new Runnable() {

			@Override
			public void run() {
				String roomPasswd = null;
				ConferenceRoomUtil.isPasswordRequired(peerJID);
				try {
					// Joins with a null password. XMPP errors are turned into a reason text by
					// ConferenceRoomUtil, other exceptions into a fixed message, and both are
					// posted to mHandler, which was created on the UI thread in onCreate.
					ConferenceRoomUtil.joinConferenceRoom(peerNickName, peerJID, roomPasswd, myNickName);
				} catch (XMPPException e) {
					String reason = ConferenceRoomUtil.getReason(e);
					Message.obtain(mHandler, MSG_JOIN_ROOM_ERROR, 0, 0, reason).sendToTarget();
				} catch (Exception e) {
					Message.obtain(mHandler, MSG_JOIN_ROOM_ERROR, 0, 0, "登录聊天室失败").sendToTarget();
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected List<MessageInfo> doLoadHistoricalMessages(String myJid,
			String peerJid, int pageSize, Date boundaryDate) {
		// Group history is keyed by room JID, boundary date and page size; myJid is not used.
		return mChatService.loadHistoricalMucMessages(boundaryDate, peerJid, pageSize);
	}
	
	@Override
	protected boolean isMucChat() {
		return true;
	}
	
	@Override
	protected MessageType getMessageType() {
		return MessageType.GROUP_CHAT;
	}
	
	@Override
	protected void prepareForMessage(TelvevexChatMessage message) {
	}
	
	/**
	 * Static and holding only a weak reference, so queued join errors do not keep the activity
	 * alive; a message is dropped once the activity has been collected.
	 */
	private static final class MessageHandler extends Handler {
		private Reference<Context> mWindowRef;
		
		private MessageHandler(Context window) {
			mWindowRef = new WeakReference<Context>(window);
		}
		
		@Override
		public void handleMessage(Message msg) {
			Context context = mWindowRef.get();
			if(context != null) {
				switch(msg.what) {
					
				case MSG_JOIN_ROOM_ERROR: 
					String reason = (String)msg.obj;
					Toast.makeText(context, reason, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
	}
	
}
