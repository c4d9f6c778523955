/*
 * Builds, in its constructor, a white rounded panel with a title, a message holding the given
 * number and a single text button, and sets it as the dialog's content. It uses
 * DownloadProgressDialog.dp for its sizes, so both dialogs share the same padding, corner radius
 * and minimum width.
 */
package com.telvevex.supercanteen.widget.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvevex.supercanteen.R;

/**
 * Tells the user how many stones (used to pay carry fees) the system has given them. The button
 * cancels the dialog, so the host's OnCancelListener runs for the button and the back key alike.
 */
public class GetTransportCost extends CommonDialog {

	public GetTransportCost(Activity context, int number) {
		super(context);
		int padding = DownloadProgressDialog.dp(context, 20);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_HORIZONTAL);
		// The bottom padding is half, because the button below carries its own vertical padding.
		content.setPadding(padding, padding, padding, padding / 2);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.WHITE);
		background.setCornerRadius(DownloadProgressDialog.dp(context, 6));
		content.setBackgroundDrawable(background);
		content.setMinimumWidth(DownloadProgressDialog.dp(context, 260));

		TextView title = new TextView(context);
		title.setText("领取代领费");
		title.setTextColor(context.getResources().getColor(R.color.dark_black));
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		content.addView(title);

		TextView message = new TextView(context);
		// The number goes into the sentence by plain concatenation, with no formatting or range
		// check.
		message.setText("恭喜您获得系统赠送的" + number + "颗石头，可用于支付代领费用。");
		message.setTextColor(context.getResources().getColor(R.color.light_black));
		message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		message.setPadding(0, padding / 2, 0, padding / 2);
		content.addView(message);

		TextView sure = new TextView(context);
		sure.setText("我知道了");
		sure.setTextColor(context.getResources().getColor(R.color.dark_orange_red));
		sure.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// The padding enlarges the tap area of this text-only button.
		sure.setPadding(padding, padding / 2, padding, padding / 2);
		sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel rather than dismiss, so the host's OnCancelListener runs, and any
				// OnDismissListener runs as well.
				cancel();
			}
		});
		content.addView(sure);
		setContentView(content);
	}
}
