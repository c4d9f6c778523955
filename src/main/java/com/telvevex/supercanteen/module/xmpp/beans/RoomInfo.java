/*
 * Serializable holder of one group chat room's id, JID, name, description and subject; RoomInfoDao
 * maps each field to a ROOM_INFO column.
 */
package com.telvevex.supercanteen.module.xmpp.beans;

import java.io.Serializable;

/**
 * 实体类：群聊房间信息，由RoomInfoDao存入ROOM_INFO表，也作为"roomInfo"参数传给MucChatUI。
 */
public class RoomInfo implements Serializable {

	private static final long serialVersionUID = -3081539513452347711L;

	/**
	 * Null until the row is inserted; RoomInfoDao.updateKeyAfterInsert then sets it to the new row
	 * id.
	 */
	private Long id;
	/** 房间的jid，如 room@conference.host */
	private String roomjid;
	/** 房间名称 */
	private String roomname;
	/**
	 * Room description, stored in the DESCRIPTION column and possibly null.
	 */
	private String description;
	/** 房间主题 */
	private String subject;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getRoomjid() {
		return roomjid;
	}

	public void setRoomjid(String roomjid) {
		this.roomjid = roomjid;
	}

	public String getRoomname() {
		return roomname;
	}

	public void setRoomname(String roomname) {
		this.roomname = roomname;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
}
