/*
 * Holds a version-check reply. Gson's @SerializedName maps the upper-case keys MSG and RESULT onto
 * camelCase fields. RESULT is a VersionInfo holding version name, version code, file name and
 * update time.
 */
package com.telvevex.supercanteen.entity;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class VersionInfoEntity extends BaseEntity {
	private static final long serialVersionUID = 9127101024924710280L;
	/**
	 * Gson reads and writes this field under the key "RESULT" rather than its Java name.
	 */
	@SerializedName("RESULT")
	private VersionInfo result;
	@SerializedName("MSG")
	private String msg;

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public VersionInfo getResult() {
		return result;
	}

	public void setResult(VersionInfo result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return "VersionInfoEntity [result=" + result + ", msg=" + msg + "]";
	}

	/**
	 * As a non-static inner class, each VersionInfo keeps a reference to its enclosing entity, so
	 * it is created through an outer instance.
	 */
	public class VersionInfo implements Serializable {
		@SerializedName("VERSION_NAME")
		private String versionName;
		@SerializedName("VERSION_CODE")
		private int VersionCode;
		@SerializedName("FILE_NAME")
		private String FileName;
		/**
		 * The key UPDATE_TIME fills update, which is read through getUpdate.
		 */
		@SerializedName("UPDATE_TIME")
		private String update;

		public String getVersionName() {
			return versionName;
		}

		public void setVersionName(String versionName) {
			this.versionName = versionName;
		}

		public int getVersionCode() {
			return VersionCode;
		}

		public void setVersionCode(int versionCode) {
			VersionCode = versionCode;
		}

		public String getFileName() {
			return FileName;
		}

		public void setFileName(String fileName) {
			FileName = fileName;
		}

		/**
		 * The text includes name, code and file name only.
		 */
		@Override
		public String toString() {
			return "VersionInfo [versionName=" + versionName + ", VersionCode="
					+ VersionCode + ", FileName=" + FileName + "]";
		}

		public String getUpdate() {
			return update;
		}

		public void setUpdate(String update) {
			this.update = update;
		}
	}

}
