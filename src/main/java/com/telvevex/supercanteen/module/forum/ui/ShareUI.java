/*
 * Shares a forum theme to the QZONE or WECHAT target and then records the share with the app
 * server, from a fragment that shows no view of its own. The popup built in onCreateView calls
 * shareToQzone or shareToWechat, and each starts a ShareTask. Its onPreExecute launches the
 * platform share through shareToTarget, and doInBackground blocks on a latch until a platform
 * listener fires. Only on success does it post sendShareRequest and block on a second latch for
 * the server reply. Both steps write into one ShareContext, which onPostExecute reads to call
 * ShareCallback; setForumTheme must be called before a share starts.
 */
package com.telvevex.supercanteen.module.forum.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.AppMetadata;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.ShareSDKUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.forum.domain.ForumTheme;
import com.telvevex.supercanteen.module.forum.domain.ShareForumThemeRequest;
import com.telvevex.supercanteen.module.forum.domain.ShareTarget;
import com.telvevex.supercanteen.module.forum.domain.ThemeMedia;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ShareUI extends Fragment{
    /**
     * Holds only the most recently started task; onDestroy cancels this one.
     */
    private ShareTask mShareTask;
    /**
     * Cached in onCreate so the popup code can reach the activity window; cleared to null at the
     * end of onDestroy.
     */
    private Activity mActivity;
    private ShareSDKUtil mShareUtil;
    private ForumTheme mTheme;
    private ShareCallback mShareCallback;
    private IUserService mUserService;
    
    /**
     * Built in onCreateView and null before that, so showSharePopup must not be called earlier.
     */
    private PopupWindow mShareTargetPopup;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity(); 
        // Both helpers take the activity as context, so they are created in onCreate, once the
        // fragment is attached.
        mShareUtil = new ShareSDKUtil(getActivity());
        mUserService = new UserServiceImpl(getActivity());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The popup is built here rather than in the constructor because it needs the activity and
        // resources; the empty placeholder View is returned because the fragment displays nothing
        // itself.
        initShareTargetWindow();
        return new View(inflater.getContext());
    }
    
    @Override
    public void onDestroy() {
        // Cancelling with interruption wakes a background thread blocked in await, so the task
        // stops waiting for a result.
        if (mShareTask != null) {
            mShareTask.cancel(true);
        }
        DialogUtil.dismissProgressDialogForTag(this);
        DialogUtil.clearDialogForTag(this);
        if (mShareTargetPopup != null && mShareTargetPopup.isShowing()) {
            mShareTargetPopup.dismiss();
        }
        super.onDestroy();
        // Cleared only after the popup is dismissed above, because the dismiss listener uses
        // mActivity to restore the window alpha.
        mActivity = null;
    }
    
    public void setForumTheme(ForumTheme theme) {
        mTheme = theme;
    }
    
    public ForumTheme getForumTheme() {
        return mTheme;
    }
    
    /**
     * Called from ShareTask.onPostExecute on the main thread; shareFailed receives the reason
     * stored in ShareContext, which is null when the flow ends without any step setting one.
     */
    public interface ShareCallback {
        void shareSuccess();
        
        void shareFailed(String reason);
    }
    
    public void setShareCallback(ShareCallback callback) {
        mShareCallback = callback;
    }
    
    public void shareToQzone() {
        // A new task is built on every call, since an AsyncTask can be executed only once.
        mShareTask = new ShareTask(this, ShareTarget.QZONE);
        mShareTask.execute();
    }
    
    public void shareToWechat() {
        mShareTask = new ShareTask(this, ShareTarget.WECHAT);
        mShareTask.execute();
    }
    
    /**
     * Runs on the main thread from ShareTask.onPreExecute. Whichever listener method the platform
     * calls writes the outcome into context and counts the latch down once, which unblocks
     * doInBackground.
     */
    private void shareToTarget(ShareTarget target, final ShareContext context, final CountDownLatch latch) {
        String shareContent; 
        // Truncates to at most 50 characters: an 80-character text becomes its first 50, while a
        // 30-character text is kept whole.
        if (mTheme.getContent().length() >= 50) {
            shareContent = mTheme.getContent().substring(0, 50);
        } else {
            shareContent = mTheme.getContent();
        }
        // An empty theme text is replaced by a fixed default message.
        if (TextUtils.isEmpty(shareContent)) {
            shareContent = "分享一条说说";
        }
        String shareUrl;
        List<ThemeMedia> mediaList = mTheme.getMediaList();
        // Without media a fixed image URL is used; otherwise the first media item's thumbnail is
        // resolved against the forum base URI.
        if (mediaList == null || mediaList.isEmpty()) {
            shareUrl = "http://www.shareimages.example/images/food.jpg";
        } else {
            shareUrl = UriUtil.formatUri(
                            AppMetadata.getApplicationMetaData("app_forum_baseuri"), 
                            mediaList.get(0).getThumbnail());
        }
        // The link sent is the app download address built from the metadata base URI; the last
        // string argument is passed empty.
        target.processShareRequest(
                mShareUtil, 
                getActivity(), 
                "分享一条消息", 
                AppMetadata.getApplicationMetaData("app_metadata_baseuri").concat("/update/android/student/downloadLastVer.action"), 
                shareContent, 
                shareUrl, 
                "", 
                new PlatformActionListener(){

                    @Override
                    public void onError(
                            Platform platform,
                            int action, 
                            Throwable throwable) {
                        context.mSuccess = false;
                        context.reason = "分享失败";
                        latch.countDown();
                    }

                    @Override
                    public void onComplete(
                            Platform platform,
                            int action, 
                            HashMap<String, Object> res) {
                        // A ret value of 0 counts as success, and any other value fails with the
                        // generic failure text. The cast assumes the map holds an Integer under
                        // the key ret.
                        int ret = (Integer) res.get("ret");
                        context.mSuccess = ret == 0;
                        if (ret != 0) {
                            context.reason = "分享失败";
                        }
                        latch.countDown();
                    }

                    @Override
                    public void onCancel(
                            Platform platform,
                            int action) {
                        context.mSuccess = false;
                        context.reason =  "分享被取消";
                        latch.countDown();
                    }
            
        });
    }
    
    /**
     * Reports a completed platform share to the server. It is reached through the handler from
     * doInBackground; each callback sets the outcome in context and counts the latch down, so the
     * background thread can finish.
     */
    final void sendShareRequest(
            final ShareTarget target, 
            final ShareContext context, 
            final CountDownLatch latch) {
        Context ctx = getActivity();
        // If the activity is gone, the latch is released at once with no request. mSuccess stays
        // false because doInBackground reset it, so the task reports failure.
        if (!UiUtil.isContextAvailable(ctx)) {
            latch.countDown();
            return;
        }
        ShareForumThemeRequest request = new ShareForumThemeRequest();
        request.setThemeId(mTheme.getThemeId());
        // Requires an active user; the request carries the theme id, the user id and the target.
        request.setUserId(mUserService.loadActiveUser().getUserId());
        request.setShareTarget(target);
        AbstractAsyncRequest<?, ?, Integer> requestHandle = new AbstractAsyncRequest<>(ctx, request);
        requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<Integer>() {

            @Override
            public void notifyPrimitiveResult(String requestUrl, Integer result) {
                context.mSuccess = true;
                latch.countDown();
            }

            @Override
            public void notifyError(int code, String desc) {
                context.mSuccess = false;
                context.reason = desc;
                latch.countDown();
            }

            @Override
            public void notifyTimeout() {
                context.mSuccess = false;
                context.reason = "请求超时";
                latch.countDown();
            }
            
        });
        // The handle is attached to the request and set to parse a primitive Integer reply before
        // sending. notifyPrimitiveResult treats any such reply as success, whatever its value.
        request.setRequestHandle(requestHandle);
        requestHandle.setParseType(AbstractAsyncRequest.ParseType.PRIMITIVE);
        request.sendRequest();
    }
    
    /**
     * Holds the outcome shared between the main-thread callbacks and the background thread. Each
     * writer calls countDown before the matching await returns, which orders the writes before the
     * reads.
     */
    static final class ShareContext {
        private boolean mSuccess;
        private String reason;
    }
    
    /**
     * Reaches the fragment only through a WeakReference and rechecks the activity at every stage,
     * so a destroyed fragment ends the flow without touching the UI.
     */
    static final class ShareTask extends AsyncTask<Void, Void, Void> {

        private Reference<ShareUI> mContextRef;
        /**
         * Released by the platform listener in shareToTarget, or on cancellation.
         */
        private CountDownLatch mShareLatch = new CountDownLatch(1);
        final ShareTarget mTarget;
        /**
         * Released by the server callbacks in sendShareRequest, or on cancellation.
         */
        CountDownLatch mSendShareRequestLatch = new CountDownLatch(1);
        ShareContext mShareContext = new ShareContext();

        private ShareTask(ShareUI context, ShareTarget target) {
            mContextRef = new WeakReference<>(context);
            mTarget = target;
        }

        @Override
        protected void onCancelled(Void result) {
            // Both overloads count down both latches so that any await on them returns after
            // cancellation; an extra countDown at zero has no effect.
            super.onCancelled(result);
            mShareLatch.countDown();
            mSendShareRequestLatch.countDown();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mShareLatch.countDown();
            mSendShareRequestLatch.countDown();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ShareUI shareUi = mContextRef.get();
            Context context = null;
            if (shareUi != null) {
                context =shareUi.getActivity();
            }
            // Cancelling here stops the flow before any platform share is started.
            if (!UiUtil.isContextAvailable(context)) {
                cancel(true);
                return;
            }
            shareUi.shareToTarget(
                    mTarget, 
                    mShareContext, 
                    mShareLatch);
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ShareUI shareUi = mContextRef.get();
            Context context = null;
            if (shareUi != null) {
                context =shareUi.getActivity();
            }
            // When the fragment or activity is gone, neither the dialog nor the callback is
            // touched.
            if (!UiUtil.isContextAvailable(context)) {
                return;
            }
            DialogUtil.dismissProgressDialogForTag(shareUi);
            if (shareUi.mShareCallback != null) {
                if (mShareContext.mSuccess) {
                    shareUi.mShareCallback.shareSuccess();
                } else {
                    shareUi.mShareCallback.shareFailed(mShareContext.reason);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Wait for the platform share to finish before reporting it to the server
                mShareLatch.await();
                final ShareUI shareUi = mContextRef.get();
                Context context = null;
                if (shareUi != null) {
                    context =shareUi.getActivity();
                }
                if (!UiUtil.isContextAvailable(context)) {
                    return null;
                }
                // A failed or cancelled platform share skips the server report, and onPostExecute
                // then passes on the stored reason.
                if (!mShareContext.mSuccess) {
                    return null;
                }
                // sendShareRequest is posted to the common handler rather than run on this
                // background thread.
                UiUtil.COMMON_HANDLER.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        shareUi.sendShareRequest(
                                mTarget,
                                mShareContext, 
                                mSendShareRequestLatch);
                    }
                });
                // Reset before waiting so that the result reflects only the server step. If the
                // latch is released without a server callback, for example when the activity is
                // gone, the share counts as failed.
                mShareContext.mSuccess = false;
                mSendShareRequestLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
            
        }
        
    }
    
    /**
     * Wires the two target buttons to start a share and close the popup, and the cancel button
     * only to close it.
     */
    private void initShareTargetWindow() {
        mShareTargetPopup = new PopupWindow(getActivity());
        mShareTargetPopup.setContentView(View.inflate(getActivity(), R.layout.share_target_popup, null));
        mShareTargetPopup.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
        mShareTargetPopup.getContentView().findViewById(R.id.share_to_qzone).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                shareToQzone();
                mShareTargetPopup.dismiss();
            }
        });
        mShareTargetPopup.getContentView().findViewById(R.id.share_to_wechat).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                shareToWechat();
                mShareTargetPopup.dismiss();
            }
        });
        mShareTargetPopup.getContentView().findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                    
            @Override
            public void onClick(View v) {
                mShareTargetPopup.dismiss();
            }
        });
        mShareTargetPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        mShareTargetPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mShareTargetPopup.setOutsideTouchable(true);
        // Restores the full window opacity that showSharePopup lowered.
        mShareTargetPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            
            @SuppressWarnings("deprecation")
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();
                params.alpha = 1.0f;
                mActivity.getWindow().setAttributes(params);
            }
        });
    }
    
    /**
     * Shows the popup at the bottom of the activity's container view and dims the whole window to
     * 0.6 alpha until the popup is dismissed.
     */
    public void showSharePopup() {
        mShareTargetPopup.setAnimationStyle(R.style.PopupAnimation);
        mShareTargetPopup.showAtLocation((View) mActivity.findViewById(R.id.container), Gravity.BOTTOM, 0, 0);
        @SuppressWarnings("deprecation")
        WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();
        params.alpha = 0.6f;
        mActivity.getWindow().setAttributes(params);
    }
}
