/*
 * Runs a chat screen with one peer or room, which subclasses specialise through the abstract hooks
 * for history loading, message preparation, message type and group-chat detection. onCreate
 * resolves the peer JID and nickname, gets or creates a Smack Chat, and registers this activity as
 * that chat's MessageListener and as an online-state listener. Incoming messages, typed text and
 * camera or gallery images all pass through MessageInfo objects into SimpleChatAdapter. Outgoing
 * messages are also stored and queued through IMessagePublishService. Older history is paged in
 * ten at a time, and a semaphore keeps at most one page load running at once. onDestroy removes
 * the registrations made in onCreate.
 */
package com.telvevex.supercanteen.module.xmpp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.ImageUtil;
import com.telvevex.supercanteen.common.utils.LocalDiskManager;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.UserUtil;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.xmpp.ChatManagerService;
import com.telvevex.supercanteen.module.xmpp.ChatMessageNotifier;
import com.telvevex.supercanteen.module.xmpp.PrivateChatService;
import com.telvevex.supercanteen.module.xmpp.XMPPLoginUtil;
import com.telvevex.supercanteen.module.xmpp.adapter.SimpleChatAdapter;
import com.telvevex.supercanteen.module.xmpp.bean.MessageInfo;
import com.telvevex.supercanteen.module.xmpp.extension.Image;
import com.telvevex.supercanteen.module.xmpp.extension.Typing;
import com.telvevex.supercanteen.module.xmpp.message.MessageType;
import com.telvevex.supercanteen.module.xmpp.message.TelvevexChatMessage;
import com.telvevex.supercanteen.module.xmpp.message.impl.ImagePiece;
import com.telvevex.supercanteen.module.xmpp.message.impl.TextPiece;
import com.telvevex.supercanteen.module.xmpp.service.ChatMessageServiceFacade;
import com.telvevex.supercanteen.module.xmpp.service.IMessagePublishService;
import com.telvevex.supercanteen.module.xmpp.vcard.VCardHelper;
import com.telvevex.supercanteen.widget.CommonTitle;
import com.telvevex.supercanteen.widget.listview.XListView;
import com.telvevex.supercanteen.widget.xmpp.OfflineTaskDrawable;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DelayInformation;

/**
 * 用于显示聊天的二级界面
 */
