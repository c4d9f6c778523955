/*
 * Converts chat text between a raw form, where each emoji sits inline as a ${emoji:NNN.png} or
 * .gif placeholder, and a list of Emoji objects holding a file name and a parse position. Each
 * parse position counts every emoji as one character. splitEmojiList and split2MsgPieces read
 * placeholders out of text, and trimEmojis strips them. makeRawContent and dealWithEmoji put them
 * back through appendPlaceHolder, and dealWithEmoji then covers each one with an ImageSpan drawn
 * by loadEmoji. Images come from an "emojis" folder in the app's files directory and go through
 * one shared soft-reference cache.
 */
package com.telvevex.supercanteen.common.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.SparseArray;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.module.xmpp.message.Emoji;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiUtil {
	private static final String EMOJI_BASE_DIR = "emojis";
	
	/**
	 * Soft references let the garbage collector drop cached drawables under memory pressure;
	 * loadEmoji then decodes the file again.
	 */
	private static Map<String, Reference<Drawable>> mEmojiCache = new HashMap<String, Reference<Drawable>>();
	
	public static final String trimEmojis(String content) {
		return null != content ? content.replaceAll("\\$\\{emoji:(\\/?\\d+\\.(?:png|gif))\\}", "") : "";
	}
	
	public static final List<String> listEmojiFiles(Context context) {
		File emojiDir = new File(context.getFilesDir(), EMOJI_BASE_DIR);
		String[] emojis = emojiDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".png") || filename.endsWith(".gif");
			}
		});
		return null != emojis ? Arrays.asList(emojis) : Collections.<String>emptyList();
	}
	
	/**
	 * The cache is checked without a lock, then again inside it, so a thread that waited reuses a
	 * drawable another thread just decoded. A read failure is printed and returns null. Bounds
	 * never fall below the emoji_size dimension on either axis, so a 16-pixel image with a
	 * 24-pixel emoji_size is drawn at 24 by 24.
	 */
	public static final Drawable loadEmoji(Context context, String emojiFile) {
		Reference<Drawable> emojiRef = mEmojiCache.get(emojiFile);
		Drawable emoji = null !=  emojiRef ? emojiRef.get() : null;
		if(null == emoji) {
			synchronized(mEmojiCache) {
				emojiRef = mEmojiCache.get(emojiFile);
				emoji = null != emojiRef ? emojiRef.get() : null;
				if(null == emoji) {
					FileInputStream stream = null;
					try {
						File emojiDir = new File(context.getFilesDir(), EMOJI_BASE_DIR);
						stream = new FileInputStream(new File(emojiDir, emojiFile));
						emoji = new BitmapDrawable(BitmapFactory.decodeStream(stream));
						emoji.setBounds(0, 0, Math.max(emoji.getIntrinsicWidth(), context.getResources().getDimensionPixelSize(R.dimen.emoji_size)),  Math.max(emoji.getIntrinsicHeight(), context.getResources().getDimensionPixelSize(R.dimen.emoji_size)));
						Reference<Drawable> newEmojiRef = new SoftReference<Drawable>(emoji);
						mEmojiCache.put(emojiFile, newEmojiRef);
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						IOUtils.closeQuietly(stream);
					}
				}
			}
		}
		return emoji;
	}
	
	/**
	 * content must be non-null. Each position is the match offset minus, for every earlier
	 * placeholder, its length less one. For "ab${emoji:1.png}cd${emoji:2.gif}" the first match
	 * starts at 2 (14 characters long) and gives 2, and the second starts at 18 and gives 18 - 14
	 * + 1 = 5.
	 */
	public static final List<Emoji> splitEmojiList(String content) {
		SparseArray<Emoji> emojiBindings = new SparseArray<Emoji>();
		Map<Emoji, Integer> emojiLengthBindings = new HashMap<Emoji, Integer>();
		List<Emoji> emojiList = new ArrayList<Emoji>(3);
		Pattern pattern = Pattern.compile("\\$\\{emoji:(\\/?\\d+\\.(?:png|gif))\\}");
		Matcher matcher = pattern.matcher(content);
		int index = 0;
		while(matcher.find()) {
			String emojiFile = matcher.group(1);
			int startOffset = matcher.start();
			int emojiPatternLength = matcher.end() - startOffset;
			Emoji emoji = new Emoji();
			emoji.setEmojiFile(emojiFile);
			
			int offset = startOffset;
			for(int i = 0; i < emojiBindings.size(); i++) {
				Emoji boundedEmoji = emojiBindings.get(i);
				offset = offset - (null != emojiLengthBindings.get(boundedEmoji) ? emojiLengthBindings.get(boundedEmoji)  : 0) + 1;
			}
			emoji.setParsePosition(offset);
			emojiBindings.put(index++, emoji);
			emojiLengthBindings.put(emoji, emojiPatternLength);
			emojiList.add(emoji);
		}
		return emojiList;
	}
	
	/**
	 * Returns String and Emoji pieces in order of appearance, with positions counted as in
	 * splitEmojiList. This pattern takes no leading slash, so a /NNN.png placeholder stays inside
	 * a text piece.
	 */
	public static final List<Serializable> split2MsgPieces(String content) {
		Pattern pattern = Pattern.compile("\\$\\{emoji:(\\d+\\.(?:png|gif))\\}");
		Matcher matcher = pattern.matcher(content);
		int startOffset = 0;
		boolean containsEmoji = false;
		List<Serializable> msgList = new ArrayList<Serializable>();
		while(matcher.find(startOffset)) {
			containsEmoji = true;
			int matchStart = matcher.start();
			if(matchStart > startOffset) {
				msgList.add(content.substring(startOffset, matchStart));
			}
			startOffset = matcher.end();
			String emojiFile = matcher.group(1);
			int parsePosition = 0;
			for(Serializable serial : msgList) {
				if(serial instanceof CharSequence) {
					parsePosition += ((CharSequence)serial).length();
				} else if(serial instanceof Emoji){
					parsePosition += 1;
				}
			}
			Emoji emoji = new Emoji();
			emoji.setParsePosition(parsePosition);
			emoji.setEmojiFile(emojiFile);
			msgList.add(emoji);
		}
		// With no match the whole content becomes one piece, even when empty; otherwise only
		// non-empty text after the last placeholder is added.
		if(0 == startOffset && !containsEmoji) {
			msgList.add(content);
		} else if(startOffset < content.length()) {
			msgList.add(content.substring(startOffset));
		}
		return msgList;
	}
	
	/**
	 * appendPlaceHolder counts placeholders already inserted as one character, so the list must be
	 * in ascending position order, as splitEmojiList returns it.
	 */
	public static final String makeRawContent(List<Emoji> emojis, String content) {
		StringBuilder sb = new StringBuilder(content);
		if(null != emojis && !emojis.isEmpty()) {
			for(Emoji emoji : emojis) {
				appendPlaceHolder(emoji, sb);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Emojis are paired in list order with placeholders in text order, each search starting where
	 * the previous match ended. The search stops when no placeholder is left, and an emoji whose
	 * image fails to load keeps its placeholder text visible.
	 */
	public static SpannableString dealWithEmoji(Context context, List<Emoji> emojis, String content) {
		StringBuilder sb = new StringBuilder(content);
		if(null != emojis && !emojis.isEmpty()) {
			for(Emoji emoji : emojis) {
				appendPlaceHolder(emoji, sb);
			}
		}
		SpannableString result = new SpannableString(sb.toString());
		if(null != emojis && !emojis.isEmpty()) {
			int startOffset = 0, endOffset = 0;
			Matcher matcher = Pattern.compile("\\$\\{emoji:\\/?\\d+\\.(?:gif|png)\\}").matcher("");
			for(Emoji emoji : emojis) {
				matcher.reset(result);
				if(matcher.find(endOffset)) {
					startOffset = matcher.start();
					endOffset = matcher.end();
				} else {
					break;
				}
				// Drops everything up to a '#' before a trailing digits.png or .gif name, so
				// "set#12.png" loads 12.png; a name without '#' passes unchanged.
				Drawable drawable = loadEmoji(context, emoji.getEmojiFile().replaceAll("[^#]*#(\\d+\\.(?:png|gif)$)", "$1"));
				if(null == drawable) {
					continue;
				}
				if(-1 != emoji.getWidth() && -1 != emoji.getHeight()) {
					drawable.setBounds(0, 0, emoji.getWidth(), emoji.getHeight());
				}
				ImageSpan imageSpan = new ImageSpan(drawable);
				result.setSpan(imageSpan, startOffset, endOffset, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
		return result;
	}
	
	/**
	 * Counts units, with an existing placeholder as one unit and any other character as one, and
	 * inserts after the unit whose count equals the position. With "ab${emoji:1.png}cd" and
	 * position 3, the third unit is the placeholder at index 2, so the new one goes in at index
	 * 16, before "cd".
	 */
	private static final void appendPlaceHolder(Emoji emoji, StringBuilder sb) {
		String placeHolder = "${emoji:%s}";
		int placeOffset = emoji.getParsePosition();
		if(0 != placeOffset) {
			Matcher matcher = Pattern.compile("\\$\\{emoji:\\/?\\d+\\.(?:gif|png)\\}").matcher("");
			int count = 0;
			int length = sb.length();
			int offset = 0, increment = 1;
			for(int i = 0; i < length; i += increment) {
				if('$' == sb.charAt(i)
						&& i + 6 < length
						&& '{' == sb.charAt(i + 1)
						&& 'e' == sb.charAt(i + 2)
						&& 'm' == sb.charAt(i + 3)
						&& 'o' == sb.charAt(i + 4)
						&& 'j' == sb.charAt(i + 5)
						&& 'i' == sb.charAt(i + 6)) {
					matcher.reset(sb);
					if(matcher.find(i)) {
						increment = matcher.end() - matcher.start();
					} else {
						increment = 1;
					}
				} else {
					increment = 1;
				}
				offset = i;
				if(++count == placeOffset) {
					offset += increment;
					break;
				}
			}
			// When the counted unit is the last one, offset equals the length and the placeholder
			// is appended; position 5 in the example above gives 18.
			if(offset < sb.length()) {
				sb.insert(offset, String.format(placeHolder, emoji.getEmojiFile()));
			} else {
				sb.append(String.format(placeHolder, emoji.getEmojiFile()));
			}
		} else {
			sb.insert(0, String.format(placeHolder, emoji.getEmojiFile()));
		}
	}
}
