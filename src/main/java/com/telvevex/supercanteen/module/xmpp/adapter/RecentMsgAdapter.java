/*
 * Keeps the rows of the recent-conversation list: one RecentMessageEntry per conversation,
 * identified by CompoundKey and held sorted newest first. Every add first removes any entry with
 * an equal key, so no conversation gets two rows, then re-sorts the list and notifies the view.
 * Unread counts live on the entries and are raised, replaced or cleared by the update methods.
 * getView draws each row and hands the avatar and nickname to a per-type binder when one exists.
 */
package com.telvevex.supercanteen.module.xmpp.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ViewHolder;
import com.telvevex.supercanteen.common.utils.SimpleDateUtil;
import com.telvevex.supercanteen.module.xmpp.bean.BaseMessageInfo;
import com.telvevex.supercanteen.module.xmpp.message.MessageType;
import com.telvevex.supercanteen.module.xmpp.service.ChatMessageServiceFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 最近会话列表的适配器：每个会话(一对一聊天、群聊)一行，所有好友申请合为一行，按最后一条消息的时间倒序排列。
 * 行布局为recent_message_item(avatar、nickname、summary、time、unread)，头像和昵称交给该消息类型的
 * MessageEntryViewBinder渲染。
 */
public class RecentMsgAdapter extends BaseAdapter {

	/**
	 * Sorts by update time, newest first: lhs 5 and rhs 9 return 1, putting the newer rhs ahead.
	 * Comparing the values avoids the overflow a long difference would cause when cut to an int.
	 */
	private static final Comparator<RecentMessageEntry> TIME_COMPARATOR = new Comparator<RecentMessageEntry>() {
		@Override
		public int compare(RecentMessageEntry lhs, RecentMessageEntry rhs) {
			long l = lhs.getUpdateTime(), r = rhs.getUpdateTime();
			return l < r ? 1 : (l == r ? 0 : -1);
		}
	};

	private final LayoutInflater mInflater;
	private final List<RecentMessageEntry> mEntries = new ArrayList<RecentMessageEntry>();

