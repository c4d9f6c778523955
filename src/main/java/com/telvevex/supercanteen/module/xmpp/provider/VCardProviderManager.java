/*
 * Declares the contract for the vcard content provider: its authority and base URI, the directory
 * and single-item MIME types, the column names of the VCARD table, the statement that creates that
 * table, and a projection of every column. CREATE_TABLE and FULL_PROJECTION are both assembled
 * from the VCards column constants, so adding or renaming a column means changing the constant,
 * the DDL string and the projection together. FULL_PROJECTION lists JABBERID after SIGNATURE,
 * unlike the table, so cursor column positions follow the projection and not the DDL order.
 */
package com.telvevex.supercanteen.module.xmpp.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Manages the vcard provider that's used to store a user's
 * avatar along with other vcard information.
 * 
 */
public class VCardProviderManager {

	/**
	 * Authority for content provider
	 */
	public static final String AUTHORITY = "com.telvevex.supercanteen.xmpp.provider.vcards";

	/**
	 * content provider uris
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/vcards");

	/**
	 * content type
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.telvevex.vcard";

	/**
	 * content type
	 */
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.telvevex.vcard";

	/**
	 * db table columns.
	 */
	public static final class VCards implements BaseColumns {
		/** The name of the table */
		public static final String VCARDS_TABLE_NAME = "VCARD";

		public static final String ORGNAME = "ORG_NAME";

		public static final String ORGUNIT = "ORG_UNIT";

		public static final String POUID = "POUID";

		public static final String OUID = "OUID";

		public static final String FINAL_NAME = "FINAL_NAME";

		/** 昵称 */
		public static final String NICKNAME = "NICKNAME";

		public static final String JABBERID = "JABBERID";

		/**
		 * 性别
		 */
		public static final String GENDER = "GENDER";

		/** 个性签名 */
		public static final String SIGNATURE = "SIGNATURE";

		/**
		 * 头像保存的BLOB字段*
		 */
		public static final String AVATER = "AVATER";

		/**
		 * Stored as text next to the AVATER blob, so a row can carry the image bytes, an avatar
		 * URL, or both.
		 */
		public static final String AVATAR_URL = "AVATAR_URL";

		public static final String AVATAR_THUMBNAIL_URL = "AVATAR_THUMBNAIL_URL";

		/**
		 * 手机
		 */
		public static final String CELL_PHONE = "CELL_PHONE";

		/**
		 * 住宅电话
		 */
		public static final String HOME_PHONE = "HOME_PHONE";

		/**
		 * 工作电话
		 */
		public static final String WORK_PHONE = "WORK_PHONE";

		/** IP电话 */
		public static final String IP_PHONE = "IP_PHONE";

		/** 企业EMAIL */
		public static final String EMAIL_WORK = "EMAIL_WORK";

		/**
		 * IF NOT EXISTS makes this statement do nothing when the table already exists, so a column
		 * added here will not reach an existing table through this statement alone. The _id column
		 * is the BaseColumns._ID name that FULL_PROJECTION puts first. Under SQLite the lengths in
		 * VARCHAR2(n) are not enforced.
		 */
		public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ VCARDS_TABLE_NAME
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ ORGNAME
				+ " VARCHAR2(30),"
				+ ORGUNIT
				+ " VARCHAR2(30),"
				+ POUID
				+ " VARCHAR2(48),"
				+ OUID
				+ " VARCHAR2(48),"
				+ FINAL_NAME
				+ " VARCHAR2(30),"
				+ NICKNAME
				+ " VARCHAR2(30),"
				+ JABBERID + " VARCHAR2(100)," + GENDER + " SMALLINT," + SIGNATURE + " TEXT,"
				+ AVATER + " BLOB," + AVATAR_URL + " VARCHAR2(300), "
				+ AVATAR_THUMBNAIL_URL + " VARCHAR2(300), " + CELL_PHONE
				+ " VARCHAR2(30), " + HOME_PHONE + " VARCHAR2(30), "
				+ WORK_PHONE + " VARCHAR2(30),"
				+ IP_PHONE + " VARCHAR2(30),"
				+ EMAIL_WORK + " VARCHAR2(30)" + ");";

		/**
		 * You shouldn't instantiate this class.
		 */
		private VCards() {
		}

	}

	/**
	 * Full projection
	 */
	public static final String[] FULL_PROJECTION = { VCards._ID,
			VCards.ORGNAME, VCards.ORGUNIT, VCards.POUID, VCards.OUID,
			VCards.FINAL_NAME, VCards.NICKNAME, VCards.GENDER,
			VCards.SIGNATURE, VCards.JABBERID, VCards.AVATER,
			VCards.AVATAR_URL, VCards.AVATAR_THUMBNAIL_URL, VCards.CELL_PHONE,
			VCards.HOME_PHONE, VCards.WORK_PHONE, VCards.IP_PHONE, VCards.EMAIL_WORK };
}
