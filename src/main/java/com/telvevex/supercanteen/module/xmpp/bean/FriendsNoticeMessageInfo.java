/*
 * Message entry for a friend request or its reply, wrapping a presence packet. Addresses, names,
 * verification text and the raw XML all come from that presence, and setApproved, setDenied and
 * setType change the packet's type in place. getMessageStatus maps the presence type to an
 * ApplyStatus the first time it is asked and keeps that result in the inherited status field.
 * Equality and hashing use the presence's uid, sender and recipient.
 */
package com.telvevex.supercanteen.module.xmpp.bean;

import android.util.SparseArray;

import com.telvevex.supercanteen.module.xmpp.message.MessageType;
import com.telvevex.supercanteen.module.xmpp.message.TelvevexPresence;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class FriendsNoticeMessageInfo extends BaseMessageInfo {

    private static final long serialVersionUID = -5684839544654935787L;
    private TelvevexPresence mPresence;

    @Override
    public String getMessageUid() {
        return mPresence != null ? mPresence.getMessageUid() : "";
    }

    @Override
    public String getUserId() {
        return "";
    }

    @Override
    public String getFrom() {
        // Unlike the name and text getters, this and getTo assume a presence has been set and
        // throw if it is null.
        return StringUtils.parseBareAddress(mPresence.getFrom());
    }

    @Override
    public String getTo() {
        return StringUtils.parseBareAddress(mPresence.getTo());
    }

    public String getFromName() {
        return mPresence != null ? mPresence.getFromName() : "";
    }

    public String getToName() {
        return mPresence != null ? mPresence.getToName() : "";
    }

    public String getVerifyText() {
        return mPresence != null ? mPresence.getVerifyText() : "";
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.FRIENDS_NOTICE;
    }

    @Override
    public ApplyStatus getMessageStatus() {
        // The mapping runs only while no status is stored, so after the first call a later
        // setApproved or setDenied leaves the returned value unchanged unless setMessageStatus
        // replaces it.
        if (mStatus == null) {
            // Requests (subscribe, unsubscribe) count as pending, a subscribed reply as approved,
            // and an unsubscribed reply or an error as denied.
            switch (mPresence.getType()) {
                case subscribe:
                case unsubscribe:
                    mStatus = ApplyStatus.PROCESS_PENDING;
                    break;
                case subscribed:
                    mStatus = ApplyStatus.APPROVED;
                    break;
                case unsubscribed:
                case error:
                    mStatus = ApplyStatus.DENIED;
                    break;
                default:
                    mStatus = ApplyStatus.PROCESS_PENDING;
                    break;
            }
        }
        return mStatus;
    }

    public Presence.Type getType() {
        return mPresence != null ? mPresence.getType() : null;
    }

    /**
     * A null type, or a missing presence, is silently ignored.
     */
    public void setType(Presence.Type type) {
        if (mPresence != null && type != null) {
            mPresence.setType(type);
        }
    }

    @Override
    public boolean isAcceptable() {
        return true;
    }

    @Override
    public boolean hasTyping() {
        return false;
    }

    @Override
    public boolean isNotifyChatStatus() {
        return false;
    }

    @Override
    public String getMimeType() {
        return "text/plain";
    }

    @Override
    public String getFromUser() {
        // parseName keeps only the user part of the address, the text before '@'.
        return StringUtils.parseName(mPresence.getFrom());
    }

    @Override
    public String getToUser() {
        return StringUtils.parseName(mPresence.getTo());
    }

    @Override
    public String getRawMessageXml() {
        return mPresence != null ? mPresence.toXML() : "";
    }

    @Override
    public CharSequence getMessageSummary() {
        return mPresence != null ? mPresence.getVerifyText() : "";
    }

    public void setPresence(TelvevexPresence presence) {
        this.mPresence = presence;
    }

    public TelvevexPresence getPresence() {
        return mPresence;
    }

    /**
     * Turns the stored presence into a subscribed reply, the type that getMessageStatus maps to
     * APPROVED.
     */
    public void setApproved() {
        if (mPresence != null) {
            mPresence.setType(Presence.Type.subscribed);
        }
    }

    /**
     * Turns the stored presence into an unsubscribed reply, which getMessageStatus maps to DENIED.
     */
    public void setDenied() {
        if (mPresence != null) {
            mPresence.setType(Presence.Type.unsubscribed);
        }
    }

    @Override
    public boolean isGroupMessage() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof FriendsNoticeMessageInfo) {
            FriendsNoticeMessageInfo another = (FriendsNoticeMessageInfo) o;
            // equal only if both presences are null or both are set
            result = !(another.mPresence != null ^ mPresence != null);
            if (result && mPresence != null) {
                result &= mPresence.getMessageUid().equals(another.mPresence.getMessageUid());
                result &= mPresence.getFrom().equals(another.mPresence.getFrom());
                result &= mPresence.getTo().equals(another.mPresence.getTo());
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same uid, sender and recipient that equals compares, so equal notices hash
        // alike. A notice without a presence hashes to 0.
        return mPresence == null ? 0 : 37 * (37 * (37 * mPresence.getMessageUid().hashCode() + mPresence.getMessageUid().hashCode()) +
                mPresence.getFrom().hashCode()) + mPresence.getTo().hashCode();
    }

    /**
     * Status of a friend request, each with a numeric code for storage and display text.
     */
    public enum ApplyStatus {
        NONE(0, "默认"), PROCESS_PENDING(1, "待处理"), APPROVED(2, "已同意"), DENIED(3, "已拒绝");

        /**
         * Lookup from numeric code to constant, filled once from values() when the enum is loaded.
         */
        private static final SparseArray<ApplyStatus> STATUS_MAPPING;

        static {
            STATUS_MAPPING = new SparseArray<ApplyStatus>();
            ApplyStatus[] statuses = ApplyStatus.values();
            for (ApplyStatus status : statuses) {
                STATUS_MAPPING.put(status.mStatus, status);
            }
        }

        private int mStatus;
        private String mDesc;

        private ApplyStatus(int status, String desc) {
            this.mStatus = status;
            this.mDesc = desc;
        }

        public int getStatus() {
            return this.mStatus;
        }

        public String getDesc() {
            return mDesc;
        }

        /**
         * Returns null for a code that no constant uses, for example 4.
         */
        public static ApplyStatus fromStatus(int status) {
            return STATUS_MAPPING.get(status);
        }
    }

}
