/*
 * Describes one image, video or audio item of a forum theme, read from JSON through Gson names,
 * and serves it to preview code through PreviewAble. uri() and thumbnailUri() turn the stored
 * relative paths into full addresses by passing them with the app_forum_baseuri metadata value to
 * UriUtil.formatUri. index() supplies the sort position.
 */
package com.telvevex.supercanteen.module.forum.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.application.AppMetadata;
import com.telvevex.supercanteen.common.PreviewAble;
import com.telvevex.supercanteen.common.utils.UriUtil;

import java.io.Serializable;

/**
 * 主题媒体元素类（图片、视频、音频）。地址为相对于论坛服务器(app_forum_baseuri)的路径。
 */
public class ThemeMedia implements Serializable, PreviewAble {

	private static final long serialVersionUID = 1L;
	/**
	 * 唯一id
	 */
	private long id;
	/**
	 * 主题id
	 */
	@Expose
	@SerializedName("THEME_ID")
	private String themeId;
	/**
	 * 原图地址
	 */
	@Expose
	@SerializedName("URI")
	private String uri;
	/**
	 * 缩略图地址
	 */
	@Expose
	@SerializedName("THUMBNAIL")
	private String thumbnail;
	/**
	 * 排序序号
	 */
	@Expose
	@SerializedName("SORT_INDEX")
	private int sortIndex;
	/**
	 * 媒体类型
	 */
	@Expose
	@SerializedName("MEDIA_TYPE")
	private MediaType mediaType;
	/**
	 * Like ForumUser's id, this id has no Gson annotations and is not filled from the JSON names.
	 */
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getThemeId() {
		return themeId;
	}
	public void setThemeId(String themeId) {
		this.themeId = themeId;
	}
	public String getUri() {
		return uri;
	}
	public void setUri(String uri) {
		this.uri = uri;
	}
	public String getThumbnail() {
		return thumbnail;
	}
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
	public int getSortIndex() {
		return sortIndex;
	}
	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}
	public MediaType getMediaType() {
		return mediaType;
	}
	public void setMediaType(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	/**
	 * 原图完整地址（论坛服务器地址 + 原图路径）；没有原图时为null，预览改用缩略图
	 */
	@Override
	public String uri() {
		// The base address is looked up again on every call rather than cached. A null path
		// returns null, never an address made of the base alone.
		return uri == null ? null : UriUtil.formatUri(AppMetadata.getApplicationMetaData("app_forum_baseuri"), uri);
	}

	/**
	 * 缩略图完整地址（论坛服务器地址 + 缩略图路径）
	 */
	@Override
	public String thumbnailUri() {
		// Applies the same lookup and null rule as uri() to the thumbnail path.
		return thumbnail == null ? null : UriUtil.formatUri(AppMetadata.getApplicationMetaData("app_forum_baseuri"), thumbnail);
	}

	@Override
	public int index() {
		// Returns sortIndex unchanged; ordering by it is left to the caller.
		return sortIndex;
	}
}
