/*
 * Builds its whole layout in code in the constructor and sets it as the dialog's content. The
 * layout is a white rounded vertical panel holding the message, a 0 to 100 horizontal bar and a
 * right-aligned percent label. setProgress keeps the bar and the label in step. The static dp
 * helper converts dp sizes to pixels for this dialog and for GetTransportCost.
 */
package com.telvevex.supercanteen.widget.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvevex.supercanteen.R;

/**
 * Download dialog: a message, a horizontal progress bar and the percentage done.
 */
public class DownloadProgressDialog extends CommonDialog {

	private final TextView mMessageView;
	private final ProgressBar mProgressBar;
	private final TextView mPercentView;

	public DownloadProgressDialog(Context context) {
		super(context);
		int padding = dp(context, 20);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(padding, padding, padding, padding);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.WHITE);
		background.setCornerRadius(dp(context, 6));
		// The rounded white panel gives the dialog its visible background.
		content.setBackgroundDrawable(background);
		content.setMinimumWidth(dp(context, 260));

		mMessageView = new TextView(context);
		mMessageView.setTextColor(context.getResources().getColor(R.color.dark_black));
		mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		content.addView(mMessageView);

		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// With a max of 100, the progress value is used directly as the percentage.
		mProgressBar.setMax(100);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = dp(context, 12);
		content.addView(mProgressBar, lp);

		mPercentView = new TextView(context);
		mPercentView.setTextColor(context.getResources().getColor(R.color.light_light_black));
		mPercentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mPercentView.setGravity(Gravity.RIGHT);
		content.addView(mPercentView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(content);
		// Shows 0% from the start, before any update arrives.
		setProgress(0);
	}

	/**
	 * @param progress percentage, 0 to 100
	 */
	public void setProgress(int progress) {
		mProgressBar.setProgress(progress);
		// Only the bar is clamped to its max: 150 shows a full bar but the label reads 150%.
		mPercentView.setText(progress + "%");
	}

	public void setMessage(CharSequence message) {
		mMessageView.setText(message);
	}

	static int dp(Context context, float dp) {
		// The cast truncates. For example, 20dp at density 1.5 gives 30, and 6.5dp at density 1.5
		// gives 9.75, returned as 9.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}
}
