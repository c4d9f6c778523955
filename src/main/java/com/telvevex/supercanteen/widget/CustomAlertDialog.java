/*
 * Builds a dialog in code. builder() creates a rounded white column inside a CommonDialog, holding
 * a hidden title, a content frame and a hidden row of two buttons. The chained setters fill and
 * reveal those parts before show(). builder() must run first because every setter uses the views
 * it creates.
 */
package com.telvevex.supercanteen.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.widget.dialog.CommonDialog;

/**
 * Alert dialog with a title, a custom content view and up to two buttons, set up by chained calls:
 * {@code new CustomAlertDialog(activity).builder().setTitle(..).setView(..).setPositiveButton(..).show()}.
 * Either button closes the dialog after its listener has run.
 */
public class CustomAlertDialog {

	private final Activity mContext;
	private CommonDialog mDialog;
	private TextView mTitleView;
	private FrameLayout mContentLayout;
	private LinearLayout mButtonLayout;
	private TextView mNegativeButton;
	private TextView mPositiveButton;

	public CustomAlertDialog(Activity context) {
		mContext = context;
	}

	public CustomAlertDialog builder() {
		int padding = dp(12);
		LinearLayout root = new LinearLayout(mContext);
		root.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.WHITE);
		background.setCornerRadius(dp(6));
		root.setBackgroundDrawable(background);
		// 85% of the screen width
		root.setMinimumWidth((int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.85f));

		mTitleView = new TextView(mContext);
		mTitleView.setGravity(Gravity.CENTER);
		mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mTitleView.setTextColor(mContext.getResources().getColor(R.color.dark_black));
		mTitleView.setPadding(padding, padding, padding, padding);
		// Hidden until setTitle, so a dialog without a title shows no empty gap.
		mTitleView.setVisibility(View.GONE);
		root.addView(mTitleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		mContentLayout = new FrameLayout(mContext);
		root.addView(mContentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		mButtonLayout = new LinearLayout(mContext);
		mButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
		// The row stays hidden until a button is bound. Each button has weight 1, so one button
		// alone fills the row while its hidden partner takes no space.
		mButtonLayout.setVisibility(View.GONE);
		mNegativeButton = createButton(R.color.light_black);
		mPositiveButton = createButton(R.color.dark_orange_red);
		// The negative button is added first, so it sits on the left.
		mButtonLayout.addView(mNegativeButton, new LinearLayout.LayoutParams(0, dp(48), 1));
		mButtonLayout.addView(mPositiveButton, new LinearLayout.LayoutParams(0, dp(48), 1));
		root.addView(mButtonLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		mDialog = new CommonDialog(mContext);
		mDialog.setContentView(root);
		return this;
	}

	public CustomAlertDialog setTitle(String title) {
		mTitleView.setText(title);
		mTitleView.setVisibility(View.VISIBLE);
		return this;
	}

	public CustomAlertDialog setView(View view) {
		// Replaces any earlier content; null just empties the area.
		mContentLayout.removeAllViews();
		if (view != null) {
			mContentLayout.addView(view);
		}
		return this;
	}

	public CustomAlertDialog setNegativeButton(String text, View.OnClickListener listener) {
		bindButton(mNegativeButton, text, listener);
		return this;
	}

	public CustomAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
		bindButton(mPositiveButton, text, listener);
		return this;
	}

	public void show() {
		mDialog.show();
	}

	private void bindButton(TextView button, String text, final View.OnClickListener listener) {
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		// Showing either button also shows the row.
		mButtonLayout.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				// Runs after the listener in every case, so a listener cannot keep the dialog
				// open; a null listener just closes it.
				mDialog.dismiss();
			}
		});
	}

	private TextView createButton(int colorRes) {
		TextView button = new TextView(mContext);
		button.setGravity(Gravity.CENTER);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		button.setTextColor(mContext.getResources().getColor(colorRes));
		button.setVisibility(View.GONE);
		return button;
	}

	private int dp(float dp) {
		// The int cast truncates the converted size toward zero, so 6.75 px becomes 6.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				mContext.getResources().getDisplayMetrics());
	}
}
