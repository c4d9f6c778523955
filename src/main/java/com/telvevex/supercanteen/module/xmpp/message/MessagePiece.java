/*
 * Abstract base for one typed piece of a chat message. Each subclass supplies a MIME type, a short
 * summary for the conversation list, its rendering into a TextView's SpannableStringBuilder, and
 * its XHTML-IM markup appended to a StringBuilder.
 */
package com.telvevex.supercanteen.module.xmpp.message;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import com.telvevex.supercanteen.module.xmpp.bean.MessageInfo;

import java.io.Serializable;
import java.lang.ref.Reference;

/**
 * 消息片段，包括图片、音频、文本、表情等。
 * 
 *
 */
public abstract class MessagePiece implements Serializable {
	private Reference<Context> mContextRef;
	
	/**
	 * 获取消息片段的mime类型，注意根据不同的子类，有不同的定义
	 */
	public abstract String getMimeType();
	
	/**
	 * 获取消息摘要，主要用于支持在会话列表中显示一段概要消息
	 * 例如，“(图片)”、”(音频)“等等。
	 *
	 */
	public abstract CharSequence getMessageSummary();
	
	/**
	 * 消息片段需要渲染自身的数据到某个TextView。例如，对于把录音片段转成一个插图在TextView中显示
	 * 对于把一个emoji表情码转成emoji代表的图片显示在TextView中。
	 * @param tv
	 * 消息所在的TextView
	 * @param msgInfo
	 * 消息所对应的MessageInfo实体，可以通过msgInfo获取音频、图片等文件的存储名称
	 * @param ss
	 * 当前消息的要显示的Spannable。
	 */
	public abstract void renderMessage(TextView tv, MessageInfo msgInfo, SpannableStringBuilder ss);
	
	/**
	 * 将消息转换为xhtml-im的标签
	 * 
	 * @param sb
	 * 该Piece的文本(如emoji的编码)也要写入Body中
	 */
	public abstract void toXML(StringBuilder sb);
}
