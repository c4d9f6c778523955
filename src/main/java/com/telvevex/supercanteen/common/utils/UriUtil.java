/*
 * Normalizes URI strings and builds an intent for opening a local file. Both formatUri overloads
 * collapse doubled slashes, trim the text and, when it does not parse as an absolute URI, prepend
 * a base: one reads the base from the application metadata key "app_metadata_baseuri", the other
 * takes it as an argument. createOpenfileIntent builds a view intent, wraps it in a chooser titled
 * from a string resource, and flags it for a new task.
 */
package com.telvevex.supercanteen.common.utils;

import android.content.Intent;
import android.net.Uri;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.AppMetadata;
import com.telvevex.supercanteen.application.SuperCanteenApplication;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;

/**
 * URI辅助类，有关URI常用操作的封装类
 */
public class UriUtil {

	/**
	 * 格式化URI字符串<br>
	 * 格式化字符串规则： <br>
	 * （1）将双斜杠格式化为单斜杠，紧挨协议后面的双斜杠除外，如：http:// 后面不再格式化为单斜杠<br>
	 * （2）如果字符串是相对URI，则使用标准baseURI添加给定path并格式化<br>
	 * （3）如果字符串是空字符串，则返回baseURI<br>
	 * 
	 * @param path
	 * @return
	 */
	public static final String formatUri(String path) {
		path = path.replaceAll("(?<!:)//", "/").trim();

		try {
			// An empty string parses as a relative URI, so the result is the base alone. Text that
			// fails to parse, such as one holding a space, skips the base and comes back only
			// slash-collapsed and trimmed.
			if (!new URI(path).isAbsolute()) {
				// The join is plain concatenation, so the metadata base must end with "/" for the
				// path to land under it.
				path = AppMetadata
						.getApplicationMetaData("app_metadata_baseuri")
						.concat(path);
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * 格式化URI<br>
	 * 
	 * 格式化字符串规则： <br>
	 * （1）将双斜杠格式化为单斜杠，紧挨协议后面的双斜杠除外，如：http:// 后面不再格式化为单斜杠<br>
	 * （2）如果字符串是相对URI，则使用给定baseURI添加给定path并格式化<br>
	 * （3）如果字符串是空字符串，则返回baseURI<br>
	 * 
	 * @param baseURI
	 *            baseURI 注意，如果是相对URI，返回的URI字符串要以“/”结尾，如： baseURI=http://baseFolder/<br>
	 *            path=path/file1.txt<br>
	 *            返回的URI为：http://baseFolder/path/file1.txt <br>
	 * @param path
	 * @return
	 */
	public static final String formatUri(String baseURI, String path) {
		path = path.replaceAll("(?<!:)//", "/").trim();

		try {
			if (!new URI(path).isAbsolute()) {
				path = baseURI.concat(path);
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * 创建用于打开文件的意图对象<br>
	 * 
	 * @param file
	 * @return
	 */
	public static final Intent createOpenfileIntent(File file) {
		Intent openFileIntent = new Intent();
		openFileIntent.setAction(Intent.ACTION_VIEW);
		// The MIME type is guessed from the file name's extension alone, and can be null when the
		// extension is unknown.
		openFileIntent.setDataAndType(Uri.fromFile(file),
				URLConnection.guessContentTypeFromName(file.getName()));

		String title = SuperCanteenApplication.getApplication().getString(
				R.string.choose_application);
		// The chooser is a new intent wrapping the view intent, so the flag set next applies to
		// the chooser. FLAG_ACTIVITY_NEW_TASK lets it start from a non-activity context such as
		// the application.
		openFileIntent = Intent.createChooser(openFileIntent, title);
		openFileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		return openFileIntent;
	}
}
