/*
 * Keeps a process-wide list of listeners and notifies them all when user data changes, posting the
 * notification to UiUtil.COMMON_HANDLER so listeners run there rather than on the caller's thread.
 */
package com.telvevex.supercanteen.module.user.service;

import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.user.domain.User;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserDataManager {
	private static CopyOnWriteArrayList<UserDataUpdateListener> USER_DATA_LISTENERS = new CopyOnWriteArrayList<UserDataUpdateListener>();

	public static void addUserDataUpdateListener(UserDataUpdateListener listener) {
		if (listener != null) {
			// Null listeners are ignored and addIfAbsent keeps one entry per listener; the list
			// holds them strongly until removed.
			USER_DATA_LISTENERS.addIfAbsent(listener);
		}
	}

	public static void removeUserDataUpdateListener(UserDataUpdateListener listener) {
		USER_DATA_LISTENERS.remove(listener);
	}

	public static void fireUserDataUpdate(final User user) {
		UiUtil.COMMON_HANDLER.post(new Runnable() {

			@Override
			public void run() {
				// The copy-on-write iterator walks a snapshot, so a listener may remove itself
				// inside userdataUpdated without disturbing this loop.
				Iterator<UserDataUpdateListener> iter = USER_DATA_LISTENERS.iterator();
				while (iter.hasNext()) {
					iter.next().userdataUpdated(user);
				}

			}
		});
	}

	public interface UserDataUpdateListener {
		/**
		 * Call back after user information data update
		 * @param user updated user information
		 */
		public void userdataUpdated(User user);
	}

}