public abstract class AbstractChatUI extends BaseActivity implements
        View.OnClickListener, MessageListener, XMPPLoginUtil.OnlineStateListener {
    /**
     * The request codes tell onActivityResult which picker answered. The camera branch reads
     * mImageFile, which is assigned before the camera is launched.
     */
    private static final int CODE_REQUEST_TAKE_FROM_CAMERA = 1; // 相机拍照的请求码
    private static final int CODE_REQUEST_TAKE_FROM_GALLERY = 0; // 从图库选户的请求码

    /**
     * Built in onCreate even when no Chat exists yet; setChat hands it a Chat later, either in
     * onCreate after login or in online().
     */
    protected PrivateChatService mChatService;
    /**
     * Reduced to a bare address in onCreate and then used as the key for notifications, the
     * adapter, chat lookup and history queries.
     */
    protected String peerJID;
    protected String myJid;

    private XListView mChatView;
    private EditText mMessageEditor;
    private ImageView mSendImageOption;
    private CommonTitle mTitleBar;
    /**
     * Starts at the screen's creation time. Before each history load it is moved, in place, to the
     * creation date of the oldest message shown, so each page asks for messages older than what is
     * already displayed.
     */
    private Date boundaryDate;
    /**
     * Set only by pull-to-refresh, so onPostExecute stops the refresh indicator only for loads the
     * user started; the first load from onCreate leaves it false.
     */
    private AtomicBoolean isRefreshing = new AtomicBoolean(); // 是否正在刷新

    /**
     * The file the camera writes into; it is saved in onSaveInstanceState so the path survives if
     * the activity is recreated while the camera is in front.
     */
    private File mImageFile;

    private UserUtil mUserUtil;
    private IUserService mUserService;
    private Chat mChat;
    /**
     * Read from the "locally" intent extra, defaulting to true; online() creates a chat only when
     * this is true.
     */
    private boolean createdLocally;
    private SimpleChatAdapter mAdapter;

    /**
     * With a single permit, tryAcquire makes any second load request a no-op instead of making it
     * wait.
     */
    private Semaphore mHistoricalMsgSignal = new Semaphore(1); // 同一时间最多只有一个在加载历史消息
    private View mChatOptions;
    private Button mSendBtn;
    private Dialog builder;
    private PopupWindow mGalleryOrCameraWindow;

    protected User mUser;

    /** Callback for user loading from server */
    private final UserUtil.UserLoadCallback mUserLoadCallback = new UserUtil.UserLoadCallback() {

        // Persists the user and any detail record, then sets the title to the loaded nickname, but
        // only while UiUtil reports this activity's context as available.
        @Override
        public void userLoaded(User user) {
            if (user != null) {
                // 更新用户和用户详细信息
                mUserService.saveOrUpdateUser(user);

                if (user.getUserDetail() != null) {
                    mUserService.saveOrUpdateUserDetail(user.getUserDetail());
                }

                if (UiUtil.isContextAvailable(AbstractChatUI.this)) {
                    mTitleBar.setTitle(user.getNickname());
                }
            }
        }

        // Load errors and timeouts are ignored, so the title keeps the nickname chosen in
        // onCreate.
        @Override
        public void error(String userId, String username, int errorType,
                String message) {

        }

        @Override
        public void timeout(String userId, String username) {

        }

    };

    protected String peerNickName;

    /**
     * Order matters: the adapter is destroyed and both listeners are removed before the notifier
     * is called for this peer and the activity is torn down. mAdapter is always set here because
     * initUI runs in onCreate.
     */
    @Override
    protected void onDestroy() {
        mAdapter.destroy();
        XMPPLoginUtil.removeOnlineStateListener(this);
        if (mChat != null) {
            mChat.removeMessageListener(this);
        }

        ChatMessageNotifier.enableShowNotification(peerJID);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onCreate. The saved nickname key "peerNickName" differs in
        // case from the intent extra "peerNickname", so each spelling is only meaningful in its
        // own source.
        outState.putString("peerJID", peerJID);
        outState.putString("peerNickName", peerNickName);
        outState.putBoolean("createdLocally", createdLocally);
        // Nothing is written when no camera capture has started, and onCreate then leaves
        // mImageFile null.
        if (mImageFile != null) {
            outState.putString("imageFile", mImageFile.getAbsolutePath());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_main);
        // 显示View的时候隐藏键盘
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Before any message is shown, history loads fetch messages older than the moment the
        // screen opened.
        boundaryDate = new Date();
        mUserService = new UserServiceImpl(this);
        mUserUtil = new UserUtil(this);
        mUserUtil.setUserLoadCallback(mUserLoadCallback);
        mUser = mUserService.loadActiveUser();
        myJid = mUserService.loadActiveUserJid();

        // Saved state takes priority over the intent, so a recreated screen keeps the peer and
        // image path it had.
        if (savedInstanceState != null) {
            peerJID = savedInstanceState.getString("peerJID");
            peerNickName = savedInstanceState.getString("peerNickName");
            createdLocally = savedInstanceState.getBoolean("createdLocally");
            String imagePath = savedInstanceState.getString("imageFile");
            if (imagePath != null) {
                mImageFile = new File(imagePath);
            }
        } else {
            peerJID = getIntent().getStringExtra("peerJID");
            peerNickName = getIntent().getStringExtra("peerNickname");
            createdLocally = getIntent().getBooleanExtra("locally", true);
        }

        if (!TextUtils.isEmpty(peerJID)) {
            // Strips any resource part, so "u1@host/phone" becomes "u1@host" and matches the chat
            // and storage keys.
            peerJID = StringUtils.parseBareAddress(peerJID);
        }
        if (TextUtils.isEmpty(peerNickName)) {
            // Nickname fallback, step one: the stored vCard nickname for the peer.
            peerNickName = VCardHelper.resolveNicknameFromDB(peerJID);
        }
        if (TextUtils.isEmpty(peerNickName)) {
            // Last fallback masks the four digits after the first three of the JID's local part;
            // for example "13812345678" becomes "138****5678", and local parts without three
            // leading digits are left unchanged.
            peerNickName = StringUtils.parseName(peerJID).replaceFirst(
                    "(?<=^\\d{3})\\d{4}", "****");
        }
        // 消除通知
        ChatMessageNotifier.dismissNotificationFor(peerJID);

        // 获取Chat
        mChat = ChatManagerService.getChatByParticipant(peerJID);
        // 创建ChatService并赋予Chat
        mChatService = new PrivateChatService(this, mChat);

        // A new chat is created only if none exists and the client is logged in; otherwise
        // online() may create it after the connection comes up.
        if (mChat == null && XMPPLoginUtil.isLogined()) {
            mChat = ChatManagerService.createChatWith(peerJID);
            mChatService.setChat(mChat);
        }
        // The listener is attached to whichever chat was found or created, so processMessage
        // receives that chat's messages.
        if (mChat != null) {
            mChat.addMessageListener(this);
        }

        // initUI must come before the intent message and the history load, because both use
        // mAdapter.
        initUI();
        XMPPLoginUtil.addOnlineStateListener(this);
        // 显示Intent中传入的消息
        MessageInfo msgInfo = (MessageInfo) getIntent().getSerializableExtra(
                "messageInfo");
        // A message passed in the intent is shown first, so the history load's boundary moves to
        // its creation date.
        if (msgInfo != null) {
            mAdapter.addMessage(msgInfo);
        }

        // Read state is only updated and published for one-to-one chats.
        if (!isMucChat()) {
            ChatMessageServiceFacade.getInstance().updateReadState("", myJid, peerJID, true);
            // 发送消息已读状态
            IMessagePublishService.AbstractMessagePublishService.getDefaultService()
                    .publishMessageReadState(peerJID, myJid, true);
        }
        loadHistoricalMessages();
        // 发送消息总的未读消息计数
        IMessagePublishService.AbstractMessagePublishService.getDefaultService()
                .publishTotalUnReadMessageCount();
    }

    private void initUI() {
        mTitleBar = (CommonTitle) findViewById(R.id.title);
        mTitleBar.setTitle(peerNickName);

        mChatOptions = findViewById(R.id.chat_option);

        // 先加载图片相关的Dialog
        initGalleryPopupWindow();

        mSendImageOption = (ImageView) findViewById(R.id.picture);
        mSendImageOption.setOnClickListener(this);
        // 消息编辑框
        mMessageEditor = (EditText) findViewById(R.id.message_editor);
        mMessageEditor.setOnClickListener(this);
        // The watcher only recolours the send button, orange-red when there is text and light
        // black when empty; sending is gated separately in send().
        mMessageEditor.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    mSendBtn.setTextColor(getResources().getColor(
                            R.color.dark_orange_red));
                } else {
                    mSendBtn.setTextColor(getResources().getColor(
                            R.color.light_black));
                }
            }
        });
        // 发送按钮
        mSendBtn = (Button) findViewById(R.id.btn_send);
        mSendBtn.setOnClickListener(this);

        mChatView = (XListView) findViewById(R.id.messagelist);
        // Load-more at the bottom is switched off, so older messages arrive only through
        // pull-to-refresh at the top.
        mChatView.setHasMore(false);
        mChatView.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                // The flag is set before the load starts so onPostExecute knows to stop the
                // refresh animation.
                isRefreshing.set(true);
                loadHistoricalMessages();
            }

            @Override
            public void onLoadMore() {
            }

        });
        // The adapter is keyed by the peer JID and is the list that every incoming, outgoing and
        // historical message is added to.
        mAdapter = new SimpleChatAdapter(this, peerJID);
        mChatView.setAdapter(mAdapter);
    }

    // 初始化图片选择窗口
    private void initGalleryPopupWindow() {
        mGalleryOrCameraWindow = new PopupWindow(this);
        mGalleryOrCameraWindow.setContentView(View.inflate(this,
                R.layout.gallery_or_camera, null));
        mGalleryOrCameraWindow.setBackgroundDrawable(getResources().getDrawable(
                R.color.transparent));
        mGalleryOrCameraWindow.getContentView()
                .findViewById(R.id.camera)
                .setOnClickListener(
                        new android.view.View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // startImageCapture sets mImageFile before launching the camera,
                                // and the popup is then closed.
                                startImageCapture();
                                mGalleryOrCameraWindow.dismiss();
                            }

                        });
        mGalleryOrCameraWindow.getContentView()
                .findViewById(R.id.gallery)
                .setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Asks any openable content provider for an image; the result
                                // arrives in onActivityResult under the gallery code.
                                Intent intent = new Intent(
                                        Intent.ACTION_GET_CONTENT);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                intent.setType("image/*");

                                startActivityForResult(intent,
                                        CODE_REQUEST_TAKE_FROM_GALLERY);
                                mGalleryOrCameraWindow.dismiss();
                            }
                        });
        mGalleryOrCameraWindow.getContentView()
                .findViewById(R.id.exit)
                .setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                mGalleryOrCameraWindow.dismiss();
                            }
                        });
        mGalleryOrCameraWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        mGalleryOrCameraWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        mGalleryOrCameraWindow.setOutsideTouchable(true);
        mGalleryOrCameraWindow
                .setOnDismissListener(new PopupWindow.OnDismissListener() {

                    // Restores full window opacity after showPictureSelectDialog dimmed it to 0.6.
                    // This covers every dismissal path: the three buttons, touches outside, and
                    // the back key.
                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams lp = getWindow()
                                .getAttributes();
                        lp.alpha = 1f;
                        getWindow().setAttributes(lp);
                    }
                });
        mGalleryOrCameraWindow.getMaxAvailableHeight(findViewById(R.id.chat_main));
    }

    @Override
    public void finish() {
        // Every exit from the screen reports RESULT_OK to the caller.
        setResult(Activity.RESULT_OK);
        super.finish();
    }

    /**
     * The message editor also registers this listener, but its id matches no case, so its clicks
     * do nothing here.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.picture:
            // The keyboard is hidden first so the popup at the bottom of the window is not covered
            // by it.
            UiUtil.hideKeyBoard(mMessageEditor);
            showPictureSelectDialog();
            break;

        case R.id.btn_send:
            send();
            break;
        }
    }

    private void startImageCapture() {
        // A random UUID name gives each capture its own file in the "image" cache directory.
        String filename = UUID.randomUUID().toString().concat(".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // mImageFile is assigned inside the expression, before the camera starts. If
            // getCacheDir throws, a toast is shown and no capture is launched.
            intent.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(mImageFile = new File(LocalDiskManager
                            .getInstance().getCacheDir("image"), filename)));
            startActivityForResult(intent, CODE_REQUEST_TAKE_FROM_CAMERA);
        } catch (IOException e) {
            e.printStackTrace();
            UiUtil.toastMsg(this, "访问SD卡失败");
        }
    }

    @SuppressWarnings("deprecation")
    private void showPictureSelectDialog() {
        // The popup appears at the bottom of the window and the window is dimmed; onDismiss
        // restores the opacity.
        mGalleryOrCameraWindow.setAnimationStyle(R.style.PopupAnimation);
        mGalleryOrCameraWindow.showAtLocation(mChatView, Gravity.BOTTOM, 0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.6f;
        getWindow().setAttributes(lp);
    }

    // 更新输入状态信息（目前不做处理）
    private final void setTypingStatus(Typing typing) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.jivesoftware.smack.MessageListener#processMessage(org.jivesoftware
     * .smack.Chat, org.jivesoftware.smack.packet.Message)
     */
    @Override
    public void processMessage(Chat chat, Message message) {
        // The cast requires the chat to deliver TelvevexChatMessage instances; any other Message
        // type raises a ClassCastException here.
        final MessageInfo msgInfo = new MessageInfo(
                (TelvevexChatMessage) message, true);

        // 去掉空消息、正在输入消息、通知类型消息
        if (!msgInfo.isAcceptable()
                || (msgInfo.getMessagePieces() == null || msgInfo
                        .getMessagePieces().isEmpty())
                || msgInfo.isNotifyChatStatus()) {
            return;
        }

        // Typing notices go to setTypingStatus, which currently does nothing.
        if (msgInfo.hasTyping()) {
            setTypingStatus(msgInfo.getTyping());
        } else {
            // The delay stamp is applied before the message is posted, so the adapter sees the
            // original send time.
            processDelayedMessage(msgInfo);
            // Adapter and read-state work is posted to the UI thread. The receipt uses the
            // message's own from and to.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mAdapter.addMessage(msgInfo);
                    // 更新已读状态
                    ChatManagerService.getMessageStorage().markMessageAsRead(msgInfo);
                    ChatMessageServiceFacade.getInstance().updateReadState("", myJid, peerJID, true);
                    // 发送消息已读状态
                    IMessagePublishService.AbstractMessagePublishService.getDefaultService()
                            .publishMessageReadState(msgInfo.getFrom(), msgInfo.getTo(), true);
                }

            });

        }
    }

    // 处理普通消息
    public void plainMessageReceived(final MessageInfo msgInfo) {
        if (msgInfo.hasTyping()) { // 存在正在输入的消息
            setTypingStatus(msgInfo.getTyping());
        } else { // 普通消息
            processDelayedMessage(msgInfo);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mAdapter.addMessage(msgInfo);
                }

            });
        }
    }

    /**
     * Offline messages carry a legacy jabber:x:delay extension. Its stamp replaces the creation
     * date, so a message sent before login is dated by when it was sent.
     */
    private final void processDelayedMessage(MessageInfo msgInfo) {
        // 发送时间，只有离线消息才有该值
        DelayInformation delayPacket = (DelayInformation) msgInfo
                .getExtension("x", "jabber:x:delay");
        if (delayPacket != null) {
            msgInfo.updateCreationDate(delayPacket.getStamp());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telvevex.supercanteen.module.xmpp.XMPPLoginUtil.OnlineStateListener
     * #online()
     */
    @Override
    public void online() {
        // 在上线的状态下进来
        if (createdLocally && mChat == null) {
            mChat = ChatManagerService.createChatWith(peerJID);
            mChat.addMessageListener(this);
            mChatService.setChat(mChat);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telvevex.supercanteen.module.xmpp.XMPPLoginUtil.OnlineStateListener
     * #offline(java.lang.String)
     */
    @Override
    public void offline(final String reason) {
        // Clearing mChat lets the next online() call create a fresh chat. The toast is posted to
        // the UI thread because this callback is not assumed to arrive on it.
        mChat = null;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                UiUtil.toastMsg(AbstractChatUI.this, reason);
            }

        });
    }

    @Override
    public void progress(String message, int remainSeconds) {
        // NOTHING TO DO
    }

    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // A cancelled result sends nothing.
        if (Activity.RESULT_CANCELED != resultCode) {
            if (requestCode == CODE_REQUEST_TAKE_FROM_GALLERY) {
                try {
                    // The gallery returns a content Uri. It is resolved to a file path and turned
                    // back into a file Uri, so both branches hand asyncSendImage the same kind of
                    // Uri.
                    Uri originalUri = data.getData();
                    asyncSendImage(Uri.fromFile(new File(ImageUtil
                            .resolveFilePathFromGallery(this, originalUri))));
                } catch (IOException e) {
                    ToastUtil.toast(this, e.getMessage());
                } catch (OutOfMemoryError e) {
                    toastMessage("解析图片失败");
                }
            } else if (requestCode == CODE_REQUEST_TAKE_FROM_CAMERA) {
                // The camera branch sends the file that startImageCapture chose, which may have
                // been restored from saved state.
                super.onActivityResult(requestCode, resultCode, data);

                asyncSendImage(Uri.fromFile(mImageFile));
            }
        }
    }

    private final void asyncSendImage(final Bitmap bitmap) {
        // Decoding, saving and storage run on CommonThreadPool. IOException and OutOfMemoryError
        // become toasts instead of reaching the worker thread.
        CommonThreadPool.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    processBitmap(bitmap);
                } catch (IOException e) {
                    toastMessage("发送图片失败");
                } catch (OutOfMemoryError e) {
                    toastMessage("解析图片失败");
                }
            }

        });
    }

    /**
     * Same error handling as the Bitmap overload, but it starts from an image already on disk.
     */
    private final void asyncSendImage(final Uri bitmapUri) {
        CommonThreadPool.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    processUri(bitmapUri);
                } catch (IOException e) {
                    toastMessage("发送图片失败");
                } catch (OutOfMemoryError e) {
                    toastMessage("解析图片失败");
                }
            }

        });
    }

    /**
     * Builds and queues an image message on a worker thread. The body is empty and the picture
     * travels as an ImagePiece in upload mode.
     */
    private void processUri(Uri imageUri) throws IOException {
        TelvevexChatMessage message = new TelvevexChatMessage(peerJID);
        if (!isMucChat()) {
            message.setFrom(myJid);
        } else {
            message.setFrom(peerJID.concat("/").concat(StringUtils.parseName(myJid)));
        }
        if (mChat != null) {
            // The thread id is copied only while a chat exists; after going offline the message is
            // sent without one.
            message.setThread(mChat.getThreadID());
        }
        message.setType(!isMucChat() ? Message.Type.chat : Message.Type.groupchat);
        message.setBody("");
        message.setUserId(mUser.getUserId());

        Image image = new Image();
        image.setSource(imageUri.toString());
        // 调整图片大小
        ImageUtil.adjustImageSize(this, image);

        final MessageInfo msgInfo = new MessageInfo(message, false);
        msgInfo.setMimeType("image/*");
        msgInfo.setRead(true);
        ImagePiece piece = new ImagePiece(image, OfflineTaskDrawable.Mode.UPLOAD);
        message.addMessagePiece(piece);

        // 存储到数据库
        ChatManagerService.getMessageStorage().storeMessage(msgInfo);

        // 存储到队列
        IMessagePublishService.AbstractMessagePublishService.getDefaultService()
                .addMessage(msgInfo);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mAdapter.addMessage(msgInfo);
                // Scrolls to the newly added last item.
                mChatView.setSelection(mAdapter.getCount() - 1);
            }

        });
    }

    /**
     * Like processUri, but it first saves the Bitmap through ImageUtil and then uses the returned
     * Uri as the image source.
     */
    private void processBitmap(Bitmap bitmap) throws IOException {
        Uri uri = ImageUtil.saveBitmap(bitmap, this);

        TelvevexChatMessage message = new TelvevexChatMessage(peerJID);
        if (!isMucChat()) {
            message.setFrom(myJid);
        } else {
            message.setFrom(peerJID.concat("/").concat(StringUtils.parseName(myJid)));
        }
        message.setType(!isMucChat() ? Message.Type.chat : Message.Type.groupchat);
        message.setBody("");
        if (mChat != null) {
            message.setThread(mChat.getThreadID());
        }
        message.setUserId(mUser.getUserId());

        Image image = new Image();
        image.setSource(uri.toString());

        // 调整图片大小
        ImageUtil.adjustImageSize(this, image);

        final MessageInfo msgInfo = new MessageInfo(message, false);
        msgInfo.setMimeType("image/*");
        msgInfo.setRead(true);
        ImagePiece piece = new ImagePiece(image, OfflineTaskDrawable.Mode.UPLOAD);
        message.addMessagePiece(piece);

        // 存储到数据库
        ChatManagerService.getMessageStorage().storeMessage(msgInfo);

        // 存储到队列
        IMessagePublishService.AbstractMessagePublishService.getDefaultService()
                .addMessage(msgInfo);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mAdapter.addMessage(msgInfo);
                mChatView.setSelection(mAdapter.getCount() - 1);
            }

        });
    }

    /**
     * Posts to the UI thread so the worker-thread image code can report errors.
     */
    private final void toastMessage(final String message) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                UiUtil.toastMsg(AbstractChatUI.this, message);
            }

        });
    }

    private void send() {
        // Only zero length is rejected, so whitespace-only text is sent.
        if (mMessageEditor.getText().toString().length() != 0) {
            sendMessage(mMessageEditor.getText().toString());
        } else {
            ToastUtil.toast(this, "不能发送空消息");
        }
    }

    /**
     * Text messages carry the raw content plus one TextPiece. The sender is always myJid; thread
     * and type are left to prepareForMessage in the subclass.
     */
    protected void sendMessage(String messageContent) {
        TelvevexChatMessage message = new TelvevexChatMessage(peerJID);
        message.setFrom(myJid);
        message.setUserId(mUser.getUserId());
        message.setRawContent(messageContent);
        TextPiece piece = new TextPiece(messageContent);
        message.addMessagePiece(piece);
        sendMessage(message);
    }

    /**
     * The message is shown at once, then marked read and typed, prepared by the subclass, stored,
     * queued and finally handed to the chat service. The GROUP_CHAT comparison tells the service
     * how to send it.
     */
    protected void sendMessage(TelvevexChatMessage message) {
        MessageInfo msgInfo = new MessageInfo(message, false);
        // 发送时首先添加到聊天窗口
        mAdapter.addMessage(msgInfo);
        msgInfo.setRead(true);
        msgInfo.setMessageType(getMessageType());

        prepareForMessage(message);

        // 存储到数据库
        ChatManagerService.getMessageStorage().storeMessage(msgInfo);

        // 存储到队列
        IMessagePublishService.AbstractMessagePublishService.getDefaultService()
                .addMessage(msgInfo);

        mChatService.sendChatMessage(msgInfo,
                MessageType.GROUP_CHAT == getMessageType());

        // The editor is cleared only after the send call returns; the cleared text also turns the
        // send button grey again.
        mMessageEditor.setText(null);
        mChatView.setSelection(mAdapter.getCount() - 1);
    }

    protected abstract void prepareForMessage(TelvevexChatMessage message);

    /**
     * If another load is running, this call does nothing. Each page asks for up to 10 messages
     * older than boundaryDate.
     */
    private void loadHistoricalMessages() {
        if (mHistoricalMsgSignal.tryAcquire()) {
            new AsyncTask<Void, Void, List<MessageInfo>>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Runs on the UI thread before the background work, so reading the adapter's
                    // first item is done where the adapter lives.
                    MessageInfo firstMsg = mAdapter.getFirstItem();
                    if (firstMsg != null) {
                        boundaryDate.setTime(firstMsg.getCreationDate()
                                .getTime());
                    }
                }

                @Override
                protected List<MessageInfo> doInBackground(Void... params) {
                    try {
                        return doLoadHistoricalMessages(myJid, peerJID, 10,
                                boundaryDate);
                    } finally {
                        // Both releases are guarded by the available-permit count. Normally the
                        // finally block returns the permit, and the check in onPostExecute then
                        // finds it already available.
                        if (mHistoricalMsgSignal.availablePermits() <= 0) {
                            mHistoricalMsgSignal.release();
                        }
                    }
                }

                @Override
                protected void onPostExecute(List<MessageInfo> result) {
                    super.onPostExecute(result);
                    if (mHistoricalMsgSignal.availablePermits() <= 0) {
                        mHistoricalMsgSignal.release();
                    }

                    // getAndSet clears the flag, so a later load that the user did not start won't
                    // stop the indicator.
                    if (isRefreshing.getAndSet(false)) {
                        mChatView.stopRefresh();
                    }

                    // Older messages go to the top of the list, and the selection moves to
                    // position 0 to show them.
                    if (result != null && !result.isEmpty()) {
                        mAdapter.addMessages(result);
                        mChatView.setSelection(0);
                    }
                }

            }.execute();
        }
    }

    /**
     * Called off the UI thread; it should return at most limit messages created before
     * boundaryDate.
     */
    protected abstract List<MessageInfo> doLoadHistoricalMessages(
            String myJid, String peerJid, int limit, Date boundaryDate);

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isDisp;
        // Only the key-down of back is consumed while the popup is open. That press closes the
        // popup instead of leaving the screen.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()
                && event.getAction() == KeyEvent.ACTION_DOWN
                && mGalleryOrCameraWindow.isShowing()) {
            mGalleryOrCameraWindow.dismiss();
            isDisp = true;
        } else {
            isDisp = super.dispatchKeyEvent(event);
        }
        return isDisp;
    }

    /**
     * Stored on each outgoing MessageInfo; GROUP_CHAT also switches how PrivateChatService sends
     * it.
     */
    protected abstract MessageType getMessageType();

    /**
     * Selects the sender address and packet type for image messages and turns off read-state
     * publishing.
     */
    protected abstract boolean isMucChat();
}
