/*
 * Shows the treat layout and adds nothing beyond the base activity's behaviour.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.os.Bundle;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ui.BaseActivity;

public class Treat extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.treat);
	}

}