	public RecentMsgAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mEntries.size();
	}

	@Override
	public RecentMessageEntry getItem(int position) {
		return mEntries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled through convertView, so every view below is set on each call, not only
		// when the row is inflated.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.recent_message_item, parent, false);
		}
		RecentMessageEntry entry = getItem(position);
		BaseMessageInfo msgInfo = entry.getMessageInfo();

		TextView summaryView = ViewHolder.get(convertView, R.id.summary);
		TextView timeView = ViewHolder.get(convertView, R.id.time);
		TextView unreadView = ViewHolder.get(convertView, R.id.unread);
		summaryView.setText(msgInfo.getMessageSummary());
		timeView.setText(SimpleDateUtil.getMalformedDateString(msgInfo.getCreationDate()));
		// For example, 0 hides the badge, 7 shows "7" and 150 shows "99+".
		if (entry.getUnreadCount() > 0) {
			unreadView.setText(entry.getUnreadCount() > 99 ? "99+" : String.valueOf(entry.getUnreadCount()));
			unreadView.setVisibility(View.VISIBLE);
		} else {
			unreadView.setVisibility(View.GONE);
		}

		MessageEntryViewBinder binder = MessageEntryViewBinder.getMessageEntryViewBinder(entry.getMessageType());
		if (binder != null) {
			binder.bindView(convertView, this, entry);
		} else {
			// 没有对应渲染器的类型(好友申请、群聊)
			ImageView avatarView = ViewHolder.get(convertView, R.id.avatar);
			TextView nicknameView = ViewHolder.get(convertView, R.id.nickname);
			// A recycled row may have been drawn by a binder, so its click listener, image and
			// nickname drawables are reset here.
			avatarView.setOnClickListener(null);
			avatarView.setImageResource(R.drawable.avatar_default);
			nicknameView.setCompoundDrawables(null, null, null, null);
			if (MessageType.FRIENDS_NOTICE == entry.getMessageType()) {
				nicknameView.setText("好友申请");
			} else {
				// When no nickname is set, the row shows the entry's to address instead.
				nicknameView.setText(!TextUtils.isEmpty(entry.getNickname()) ? entry.getNickname() : entry.getTo());
			}
		}
		return convertView;
	}

	/**
	 * 加入一批会话，同一会话的旧条目被替换。
	 */
	public void addRecentMessageEntries(List<RecentMessageEntry> entries) {
		// Each incoming entry displaces any current entry with an equal key, including one added
		// earlier in this same batch, so the last entry of a batch wins.
		for (RecentMessageEntry entry : entries) {
			removeKey(entry.getCacheKey());
			mEntries.add(entry);
		}
		// Sorting once after the loop costs the batch a single sort and a single notify.
		Collections.sort(mEntries, TIME_COMPARATOR);
		notifyDataSetChanged();
	}

	/**
	 * 新到(或刚发出)的消息成为其会话的最新一条；未读的消息使未读数加一。一对一聊天的消息在发布前已存入本地，
	 * 其未读数取本地的计数，以免已载入的条目把它再算一次。
	 */
	public void addOrUpdateMessageEntry(BaseMessageInfo msgInfo) {
		RecentMessageEntry entry = new RecentMessageEntry(msgInfo, 0);
		// A fresh entry starts with 0 unread and no nickname. The old entry, if there is one,
		// supplies the running count and the name.
		RecentMessageEntry old = removeKey(entry.getCacheKey());
		int unread = old != null ? old.getUnreadCount() : 0;
		// With an old count of 3: a read message keeps 3, and an unread non-chat message makes 4.
		// An unread chat message takes the locally stored count for its to/from pair instead.
		if (msgInfo.isRead()) {
			entry.mUnreadCount = unread;
		} else if (MessageType.CHAT == msgInfo.getMessageType()) {
			entry.mUnreadCount = ChatMessageServiceFacade.getInstance().countUnReadMessages(msgInfo.getTo(), msgInfo.getFrom());
		} else {
			entry.mUnreadCount = unread + 1;
		}
		// A fresh entry never has a nickname of its own, so whenever an old entry exists its
		// nickname is carried over, even when that nickname is null.
		if (old != null && TextUtils.isEmpty(entry.getNickname())) {
			entry.setNickname(old.getNickname());
		}
		mEntries.add(entry);
		Collections.sort(mEntries, TIME_COMPARATOR);
		notifyDataSetChanged();
	}

	/**
	 * 会话的消息全部已读时清零未读数。
	 */
	public void updateMessageStateForKey(CompoundKey key, boolean read) {
		// Clears every entry with an equal key, not only the first. With read false nothing
		// changes, but the view is still notified.
		for (RecentMessageEntry entry : mEntries) {
			if (read && entry.getCacheKey().equals(key)) {
				entry.mUnreadCount = 0;
			}
		}
		notifyDataSetChanged();
	}

	public void removeEntry(RecentMessageEntry entry) {
		// Entries do not override equals, so only this exact instance is removed.
		mEntries.remove(entry);
		notifyDataSetChanged();
	}

	public void removeEntryByKey(CompoundKey key) {
		removeKey(key);
		notifyDataSetChanged();
	}

	public void removeTypeMessages(MessageType type) {
		// Removing through the iterator lets the list shrink during the loop without a
		// ConcurrentModificationException.
		for (Iterator<RecentMessageEntry> it = mEntries.iterator(); it.hasNext();) {
			if (it.next().getMessageType() == type) {
				it.remove();
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Zeroes the unread count of every entry of the given type but removes none of them.
	 */
	public void markReadMessageEntry(MessageType type) {
		for (RecentMessageEntry entry : mEntries) {
			if (entry.getMessageType() == type) {
				entry.mUnreadCount = 0;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * @return 最新一条的时间(毫秒)，没有条目时为0
	 */
	public long getMostRecentUpdateTime() {
		long time = 0L;
		for (RecentMessageEntry entry : mEntries) {
			time = Math.max(time, entry.getUpdateTime());
		}
		return time;
	}

	/**
	 * @return 最早一条的时间(毫秒)，没有条目时为0
	 */
	public long getLeastRecentUpdateTime() {
		// Starting at Long.MAX_VALUE lets the first entry win the min; an empty list returns 0
		// instead of that starting value.
		long time = mEntries.isEmpty() ? 0L : Long.MAX_VALUE;
		for (RecentMessageEntry entry : mEntries) {
			time = Math.min(time, entry.getUpdateTime());
		}
		return time;
	}

	/**
	 * Stops at the first match, which relies on the add methods keeping at most one entry per key.
	 * Returns the removed entry, or null when none matches.
	 */
	private RecentMessageEntry removeKey(CompoundKey key) {
		for (Iterator<RecentMessageEntry> it = mEntries.iterator(); it.hasNext();) {
			RecentMessageEntry entry = it.next();
			if (entry.getCacheKey().equals(key)) {
				it.remove();
				return entry;
			}
		}
		return null;
	}

	/**
	 * 最近会话列表中的一行：会话的最新消息及其未读数。
	 */
	public static class RecentMessageEntry {
		/**
		 * The message and the key are fixed once built. The adapter changes the unread count
		 * directly, and the nickname changes only through setNickname.
		 */
		private final BaseMessageInfo mMessageInfo;
		private int mUnreadCount;
		private String mNickname;
		private final CompoundKey mCacheKey;

		public RecentMessageEntry(BaseMessageInfo messageInfo, int unreadCount) {
			this.mMessageInfo = messageInfo;
			this.mUnreadCount = unreadCount;
			// The key copies the message's from, to and type when the entry is built.
			this.mCacheKey = new CompoundKey(messageInfo.getFrom(), messageInfo.getTo(), messageInfo.getMessageType());
		}

		public BaseMessageInfo getMessageInfo() {
			return mMessageInfo;
		}

		public MessageType getMessageType() {
			return mMessageInfo.getMessageType();
		}

		public String getSessionId() {
			return mMessageInfo.getSessionId();
		}

		public String getFrom() {
			return mMessageInfo.getFrom();
		}

		public String getTo() {
			return mMessageInfo.getTo();
		}

		public int getUnreadCount() {
			return mUnreadCount;
		}

		/**
		 * The row time is the message's creation time, which TIME_COMPARATOR sorts on and the two
		 * time queries scan.
		 */
		public long getUpdateTime() {
			return mMessageInfo.getCreateTimeMillis();
		}

		public String getNickname() {
			return mNickname;
		}

		public void setNickname(String nickname) {
			this.mNickname = nickname;
		}

		public CompoundKey getCacheKey() {
			return mCacheKey;
		}
	}

	/**
	 * 会话的标识：消息类型加上双方的bare JID(不分方向)；群聊设置了房间jid时按房间区分；好友申请只按类型区分。
	 */
	public static class CompoundKey {
		private final String mFromJid;
		private final String mToJid;
		private final MessageType mMessageType;
		private String mRoomJid;

		public CompoundKey(String fromJid, String toJid, MessageType messageType) {
			// Null JIDs become "", so equals and hashCode can compare them without null checks.
			this.mFromJid = fromJid != null ? fromJid : "";
			this.mToJid = toJid != null ? toJid : "";
			this.mMessageType = messageType;
		}

		public void setRoomJid(String roomJid) {
			this.mRoomJid = roomJid;
		}

		public String getFromJid() {
			return mFromJid;
		}

		public String getToJid() {
			return mToJid;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof CompoundKey)) {
				return false;
			}
			CompoundKey key = (CompoundKey) o;
			// The type must match first: a CHAT key never equals a key of another type, even with
			// the same JIDs.
			if (mMessageType != key.mMessageType) {
				return false;
			}
			// All friend-request keys are equal, which merges every request into one row.
			if (MessageType.FRIENDS_NOTICE == mMessageType) {
				return true;
			}
			// If either side has a room JID, both must have equal room JIDs; a key with a room JID
			// never equals one without.
			if (mRoomJid != null || key.mRoomJid != null) {
				return mRoomJid != null && mRoomJid.equals(key.mRoomJid);
			}
			// The JID pair is compared in both directions, so (a, b, CHAT) equals (b, a, CHAT) and
			// sent and received messages share a row.
			return (mFromJid.equals(key.mFromJid) && mToJid.equals(key.mToJid))
					|| (mFromJid.equals(key.mToJid) && mToJid.equals(key.mFromJid));
		}

		@Override
		public int hashCode() {
			int hashCode = mMessageType != null ? mMessageType.hashCode() : 0;
			if (MessageType.FRIENDS_NOTICE == mMessageType) {
				return hashCode;
			}
			// Adding the two JID hashes gives the same result in either order, so keys that are
			// equal in either direction hash alike. Friend-request keys hash by type alone,
			// matching their equals rule.
			return hashCode + (mRoomJid != null ? mRoomJid.hashCode() : mFromJid.hashCode() + mToJid.hashCode());
		}
	}
}
