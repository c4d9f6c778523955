/*
 * Lets the user crop the image passed in the intent data, saves the crop locally, uploads it and
 * makes it the active user's default avatar. Pressing sure starts SaveBitmapTask. Its background
 * thread saves the clipped bitmap, then waits on a latch while uploadAvatar posts a multipart
 * upload through the main-thread handler. The temporary URI returned by the upload goes on to
 * uploadUserAvatarInfo, and the Avatar it gets back is stored and synced. Only an avatar with a
 * non-empty thumbnail makes the task finish with RESULT_OK. finish always returns the local crop
 * URI, plus the avatar when there is one.
 */
package com.telvevex.supercanteen.module.user.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.common.http.HttpErrorHandler;
import com.telvevex.supercanteen.common.http.HttpErrorHandler.ErrorContext;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.HttpUtil;
import com.telvevex.supercanteen.common.utils.ImageUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.user.domain.Avatar;
import com.telvevex.supercanteen.module.user.domain.UploadAvatarRequest;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.UserDataManager;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.xmpp.vcard.VCardSyncHelper;
import com.telvevex.supercanteen.widget.ClipImageLayout;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片裁剪并上传头像
 */
public class ImageCropUI extends Activity implements OnClickListener {
	private static final String UPLOAD_AVATAR_URI = "/imagesrv/addTmpImg.action";
	private ClipImageLayout cropLayout;
	private Uri mLocalUri;
	private Uri mImageUri;
	/**
	 * Stays RESULT_CANCELED unless SaveBitmapTask succeeds, so cancel and failed uploads return
	 * this code.
	 */
	private int mResultCode = RESULT_CANCELED;
	Avatar mAvatar;
	IUserService mUserService;
	private Handler mHandler;
	/** loopj holds a response handler only weakly until its reply is handled, so it is kept here. */
	private AsyncHttpResponseHandler mUploadHandler;
	
	@Override
	public void finish() {
		Intent data = new Intent();
		data.setData(mLocalUri);
		if(mAvatar != null) {
			data.putExtra("avatar", mAvatar);
		}
		setResult(mResultCode, data);
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		// Releases the crop view and any progress dialog that SaveBitmapTask left showing, before
		// the activity is torn down.
		cropLayout.destroy();
		DialogUtil.dismissProgressDialog();
		DialogUtil.clearThreadDialog();
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((SuperCanteenApplication)getApplication()).getActivityManagerStack().addToStack(this);
		mHandler = new Handler();
		mUserService = new UserServiceImpl(this);
		setContentView(R.layout.croplayout);
		// The image to crop arrives as the launching intent's data URI, and initView hands it to
		// the crop view.
		mImageUri = getIntent().getData();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		findViewById(R.id.sure).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		cropLayout = (ClipImageLayout) findViewById(R.id.croplayout);
		cropLayout.setImageUri(mImageUri);
	}
	
	private void saveBitmap() {
		SaveBitmapTask saveBitmapTask = new SaveBitmapTask(this);
		saveBitmapTask.execute();
	}
	
