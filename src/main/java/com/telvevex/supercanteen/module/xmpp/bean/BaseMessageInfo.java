/*
 * Common state and ordering for chat messages and notices. Subclasses supply the addressing, type
 * and content through the abstract getters, while this class keeps the local id, read and send
 * flags, MIME type and creation time. getSessionId and compareTo are built on those getters, so
 * they work only once a subclass can return non-null from and to addresses and a message type. The
 * creation time is held as milliseconds and turned into a Date lazily.
 */
package com.telvevex.supercanteen.module.xmpp.bean;

import com.telvevex.supercanteen.module.xmpp.message.MessageType;

import java.io.Serializable;
import java.util.Date;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

public abstract class BaseMessageInfo implements Serializable, Comparable<BaseMessageInfo> {

    private static final long serialVersionUID = 1270782147961640489L;

    protected Long id;
    protected boolean read;
    /**
     * Starts true for every new message; setInitial is the only thing that changes it.
     */
    protected boolean mInitial = true;
    protected boolean sendSuccessful;
    /**
     * Transient, so it is not serialized; isRemote(String) works out remoteness from the sender
     * instead of reading this flag.
     */
    protected transient boolean remote;
    protected String mimeType;
    protected String messageUid;
    protected MessageType messageType;
    protected Date creationDate;
    protected String sessionId;
    /**
     * Cached apply status; subclasses may fill it lazily in getMessageStatus.
     */
    protected FriendsNoticeMessageInfo.ApplyStatus mStatus;
    /**
     * Set to the current time at construction, so a message has a creation time even before a date
     * is assigned.
     */
    protected long createTimeMillis;

    public BaseMessageInfo() {
        createTimeMillis = System.currentTimeMillis();
    }

    /**
     * The packet is not read here; only the remote flag is taken from the arguments.
     */
    public BaseMessageInfo(Packet message, boolean isRemote) {
        this.remote = isRemote;
        createTimeMillis = System.currentTimeMillis();
    }

    public abstract String getMessageUid();

    public abstract String getUserId();

    public abstract String getFrom();

    public abstract String getFromUser();

    public abstract String getTo();

    public abstract String getToUser();

    public abstract boolean isAcceptable();

    public abstract boolean isGroupMessage();

    public abstract boolean hasTyping();

    public abstract boolean isNotifyChatStatus();

    public abstract String getMimeType();

    public abstract MessageType getMessageType();

    public abstract FriendsNoticeMessageInfo.ApplyStatus getMessageStatus();

    public abstract String getRawMessageXml();

    public abstract CharSequence getMessageSummary();

    public final Long getId() {
        return id;
    }

    public final void setId(Long id) {
        this.id = id;
    }

    public void setInitial(boolean initial) {
        mInitial = initial;
    }

    public boolean isInitial() {
        return mInitial;
    }

    /**
     * Builds the same key for both directions of a conversation by putting the lexically larger
     * address first. For example, from "b@x" and to "a@x", or the reverse, both give "b@x/a@x/"
     * followed by the message type code. A null from or to makes this throw.
     */
    public String getSessionId() {
        String from = getFrom();
        String to = getTo();
        String id = from.compareTo(to) > 0 ? from.concat("/").concat(to) : to.concat("/").concat(from);
        return id.concat("/").concat(String.valueOf(getMessageType().getType()));
    }

    public void setMessageUid(String uid) {
        this.messageUid = uid;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public void setMessageStatus(FriendsNoticeMessageInfo.ApplyStatus status) {
        mStatus = status;
    }

    /**
     * Sets both the Date and the millisecond value, so getCreationDate returns this exact Date.
     */
    public final void updateCreationDate(Date date) {
        this.creationDate = date;
        this.createTimeMillis = date.getTime();
    }

    public boolean isSendSuccessful() {
        return sendSuccessful;
    }

    public void setSendSuccessful(boolean sendSuccessful) {
        this.sendSuccessful = sendSuccessful;
    }

    public final void setMimeType(String type) {
        this.mimeType = type;
    }

    public final boolean isRead() {
        return read;
    }

    public final void setRead(boolean read) {
        this.read = read;
    }

    public boolean isRemote(String currentJid) {
        // The current JID is cut to its bare address (resource removed) before comparing, so a
        // message counts as remote whenever the sender is any other account.
        return !StringUtils.parseBareAddress(currentJid).equals(getFrom());
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    /**
     * Only the millisecond value changes here; getCreationDate rebuilds its Date from it only
     * while no Date is cached.
     */
    public final void setCreationDate(Date date) {
        this.createTimeMillis = date.getTime();
    }

    public final Date getCreationDate() {
        if (creationDate == null) {
            creationDate = new Date(createTimeMillis);
        }
        return creationDate;
    }

    public final long getCreateTimeMillis() {
        return createTimeMillis;
    }

    @Override
    public int compareTo(BaseMessageInfo another) {
        // Orders messages oldest first by creation date.
        return getCreationDate().compareTo(another.getCreationDate());
    }

}
