/*
 * Stores XMPP chat messages and friend notices in one SQLite table through greenDAO, keeping each
 * message's full stanza XML and rebuilding typed entities by parsing that XML again on read.
 * bindValues writes an entity's fields in column order; readEntity picks a subclass from
 * MESSAGE_TYPE, then the three-argument overload fills it and re-parses CONTENT with Smack's
 * PacketParserUtils. Chat queries find a conversation by a session id built from the two bare
 * JIDs. Friend-notice queries filter on MESSAGE_TYPE and the _FROM/_TO addresses. Paging methods
 * take an exclusive time boundary and return rows newest first.
 */
package com.telvevex.supercanteen.module.xmpp.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Xml;

import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.application.database.DaoSession;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.xmpp.bean.BaseMessageInfo;
import com.telvevex.supercanteen.module.xmpp.bean.FriendsNoticeMessageInfo;
import com.telvevex.supercanteen.module.xmpp.bean.MessageInfo;
import com.telvevex.supercanteen.module.xmpp.message.MessageType;
import com.telvevex.supercanteen.module.xmpp.message.TelvevexChatMessage;
import com.telvevex.supercanteen.module.xmpp.message.TelvevexPresence;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.Reader;
import java.io.StringReader;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * DAO for table "MESSAGE_INFO".
*/
public class MessageInfoDao extends AbstractDao<BaseMessageInfo, Long> {

    public static final String TABLENAME = "MESSAGE_INFO";

