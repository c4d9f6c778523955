/*
 * Declares how chat messages are stored and read back: saving one, marking messages read, loading
 * recent or older messages between two parties, and counting unread messages for one user or for
 * one pair.
 */
package com.telvevex.supercanteen.module.xmpp.message;

import com.telvevex.supercanteen.module.xmpp.bean.BaseMessageInfo;
import com.telvevex.supercanteen.module.xmpp.bean.MessageInfo;

import java.util.List;

public interface MessageStorage {

	public void storeMessage(MessageInfo messageInfo);
	
	/**
	 * 但显示完指定联系人的全部聊天记录后调用，将对应的聊天记录状态改为已读
	 * @param messageInfo
	 */
	public boolean markMessageAsRead(MessageInfo messageInfo);
	
	/**
	 * 导出指定联系人默认条数的最近聊天记录
	 * @return final List<T>			该用户名相应的最近聊天记录列表
	 */
	public List<? extends BaseMessageInfo> dumpMessageList(String chatTo, String chatFrom);
	
	/**
	 * Same query as the two-argument form, but with an explicit number of records.
	 */
	public List<? extends BaseMessageInfo> dumpMessageList(String chatTo, String chatFrom, int count);
	
	/**
	 * 获取当前用户历史聊天记录
	 * @param count				要导出的聊天记录条数
	 * @return final List<T>			该用户名相应的最近聊天记录列表
	 */
	public List<? extends BaseMessageInfo> getHistoricalMessageList(String chatTo, String chatFrom, String lastId, int count);
	
	/**
	 * 获取当前用户未读消息总数
	 */
	public int totalUnreadMessageCount(String chatTo);
	
	/**
	 * 获取与历史聊天用户的未读消息总数
	 */
	public int unReadMessageCount(String chatTo, String chatFrom);
}
