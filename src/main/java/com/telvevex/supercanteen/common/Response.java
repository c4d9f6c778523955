/*
 * Gson model of the common server reply envelope: a result code, a message, an untyped payload and
 * paging counts, each mapped from an upper-case JSON key and marked for exposure.
 */
package com.telvevex.supercanteen.common;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Response implements Serializable {
	private static final long serialVersionUID = -8736562563606725731L;

	@Expose
	@SerializedName("RESULT_CODE")
	private String resultCode = "1";

	@Expose
	@SerializedName("MSG")
	private String message = "";

	@Expose
	@SerializedName("RESULT")
	private Object result;

	@Expose
	@SerializedName("PAGE")
	private int page;

	@Expose
	@SerializedName("PAGESIZE")
	private int pageSize;

	@Expose
	@SerializedName("TOTAL_PAGES")
	private int totalPages;

	@Expose
	@SerializedName("TOTAL_RECORDS")
	private int totalRecords;

    public boolean isSuccess() {
        // Success means a code equal to the string "0"; any other value, including a null code,
        // counts as failure.
        return "0".equals(resultCode);
    }

	public String getResultCode() {
		return resultCode;
	}

	public String getMessage() {
		return message;
	}

	public Object getResult() {
		return result;
	}

	public int getPage() {
		return page;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public int getTotalRecords() {
		return totalRecords;
	}

}