    /**
     * Properties of entity BaseMessageInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal is the column's position: bindValues binds it at index ordinal+1 and
         * readEntity reads it at offset+ordinal, so reordering these without updating both breaks
         * the mapping.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uid = new Property(1, String.class, "messageUid", false, "UID");
        public final static Property UserId = new Property(2, String.class, "userId", false, "USER_ID");
        public final static Property SessionId = new Property(3, String.class, "sessionId", false, "SESSION_ID");
        public final static Property Read = new Property(4, int.class, "read", false, "READ");
        /**
         * Maps the SEND column to the entity's sendSuccessful flag, stored as 1 or 0.
         */
        public final static Property send = new Property(5, int.class, "sendSuccessful", false, "SEND");
        public final static Property _from = new Property(6, String.class, "_from", false, "_FROM");
        public final static Property _to = new Property(7, String.class, "_to", false, "_TO");
        public final static Property Mime_type = new Property(8, String.class, "mimeType", false, "MIME_TYPE");
        public final static Property Message_type = new Property(9, MessageType.class, "messageType", false, "MESSAGE_TYPE");
        public final static Property Content = new Property(10, String.class, "content", false, "CONTENT");
        /**
         * The friend-request apply status, stored as its integer code and decoded with
         * ApplyStatus.fromStatus.
         */
        public final static Property status = new Property(11, FriendsNoticeMessageInfo.ApplyStatus.class, "status", false, "STATUS");
        public final static Property SendOrReceiveTime = new Property(12, Long.class, "sendOrReceiveTime", false, "SEND_OR_RECEIVE_TIME");
    };

    /**
     * Created on the first readEntity call, not in the constructors, and used there to get the
     * active user's JID.
     */
    private IUserService mUserService;

    public MessageInfoDao(DaoConfig config) {
        super(config);
        init();
    }

    public MessageInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        init();
    }

    private void init() {
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        StringBuilder constraint = new StringBuilder();
        // Every column is NOT NULL and UID is UNIQUE, so inserting a second row with an existing
        // uid fails with a constraint error, and each value bound in bindValues must be non-null.
        constraint.append("CREATE TABLE ").append(ifNotExists ? "IF NOT EXISTS " : "")
                .append("'MESSAGE_INFO' (")
                .append("'_id' INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("'UID' VARCHAR NOT NULL UNIQUE,")
                .append("'USER_ID' VARCHAR NOT NULL,")
                .append("'SESSION_ID' VARCHAR NOT NULL,")
                .append("'READ' INTEGER NOT NULL ,")
                .append("'SEND' INTEGER NOT NULL ,")
                .append("'_FROM' TEXT NOT NULL ,")
                .append("'_TO' TEXT NOT NULL ,")
                .append("'MIME_TYPE' TEXT NOT NULL ,")
                .append("'MESSAGE_TYPE' INTEGER NOT NULL ,")
                .append("'CONTENT' TEXT NOT NULL ,")
                .append("'STATUS' INTEGER NOT NULL  ,")
                .append("'SEND_OR_RECEIVE_TIME' INTEGER NOT NULL );");
        db.execSQL(constraint.toString());
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        StringBuilder dropTable = new StringBuilder();
        dropTable.append("DROP TABLE ").append(ifExists ? "IF EXISTS " : "").append("'MESSAGE_INFO'");
        String sql = dropTable.toString();
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, BaseMessageInfo entity) {
        // Clears bindings left on a reused compiled statement so that, when the id is null, slot 1
        // stays NULL and AUTOINCREMENT assigns a new _id.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Android's bindString rejects null with IllegalArgumentException, so each string bound
        // here must be set on the entity before insert.
        stmt.bindString(2, entity.getMessageUid());
        stmt.bindString(3, entity.getUserId());
        stmt.bindString(4, entity.getSessionId());
        // Booleans are stored as 1 or 0; readEntity treats only 1 as true.
        stmt.bindLong(5, entity.isRead() ? 1L: 0L);
        stmt.bindLong(6, entity.isSendSuccessful() ? 1L: 0L);
        // Only the bare address is stored, so a resource is dropped: "bob@host/phone" becomes
        // "bob@host". The queries below compare _FROM and _TO against bare JIDs.
        stmt.bindString(7, StringUtils.parseBareAddress(entity.getFrom()));
        stmt.bindString(8, StringUtils.parseBareAddress(entity.getTo()));
        stmt.bindString(9, entity.getMimeType());
        stmt.bindLong(10, entity.getMessageType().getType());
        // CONTENT holds the raw stanza XML, which readEntity parses again to rebuild the message
        // or presence.
        stmt.bindString(11, entity.getRawMessageXml());
        stmt.bindLong(12, entity.getMessageStatus().getStatus());
        // SEND_OR_RECEIVE_TIME drives the ordering and paging queries below.
        stmt.bindLong(13, entity.getCreateTimeMillis());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads _id as an int and gives 0 when the column is NULL.
        return cursor.isNull(offset + 0) ? 0L : cursor.getInt(offset + 0);
    }    
    
    /** @inheritdoc */
    @Override
    public BaseMessageInfo readEntity(Cursor cursor, int offset) {
    	BaseMessageInfo messageInfo = null;
    	// Picks the concrete entity class from the MESSAGE_TYPE column; types without an entity
    	// class yield null.
    	MessageType messageType = MessageType.fromType(cursor.getInt(offset + 9));
    	switch (messageType) {
		case CHAT:
		case GROUP_CHAT:
			messageInfo = new MessageInfo();
			break;

		case FRIENDS_NOTICE:
			messageInfo = new FriendsNoticeMessageInfo();
			break;

		case NOTICE:
			return null;
			
		default:
			return null;
		}

        // Fills the new instance through the overload below, which also parses the stored XML.
        readEntity(cursor, messageInfo, offset);
        return messageInfo;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BaseMessageInfo entity, int offset) {
		// The active user's JID is fetched again for every row read.
		if (null == mUserService) {
			mUserService = new UserServiceImpl(SuperCanteenApplication.getApplication());
		}
		final String myJid = mUserService.loadActiveUserJid();
		
        Long id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        String messageUid = cursor.getString(offset + 1);
        String userId = cursor.getString(offset + 2);
        String sessionId = cursor.getString(offset + 3);
        boolean read = 1 == cursor.getInt(offset + 4) ? true : false;
        boolean send = 1 == cursor.getInt(offset + 5) ? true : false;
        String from = cursor.getString(offset + 6);
        String to = cursor.getString(offset + 7);
        String mimeType = cursor.getString(offset + 8);
        MessageType messageType = MessageType.fromType(cursor.getInt(offset + 9));
        String content = cursor.getString(offset + 10);
        FriendsNoticeMessageInfo.ApplyStatus status = FriendsNoticeMessageInfo.ApplyStatus.fromStatus(cursor.getInt(offset + 11));
        // The status is set before parsing, so it is kept even if the XML fails to parse.
        entity.setMessageStatus(status);
        long sendOrReceiveTimeMillis = cursor.getLong(offset + 12);
        
		Reader reader = new StringReader(content);

		// A fresh parser is created per row, reading CONTENT from a StringReader.
		XmlPullParser parser = Xml.newPullParser();

		try {
			// Namespace processing lets PacketParserUtils see extension elements with their
			// namespaces.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(reader);
			// Moves the parser onto the root element, where parseMessage and parsePresence expect
			// to start.
			parser.nextTag();

			// The cast in each case relies on readEntity(Cursor, int) having created the matching
			// subclass for the same MESSAGE_TYPE.
			switch (messageType) {
			case CHAT:
			case GROUP_CHAT:
				TelvevexChatMessage xmppMessage = TelvevexChatMessage.valueOf((Message) PacketParserUtils
						.parseMessage(parser));
				((MessageInfo)entity).setMessage(xmppMessage);
				break;

			case FRIENDS_NOTICE:
				TelvevexPresence presence = TelvevexPresence.valueOf(PacketParserUtils
						.parsePresence(parser));
				((FriendsNoticeMessageInfo)entity).setPresence(presence);
				break;

			default:
				break;
			}

			reader.close();
		} catch (XmlPullParserException e) {

			e.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		}
        
        // These setters run whether or not parsing succeeded.
        entity.setSendSuccessful(send);
        entity.setMessageType(messageType);
        // A row is remote when its sender is not the active user. For example, with myJid
        // "me@host" and _FROM "bob@host", remote is true; with _FROM "me@host" it is false.
        entity.setRemote(!myJid.equals(StringUtils.parseBareAddress(from)));
        entity.setMimeType(mimeType);
        // Restores the creation date from the stored milliseconds.
        entity.updateCreationDate(new Date(sendOrReceiveTimeMillis));
        entity.setRead(read);
        entity.setInitial(false);
        entity.setMessageUid(messageUid);
        entity.setId(id);
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(BaseMessageInfo entity, long rowId) {
        // Copies the new SQLite row id into the entity so later updates and deletes find the row.
        entity.setId(rowId);
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(BaseMessageInfo entity) {
        // A null entity gives a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Lets greenDAO update existing rows in place.
        return true;
    }
    
	public BaseMessageInfo loadMessageInfoByUid(String uid) {
		// UID is unique, so at most one row matches; loadUniqueAndCloseCursor returns null when
		// none does and closes the cursor either way.
		final String selectMessageInfoByUidSql = "SELECT * FROM "
				+ TABLENAME + " WHERE " + Properties.Uid.columnName + " = ?";

		Cursor cursor = getDatabase().rawQuery(selectMessageInfoByUidSql,
				new String[] { uid });
		return loadUniqueAndCloseCursor(cursor);
	}
	
	public final int countUnReadMessageCount(String myJid, String peerJid) {
		String userJid = StringUtils.parseBareAddress(myJid);
		String buddyJid = StringUtils.parseBareAddress(peerJid);
		// The larger bare JID comes first, so both sides of a chat get the same id. With "me@host"
		// and "bob@host", 'm' > 'b' gives "me@host/bob@host/" plus the CHAT type number.
		String sessionId = (userJid.compareTo(buddyJid) > 0 ? userJid.concat("/").concat(buddyJid)
				: buddyJid.concat("/").concat(userJid)).concat("/")
				.concat(String.valueOf(MessageType.CHAT.getType()));
		// Counts unread rows in the session whose bare sender is not the user, that is, messages
		// received from the peer.
		final String countUnReadMessageCountSql = "SELECT COUNT(1) FROM "
				+ TABLENAME + " WHERE READ = 0 AND SESSION_ID = ? AND _FROM <> ?";
		
        Cursor cursor = getDatabase().rawQuery(countUnReadMessageCountSql, new String[] { sessionId, userJid });
        try {
			// COUNT normally yields one row; this guard returns 0 if the cursor is empty.
			if (!cursor.moveToFirst()) {
				return 0;
			}

			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}
	
	public final int countUnReadMessageCount(String myJid, MessageType type) {
		String userJid = StringUtils.parseBareAddress(myJid);
		// Unlike the overload above, there is no session filter: it counts unread rows of the
		// given type where the user is either sender or receiver.
		final String countUnReadFriendsNoticeCountSql = "SELECT COUNT(1) FROM "
				+ TABLENAME + " WHERE READ = 0 AND (_FROM = ? OR _TO = ?) AND MESSAGE_TYPE = ?";
		
        // userJid is bound twice, once for _FROM and once for _TO, and the type is bound as its
        // numeric string.
        Cursor cursor = getDatabase().rawQuery(countUnReadFriendsNoticeCountSql, new String[] { userJid, userJid, String.valueOf(type.getType()) });
        try {
			if (!cursor.moveToFirst()) {
				return 0;
			}

			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}
	
	public final boolean markMessageRead(BaseMessageInfo messageInfo) {
		// Only the database row is changed; the passed entity's read flag is left as it was. The
		// transaction commits even when no row matched, and the result reports whether any row
		// changed.
		db.beginTransaction();

		ContentValues cv = new ContentValues(1);
		cv.put(Properties.Read.columnName, 1);
		int changeCount = getDatabase().update(TABLENAME, cv, Properties.Uid.columnName + " = ?", new String[]{messageInfo.getMessageUid()});

		db.setTransactionSuccessful();
		db.endTransaction();

		return changeCount > 0;
	}
	
	/**
	 * Sets SEND to 1 for the row with this uid and reports whether a row changed; the in-memory
	 * entity is not modified.
	 */
	public final boolean markMessageSendSuccessful(MessageInfo messageInfo) {
		getDatabase().beginTransaction();

		ContentValues cv = new ContentValues(1);
		cv.put(Properties.send.columnName, 1);
		int changeCount = getDatabase().update(TABLENAME, cv, Properties.Uid.columnName + " = ?", new String[]{messageInfo.getMessageUid()});

		getDatabase().setTransactionSuccessful();
		getDatabase().endTransaction();

		return changeCount > 0;
	}
	
	/**
	 * Marks every friend notice read where the friend's bare JID is sender or receiver. The
	 * transaction is marked successful only when a row changed.
	 */
	public final boolean markFriendsNoticeMessageRead(String friendJid) {
		String userJid = StringUtils.parseBareAddress(friendJid);

		db.beginTransaction();

		ContentValues cv = new ContentValues(1);
		cv.put(Properties.Read.columnName, 1);
		int changeCount = db.update(TABLENAME, cv, Properties.Message_type.columnName + " = ? AND ("
				+ Properties._from.columnName + " = ? OR " + Properties._to.columnName + " = ?)", new String[]{String.valueOf(MessageType.FRIENDS_NOTICE.getType()), userJid, userJid});

		if (changeCount > 0) {
			db.setTransactionSuccessful();
		}

		db.endTransaction();

		return changeCount > 0;
	}

	public final List<BaseMessageInfo> getLocalHistoricalMessages(
			Date beforeDate, String from, String to, int size) {
		String userJid = StringUtils.parseBareAddress(from);
		String buddyJid = StringUtils.parseBareAddress(to);
		// Builds the same session id as countUnReadMessageCount, so the peer and user can be
		// passed in either order.
		String sessionId = (userJid.compareTo(buddyJid) > 0 ? userJid.concat("/").concat(buddyJid)
				: buddyJid.concat("/").concat(userJid)).concat("/")
				.concat(String.valueOf(MessageType.CHAT.getType()));

		// Returns at most size rows strictly older than beforeDate, newest first. To load the next
		// older page, pass the time of the oldest message returned.
		QueryBuilder<BaseMessageInfo> tempQuery = queryBuilder().limit(size)
				.orderDesc(MessageInfoDao.Properties.SendOrReceiveTime)
				.where(new WhereCondition.StringCondition(
						Properties.SessionId.columnName + " = ? and "
								+ Properties.SendOrReceiveTime.columnName
								+ " < ?", sessionId,
								beforeDate.getTime()));

		// forCurrentThread gives a query instance bound to the calling thread.
		List<BaseMessageInfo> messageList = tempQuery.build()
				.forCurrentThread().list();

		return messageList;
	}

	public final BaseMessageInfo loadLatestMessageInfo(String myJid,
			String peerJid) {

		String userJid = StringUtils.parseBareAddress(myJid);
		String buddyJid = StringUtils.parseBareAddress(peerJid);
		String sessionId = (userJid.compareTo(buddyJid) > 0 ? userJid.concat("/").concat(buddyJid)
				: buddyJid.concat("/").concat(userJid)).concat("/")
				.concat(String.valueOf(MessageType.CHAT.getType()));

		// LIMIT 1 keeps loadUnique from seeing more than one row; an empty session gives null. Of
		// messages stored within the same millisecond, the last stored is the latest.
		final String selectLatestMessage = "SELECT *" + " FROM "
				+ MessageInfoDao.TABLENAME + " WHERE "
				+ MessageInfoDao.Properties.SessionId.columnName + " = ?"
				+ " ORDER BY " + MessageInfoDao.Properties.SendOrReceiveTime.columnName
				+ " DESC, " + MessageInfoDao.Properties.Id.columnName + " DESC LIMIT 1";

		// loadUnique does not close the cursor, so it is closed in the finally block.
		Cursor cursor = db.rawQuery(selectLatestMessage, new String[] { sessionId });

		try {
			return loadUnique(cursor);
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
	}

	public final List<BaseMessageInfo> loadBuddyApplyMessage(String userJid,
			Date boundaryDate, int count) {	
		// Notices sent by userJid, newest first and older than boundaryDate. userJid is compared
		// as given, not reduced to a bare address, so it must already be bare to match the stored
		// _FROM.
		QueryBuilder<BaseMessageInfo> tempQuery = queryBuilder()
				.limit(count)
				.orderDesc(Properties.SendOrReceiveTime)
				.where(new WhereCondition.StringCondition(
						Properties._from.columnName + " = ? AND " +
						Properties.Message_type.columnName + " = ? AND " +
						Properties.SendOrReceiveTime.columnName + " < ?", userJid, MessageType.FRIENDS_NOTICE.getType(), boundaryDate.getTime()));
		List<BaseMessageInfo> messageList = tempQuery.build().forCurrentThread().list();
		return messageList;
	}

	public final List<BaseMessageInfo> loadBuddyRequestMessage(String userJid,
			Date boundaryDate, int count) {

		// The mirror of loadBuddyApplyMessage: notices addressed to userJid, matched against _TO.
		QueryBuilder<BaseMessageInfo> tempQuery = queryBuilder()
				.limit(count)
				.orderDesc(Properties.SendOrReceiveTime)
				.where(new WhereCondition.StringCondition(
						Properties._to.columnName + " = ? AND " +
						Properties.Message_type.columnName + " = ? AND " +
						Properties.SendOrReceiveTime.columnName + " < ?", userJid, MessageType.FRIENDS_NOTICE.getType(), boundaryDate.getTime()));
		List<BaseMessageInfo> messageList = tempQuery.build().forCurrentThread().list();
		return messageList;
	}

	public final List<BaseMessageInfo> loadBuddyRequestMessages(String userJid,
			Date boundary, int size) {
		
		// Notices in either direction involving userJid, up to size rows older than boundary,
		// newest first.
		QueryBuilder<BaseMessageInfo> tempQuery = queryBuilder()
				.limit(size)
				.orderDesc(Properties.SendOrReceiveTime)
				.where(new WhereCondition.StringCondition("(" +
						Properties._from.columnName + " = ? OR " +
						Properties._to.columnName + " = ?) AND " +
						Properties.Message_type.columnName + " = ? AND " +
						Properties.SendOrReceiveTime.columnName + " < ?", userJid, userJid, MessageType.FRIENDS_NOTICE.getType(), boundary.getTime()));
		List<BaseMessageInfo> messageList = tempQuery.build().forCurrentThread().list();
		return messageList;
	}
	
	public final BaseMessageInfo loadLatestBuddyMessage(String userJid) {
		// LIMIT 1 keeps unique() from seeing more than one row; it returns the newest notice
		// involving userJid, or null when there is none.
		QueryBuilder<BaseMessageInfo> tempQuery = queryBuilder()
				.limit(1)
				.orderDesc(Properties.SendOrReceiveTime)
				.where(new WhereCondition.StringCondition("(" +
						Properties._from.columnName + " = ? OR " +
						Properties._to.columnName + " = ?) AND " +
						Properties.Message_type.columnName + " = ?", userJid, userJid, MessageType.FRIENDS_NOTICE.getType()));
		BaseMessageInfo messageInfo = tempQuery.build().forCurrentThread().unique();
		return messageInfo;
	}

	public final void clearBuddyRequestMessages(String userJid) {
		// Deletes every friend notice where userJid is sender or receiver. userJid is matched as
		// given, so it must be bare to match the stored addresses.
		db.beginTransaction();

		db.delete(TABLENAME,
				"(" + Properties._from.columnName + " = ? OR "
						+ Properties._to.columnName + " = ?) AND "
						+ Properties.Message_type.columnName + " = ?",
				new String[] { userJid, userJid,
						String.valueOf(MessageType.FRIENDS_NOTICE.getType()) });
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public final void removeSessionMessages(String sessionId, MessageType messageType) {
		// sessionId must be built in the same format as the session ids above, or nothing matches;
		// only rows of the given type are deleted.
		db.beginTransaction();

		db.delete(TABLENAME, MessageInfoDao.Properties.SessionId.columnName
				+ " = ? AND " + Properties.Message_type.columnName + " = ?",
				new String[] { sessionId, String.valueOf(messageType.getType()) });

		db.setTransactionSuccessful();
		db.endTransaction();
	}
}
