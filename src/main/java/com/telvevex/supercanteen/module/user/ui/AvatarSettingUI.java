/*
 * Shows an avatar and, for the local user, lets it be replaced by taking a photo or picking one
 * from the gallery. Both sources go through ImageCropUI via prepareToZoom, and the crop result is
 * saved as the default avatar and announced with a local broadcast that BaseUserInfoUI listens
 * for. For another user, the avatar comes from the Intent extra or, when that is absent, is
 * fetched through UserUtil and delivered to mAvatarLoadCallback. The camera file name and the
 * current avatar are kept in instance state so a recreated activity can finish the flow.
 */
package com.telvevex.supercanteen.module.user.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.common.utils.LocalDiskManager;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.user.domain.Avatar;
import com.telvevex.supercanteen.module.user.service.AvatarUtil;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.UserUtil;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.widget.ImagePreviewUI;
import com.telvevex.supercanteen.widget.XfermodeRoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

/**
 * 此Activity用于设置或修改头像
 */
public class AvatarSettingUI extends BaseActivity implements View.OnClickListener {
	/**
	 * Name of the camera output file in the image cache dir; it is set before the capture starts
	 * and read back when request 2 returns, so it must survive recreation.
	 */
	private String mFilename;
	private Uri mAvatarUri;
	private XfermodeRoundImageView mAvatarView;
	/**
	 * Avatar whose full-size image is previewed on tap; null means there is nothing to preview.
	 */
	private Avatar mAvatar;
	private String mUserId;
	/**
	 * True shows the take-photo and gallery controls; it defaults to true when the extra or saved
	 * key is missing.
	 */
	private boolean mLocalUser;
	
	private IUserService mUserService;
	private UserUtil mUserUtil;
	private AvatarUtil mAvatarUtil;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null user id is stored as an empty string, so a restored activity sees "" instead of
		// null.
		outState.putString("userId", mUserId != null ? mUserId : "");
		outState.putBoolean("is_local_user", mLocalUser);
		// Keeps the pending camera file name; without it a recreated activity could not find the
		// photo in onActivityResult.
		outState.putString("filename", mFilename);
		if (mAvatar != null) {
			outState.putSerializable("avatar", mAvatar);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUserService = new UserServiceImpl(this);
		mAvatarUtil = new AvatarUtil(this);
		mUserUtil = new UserUtil(this);
		// The callback must be registered before initView, which may call loadUserDefaultAvatar.
		mUserUtil.setAvatarLoadCallback(mAvatarLoadCallback);
		
		// Restored state wins over the launching Intent; mFilename only comes from saved state,
		// since a fresh launch has no capture pending.
		if (savedInstanceState != null) {
			mUserId = savedInstanceState.getString("userId");
			mLocalUser = savedInstanceState.getBoolean("is_local_user", true);
			mAvatar = (Avatar) savedInstanceState.getSerializable("avatar");
			mFilename = savedInstanceState.getString("filename");
		} else {
			mUserId = getIntent().getStringExtra("userId");
			mLocalUser = getIntent().getBooleanExtra("is_local_user", true);
			mAvatar = (Avatar) getIntent().getSerializableExtra("avatar");
		}
		
		setContentView(R.layout.avatar_setting);
		initView();
	}
	
	private void initView() {
		mAvatarView = (XfermodeRoundImageView) findViewById(R.id.avatar);
		findViewById(R.id.takephotoBtn).setOnClickListener(this);
		findViewById(R.id.selectfromgalleryBtn).setOnClickListener(this);
		mAvatarView.setOnClickListener(this);
		
		if (mLocalUser == false) {
			// 其他用户的头像
			if (mAvatar == null) {
				// No avatar was passed in, so the default one is fetched; mAvatarLoadCallback then
				// fills mAvatar and the view.
				mUserUtil.loadUserDefaultAvatar(mUserId);
			} else {
				ImageLoader.getInstance().displayImage(UriUtil.formatUri(mAvatar.getThumbnail()), mAvatarView,
						AvatarUtil.mDisplayImageOptions);
			}
		} else {
			// 本地用户的头像
			findViewById(R.id.setting_layout).setVisibility(View.VISIBLE);
			mAvatarUtil.displayUserAvatar(mAvatarView);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.takephotoBtn: {
			startImageCapture();
		} break;
		case R.id.selectfromgalleryBtn: {
			chooseFromGallery();
		} break;
		// Tapping the round view previews the full-size image from getAvatar, not the thumbnail
		// shown here.
		case R.id.avatar: {
			if (null == mAvatar) {
				Toast.makeText(this, "暂无大头像", Toast.LENGTH_SHORT).show();
			} else {				
				Intent i = new Intent();
				i.setClass(this, ImagePreviewUI.class);
				i.putExtra("imageUri", mAvatar.getAvatar());
				startActivity(i);
			}
		} break;
		}
	}
	
