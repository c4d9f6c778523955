/*
 * Collects a phone number and an SMS verification code for password recovery, then passes both to
 * the new-password screen. initView connects the two buttons to onClick and gives VerifyCodeHelper
 * the obtain button, the code field and the number field, so requesting a code goes through the
 * helper. Both buttons must first pass checkMsisdn, and "next step" also needs a non-empty code,
 * which it forwards along with the helper's random value. When an activity started for a result
 * returns RESULT_OK, this screen finishes too.
 */
package com.telvevex.supercanteen.module.user.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.common.utils.PatternUtils;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.ta.utdid2.android.utils.StringUtils;

/**
 * 忘记密码
 */
public class ForgetPasswordUI extends BaseActivity implements OnClickListener {
	private EditText mMsisdnText;
	private EditText mVerifyCodeText;
	private VerifyCodeHelper mVerifyCodeHelper;
	private ImageView mMobileIndicator;
	private ImageView mVerifyCodeIndicator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password);
		UiUtil.hideInputMethod(this);
		initView();
	}

	private void initView() {
		mMsisdnText = (EditText)findViewById(R.id.msisdn);
		mVerifyCodeText = (EditText)findViewById(R.id.verify_code);
		mMobileIndicator = (ImageView)findViewById(R.id.mobile_indicator);
		mVerifyCodeIndicator = (ImageView)findViewById(R.id.verify_code_indicator);
		
		Button obtainVerifyCodeBtn = (Button)findViewById(R.id.obtain_verify_code);
		obtainVerifyCodeBtn.setOnClickListener(this);
		findViewById(R.id.next_step).setOnClickListener(this);
		
		// The helper is built only after the views are found, because it receives the button and
		// both fields, and onClick relies on it not being null.
		mVerifyCodeHelper = new VerifyCodeHelper(this,obtainVerifyCodeBtn,mVerifyCodeText,mMsisdnText);
		mMsisdnText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The indicator drawable is at level 1 while the field has focus and 0 otherwise,
				// so the icon follows the focus.
				if(hasFocus) {
					mMobileIndicator.getDrawable().setLevel(1);
				} else {
					mMobileIndicator.getDrawable().setLevel(0);
				}
			}
		});
		
		mVerifyCodeText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					mVerifyCodeIndicator.getDrawable().setLevel(1);
				} else {
					mVerifyCodeIndicator.getDrawable().setLevel(0);
				}
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code, such as the user backing out, leaves this screen open for another
		// try.
		if(RESULT_OK == resultCode) {
			finish();
		}
	}
	
	/**
	 * Returns true only for a trimmed number that is non-empty and passes
	 * PatternUtils.isValidMsisdn. An empty or invalid number shows its own toast and returns
	 * false.
	 */
	private boolean checkMsisdn() {
		String msisdn = mMsisdnText.getText().toString().trim();
		if(TextUtils.isEmpty(msisdn)) {
			Toast.makeText(ForgetPasswordUI.this, getString(R.string.please_input_msisdn),Toast.LENGTH_SHORT).show();
			
		} else if(!PatternUtils.isValidMsisdn(msisdn)){
			Toast.makeText(ForgetPasswordUI.this, "请输入正确的手机号",Toast.LENGTH_SHORT).show();
		} else {
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.obtain_verify_code:
			if(checkMsisdn()) {
				mVerifyCodeHelper.obtainVerifyCode();
			}
			break;
		case R.id.next_step:
			if(checkMsisdn()) {
				// The code is not trimmed, unlike the number, so a code made only of spaces passes
				// the empty check and is sent as typed.
				String verifyCode = mVerifyCodeText.getText().toString();
				if(StringUtils.isEmpty(verifyCode)) {
					Toast.makeText(ForgetPasswordUI.this, getString(R.string.please_input_verify_code), Toast.LENGTH_SHORT).show();
					break;
				}
				
				Bundle bundle = new Bundle();
				bundle.putString("msisdn", mMsisdnText.getText().toString().trim());
				bundle.putString("verifyCode",verifyCode);
				bundle.putString("random", mVerifyCodeHelper.getRandom());
				UiUtil.launchNewPasswordUI(this, bundle);
			}
			break;
		default:
			break;
		}
	}
}
