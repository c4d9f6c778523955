/*
 * Holds one home-page carousel image entry as Gson reads it from upper-case JSON keys, including
 * the merchant it belongs to, its image URL, sort order, status, two links and three spare fields.
 * Every field carries @Expose, so all of them are read even when Gson is set to use only exposed
 * fields. Only the image URL and update time have setters, so every other value can come only from
 * deserialization.
 */
package com.telvevex.supercanteen.module.merchant.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 *
 * Purpose:首页轮播图
 *
 */
public class HomeTurnImg implements Serializable {
	//商户图片id
	@Expose
	@SerializedName("ID")
	private Integer id;
	//商户
	@Expose
	@SerializedName("MERCHANT")
	private Merchant merchant;
	//广告图描述
	@Expose
	@SerializedName("REMARK")
	private String remark;
	//图片URL地址
	@Expose
	@SerializedName("IMG_URL")
	private String imgUrl;
	//更新时间
	@Expose
	@SerializedName("UPDATE_TIME")
	private String updateTime;
	//顺序
	@Expose
	@SerializedName("SORT_NO")
	private short sortNo;
	//状态
	@Expose
	@SerializedName("STATUS")
	private String status;
	//跳转地址2
	@Expose
	@SerializedName("LINK2")
	private String link2;
	//跳转地址1
	@Expose
	@SerializedName("LINK1")
	private String link1;
	//扩展字段2
	@Expose
	@SerializedName("EXT_FLD2")
	private String extFld2;
	//扩展字段1
	@Expose
	@SerializedName("EXT_FLD1")
	private String extFld1;
	//扩展字段3
	@Expose
	@SerializedName("EXT_FLD3")
	private String extFld3;

	public Integer getId() {
		return id;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * The primitive short is boxed on return, so this never gives null; an entry whose JSON lacks
	 * SORT_NO reports 0.
	 */
	public Short getSortNo() {
		return sortNo;
	}

	public String getStatus() {
		return status;
	}

	public String getLink2() {
		return link2;
	}

	public String getLink1() {
		return link1;
	}

	public String getRemark() {
		return remark;
	}

	public String getExtFld2() {
		return extFld2;
	}

	public String getExtFld1() {
		return extFld1;
	}

	public String getExtFld3() {
		return extFld3;
	}

	public Merchant getMerchant() {
		return merchant;
	}
}
