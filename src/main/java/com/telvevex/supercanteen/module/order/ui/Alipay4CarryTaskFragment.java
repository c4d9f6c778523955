/*
 * Reuses the Alipay fragment's payment flow for carry tasks and replaces only how payment
 * information is fetched. loadOrderInfo posts the task ID as JSON to the carry-task info endpoint
 * and passes the RESULT string from the reply to the inherited launchAlipay.
 */
package com.telvevex.supercanteen.module.order.ui;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.HttpUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class Alipay4CarryTaskFragment extends AlipayFragment {

	private String mTaskId;

	/**
	 * Must be set before loadOrderInfo runs, since the request body is built from it.
	 */
	public void setTaskId(String taskId) {
		mTaskId = taskId;
	}

	@Override
	protected void loadOrderInfo() {
		// If the tag lock is already held, for example while an earlier request is pending, the
		// call returns without sending anything.
		if (SemaphoreUtil.tryLockForTag(this)) {
			DialogUtil.showProgressDialogForTag(this, getActivity(), "提示",
					"正在加载任务信息...");
			HttpUtil.setHttpConnectionTimeout(mClient, 0);
			HttpUtil.setHttpRequestTimeout(mClient, 0);

			try {
				// A task ID of 7 produces the body {"TASK_ID": "7"}.
				mClient.post(
						getActivity(),
						UriUtil.formatUri("/alipay/payCarryTaskInfo.action"),
						new StringEntity(String.format(
								"{\"TASK_ID\": \"%s\"}", mTaskId)),
						"application/json", new AsyncHttpResponseHandler() {
							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								ToastUtil.toast(getActivity(), "加载任务信息失败");
								DialogUtil
										.dismissProgressDialogForTag(Alipay4CarryTaskFragment.this);
								SemaphoreUtil
										.releaseIfNecessaryForTag(Alipay4CarryTaskFragment.this);
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] responseBody) {
								try {
									String resultStr = new String(
											responseBody, "UTF-8");
									JSONObject json = new JSONObject(resultStr);
									// If the reply has no RESULT field or is malformed JSON,
									// payment is skipped, but control still reaches the cleanup
									// below.
									launchAlipay(json.getString("RESULT"));
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}

								// Dismissing the dialog and releasing the lock on both success and
								// failure lets a later call acquire the lock again.
								DialogUtil
										.dismissProgressDialogForTag(Alipay4CarryTaskFragment.this);
								SemaphoreUtil
										.releaseIfNecessaryForTag(Alipay4CarryTaskFragment.this);
							}
						});
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
}
