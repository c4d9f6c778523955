/*
 * Holds the username and password used for the IM login, with plain getters and setters and no
 * checks.
 */
package com.telvevex.supercanteen.module.xmpp.bean;

/**
 * 实体类：IM(XMPP)登录账号
 */
public class ImAccount {

	private String mUsername;
	private String mPassword;

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		this.mUsername = username;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}
}
