/*
 * Uploads a theme's image files and then tells the forum server which uploaded URIs belong to the
 * theme. The first run has no mappings yet, so it posts every file in one multipart request to the
 * image service's addBatchTmpImgs.action path. When the reply has RESULT_CODE 0, the RESULT array
 * is parsed into UriMapping objects, each tagged as an IMAGE and stored in mMappings, and
 * syncToForumTheme is called. syncToForumTheme sends those mappings, together with the theme id,
 * in a SyncThemeMediasRequest. Since run chooses its step from whether mMappings is null, running
 * the task again once mMappings is set skips straight to the sync. Both network calls are started
 * on the UiUtil handler.
 */
package com.telvevex.supercanteen.module.forum.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telvevex.supercanteen.application.AppMetadata;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.utils.HttpUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.forum.dao.UriMapping;
import com.telvevex.supercanteen.module.forum.domain.MediaType;
import com.telvevex.supercanteen.module.forum.domain.SyncThemeMediasRequest;
import com.telvevex.supercanteen.module.forum.domain.ThemeSync;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主题媒体布局同步类
 */
public class SyncThemeMediaTask implements Runnable{
	
	private final ThemeSync mThemeSync;
	private List<UriMapping> mMappings;
	private Gson mGson = new Gson();
	/**
	 * Each task has its own client, and its timeout is set from the file count before the upload.
	 */
	private AsyncHttpClient client = new AsyncHttpClient();
	
	public SyncThemeMediaTask(ThemeSync themeSync) {
		super();
		this.mThemeSync = themeSync;
	}
	
	@Override
	public void run() {
		// A null mMappings means no upload has succeeded yet, so the upload runs; otherwise only
		// the theme sync is sent.
		if(mMappings == null){
			submitImages();
		} else {
			syncToForumTheme();
		}
		
	}
	
	private void syncToForumTheme() {
		UiUtil.COMMON_HANDLER.post(new Runnable() {
			
			@Override
			public void run() {
				SyncThemeMediasRequest request = new SyncThemeMediasRequest();
				request.setThemeId(mThemeSync.getThemeId());
				request.setUriMapping(mMappings);
				AbstractAsyncRequest<?, ?, Void> requestHandle = new AbstractAsyncRequest<>(
						SuperCanteenApplication.getApplication(), request);
				requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<Void>() {

					@Override
					public void notifySuccess() {
						// 提交成功

					}

					@Override
					public void notifyError(int errorCode, String errorDesc) {
						// 提交失败

					}

					@Override
					public void notifyTimeout() {
						// 超时

					}
				});
				request.setRequestHandle(requestHandle);
				requestHandle.setParseType(ParseType.NONE);
				request.sendRequest();
			}
		});
	}
	
	private void submitImages() {
		// The timeout grows by 15000 per file, so three images give 45000 and an empty list gives
		// 0. The file list must not be null here, because this call sits outside the try block.
		HttpUtil.setHttpRequestTimeout(client, mThemeSync.getImageFiles().size() * 15000);
        try{  
        	List<String> fileKeys = null;
        	// fileKeys stays null when there are no files; the loop then adds nothing, so that
        	// null is never dereferenced.
        	if(mThemeSync.getImageFiles().size() > 0) {
        		fileKeys = new ArrayList<String>(mThemeSync.getImageFiles().size());
        	}
           RequestParams params = new RequestParams();  
           File tmpFile = null;  
           int index = 0;  
           String filename = null;
           for(File imageFile : mThemeSync.getImageFiles()){
            tmpFile = imageFile;  
           // Files go under the keys images_0, images_1 and so on, and each key is also recorded
           // in fileKeys so the server receives the names alongside the files.
           filename = "images_" + (index++);
           params.put(filename, tmpFile);
           fileKeys.add(filename);
           } 
           // fileKeys and filecount are sent only when at least one file was added; with two
           // files, filecount is 2.
           if(fileKeys != null && !fileKeys.isEmpty()){
        	   params.put("fileKeys", fileKeys);
   	           params.put("filecount", fileKeys.size());
           }
           UiUtil.COMMON_HANDLER.post(new Runnable() {

			@Override
			public void run() {
				// The base URI is read from the application metadata key app_forum_baseuri and
				// joined with the fixed upload path.
				String path = UriUtil.formatUri(AppMetadata.getApplicationMetaData("app_forum_baseuri"), "/imagesrv/addBatchTmpImgs.action");
				client.post(path, params, 
			           new AsyncHttpResponseHandler() {  
			           // A failed upload leaves mMappings null and starts nothing further, so no
			           // sync is sent.
			           @Override  
			           public void onFailure(int statusCode, Header[] headers,  
			          byte[] baos, Throwable error) {  
			           }  
			           @Override  
			           public void onRetry() {  
			               super.onRetry();  
			           }  
			           @Override  
			           public void onSuccess(int statusCode, Header[] headers,  
			           byte[] responseBody) {  
			        	   String responseInfo = null;
			        	   try {
			        		   // The body is decoded as UTF-8, falling back to the platform
			        		   // default charset if UTF-8 is reported as unsupported.
			        		   responseInfo = new String(responseBody, "UTF-8");
			        	   } catch (UnsupportedEncodingException e) {
			        		   responseInfo = new String(responseBody);
			        	   }
			        	   try {
			        	   JSONObject json = new JSONObject(responseInfo);
			        	   int resultCode = json.getInt("RESULT_CODE");
			        	   // Only RESULT_CODE 0 counts as success; any other code stops here and
			        	   // leaves mMappings unchanged.
			        	   if(resultCode == 0){
			        		   List<UriMapping> result = 
			        				   mGson.fromJson(json.getString("RESULT"), new TypeToken<List<UriMapping>>(){}.getType());
			        		   // Each parsed mapping is tagged IMAGE before the list is stored,
			        		   // and an empty or null result is stored as is.
			        		   if(result != null && !result.isEmpty()){
			        			   for(UriMapping mapping : result){
			        				   mapping.setMediaType(MediaType.IMAGE);
			        			   }
			        		   }
			        		   // mMappings is assigned before syncToForumTheme because the posted
			        		   // sync reads the field when it runs.
			        		   mMappings = result;
			        		   syncToForumTheme();
			    			}
			        	 } catch (JSONException e) {
					e.printStackTrace();
			        	 } catch (RuntimeException e){
			        		 e.printStackTrace();
			        	 }
			           } 
			           @Override  
			           public void onProgress(int bytesWritten, int totalSize) {
			        	   // Turns bytes written into a whole-number percentage; for example, 512
			        	   // of 2048 bytes gives 25.
			        	   final int i = (int) (bytesWritten * 1.0 / totalSize * 100);
			        	   
			           }  
			        });  
				}
        	});
        }catch(Exception e){  
           e.printStackTrace();  
        }  
	}
}
