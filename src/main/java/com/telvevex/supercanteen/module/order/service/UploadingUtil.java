/*
 * Sends HTTP GET and POST requests through a loopj AsyncHttpClient, either as form parameters or
 * as a JSON body, and turns each reply into callbacks on a ReturnDataListener. A JSON object reply
 * whose RESULT_CODE is "0" goes to the listener. Any other RESULT_CODE shows the server's MSG as a
 * toast. Unreadable replies and network failures toast an error and, on most paths, notify the
 * listener. Each response handler stays in PENDING_HANDLERS until loopj finishes it.
 * interruptUploading cancels the requests tagged with the context on the current client and drops
 * their handlers from that set.
 */
package com.telvevex.supercanteen.module.order.service;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.entity.BaseEntity;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadingUtil {

	/**
	 * loopj 1.4.4 holds a response handler only weakly until its messages are handled, so a reply
	 * is lost when the handler is collected first: each handler is kept here until it finishes.
	 */
	private static final Set<ResponseHandlerInterface> PENDING_HANDLERS = Collections
			.synchronizedSet(new HashSet<ResponseHandlerInterface>());

	/**
	 * Used for every toast. The two uploading overloads also tag their requests with it, so
	 * interruptUploading can cancel them by context.
	 */
	private Context context = null;
	/**
	 * uploadingGet, uploadingPost and the String uploading overload replace this with a fresh
	 * client. The BaseEntity overload posts through whichever client is current at that moment.
	 */
	private AsyncHttpClient client = new AsyncHttpClient();

	private static class KeptJsonHttpResponseHandler extends JsonHttpResponseHandler {
		// Set for requests sent with the context, so interruptUploading can release them.
		private AsyncHttpClient cancelClient;

		/**
		 * Adding itself in the constructor makes each anonymous subclass strongly reachable from
		 * creation until onFinish.
		 */
		KeptJsonHttpResponseHandler() {
			PENDING_HANDLERS.add(this);
		}

		@Override
		public void onFinish() {
			// Drops the strong reference once loopj reports the request finished.
			PENDING_HANDLERS.remove(this);
			super.onFinish();
		}
	}

	/**
	 * 构造方法，传入context
	 * @param context
	 */
	public UploadingUtil(Context context){
		this.context = context;
	}

	/**
	 * 上传信息的get方法
	 * @param baseUrl 地址
	 * @param map 传递的参数
	 * @param myReturnData 监听接口
	 */
	public void uploadingGet(final String baseUrl,final Map<String, String> map ,final ReturnDataListener myReturnData){
		String url = UriUtil.formatUri(baseUrl);
		// A new client per call means interruptUploading afterwards targets only this client, not
		// ones from earlier calls.
		client = new AsyncHttpClient();

		ResponseHandlerInterface responseHandler = new KeptJsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					// getString throws JSONException when RESULT_CODE or MSG is absent, which
					// lands in the catch below. For example, {"RESULT_CODE":"5","MSG":"x"} toasts
					// "x", and the listener is not called at all.
					if(("0").equals(response.getString("RESULT_CODE"))){
						myReturnData.onSuccess(statusCode, headers, response);
					}else{
						ToastUtil.toast(context, response.getString("MSG"));
					}
				} catch (JSONException e) {
					ToastUtil.toast(context, "返回数据无法识别！");
					e.printStackTrace();
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// If the listener's onFailure throws, super.onFailure is skipped and the same
				// error toast is shown a second time.
				try{
					ToastUtil.toast(context, "连接服务器错误，请稍后再试！！");
					myReturnData.onFailure(statusCode, headers, throwable, errorResponse);
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}catch(Exception e){
					Log.e("------Exception", e.toString());
					ToastUtil.toast(context, "连接服务器错误，请稍后再试！！");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				// myReturnData is not called on this path, so the caller learns of a non-JSON
				// failure only through the toast.
				Log.e("------responseString", responseString);
				ToastUtil.toast(context, "连接服务器错误，请稍后再试！！");
				super.onFailure(statusCode, headers, responseString, throwable);
			}

		};
		client.addHeader("x-requested-with", "XMLHttpRequest");
		// Sent without the context, and cancelClient stays null, so interruptUploading neither
		// cancels this request by context nor removes its handler; the handler leaves
		// PENDING_HANDLERS only through onFinish.
		client.get(url,new RequestParams(map),responseHandler);
	}

	/**
	 * post上传数据
	 * @param baseUrl 地址
	 * @param map 传递的参数
	 * @param myReturnData 监听器
	 */
	public void uploadingPost(final String baseUrl,final Map<String, String> map ,final ReturnDataListener myReturnData){
		String url = UriUtil.formatUri(baseUrl);
		client = new AsyncHttpClient();

		ResponseHandlerInterface responseHandler = new KeptJsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					if(("0").equals(response.getString("RESULT_CODE"))){
						myReturnData.onSuccess(statusCode, headers, response);
					}else{
						ToastUtil.toast(context, response.getString("MSG"));
					}
				} catch (JSONException e) {
					ToastUtil.toast(context, "返回数据无法识别！");
					e.printStackTrace();
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				try{
					ToastUtil.toast(context, "连接服务器错误，请稍后再试！！");
					myReturnData.onFailure(statusCode, headers, throwable, errorResponse);
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}catch(Exception e){
					Log.e("------Exception", e.toString());
					ToastUtil.toast(context, "连接服务器错误，请稍后再试！！");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				Log.e("------responseString", responseString);
				ToastUtil.toast(context, "连接服务器错误，请稍后再试！！");
				super.onFailure(statusCode, headers, responseString, throwable);
			}

		};
		client.addHeader("x-requested-with", "XMLHttpRequest");
		// The map goes as form-encoded POST parameters. As with the GET, there is no context and
		// no cancelClient, so interruptUploading does not reach this request.
		client.post(url,new RequestParams(map),responseHandler);
	}

	/**
	 * 上传的baseEntity
	 * @param baseUrl
	 * @param baseEntity
	 */
	public void uploading(String baseUrl,BaseEntity baseEntity,final ReturnDataListener myReturnData){

		Gson gson = new Gson();
		// Gson turns the entity's fields into the JSON body, which is then logged in full.
		String json = gson.toJson(baseEntity);
		Log.i("------", json);
		String url = UriUtil.formatUri(baseUrl);

		HttpEntity entity = null;
		try {
			// UTF-8 is a charset every Java platform must support, so this catch is not expected
			// to run.
			entity = new StringEntity(json,"UTF-8");

		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}


		ResponseHandlerInterface responseHandler = new KeptJsonHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					if(("0").equals(response.getString("RESULT_CODE"))){
						myReturnData.onSuccess(statusCode, headers, response);
					}else{
						ToastUtil.toast(context, response.getString("MSG"));
					}
				} catch (JSONException e) {
					ToastUtil.toast(context, "返回数据无法识别！");
					e.printStackTrace();
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				try{
					ToastUtil.toast(context, "连接服务器错误，请稍后再试！！");
					myReturnData.onFailure(statusCode, headers, throwable, errorResponse);
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}catch(Exception e){
					Log.e("------Exception", e.toString());
					ToastUtil.toast(context, "连接服务器错误，请稍后再试！！");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				Log.e("------responseString", responseString);
				ToastUtil.toast(context, "连接服务器错误，请稍后再试！！");
				super.onFailure(statusCode, headers, responseString, throwable);
			}



		};

		client.addHeader("x-requested-with", "XMLHttpRequest");
		client.addHeader("Encoding","UTF-8");
		((KeptJsonHttpResponseHandler) responseHandler).cancelClient = client;
		// Passing the context registers the request under it, which is what lets
		// cancelRequests(context, true) reach it.
		client.post(context,url, entity,"application/json;charset=utf8",responseHandler);

	}

	/**
	 * 上传信息的post方法，使用json的字符串作为参数传递
	 * @param baseUrl 地址
	 * @param stringEntity json的字符串
	 * @param myReturnData 监听接口
	 * @param toastError 网络连接错误是否显示时候显示toast
	 */
	public void uploading(String baseUrl,String stringEntity,final ReturnDataListener myReturnData,boolean toastError){

		// toastError gates only the connection-error toasts; the MSG toast and the unreadable-data
		// toast always show.
		String url = UriUtil.formatUri(baseUrl);
		client = new AsyncHttpClient();
		HttpEntity entity = null;
		try {
			entity = new StringEntity(stringEntity,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		ResponseHandlerInterface responseHandler = new KeptJsonHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					if(("0").equals(response.getString("RESULT_CODE"))){
						myReturnData.onSuccess(statusCode, headers, response);
					}else{
						ToastUtil.toast(context, response.getString("MSG"));
					}
				} catch (JSONException e) {
					ToastUtil.toast(context, "返回数据无法识别！");
					e.printStackTrace();
				}
				// Runs after every JSON object reply, whatever RESULT_CODE is. RESULT_CODE "0"
				// gives onSuccess(status, headers, response) then onSuccess(); RESULT_CODE "2"
				// gives the MSG toast and then onSuccess() only.
				myReturnData.onSuccess();
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				try{
					if(toastError){
						ToastUtil.toast(context, "连接服务器错误，请稍后再试！！");
					}
					myReturnData.onFailure(statusCode, headers, throwable, errorResponse);
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}catch(Exception e){
					Log.e("------Exception", e.toString());
					if(toastError){
						ToastUtil.toast(context, "连接服务器错误，请稍后再试！！");
					}
				}
				// Also runs when the four-argument onFailure threw, so each JSON failure reaches
				// the listener through the detailed call and then through onFailure().
				myReturnData.onFailure();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				Log.e("------responseString", responseString);
				if(toastError){
					ToastUtil.toast(context, "连接服务器错误，请稍后再试！！");
				}
				// A plain-text failure reaches only the no-argument onFailure.
				myReturnData.onFailure();
				super.onFailure(statusCode, headers, responseString, throwable);
			}

			// A JSON array reply triggers no toast and no listener call.
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONArray response) {
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				// A non-JSON success body likewise bypasses the listener.
				super.onSuccess(statusCode, headers, responseString);
			}

		};
		client.addHeader("x-requested-with", "XMLHttpRequest");
		client.addHeader("Encoding", "UTF-8");
		((KeptJsonHttpResponseHandler) responseHandler).cancelClient = client;
		client.post(context,url, entity, "application/json;charset=utf8", responseHandler);
	}

	/**
	 * Only the String overload of uploading calls the no-argument methods; the other three request
	 * methods call only the two detailed ones.
	 */
	public interface ReturnDataListener{
		/**
		 * 返回的结果有数据时候的回调
		 * @param statusCode
		 * @param headers
		 * @param response
		 */
		void onSuccess(int statusCode, Header[] headers, JSONObject response);

		/**
		 * 网络连接错误时候的返回
		 * @param statusCode
		 * @param headers
		 * @param throwable
		 * @param errorResponse
		 */
		void onFailure(int statusCode, Header[] headers,
					   Throwable throwable, JSONObject errorResponse);

		/**
		 * 返回的结果无数据时候的回调
		 */
		void onSuccess();

		/**
		 * 网络连接失败的回调
		 */
		void onFailure();
	}

	/**
	 * 取消上传
	 */
	public void interruptUploading(){
		if(client != null){
			// The true argument lets loopj interrupt requests that are already running, not only
			// queued ones.
			client.cancelRequests(context, true);
			// Iterating a Collections.synchronizedSet requires holding its lock. Without it, a
			// concurrent constructor add or onFinish removal could break the loop.
			synchronized (PENDING_HANDLERS) {
				Iterator<ResponseHandlerInterface> it = PENDING_HANDLERS.iterator();
				while (it.hasNext()) {
					// The cast holds because only KeptJsonHttpResponseHandler's constructor adds
					// to the set, and the comparison is by reference. Handlers with a null
					// cancelClient, or tied to a client replaced by a later call, stay in the set.
					if (((KeptJsonHttpResponseHandler) it.next()).cancelClient == client) {
						it.remove();
					}
				}
			}
		}
	}

}
