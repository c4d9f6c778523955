/*
 * Keeps a process-wide set of listeners for forum theme changes and broadcasts either a
 * single-theme update or a refresh request to them. Each broadcast is posted to the UiUtil
 * handler, so listeners are called on that handler's thread, not on the caller's. Because the set
 * is copy-on-write, a listener can add or remove listeners during a broadcast without breaking the
 * loop. Adding the same listener twice keeps one entry.
 */
package com.telvevex.supercanteen.module.forum.service;

import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.forum.domain.ForumTheme;

import java.util.concurrent.CopyOnWriteArraySet;

public class ForumThemeManager {
	
	public interface ForumThemeUpdateListener {
		
		void notifyUpdate(final ForumTheme theme);
		
		void notifyRefresh();
	}
	
	private static CopyOnWriteArraySet<ForumThemeUpdateListener>
			FORUM_THEME_LISTENERS = new CopyOnWriteArraySet<ForumThemeManager.ForumThemeUpdateListener>();

	public static void addForumThemeUpdateListener(final ForumThemeUpdateListener listener) {
		
		FORUM_THEME_LISTENERS.add(listener);
	}
	
	public static void removeForumThemeUpdateListener(final ForumThemeUpdateListener listener) {
		
		FORUM_THEME_LISTENERS.remove(listener);
	}
	
	public static void notifyForumThemeUpdate(final ForumTheme theme) {
		UiUtil.COMMON_HANDLER.post(new Runnable() {

			@Override
			public void run() {
				
				// The loop walks a snapshot of the set taken when it starts, so a listener removed
				// during this pass can still receive this notification.
				for(ForumThemeUpdateListener listener : FORUM_THEME_LISTENERS) {
					listener.notifyUpdate(theme);
				}
			}
		});
	}
	
	public static void notifyRefreshForumTheme() {
		UiUtil.COMMON_HANDLER.post(new Runnable() {

			@Override
			public void run() {
				
				for(ForumThemeUpdateListener listener : FORUM_THEME_LISTENERS) {
					listener.notifyRefresh();
				}
			}
		});
	}
}
