/*
 * Packs a user ID and feedback text into a nested Feedback object, built only through the
 * constructor and exposed by no getter.
 */
package com.telvevex.supercanteen.entity;

import java.io.Serializable;

/**
 * 意见反馈数据的实体类
 */
public class FeedbackEntity extends BaseEntity {

	/**
	 * 序列化ID
	 */
	private static final long serialVersionUID = 2724633436337665995L;
	private Feedback FEEBACK;

	public FeedbackEntity(String UserId, String content) {
		FEEBACK = new Feedback(UserId, content);
	}

	/**
	 * As a non-static inner class, each Feedback keeps a reference to its enclosing entity.
	 */
	class Feedback implements Serializable {
		// 用户id
		private String USERID;
		// 意见反馈内容
		private String CONTENT;

		public Feedback(String userId, String content) {
			USERID = userId;
			CONTENT = content;
		}
	}
}
