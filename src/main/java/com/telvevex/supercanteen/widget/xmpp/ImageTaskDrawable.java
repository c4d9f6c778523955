/*
 * Drawable for an image chat message that uploads the local picture and then sends the message, or
 * downloads the picture for display. Upload scales the image and posts it to a temporary image
 * endpoint. It then posts the returned temporary URI to a save endpoint, and on success writes the
 * final URI into mImage before sending mMessageInfo. Downloads go through ImageLoader, and
 * failures are retried after timeDelay seconds while attempts stays below MAX_RETRY_TIME.
 * Completion, cancellation or the last failure ends loading with setDrawLoading(false),
 * stopScheduling() and invalidate(). getBackground decodes local "file:" sources directly into a
 * static LRU cache shared by all instances, and starts a download for other sources.
 */
package com.telvevex.supercanteen.widget.xmpp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.ImageUtil;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.common.utils.Util;
import com.telvevex.supercanteen.module.xmpp.bean.MessageInfo;
import com.telvevex.supercanteen.module.xmpp.extension.Image;
import com.telvevex.supercanteen.module.xmpp.message.MessageSendingManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Future;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageTaskDrawable extends OfflineTaskDrawable {
	private static final long serialVersionUID = -7318392323763355947L;
	
	/**
	 * With a value of 1, post makes one attempt: the first failure raises count to 1, so the
	 * exception is rethrown at once and no sleep happens.
	 */
	private static final int RETRY_TIME = 1;
	
	/**
	 * Downloaded images are cached on disc only, not in memory, and are decoded with power-of-two
	 * down-sampling.
	 */
	private static DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
																.cacheInMemory(false)
																.cacheOnDisc(true)
																.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
	
	/**
	 * onLoadingFailed retries only while attempts is below this limit. attempts rises inside
	 * timeDelay and is reset by setDrawLoading and by a completed load.
	 */
	private static final int MAX_RETRY_TIME = 5;
	
	/**
	 * sizeOf counts the bytes of each entry's bitmap, so this limit is an eighth of the heap in
	 * bytes. An evicted bitmap is not recycled, as other drawables may still draw it.
	 */
	private static final LruCache<String, Drawable> sBitmapCache = new LruCache<String, Drawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Drawable value) {
        	if (value instanceof BitmapDrawable) {
        		Bitmap bitmap = ((BitmapDrawable) value).getBitmap();
        		if (bitmap != null) {
        			return bitmap.getRowBytes() * bitmap.getHeight();
        		}
        	}
        	// A drawable that is not a BitmapDrawable, or has no bitmap, counts as one byte.
        	return 1;
        }
    };
	
    private Image mImage;
	/**
	 * The base delay in seconds is a value from 5 to 15, picked once for each drawable.
	 */
	private int randomBase = new Random().nextInt(11) + 5;
	/**
	 * The futures are transient and are not kept when the drawable is serialized. The cancel
	 * methods treat null as nothing to cancel.
	 */
	private transient Future<?> mUploadingFuture, mDownloadingFuture;
	private Drawable mBackground;
	/**
	 * Turns false once a local file is not found. After that, getBackground only returns
	 * mBackground, without retrying the file or downloading.
	 */
	private boolean mResolveLocalImageFile = true;
	
	public ImageTaskDrawable(MessageInfo messageInfo, Mode mode) {
		super(messageInfo, mode);
	}

	public void setImage(Image image) {
		this.mImage = image;
	}

	public Image getImage() {
		return mImage;
	}
	
	@Override
	protected void cancelUpload() {
		if (mUploadingFuture != null) {
			mUploadingFuture.cancel(true);
			mUploadingFuture = null;
		}
	}
	
	@Override
	protected void cancelDownload() {
		if (mDownloadingFuture != null) {
			mDownloadingFuture.cancel(true);
			mDownloadingFuture = null;
		}
	}
	
	/**
	 * Each call builds a fresh HttpClient with 10-second connect and read timeouts. getHttpPost
	 * also sets a 30-second socket timeout on the method itself.
	 */
	private static HttpClient getHttpClient() {
		HttpClient httpClient = new HttpClient();
		httpClient.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		httpClient.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler());
		httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(10000);
		httpClient.getParams().setContentCharset("UTF-8");
		return httpClient;
	}
	
	private static PostMethod getHttpPost(String url, String cookie, String userAgent) {
		PostMethod httpPost = new PostMethod(url);
		httpPost.getParams().setSoTimeout(30000);
		httpPost.setRequestHeader("Connection", "close");
		httpPost.setRequestHeader("Cookie", cookie);
		httpPost.setRequestHeader("Accept", "application/json");
		return httpPost;
	}
	
	/**
	 * Sends a multipart POST with one part for each string value and one for each file, and
	 * returns the body of a 200 response with control characters removed. A non-200 status or an
	 * I/O failure is thrown as HttpException. Either map may be null.
	 */
	public static String post(String url, Map<String, Object> params,
            Map<String, File> fileParams) throws HttpException {
    	String cookieString = "";
    	String responseBodyString = "";
    	HttpClient httpclient = null;
		PostMethod httpPost = null;
		String cookie = null;
		String userAgent = null;
    	int count = 0 ;
    	// A null map counts as zero, so one string parameter and one file make an array of 2
    	// parts.
    	int partCount = (params == null ? 0 : params.size() )
    				  + (fileParams == null ? 0 : fileParams.size());
		Part[] parts = new Part[ partCount ];
		int index = 0;
		if(params != null) {
			Iterator<String> it = params.keySet().iterator();
			while(it.hasNext()) {
				String key = it.next();
				parts[index] = new StringPart(key, String.valueOf(params.get(key)), "UTF-8");
				index++;
				Log.d("ClientUtil", "{KEY=" + key + ",VALUE=" + String.valueOf(params.get(key)) + "}");
			}
		}
		if(fileParams != null) {
			Iterator<String> it = fileParams.keySet().iterator();
			while(it.hasNext()) {
				String key = it.next();
				try {
					parts[index] = new FilePart(key, fileParams.get(key));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				index++;
			}
		}
		try {
			// Each attempt creates a new client and method and releases the connection in finally,
			// so a retry does not reuse a used method.
			do {
				try {
					httpclient = getHttpClient();
					httpPost = getHttpPost(url, cookie, userAgent);
					httpPost.setRequestEntity(
							new MultipartRequestEntity(parts,
									httpPost.getParams()));
					int code = httpclient.executeMethod(httpPost);
					if (code == HttpStatus.SC_OK) {
						Cookie[] cookies = httpclient.getState().getCookies();
						for (int i = 0; i < cookies.length; i++) {
							cookieString += cookies[i].toString() + ";";
						}
						responseBodyString = httpPost.getResponseBodyAsString();
						// \p{Cntrl} removes ASCII control characters, newlines and tabs included,
						// before the body is returned for JSON parsing.
						responseBodyString = responseBodyString.replaceAll("\\p{Cntrl}", "");
						Log.d("ClientUtil", responseBodyString);
						return responseBodyString;
					} else {
						responseBodyString = httpPost.getResponseBodyAsString();
						throw new HttpException("request failed, code=" + code);
					}
				} catch (HttpException e) {
					count++;
					if (count >= RETRY_TIME) {
						e.printStackTrace();
						throw e;
					} else {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e2) {
						}
					}
				} catch (IOException e) {
					count++;
					if (count >= RETRY_TIME) {
						e.printStackTrace();
						// The timeout message is chosen by checking the cause of the IOException,
						// not the exception itself.
						throw new HttpException(e.getCause() instanceof SocketTimeoutException ? "连接超时" : "上传失败", e);
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e2) {
					}

				} finally {
					if (httpPost != null) {
						httpPost.releaseConnection();
					}
				}
			} while (count < RETRY_TIME);
		} finally {
			if (httpPost != null) {
				httpPost.releaseConnection();
			}
		}
		responseBodyString = responseBodyString.replaceAll("\\p{Cntrl}", "");
		Log.d("ClientUtil", responseBodyString);
		return responseBodyString;
	}
	
	/**
	 * Scales the source image, saves it and posts it as "file" to the temporary image endpoint.
	 * When RESULT_CODE is 0, it posts RESULT as imageUri to the save endpoint and returns that
	 * reply's RESULT. It returns null when there is no context, when either RESULT_CODE is not 0,
	 * or when an IO, JSON, runtime or out-of-memory error is caught.
	 */
	private final String doUploadTask() throws IOException {
		String uri = null;
		Context context = getContext();
		if(context != null) {
			Bitmap mBitmap = ImageUtil.getScaledBitmap(Uri.parse(mImage.getSource()), context, 100 * 1024);
			Uri file = ImageUtil.saveBitmap(mBitmap, context);
			File attach = new File(file.getPath());
			try {
				String ret = post(UriUtil.formatUri("/imagesrv/addTmpImg.action"), null, new HashMap<String, File>(1) {
					{
						put("file", attach);
					}
				});
				// Both replies are JSON objects with an integer RESULT_CODE, where 0 means
				// success, and a string RESULT holding a URI.
				JSONObject obj = new JSONObject(ret);
				int result = obj.getInt("RESULT_CODE");
				if(result == 0) {
					String tmpUri = obj.getString("RESULT");
					ret = post(UriUtil.formatUri("/im/saveImage.action"), new HashMap<String, Object>(1) {
						{
							put("imageUri", tmpUri);
						}
					}, null);
					obj = new JSONObject(ret);
					if(obj.getInt("RESULT_CODE") == 0) {
						uri = obj.getString("RESULT");
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		return uri;
	}
	
	private final void toastMessage(final String message) {
		// The toast is posted to the UI thread only when the context is an Activity; otherwise
		// nothing is shown.
		if(getContext() instanceof Activity) {
			((Activity) getContext()).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					ToastUtil.toast(getContext(), message);
				}
			});
		}
	}
	
	private int attempts;
	/**
	 * Increments attempts, then returns a delay in seconds: randomBase for attempts 1 to 7, six
	 * times that for 8 to 13, and thirty times above 13. With randomBase 10 these are 10, 60 and
	 * 300 seconds. onLoadingFailed calls this only while attempts is below 5, so the delay there
	 * is randomBase.
	 */
	private int timeDelay() {
		attempts++;
		//间隔多久再试一次,时间单位：秒
		int timeDelay;
		if(attempts > 13) {
			timeDelay = randomBase * 6 * 5;
		} else if(attempts > 7) {
			timeDelay = randomBase * 6;
		} else {
			timeDelay = randomBase;
		}
		return timeDelay;
	}
	
	@Override
	public void setDrawLoading(boolean drawLoading) {
		super.setDrawLoading(drawLoading);
		// Every start or end of loading restarts the retry count.
		attempts = 0;
	}
	
	@Override
	protected void scheduleUploadTask() {
		// The download starts first, so the picture can be shown while the upload runs on the
		// thread pool.
		scheduleDownloadTask();
		mUploadingFuture = CommonThreadPool.submit(new Runnable() {
			
			@Override
			public void run() {
				try {
					String imageUri = doUploadTask();
					if(!TextUtils.isEmpty(imageUri)) {
						mImage.setWidth(getIntrinsicWidth());
						mImage.setHeight(getIntrinsicHeight());
						// mImage's source is replaced by the server URI before sendMessage is
						// called.
						mImage.setSource(imageUri);
						MessageSendingManager.sendMessage(mMessageInfo);
						setDrawLoading(false);
						stopScheduling();
						invalidate();
						return;
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				// On failure or an empty URI, loading ends and no message is sent; the message leaves
				// its initial state, so its row shows the resend button.
				mMessageInfo.setInitial(false);
				setDrawLoading(false);
				stopScheduling();
				invalidate();
			}
		});
	}
	
	@Override
	protected void scheduleDownloadTask() {
		ImageLoader.getInstance().loadImage(UriUtil.formatUri(mImage.getSource()), mDisplayImageOptions, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				// A failure is retried only while attempts is below MAX_RETRY_TIME and a callback
				// is attached. Without a callback, nothing is retried and the loading state is
				// left as it is. With randomBase 8, the first failure raises attempts to 1 and
				// retries after 8 seconds.
				if (attempts < MAX_RETRY_TIME) {
					if (getCallback() != null) {
						UiUtil.COMMON_HANDLER.postDelayed(new Runnable() {

							@Override
							public void run() {
								scheduleDownloadTask();
							}
						}, timeDelay() * 1000);
					}
				} else {
					setDrawLoading(false);
					stopScheduling();
					invalidate();
				}
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				attempts = 0;
				mBitmapShader = null;
				mBitmapShader = null;
				
				// The old bitmap is recycled only when the shared cache does not hold it, since a
				// cached bitmap may still be drawn by another drawable.
				if (mBackground instanceof BitmapDrawable && !sBitmapCache.snapshot().containsValue(mBackground)) {
	        		Bitmap bitmap = ((BitmapDrawable) mBackground).getBitmap();
	        		if (bitmap != null) {
		        		bitmap.recycle();
		        	}
	        	}
				
				mBackground = new BitmapDrawable(loadedImage);
				
				setDrawLoading(false);
				stopScheduling();
				invalidate();
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				setDrawLoading(false);
				stopScheduling();
				invalidate();
			}
		});
	}
	
	@Override
	public int getIntrinsicWidth() {
		// The intrinsic size is whatever mImage holds, not the decoded bitmap's size.
		return mImage.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mImage.getHeight();
	}
	
	@Override
	protected Drawable getBackground() {
		// Loads only while nothing is loaded yet. A null or non-"file:" source schedules a
		// download on each call while mBackground stays null.
		if (mBackground == null && mImage != null && mResolveLocalImageFile) {
			if(mImage.getSource() == null || !mImage.getSource().startsWith("file:")) {
				scheduleDownloadTask();
			} else {
				mBackground = sBitmapCache.get(mImage.getSource());
				if (mBackground == null) {
					File imageFile = new File(mImage.getSource().replaceFirst("^file:\\/", ""));
					try {
						ImageSize imageSize = ImageUtil.getImageSize(getContext(), imageFile);
						int width = imageSize.getWidth();
						int height = imageSize.getHeight();
			            // A width over 200 dp is scaled down to 200 dp, keeping the aspect ratio;
			            // otherwise a height over 200 dp is. Each side is then raised to at least
			            // 100 dp on its own. At 1 px per dp, 800×400 gives a ratio of 4 and so
			            // 200×100, while 1000×100 gives 200×20, whose height is raised to 100.
			            if (width > Util.dpToPx(getContext().getResources(), 200)) {
			            	float ratio = width * 1.0f / Util.dpToPx(getContext().getResources(), 200);  
			                width = Util.dpToPx(getContext().getResources(), 200);
			                height = (int) (height / ratio);
					    } else if (height > Util.dpToPx(getContext().getResources(), 200)) {
			            	float ratio = height * 1.0f / Util.dpToPx(getContext().getResources(), 200);
			                height = Util.dpToPx(getContext().getResources(), 200);
			                width = (int) (width / ratio);
			            }
			            if(width < Util.dpToPx(getContext().getResources(), 100)) {
			            	width = Util.dpToPx(getContext().getResources(), 100);
			            }
			            if(height < Util.dpToPx(getContext().getResources(), 100)) {
			            	height = Util.dpToPx(getContext().getResources(), 100);
			            }
			            
						Bitmap bitmap = ImageUtil.getScaledBitmap(Uri.fromFile(imageFile), getContext(), width, height);
						
						mBackground = new BitmapDrawable(bitmap);
						// The key is the source string, so drawables showing the same local file
						// share one bitmap.
						sBitmapCache.put(mImage.getSource(), mBackground);
					} catch (FileNotFoundException e) {
						// Only a missing file stops later attempts. Other IO errors and
						// out-of-memory leave the flag set, so the next call tries again.
						mResolveLocalImageFile = false;
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
			}
		}
		return mBackground;
	}
}
