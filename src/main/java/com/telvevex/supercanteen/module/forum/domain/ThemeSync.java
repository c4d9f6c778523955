/*
 * Collects the image files to upload for one theme together with that theme's id; the file list
 * starts out null.
 */
package com.telvevex.supercanteen.module.forum.domain;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 主题元数据同步信息
 */
public class ThemeSync {
	
	/**
	 * 文件上传
	 */
	private List<File> mImageFiles;
	/**
	 * 主题id
	 */
	private String mThemeId;
	
	public String getThemeId() {
		return mThemeId;
	}
	public void setThemeId(String themeId) {
		this.mThemeId = themeId;
	}
	public List<File> getImageFiles() {
		return mImageFiles;
	}
	public void setImageFiles(List<File> mImageFiles) {
		this.mImageFiles = mImageFiles;
	}
	
	public void addImageFile(File imageFile) {
		// The list is created on the first add, so a ThemeSync that never receives an image keeps
		// a null list, and getImageFiles returns that null.
		if(mImageFiles == null) {
			mImageFiles = new ArrayList<File>();
		}
		mImageFiles.add(imageFile);
	}
	
}
