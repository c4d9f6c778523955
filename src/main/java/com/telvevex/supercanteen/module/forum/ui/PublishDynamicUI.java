/*
 * An abstract activity for composing a forum post from text and images. The user opens a popup to
 * take a photo or pick one from the gallery, and each image becomes a grid item with its own saved
 * thumbnail file. Publishing first uploads the thumbnails in one multipart request to get URI
 * mappings from the server. It then sends the theme request carrying those mappings, and on
 * success queues a background task that syncs the full image files to the new theme. A thread lock
 * and a progress dialog guard each submit. Subclasses supply the anonymity flag, extra request
 * fields and a publish precondition.
 */
package com.telvevex.supercanteen.module.forum.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.AppMetadata;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseFragmentActivity;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.HttpUtil;
import com.telvevex.supercanteen.common.utils.ImageUtil;
import com.telvevex.supercanteen.common.utils.LocalDiskManager;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.forum.adapter.SimpleImageAdapter;
import com.telvevex.supercanteen.module.forum.adapter.SimpleImageAdapter.SimpleImage;
import com.telvevex.supercanteen.module.forum.dao.UriMapping;
import com.telvevex.supercanteen.module.forum.domain.ForumTheme;
import com.telvevex.supercanteen.module.forum.domain.MediaType;
import com.telvevex.supercanteen.module.forum.domain.PublishForumThemeRequest;
import com.telvevex.supercanteen.module.forum.domain.ThemeSync;
import com.telvevex.supercanteen.module.forum.service.ForumThemeManager;
import com.telvevex.supercanteen.module.forum.service.SyncThemeMediaTask;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.SchoolProviderManager;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.xmpp.extension.Image;
import com.telvevex.supercanteen.widget.TextLimitEditText;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PublishDynamicUI extends BaseFragmentActivity {
	
	/**
	 * Request codes that tell onActivityResult whether a result came from the gallery picker or
	 * the camera.
	 */
	private static final int CODE_REQUEST_TAKE_FROM_GALLERY = 0;
	private static final int CODE_REQUEST_TAKE_FROM_CAMERA = 1;
	
	/**
	 * Only recorded as the width and height of each thumbnail's Image metadata; the thumbnail
	 * bitmap itself is produced by ImageUtil.getScaledBitmap.
	 */
	private static final int THUMBNAIL_IMAGE_WIDTH = 100;
	private static final int THUMBNAIL_IMAGE_HEIGHT = 100;
	
	private PopupWindow mGalleryOrCameraWindow;
	
	protected TextLimitEditText mContentText;
	
	private SimpleImageAdapter mAdapter;
	private GridView mGridView;
	/**
	 * Path of the most recently captured or picked image. It is kept across recreation because the
	 * camera writes to this file while the activity may be destroyed and rebuilt.
	 */
	private File mImageFile;
	
	/**
	 * Next sort index for an added image. It only grows, so images keep the order they were added
	 * in. The add button uses Integer.MAX_VALUE, which keeps it after them.
	 */
	private int mCurrentImageIndex;
	
	private IUserService mUserService;
	/**
	 * Server mappings returned by the thumbnail upload. Null means the images still have to be
	 * uploaded; addSimpleImage resets it to null.
	 */
	private List<UriMapping> mUriMappings;
	
	/**
	 * Used only for the thumbnail upload in submitImages; the theme request goes through
	 * AbstractAsyncRequest.
	 */
	private AsyncHttpClient client = new AsyncHttpClient();
	private Gson mGson = new Gson();
	private Handler mHandler;
	
	@Override
	protected void onDestroy() {
		if (mAdapter != null) {
			mAdapter.recycleBitmaps();
		}
		// Drops a finish still pending from onPublishSuccess so it cannot run after destruction;
		// mHandler is always set in onCreate.
		mHandler.removeCallbacks(mFinishTask);
		DialogUtil.clearThreadDialog();
		SemaphoreUtil.clearThreadLock();
		if (mGalleryOrCameraWindow != null && mGalleryOrCameraWindow.isShowing()) {
			mGalleryOrCameraWindow.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		mUserService = new UserServiceImpl(this);
		// The request timeout set here is replaced in submitImages by one scaled to the number of
		// grid items.
		HttpUtil.setHttpConnectionTimeout(client, 30000);
		HttpUtil.setHttpRequestTimeout(client, 0);
	
		// Restores the index and file path so a camera result delivered after recreation still
		// finds the captured file and keeps the sort order.
		if (savedInstanceState != null) {
			mCurrentImageIndex = savedInstanceState.getInt("image_index");
			String imageFilePath = savedInstanceState.getString("imageFilePath");
			if (!TextUtils.isEmpty(imageFilePath)) {
				mImageFile = new File(imageFilePath);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("image_index", mCurrentImageIndex);
		if (mImageFile != null) {
			outState.putString("imageFilePath", mImageFile.getPath());
		}
	}
	
	/**
	 * Subclasses call this after setting a layout that contains these ids. mContentText, mAdapter
	 * and the popup are only assigned here, and submitImpl and onActivityResult rely on them.
	 */
	protected void initView() {
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.publish).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submitImpl();
			}
		});
		mContentText = (TextLimitEditText) findViewById(R.id.content);
		mContentText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Dark text when there is content, light text when the field is empty.
				if (s.toString().length() > 0) {
					mContentText.setTextColor(getResources().getColor(R.color.dark_black));
				} else {
					mContentText.setTextColor(getResources().getColor(R.color.light_light_black));
				}
			}
		});
		
		mGridView = (GridView) findViewById(R.id.gallery);
		mGridView.setAdapter(mAdapter = new SimpleImageAdapter(this, mGridView) {

			@Override 
			protected void onClickAddBtn() {
				showPictureSelectDialog();
			}
		});
		
		// item type 0 is the "add" button, kept last by its sort index
		SimpleImage imageAddBtn = new SimpleImage();
		imageAddBtn.setItemType(0);
		imageAddBtn.setSortIndex(Integer.MAX_VALUE);
		imageAddBtn.setResourceId(R.drawable.dynamic_publish_add_selector);
		// The add button is always in the adapter, so getCount() > 1 is how the rest of the code
		// tests whether any image was chosen.
		mAdapter.addSimpleImage(imageAddBtn);
		
		initGalleryPopupWindow();
	}
	
	private void startImageCapture() {
		// A random name gives every capture a fresh file in the image cache directory.
		String filename = UUID.randomUUID().toString().concat(".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			// mImageFile is assigned inside this call, before the camera starts, so the camera
			// branch of onActivityResult reads this same file. If getCacheDir throws, mImageFile
			// keeps its old value and only a toast is shown.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, 
					Uri.fromFile(mImageFile = new File(LocalDiskManager.getInstance().getCacheDir("image"), filename)));
			startActivityForResult(intent, CODE_REQUEST_TAKE_FROM_CAMERA);
		} catch (IOException e) {
			e.printStackTrace();
			UiUtil.toastMsg(this, "访问SD卡失败");
		}
	}
	
	private void initGalleryPopupWindow() {
		mGalleryOrCameraWindow = new PopupWindow(this);
		mGalleryOrCameraWindow.setContentView(View.inflate(this, R.layout.choose_picture_popup, null));
		mGalleryOrCameraWindow.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
		mGalleryOrCameraWindow.getContentView().findViewById(R.id.from_camera).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startImageCapture();
				mGalleryOrCameraWindow.dismiss();
			}
		});
		
		mGalleryOrCameraWindow.getContentView().findViewById(R.id.from_album).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				startActivityForResult(intent, CODE_REQUEST_TAKE_FROM_GALLERY);
				mGalleryOrCameraWindow.dismiss();
			}
		});
		
		mGalleryOrCameraWindow.getContentView().findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mGalleryOrCameraWindow.dismiss();
			}
		});
		mGalleryOrCameraWindow.setWidth(LayoutParams.MATCH_PARENT);
		mGalleryOrCameraWindow.setHeight(LayoutParams.WRAP_CONTENT);
		mGalleryOrCameraWindow.setOutsideTouchable(true);
		// Restores the window alpha that showPictureSelectDialog dims to 0.6, whichever button
		// closed the popup.
		mGalleryOrCameraWindow.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1.0f;
				getWindow().setAttributes(lp);
			}
		});
	}

	/**
	 * Adds mImageFile to the grid together with a saved thumbnail.
	 */
	private boolean addSimpleImage() {
		boolean ok = true;
		SimpleImage imageObj = new SimpleImage();
		imageObj.setItemType(1);
		// Post-increment: the first image gets 0 and the next gets 1. The index advances even when
		// the image then turns out to be invalid.
		imageObj.setSortIndex(mCurrentImageIndex++);
		Image image = new Image();
		image.setSource("file://".concat(mImageFile.getPath()));
		try {
			ImageSize imageSize = ImageUtil.getImageSize(this, mImageFile);
			// A negative width or height marks the file as unreadable. The method returns false
			// without adding anything.
			if (imageSize.getWidth() < 0 || imageSize.getHeight() < 0) {
				ToastUtil.toast(this, "图片无效");
				return false;
			}
			image.setWidth(imageSize.getWidth());
			image.setHeight(imageSize.getHeight());
			imageObj.setImage(image);
				
			Image thumbnailImage = new Image();
			thumbnailImage.setWidth(THUMBNAIL_IMAGE_WIDTH);
			thumbnailImage.setHeight(THUMBNAIL_IMAGE_HEIGHT);
			// The scaled bitmap is written to a new file by ImageUtil.saveBitmap. The thumbnail's
			// recorded size stays 100x100 whatever the bitmap's real size is.
			Bitmap thumbnailBitmap = ImageUtil.getScaledBitmap(Uri.fromFile(mImageFile), this, 
					30720);
			thumbnailImage.setSource("file://".concat(ImageUtil.saveBitmap(thumbnailBitmap, this).getPath()));
			imageObj.setThumbnailImage(thumbnailImage);
			// Only the saved file is referenced afterwards, so the bitmap is recycled right after
			// saving.
			thumbnailBitmap.recycle();
			mAdapter.addSimpleImage(imageObj);
			// Clears the mappings so the next submit uploads every thumbnail again, including this
			// new one.
			mUriMappings = null;
		} catch (IOException e) {
			e.printStackTrace();
			ToastUtil.toast(this, "添加图片失败");
			ok = false;
		}
		return ok;
	}
	
	private void showPictureSelectDialog() {
		mGalleryOrCameraWindow.setAnimationStyle(R.style.PopupAnimation);
		mGalleryOrCameraWindow.showAtLocation((View) findViewById(R.id.container), 
				Gravity.BOTTOM, 0, 0);
		
		LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.6f;
		getWindow().setAttributes(lp);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code other than RESULT_CANCELED is processed.
		if (resultCode != RESULT_CANCELED) {
			if (requestCode == CODE_REQUEST_TAKE_FROM_GALLERY) {
				try {
					Uri originalUri = data.getData();
					String filePath = ImageUtil.resolveFilePathFromGallery(this, 
							originalUri);
					// Picking the same path as the last image is ignored, so it is not added twice
					// in a row.
					if (mImageFile == null || !filePath.equals(mImageFile.getPath())) {
						mImageFile = new File(filePath);
						if (!addSimpleImage()) {
							// Cleared on failure so a later pick of the same path is not skipped
							// by the check above.
							mImageFile = null;
						}
					} 
				} catch (IOException e) {
					ToastUtil.toast(this, e.getMessage());
				} catch (OutOfMemoryError e) {
					ToastUtil.toast(this, "解析图片失败");
				}
			} else if (requestCode == CODE_REQUEST_TAKE_FROM_CAMERA) {
				// Uses the file path set in startImageCapture or restored in onCreate. The boolean
				// result is ignored here.
				addSimpleImage();
			}
		}
	}
	
	private final Runnable mFinishTask = new Runnable() {

		@Override
		public void run() {
			finish();
		}
	};
	
	/**
	 * Decides the anonymous flag of the request built in submitForumTheme.
	 */
	protected abstract boolean isAnonymous();
	
	/**
	 * Called before the common fields are set, so any user, anonymity, content, school or mapping
	 * value set here is overwritten.
	 */
	protected abstract void prepareRequest(PublishForumThemeRequest request);
	
	/**
	 * Checked only after the content check passes; returning false silently skips the submit.
	 */
	protected abstract boolean canPublish();
	
	private void submitImpl() {
		String content = mContentText.getText().toString();
		// A count of 1 or less means only the add button is present. Empty text with no images is
		// rejected with a prompt.
		if (TextUtils.isEmpty(content) && mAdapter.getCount() <= 1) {
			ToastUtil.toast(this, "说点什么吧");
		} else if (canPublish()) {
			submitInner();
		}
	}
	
	private void submitInner() {
		// When the lock is already held, the tap is ignored, so repeated presses cannot start a
		// second submit while one is in flight.
		if (SemaphoreUtil.tryThreadLock()) {
			DialogUtil.showProgressDialog(this, null, "正在提交...");	
			// Images are uploaded only while mUriMappings is null. After a successful upload the
			// mappings are kept until another image is added, so a retry after a failed theme
			// request skips the image upload.
			if (mAdapter.getCount() > 1 && mUriMappings == null) {
				submitImages();
			} else {
				submitForumTheme();
			}
		}
	}
	
	private void submitForumTheme() {
		PublishForumThemeRequest request = new PublishForumThemeRequest();
		prepareRequest(request);
		request.setUserId(mUserService.loadActiveUser().getUserId());
		request.setAnonymous(isAnonymous());
		request.setContent(mContentText.getText().toString());
		request.setSchoolId(SchoolProviderManager.getCurrentSchool().getSchoolId());
		// Null when no images were added or the upload has not run.
		request.setUriMappings(mUriMappings);
		AbstractAsyncRequest<?, ?, ForumTheme> requestHandle = new AbstractAsyncRequest<>(this, request);
		requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<ForumTheme>() {

			@Override
			public void notifySingleObject(ForumTheme theme) {
				// The single-argument callback delegates with result code 0.
				notifySingleObject(0, theme);
			}

			@Override
			public void notifySingleObject(int resultCode, ForumTheme theme) {
				// After an image upload, the original files (getImage, not the thumbnails) of
				// every non-button item are collected into a ThemeSync for the new theme id.
				// SyncThemeMediaTask then runs on CommonThreadPool.
				if (mUriMappings != null) {
					ThemeSync sync = new ThemeSync();
					sync.setThemeId(theme.getThemeId());
					int j = mAdapter.getCount();
					for (int i = 0; i < j; i++) {
						SimpleImage imageObj = mAdapter.getItem(i);
						if (imageObj.getItemType() != 0) {
							File file = new File(Uri.parse(imageObj.getImage().getSource()).getPath());
							sync.addImageFile(file);
						}
					}
					CommonThreadPool.submit(new SyncThemeMediaTask(sync));
				}
				DialogUtil.dismissProgressDialog();
				SemaphoreUtil.releaseIfNecessaryForThreadLock();
				ToastUtil.toast(PublishDynamicUI.this, "发布成功");
				// Runs after the dialog is dismissed and the lock is released; the default
				// implementation refreshes themes and finishes shortly after.
				onPublishSuccess(theme);
			}

			@Override
			public void notifyError(int code, String desc) {
				ToastUtil.toast(PublishDynamicUI.this, 
						TextUtils.isEmpty(desc) ? "上传失败" : desc);
				DialogUtil.dismissProgressDialog();
				SemaphoreUtil.releaseIfNecessaryForThreadLock();
			}

			@Override
			public void notifyTimeout() {
				ToastUtil.toast(PublishDynamicUI.this, "上传超时");
				DialogUtil.dismissProgressDialog();
				SemaphoreUtil.releaseIfNecessaryForThreadLock();
			}
		});
		request.setRequestHandle(requestHandle);
		requestHandle.setParseType(ParseType.SINGLE_OBJECT);
		request.sendRequest();
	}
	
	private void submitImages() {
		// Scales with every grid item including the add button; for example, 3 images give a count
		// of 4 and a 60000 ms timeout.
		HttpUtil.setHttpRequestTimeout(client, 15000 * mAdapter.getCount());
		try {
			// Never null in practice, because submitInner calls this only when the count exceeds
			// 1.
			List<String> fileKeys = mAdapter.getCount() > 1 ? 
					new ArrayList<String>(mAdapter.getCount() - 1) : null;
			RequestParams params = new RequestParams();
			int j = mAdapter.getCount(), t = 0;
			for (int i = 0; i < j; i++) {
				SimpleImage imageObj = mAdapter.getItem(i);
				if (imageObj.getItemType() != 0) {
					File file = new File(Uri.parse(imageObj.getThumbnailImage().getSource()).getPath());
					// Keys are numbered only over image items, skipping the add button: images_0,
					// images_1 and so on.
					String paramKey = "images_".concat(String.valueOf(t++));
					params.put(paramKey, file);
					fileKeys.add(paramKey);
				}
			}
			if (fileKeys != null && !fileKeys.isEmpty()) {
				// The key list and count tell the server which multipart parts hold the files.
				params.put("fileKeys", fileKeys);
				params.put("filecount", fileKeys.size());
			}
			client.post(UriUtil.formatUri(AppMetadata.getApplicationMetaData(
					"app_forum_baseuri"), "/imagesrv/addBatchTmpImgs.action"), 
					params, new AsyncHttpResponseHandler() {
				
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							String responseStr;
							try {
								responseStr = new String(responseBody, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								responseStr = new String(responseBody);
							}
                            try {
                                JSONObject jsonStr = new JSONObject(responseStr);
                                // A non-zero RESULT_CODE is a failure. MSG is shown when
                                // non-empty; a missing MSG throws JSONException, which is handled
                                // below.
                                int resultCode = jsonStr.getInt("RESULT_CODE");
                                if (resultCode != 0) {
                                    ToastUtil.toast(PublishDynamicUI.this,
                                            !TextUtils.isEmpty(jsonStr.getString("MSG"))
                                                    ? jsonStr.getString("MSG")
                                                    : "上传图片失败"
							        );
                                    DialogUtil.dismissProgressDialog();
                                    SemaphoreUtil.releaseIfNecessaryForThreadLock();
                                } else {
                                    // RESULT is parsed as a JSON array of UriMapping, and every
                                    // mapping is tagged as an image.
                                    List<UriMapping> uriMappings = mGson.fromJson(jsonStr.getString("RESULT"),
                                            new TypeToken<List<UriMapping>>() {
                                            }.getType()
                                    );
                                    if (uriMappings != null && !uriMappings.isEmpty()) {
                                        for (UriMapping mapping : uriMappings) {
                                            mapping.setMediaType(MediaType.IMAGE);
                                        }
                                    }
                                    // Stored before the theme request so it carries them. A retry
                                    // after a failed theme request then skips this upload.
                                    mUriMappings = uriMappings;
                                    submitForumTheme();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ToastUtil.toast(PublishDynamicUI.this, "解析数据失败");
                                DialogUtil.dismissProgressDialog();
                                SemaphoreUtil.releaseIfNecessaryForThreadLock();
                            } catch (RuntimeException e) {
                                ToastUtil.toast(PublishDynamicUI.this, "解析数据失败");
                                DialogUtil.dismissProgressDialog();
                                SemaphoreUtil.releaseIfNecessaryForThreadLock();
                            }
						}
		    					
						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							// Only a 408 gets a toast, and only while the context is still usable.
							// Every failure dismisses the dialog and releases the lock.
							if (statusCode == 408 && UiUtil.isContextAvailable(PublishDynamicUI.this)) {
								ToastUtil.toast(PublishDynamicUI.this, "上传图片超时");
							}
							DialogUtil.dismissProgressDialog();
							SemaphoreUtil.releaseIfNecessaryForThreadLock();
						}
						
						@Override
						public void onProgress(int bytesWritten, int totalSize) {
							int progress = (int)(1.0 * bytesWritten / totalSize * 100);
						}
						
						@Override
						public void onRetry() {
							super.onRetry();
						}
			});
		} catch (Exception e) {
			// Reached when building the request fails, for example when params.put cannot open a
			// thumbnail file.
			ToastUtil.toast(this, "提交失败");
			DialogUtil.dismissProgressDialog();
			SemaphoreUtil.releaseIfNecessaryForThreadLock();
		}
	}
	
	protected void onPublishSuccess(ForumTheme theme) {
		ForumThemeManager.notifyRefreshForumTheme();
		// The finish runs one second later so the success toast is seen; onDestroy removes it if
		// the activity ends first.
		mHandler.postDelayed(mFinishTask, 1000);
	}
}
