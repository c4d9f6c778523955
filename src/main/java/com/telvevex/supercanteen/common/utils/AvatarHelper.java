/*
 * Keeps each jid's avatar drawable in a static map of soft references, so the drawable can be
 * reclaimed under memory pressure; all access locks the map, binding replaces any earlier entry
 * and unbinding removes it.
 */
package com.telvevex.supercanteen.common.utils;

import android.graphics.drawable.Drawable;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for keep the avatar's reference.
 * 
 */
public class AvatarHelper {

	private static Map<String, Reference<Drawable>> mAvatarCache = new HashMap<String, Reference<Drawable>>();

	public static final void bindAvatar(String jid, Drawable d) {
		synchronized (mAvatarCache) {
			mAvatarCache.put(jid, new SoftReference<Drawable>(d));
		}
	}

	public static final void unbindAvatar(String jid) {
		synchronized (mAvatarCache) {
			Reference<Drawable> avatarRef = mAvatarCache.remove(jid);
			if (null != avatarRef) {
				// Clearing the removed reference also drops its hold on the drawable.
				avatarRef.clear();
			}
		}
	}

}
