package com.telvevex.supercanteen.common.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.widget.dialog.CommonDialog;

import org.jivesoftware.smack.util.collections.ReferenceMap;

/**
 * <pre>
 * 1.Every thread has it's own progress dialog.
 * 2.Dialog can be tagged with particular tag.
 * </pre>
 * 
 * 
 */
public class DialogUtil {
	/* The dialog for showing progress */
	private static final ThreadLocal<Dialog> THREAD_DIALOG = new ThreadLocal<Dialog>();
	/* The context the thread's progress dialog was built with */
	private static final ThreadLocal<Context> THREAD_CONTEXT = new ThreadLocal<Context>();
	// weak keys, weak values
	private static final ReferenceMap<Object, Dialog> DIALOG_MAPPING = new ReferenceMap<Object, Dialog>(
			2, 2);

	public static void showProgressDialog(Context context, String title,
			String message) {
		Dialog pd = THREAD_DIALOG.get();
		// The dialog is built per thread and rebuilt when a call passes a different context;
		// calls with the same context reuse it.
		if (pd == null || THREAD_CONTEXT.get() != context) {
			pd = new CommonDialog(context);
			pd.setContentView(R.layout.progress_dialog);
			THREAD_DIALOG.set(pd);
			THREAD_CONTEXT.set(context);
		}

		// The progress_dialog layout must contain a TextView with id message.
		TextView messageView = (TextView) pd.findViewById(R.id.message);
		messageView.setText(message);
		if (!pd.isShowing()) {
			pd.show();
		}
	}

	public static void showProgressDialogForTag(Object tag, Context context,
			String title, String message) {
		Dialog pd = DIALOG_MAPPING.get(tag);
		if (pd == null) {
			pd = new CommonDialog(context);
			pd.setContentView(R.layout.progress_dialog);
			DIALOG_MAPPING.put(tag, pd);
		}

		TextView messageView = (TextView) pd.findViewById(R.id.message);
		messageView.setText(message);
		if (!pd.isShowing()) {
			pd.show();
		}
	}

	public static void dismissProgressDialog() {
		Dialog pd = THREAD_DIALOG.get();
		if (pd != null && pd.isShowing()) {
			// Dismissing keeps the dialog cached for the next show on this thread.
			pd.dismiss();
		}
	}

	public static void dismissProgressDialogForTag(Object tag) {
		Dialog pd = DIALOG_MAPPING.get(tag);
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	public static void clearThreadDialog() {
		THREAD_DIALOG.remove();
		THREAD_CONTEXT.remove();
	}

	public static void clearDialogForTag(Object tag) {
		DIALOG_MAPPING.remove(tag);

	}

	public static void dropDialogs() {
		THREAD_DIALOG.remove();
		THREAD_CONTEXT.remove();
		// Removes only the calling thread's dialog but every tagged one. Neither is dismissed.
		DIALOG_MAPPING.clear();
	}

}