	private void startImageCapture() {
		// A new random name per capture keeps each photo from overwriting an earlier one in the
		// cache dir.
		mFilename = UUID.randomUUID().toString().concat(".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		try {
			// getCacheDir can throw IOException when storage is not accessible; the camera is then
			// not started and a toast is shown.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(
					new File(LocalDiskManager.getInstance().getCacheDir("image"), mFilename)));	
			startActivityForResult(intent,2);
		} catch (IOException e) {
			UiUtil.toastMsg(this, "访问SD卡异常");
			e.printStackTrace();
		}
	}
	
	private void chooseFromGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK,null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, 1);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK; other results are ignored. Request codes are 1 for gallery, 2
        // for camera and 4 for crop.
        if (-1 == resultCode) {
        	switch (requestCode) {
        	case 1:
        		Uri uri = data.getData();
                prepareToZoom(uri);
        	break;
        	case 2:
        		try {
        			// The camera wrote to the file named in EXTRA_OUTPUT, so the path is rebuilt
        			// from mFilename instead of being read from data.
        			File temp = new File(LocalDiskManager.getInstance().getCacheDir("image"), mFilename);
            		prepareToZoom(Uri.fromFile(temp));  		
        		} catch (IOException e) {
        			UiUtil.toastMsg(this, "访问SD卡异常");
        			e.printStackTrace();
        		}
			break;
        	// Crop result: data carries the cropped image URI and, optionally, a serialized
        	// Avatar.
        	case 4:
        		mAvatarUri = data.getData();
        		mAvatarView.setImageURI(mAvatarUri);
        		
        		Avatar avatar =(Avatar) data.getSerializableExtra("avatar");
        		if (avatar != null) {
        			mAvatar = avatar;
        			// Marking the avatar as default before saving and broadcasting lets
        			// setupUserAvatar in BaseUserInfoUI accept it, since it only takes default
        			// avatars that have a thumbnail.
        			avatar.setDefaultAvatar(true);
        			mUserService.saveOrUpdateAvatars(Arrays.asList(avatar));
        			// The action matches the filter BaseUserInfoUI registers; its receiver passes
        			// this avatar to setupUserAvatar.
        			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        			Intent i = new Intent();
        			i.setAction("com.telvevex.android.intent.avatar.update");
        			i.putExtra("avatar", avatar);
        			lbm.sendBroadcast(i);
        		}
        	break;
        	}
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Gallery and camera images both go through ImageCropUI, and its result returns under request
	 * code 4.
	 */
	private void prepareToZoom(Uri uri) {
		Intent i = new Intent();
		i.setClass(this, ImageCropUI.class);
		i.setData(uri);
		startActivityForResult(i, 4);
	}
	@SuppressWarnings("unused")
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 3);
	}
	
	/**
	 * Receives the result of loadUserDefaultAvatar; storing it in mAvatar enables the full-size
	 * preview on tap.
	 */
	private final UserUtil.AvatarLoadCallback mAvatarLoadCallback = new  UserUtil.AvatarLoadCallback() {
		@Override
		public void avatarLoaded(Avatar avatarInfo) {
			mAvatar = avatarInfo;
			ImageLoader.getInstance().displayImage(UriUtil.formatUri(avatarInfo.getThumbnail()), mAvatarView,
					AvatarUtil.mDisplayImageOptions);
		}

		@Override
		public void error(int errorCode, String message) {
			Toast.makeText(AvatarSettingUI.this, message, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void timeout() {
			Toast.makeText(AvatarSettingUI.this, "加载头像信息超时", Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * 头像更新回调
	 */
	public interface AvatarUpdateCallback {
		/**
		 * 用户头像更新完毕后触发此回调
		 */
		void avatarUpdated(String userId, String avatarUri);
	}
}
