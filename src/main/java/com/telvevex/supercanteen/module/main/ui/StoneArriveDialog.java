/*
 * Shows a dialog that back press and outside taps cannot close, with a stone count written as "x"
 * plus the number; either close view calls dismiss(). The count view is bound in the constructor,
 * so setStoneCount can be called any time after construction.
 */
package com.telvevex.supercanteen.module.main.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telvevex.supercanteen.R;

public class StoneArriveDialog extends Dialog implements View.OnClickListener {
	
	private TextView mStoneCountView;

	public StoneArriveDialog(Context context) {
		super(context, R.style.AlertDialogStyle);
		setContentView(R.layout.stone_arrive);
		setCancelable(false);
		
		init();
	}

	private void init() {
		mStoneCountView = (TextView)findViewById(R.id.stone_count);

		findViewById(R.id.close).setOnClickListener(this);
		findViewById(R.id.close_btn).setOnClickListener(this);
	}
	
	public void setStoneCount(int stones) {
		// For example, 12 stones shows "x12".
		mStoneCountView.setText(String.format("x%d", stones));
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.close_btn:
		case R.id.close:
			dismiss();
			break;
		}
	}
}
