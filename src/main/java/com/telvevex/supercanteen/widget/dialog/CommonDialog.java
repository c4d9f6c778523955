/*
 * Base for the app's dialogs; it applies the AlertDialogStyle theme unless a caller passes another
 * theme.
 */
package com.telvevex.supercanteen.widget.dialog;

import android.app.Dialog;
import android.content.Context;

import com.telvevex.supercanteen.R;

/**
 * The app's dialog: no title and a transparent window (AlertDialogStyle), so the content layout
 * draws its own background.
 */
public class CommonDialog extends Dialog {

	public CommonDialog(Context context) {
		this(context, R.style.AlertDialogStyle);
	}

	public CommonDialog(Context context, int theme) {
		super(context, theme);
	}
}
