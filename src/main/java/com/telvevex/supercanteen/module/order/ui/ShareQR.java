/*
 * Shows a QR code for a share link built from a fixed server path and the active user's username,
 * and opens a share dialog when the code is tapped. initView builds the link, renders the QR image
 * and writes a bitmap to external storage. The link in contentString is then reused as the title
 * and site URL of the share content. onCreate runs initView before initWX, which registers the app
 * with the WeChat API; other helpers build a WeChat text message for the timeline or share an
 * image through WeixinShareManager.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.google.zxing.WriterException;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.common.utils.QRCodeUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.wxapi.WeixinShareManager;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareQR extends BaseActivity{
	private ImageView mImageView_share;
	private String contentString;
	private Bitmap myQRCode;
	private String filepathString;
	/**
	 * Created and registered in initWX; shareWXtext sends its request through it.
	 */
	private IWXAPI api;
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";//替换为在微信开放平台申请的APP_ID
	private static final String TAG = "----ShareQR";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_qr);
		initView();
		initWX();
	}

	private void initWX() {
		api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		api.registerApp(APP_ID);
	}
	private void initView() {
		mImageView_share = (ImageView) findViewById(R.id.share_QR);
		//生成二维码
		String url = UriUtil.formatUri("/share/student/tosharedload.action");
		User user = loadCurrentUser();	
		// The active user's username becomes the oldUsername query parameter, so a user u1 gives
		// the formatted URL followed by ?oldUsername=u1. The result of loadActiveUser is
		// dereferenced directly.
		contentString = url+"?oldUsername="+user.getUsername();
		myQRCode = null;
		filepathString="";
		// If encoding throws, the image stays null, setImageBitmap clears the view, and the saved
		// path stays empty.
		try {
			myQRCode = QRCodeUtil.createQRCode(contentString);
			Bitmap bitmap_app = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
			// The bitmap written to the file is the app icon decoded just above.
			filepathString = saveShareQRFile(bitmap_app);
		} catch (WriterException e) {
			e.printStackTrace();
		} 
		mImageView_share.setImageBitmap(myQRCode);
		mImageView_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showShare();
			}
		});
		
	}

	private User loadCurrentUser() {
		UserServiceImpl mUserService =new UserServiceImpl(this);
		User mUser = mUserService.loadActiveUser();
		return mUser;
	}
	private void wxShare() {
		WeixinShareManager wsm = WeixinShareManager.getInstance(this);
		wsm.shareByWeixin(wsm.new ShareContentPic(R.drawable.ic_launcher),0);
		
	}
	private void shareWXtext(){
		//初始化一个WXTextObject对象 
		WXTextObject textObj = new WXTextObject(); 
		textObj.text = "------"; 
		//用WXTextObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage(); 
		msg.mediaObject = textObj; 
		// 发送文本类型的消息时，title字段不起作用
		msg.description = "-------"; 
		
		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req(); 
		// The id is the type followed by the current time in milliseconds, so two requests get
		// different ids unless they are built within the same millisecond.
		req.transaction = buildTransaction("text");//transaction字段用于唯一标识一个请求 
		req.message = msg; 
		req.scene = SendMessageToWX.Req.WXSceneTimeline; // 发送到朋友圈
		// 调用api接口发送数据到微信
		api.sendReq(req); 
	}
	private void showShare(String filePathString){
		// This variant initialises ShareSDK before building the share content, then shows it with
		// the activity as context.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize(); 
		// title标题
		oks.setTitle("欢乐分享");
		// titleUrl是标题的网络链接
		oks.setTitleUrl(contentString);
		// text是分享文本
		oks.setText("欢乐食堂，扫码分享，即赚收益");
		// comment是对这条分享的评论
		oks.setComment("活动详情");
		// site是分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl(contentString);
		// 启动分享GUI
		oks.show(this);
	}
	
	 
	private void showShare() {
			// The share UI is shown with the application context rather than the activity.
			Context context = getApplicationContext();
	        OnekeyShare oks = new OnekeyShare();
	        // title标题
	        oks.setTitle("欢乐分享");
	        // titleUrl是标题的跳转链接
	        oks.setTitleUrl(contentString);
	        // text是分享文本
	        oks.setText("欢乐食堂，扫码分享，即赚收益");
	        // imageUrl是图片的网络路径
	        oks.setImageUrl("http://share.app.example/resource/images/app_store.png");
	        // url是分享的链接
	        oks.setUrl(contentString);
	        // comment是对这条分享的评论
	        oks.setComment("欢乐食堂，扫码分享，即赚收益");
	        // site是分享此内容的网站名称
	        oks.setSite("欢乐分享");
	        // siteUrl是分享此内容的网站地址
	        oks.setSiteUrl(contentString);
	        // venueName是分享社区名称
	        oks.setVenueName("欢乐分享");
	        // venueDescription是分享社区描述
	        oks.setVenueDescription("This is a beautiful place!");
	        // 设置主题
	        final String theme = "classic";
	        // The theme string is compared with the lowercased name of SKYBLUE; any other value,
	        // including the "classic" set here, selects CLASSIC.
	        if (OnekeyShareTheme.SKYBLUE.toString().toLowerCase().equals(theme)) {
	           oks.setTheme(OnekeyShareTheme.SKYBLUE);
	        } else {
	           oks.setTheme(OnekeyShareTheme.CLASSIC);
	        }
	        // 令编辑页面显示为Dialog模式
	        oks.setDialogMode();
	        // 在自动授权时禁用SSO方式
	        oks.disableSSOWhenAuthorize();
	        
	        oks.show(context);
	}
	/**
	 * Writes to the fixed name shareQR.jpg in the external storage root, so each call overwrites
	 * the previous file, and returns its absolute path.
	 */
	private String saveShareQRFile(Bitmap qrBitmap){
		  File file = null;
		  
		  try {    
			  file = new File(Environment.getExternalStorageDirectory(), "shareQR" + ".jpg");    
			  FileOutputStream fOut = new FileOutputStream(file);    
			  qrBitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);    
			  fOut.flush();    
			  fOut.close();    
		  } catch (IOException e) {    
			  e.printStackTrace();    
		  }
		  return file.getAbsolutePath();
	}
	private String buildTransaction(final String type) { 
		// With a null type, only the millisecond count is returned.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis(); 
	} 
}