	/**
	 * Second upload step. It sends the server's temporary image URI with the active user's id. Its
	 * single-object, error and timeout notifications map onto the same UploadAvatarCallback, so
	 * SaveBitmapTask sees one outcome for the whole chain.
	 */
	private void uploadUserAvatarInfo(String remoteTmpUri,final UploadAvatarCallback callback) {
		UploadAvatarRequest request = new UploadAvatarRequest();
		request.setAvatarUri(remoteTmpUri);
		request.setUserId(mUserService.loadActiveUser().getUserId());
		AbstractAsyncRequest<?, ?, Avatar> requestHandle = new AbstractAsyncRequest<UploadAvatarRequest, Avatar, Avatar>(this,request);
		requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<Avatar>(){
			@Override
			public void notifySingleObject(Avatar t) {
				if(callback != null) {
					callback.success(t);
				}
			}
			@Override
			public void notifyError(int errorCode, String errorMessage) {
				if(callback != null) {
					callback.error(errorCode,errorMessage);
				}
			}
			@Override
			public void notifyTimeout() {
				if(callback != null) {
					callback.timeout();
				}
			}
		});
		requestHandle.setParseType(ParseType.SINGLE_OBJECT);
		request.setRequestHandle(requestHandle);
		request.sendRequest();
	}
	
	static final class SaveBitmapTask extends AsyncTask<Void, Void, Uri> {
		/**
		 * Held weakly so a running task does not keep a destroyed activity alive. doInBackground
		 * and onPostExecute check for a missing activity before using it.
		 */
		private Reference<ImageCropUI> mContextRef;
		
		private SaveBitmapTask(ImageCropUI context) {
			mContextRef = new WeakReference<ImageCropUI>(context);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogUtil.showProgressDialog(mContextRef.get(), "提示", "正在保存并上传图片...");
		}
		
		@Override
		protected void onPostExecute(Uri result) {
			super.onPostExecute(result);
			DialogUtil.dismissProgressDialog();
			ImageCropUI context = null;
			if(mContextRef != null) {
				context = mContextRef.get();
			}
			// A null result covers a save failure, an upload error, a timeout, an interruption and
			// a missing thumbnail. In all these cases the dialog closes but the screen stays open,
			// so the user can press sure again.
			if(UiUtil.isContextAvailable(context) && result != null) {
				context.mResultCode = RESULT_OK;
				context.finish();
			}
		}
		@Override
		protected Uri doInBackground(Void... params) {
			final ImageCropUI context = mContextRef.get();
			Uri uri = null;
			if(context == null || context.isFinishing()) {
				return null;
			}
			// A single-slot array and a latch let the upload callbacks, which run after this
			// thread starts waiting, pass their result back to it.
			final Uri[] imageUris = new Uri[1];
			final CountDownLatch latch = new CountDownLatch(1);
			try {
				Uri imageUri = ImageUtil.saveBitmap(context.cropLayout.clip(),context);
				// Set before the upload, so finish returns the local file even when the upload
				// fails.
				context.mLocalUri = imageUri;
				context.uploadAvatar(context,imageUri, new UploadAvatarCallback() {
					@Override
					public void timeout() {
						latch.countDown();
					}
					@Override
					public void success(Avatar avatar) {
						context.mAvatar = avatar;
						// An avatar without a thumbnail is kept in mAvatar but leaves imageUris[0]
						// null, so the task still reports failure.
						if(TextUtils.isEmpty(avatar.getThumbnail())) {
							if(UiUtil.isContextAvailable(context)) {
								Toast.makeText(context, "生成缩略图失败",Toast.LENGTH_SHORT).show();
							}
						} else {
							imageUris[0] = Uri.parse(avatar.getThumbnail());
							// Syncs the avatar to the user's vCard through the user's JID, saves
							// it locally, makes it the default and notifies user-data listeners
							// with the active user.
							User user = context.mUserService.loadActiveUser();
							//发布更新事件
							String userJid = context.mUserService.loadUserJid(user.getUserId());
							VCardSyncHelper.syncUserAvatar(userJid, avatar);
							context.mUserService.saveOrUpdateAvatars(Arrays.asList(avatar));
							context.mUserService.setAsDefaultAvatar(avatar.getUserId(), avatar.getAvatarId());
							UserDataManager.fireUserDataUpdate(user);
						}
						latch.countDown();
					}
					@Override
					public void error(int errorCode, String errorMessage) {
						if(context != null && !context.isFinishing()) {
							Toast.makeText(context, errorMessage,Toast.LENGTH_LONG).show();
						}
						latch.countDown();
					}
				});
				
				try {
					// Blocks the background thread until a callback counts down. Each upload path
					// shown here ends by calling success, error or timeout.
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				uri = imageUris[0];
			} catch (IOException e) {
				e.printStackTrace();
			}
			return uri;
		}
	}
	
	private void uploadAvatar(final Activity context,final Uri avatarUri,final UploadAvatarCallback callback) {
		final AsyncHttpClient client = new AsyncHttpClient();
		HttpUtil.setHttpConnectionTimeout(client, 0);
		HttpUtil.setHttpRequestTimeout(client, 0);
		// The request is issued through the handler created in onCreate, not from the waiting
		// background thread, so loopj's response handler is created on a thread that has a looper
		// for its callbacks.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					File avatarFile = new File(avatarUri.getPath());
					RequestParams params = new RequestParams();
					params.put("file", avatarFile);
					client.post(UriUtil.formatUri(UPLOAD_AVATAR_URI), params, mUploadHandler = new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
							String responseStr = null;
							try {
								// Decodes the body as UTF-8, and falls back to the platform
								// charset only if UTF-8 is unsupported.
								responseStr = new String(responseBody,"UTF-8");
							} catch (UnsupportedEncodingException e1) {
								responseStr = new String(responseBody);
							}
							
							try {
								JSONObject jsonStr = new JSONObject(responseStr);
								// The temporary server path comes from the RESULT field. A missing
								// field or a non-JSON body throws JSONException, which is reported
								// as error code 0.
								String remoteTmpUri = jsonStr.getString("RESULT");
								uploadUserAvatarInfo(remoteTmpUri, callback);
							} catch (JSONException e) {
								e.printStackTrace();
								if(callback != null) {
									callback.error(0,"解析数据失败");
								}
							}
						}
						
						@Override
						public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
							if(callback != null) {
								// Status 408 counts as a timeout and gets its own toast. Any other
								// failure status becomes a message through HttpErrorHandler and is
								// reported as an error with that status.
								if(statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
									if(context != null && !context.isFinishing()) {
										Toast.makeText(context, "上传头像超时", Toast.LENGTH_LONG).show();
									}
									callback.timeout();
								} else {
									ErrorContext errorContext = new ErrorContext();
									HttpErrorHandler.handleError(statusCode, error, errorContext);
									callback.error(statusCode, errorContext.getErrorMessage());
								}
							}
						}

						@Override
						public void onProgress(int bytesWritten, int totalSize) {
							super.onProgress(bytesWritten, totalSize);
							@SuppressWarnings("unused")
							int count = (int) ((bytesWritten * 1.0 / totalSize) * 100);
						}
						@Override
						public void onRetry() {
							super.onRetry();
						}
					});
				} catch (Exception e1) {
					e1.printStackTrace();
					if(callback != null) {
						callback.error(0, e1.toString());
					}
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			finish();
			break;
		case R.id.sure:
			// Starts the save-and-upload chain. The activity closes itself only if that chain
			// succeeds.
			saveBitmap();
			break;
		}
	}
	
	/**
	 * 上传用户头像回调
	 *
	 */
	public static interface UploadAvatarCallback {
		/**
		 * 上传成功
		 * @param avatar 头像对象信息
		 */
		void success(Avatar avatar);
		/**
		 * 上传失败
		 * @param errorCode 错误码
		 * @param errorMessage 错误描述
		 */
		void error(int errorCode,String errorMessage);
		/**
		 * 上传超时
		 */
		void timeout();
	}
}
