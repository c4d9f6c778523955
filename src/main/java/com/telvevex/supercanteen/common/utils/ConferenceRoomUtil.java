/*
 * Wraps Smack multi-user chat calls: room info, the password check, joining, hosted room lists and
 * turning join errors into text for the user. The query methods print and swallow XMPPException
 * and return null or an empty list, while joinConferenceRoom throws, so the caller can pass the
 * exception to getReason.
 */
package com.telvevex.supercanteen.common.utils;

import com.telvevex.supercanteen.module.xmpp.XMPPLoginUtil;

import java.util.Collection;
import java.util.Collections;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;

/**
 * 聊天室（XMPP多人聊天）工具
 */
public class ConferenceRoomUtil {

	/**
	 * Asks the MUC service for the room's info; null when there is no connection or the query
	 * fails.
	 */
	public static RoomInfo getRoomInfo(Connection connection, String roomJid) {
		if (connection == null) {
			return null;
		}
		try {
			return MultiUserChat.getRoomInfo(connection, roomJid);
		} catch (XMPPException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Whether the room on the active connection is password protected; false when that can't be
	 * found out.
	 */
	public static boolean isPasswordRequired(String roomJid) {
		RoomInfo info = getRoomInfo(XMPPLoginUtil.activeConnection(), roomJid);
		return info != null && info.isPasswordProtected();
	}

	/**
	 * Joins the room on the active connection under myNick. roomNick is the room's display name
	 * and is not sent.
	 */
	public static void joinConferenceRoom(String roomNick, String roomJid, String password, String myNick)
			throws XMPPException {
		Connection connection = XMPPLoginUtil.activeConnection();
		if (connection == null) {
			// Thrown as XMPPException so callers handle a missing connection like any other join
			// failure; this exception carries no XMPP error, so getReason returns this message.
			throw new XMPPException("未连接聊天服务器");
		}
		MultiUserChat chat = new MultiUserChat(connection, roomJid);
		// Blocks until the server answers or the join fails.
		chat.join(myNick, password);
	}

	/**
	 * A short text for the user from the error the server returned (MUC error codes).
	 */
	public static String getReason(XMPPException e) {
		XMPPError error = e.getXMPPError();
		if (error != null) {
			// Switches on the numeric error code, e.g. 409 gives the nickname-taken text; codes
			// not listed fall through to the exception's message.
			switch (error.getCode()) {
			case 401:
				return "聊天室密码错误";
			case 403:
				return "您已被禁止进入该聊天室";
			case 404:
				return "聊天室不存在";
			case 405:
				return "无权创建聊天室";
			case 407:
				return "该聊天室仅限成员进入";
			case 409:
				return "昵称已被占用";
			case 503:
				return "聊天室人数已满";
			default:
				break;
			}
		}
		String message = e.getMessage();
		// Fallback text when the exception carries no message.
		return message != null ? message : "聊天室访问失败";
	}

	/**
	 * The rooms hosted by the given MUC service; empty when there is no connection or the query
	 * fails.
	 */
	public static Collection<HostedRoom> getHostedRooms(Connection connection, String serviceDomain) {
		if (connection == null) {
			// Collections.emptyList is immutable, so callers must not add to the result.
			return Collections.emptyList();
		}
		try {
			return MultiUserChat.getHostedRooms(connection, serviceDomain);
		} catch (XMPPException e) {
			e.printStackTrace();
			return Collections.emptyList();
		}
	}
}
