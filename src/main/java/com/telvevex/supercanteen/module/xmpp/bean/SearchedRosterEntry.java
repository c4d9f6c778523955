/*
 * Holds one search result's JID, username, name and email, filled field by field through setters,
 * with nothing validated.
 */
package com.telvevex.supercanteen.module.xmpp.bean;

/**
 * 实体类：通过XMPP用户搜索(jabber:iq:search)得到的一条结果
 */
public class SearchedRosterEntry {

	private String mJid;
	private String mUsername;
	private String mName;
	private String mEmail;

	public String getJid() {
		return mJid;
	}

	public void setJid(String jid) {
		this.mJid = jid;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		this.mUsername = username;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		this.mEmail = email;
	}
}
