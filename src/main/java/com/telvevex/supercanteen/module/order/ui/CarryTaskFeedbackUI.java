/*
 * Lets the user type up to 200 characters of feedback about an order and submit it. A live counter
 * shows the typed length, and the text is kept in a field as it changes. Submit rejects blank text
 * and otherwise uploads the order id and text through UploadingUtil. A success response shows a
 * thank-you toast and closes the page. Leaving the page interrupts any upload in progress.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.entity.FeedbackEntity;
import com.telvevex.supercanteen.module.order.service.UploadingUtil;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 帮拿任务中的客服联系页面
 */
public class CarryTaskFeedbackUI extends BaseActivity {
	private UploadingUtil myUploadingUtil;//网络传输
	/**
	 * Last accepted text; it stays at the previous value once the length reaches 200.
	 */
	private String content = "";//反馈内容
	/**
	 * Holds the order id from the intent, not a user id, and is sent with the feedback.
	 */
	private String userId = "";//订单号
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.carry_task_feedback);

		userId = getIntent().getStringExtra("order_id");//获得订单号
		
		initView();// 得到控件，各种监听
	}

	private void initView() {
		EditText mEditText_feedback_info = (EditText) findViewById(R.id.edit_user_feedback);//反馈内容 
		final  TextView mTextView_number_words = (TextView) findViewById(R.id.edit_number_words);//动态更改反馈字数
        TextView  mTextView_submit = (TextView) findViewById(R.id.submit);//反馈提交
        
        mEditText_feedback_info.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {// 更改反馈的文字数目并限制反馈文字数目在200以内
				// The counter shows the raw length even past the limit, for example "(201/200字)".
				mTextView_number_words.setText("(" + s.length() + "/200字)");
				// At 200 or more characters a toast is shown and content is not updated. For
				// example, typing the 200th character keeps the earlier 199-character text.
				if(s.length()>= 200){
					// A duration of 0 is Toast.LENGTH_SHORT.
					Toast.makeText(CarryTaskFeedbackUI.this.getApplicationContext(), "最多200个字", 0).show();
				}else{					
					content = s.toString();	
				}				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
        mTextView_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Trimming means text made only of whitespace counts as empty.
				if("".equals((content.trim()))){// 提交反馈内容验证
					
					Toast.makeText(CarryTaskFeedbackUI.this.getApplicationContext(), "内容不能为空！！", 0).show();
				}else {
					uploadingFeedback(userId);
				}
				
			}
		});
	}

	/**
	 * @param userId
	 * 提交反馈函数封装
	 */
	private void uploadingFeedback(String userId) {
		FeedbackEntity feedbackEntity = new FeedbackEntity(userId,content);
		UploadingUtil.ReturnDataListener myReturnData = new UploadingUtil.ReturnDataListener(){

			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure() {
			}

	
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				// Only this response callback gives feedback to the user; the page closes after
				// the toast.
				Toast.makeText(CarryTaskFeedbackUI.this.getApplicationContext(), "感谢您的反馈，我们已经记录", 0).show();
				finish();
			}

			@Override
			public void onFailure( int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				
			}};
	   myUploadingUtil =new UploadingUtil(getApplicationContext());
	   myUploadingUtil.uploading("/feeback/addFeeback.action", feedbackEntity,myReturnData);
			
	}

	@Override
	protected void onStop() {
		if(myUploadingUtil!=null){
		// Stops an upload still running when the page stops, and drops the helper so a repeated
		// stop does nothing.
		myUploadingUtil.interruptUploading();
		myUploadingUtil = null;
	}
	 super.onStop();
	}
}
