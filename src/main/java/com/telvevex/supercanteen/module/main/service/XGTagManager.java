/*
 * Keeps one process-wide set of XGTagCallback listeners and passes each tag set or delete result
 * to all of them. Registration and notification are static, so any code can report a result
 * without holding a reference to the listeners.
 */
package com.telvevex.supercanteen.module.main.service;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class XGTagManager {

	public interface XGTagCallback {

		void onTagSetSuccess(String tagName);

		void onTagSetFailure(String tagName);

		void onTagDeleteSuccess(String tagName);

		void onTagDeleteFailure(String tagName);
	}

	/**
	 * Copy-on-write set: adding a listener twice keeps one entry, and each notify loop walks a
	 * snapshot, so a listener may remove itself during a callback without breaking the loop.
	 */
	private static CopyOnWriteArraySet<XGTagCallback> XGTagCallbackList = new CopyOnWriteArraySet<XGTagCallback>();

	public static void addXGTagCallback(XGTagCallback xgTagCallback) {
		XGTagCallbackList.add(xgTagCallback);
	}

	public static void removeXGTagCallback(XGTagCallback xgTagCallback) {
		XGTagCallbackList.remove(xgTagCallback);
	}

	/**
	 * Callbacks run on the calling thread, in the order the listeners were added.
	 */
	public static void notifyTagSetSuccess(String tagName) {
		Iterator<XGTagCallback> xgtags = XGTagCallbackList.iterator();
		while (xgtags.hasNext()) {
			XGTagCallback callback = xgtags.next();
			callback.onTagSetSuccess(tagName);
		}
	}

	public static void notifyTagSetFailure(String tagName) {
		Iterator<XGTagCallback> xgtags = XGTagCallbackList.iterator();
		while (xgtags.hasNext()) {
			XGTagCallback callback = xgtags.next();
			callback.onTagSetFailure(tagName);
		}
	}

	public static void notifyTagDeleteSuccess(String tagName) {
		Iterator<XGTagCallback> xgtags = XGTagCallbackList.iterator();
		while (xgtags.hasNext()) {
			XGTagCallback callback = xgtags.next();
			callback.onTagDeleteSuccess(tagName);
		}
	}

	public static void notifyTagDeleteFailure(String tagName) {
		Iterator<XGTagCallback> xgtags = XGTagCallbackList.iterator();
		while (xgtags.hasNext()) {
			XGTagCallback callback = xgtags.next();
			callback.onTagDeleteFailure(tagName);
		}
	}

}
