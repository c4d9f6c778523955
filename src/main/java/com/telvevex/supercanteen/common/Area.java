/*
 * Serializable holder of one area id, which Gson reads and writes under the JSON key AREA_ID.
 */
package com.telvevex.supercanteen.common;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A province, city or district of a school, known by its area id.
 */
public class Area implements Serializable {
	/**
	 * A fixed id keeps serialized forms readable after the class changes.
	 */
	private static final long serialVersionUID = 3502186541672245811L;

	@SerializedName("AREA_ID")
	private String mAreaId;

	public String getAreaId() {
		return mAreaId;
	}

	public void setAreaId(String areaId) {
		mAreaId = areaId;
	}
}
