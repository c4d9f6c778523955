/*
 * Shows a QR code for either an order or a task. onCreate reads the type and ids from the intent,
 * and initView starts ShowQRCodeTask, which builds a text payload and encodes it in the
 * background. On the UI thread the task then hides the loading view and shows the bitmap, or a
 * toast if encoding failed. The task reaches the activity only through a weak reference and checks
 * that it is still usable before touching its views.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.utils.QRCodeUtil;
import com.telvevex.supercanteen.common.utils.SystemTintManagerHelper;
import com.telvevex.supercanteen.common.utils.UiUtil;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * 显示二维码
 * 
 */
public class QRCodeUI extends Activity {

    private ImageView mQrcodeImage;

    private SystemTintManagerHelper mTintManagerHelper;

    /**
     * 二维码类型，0为订单二维码，其他为任务二维码
     */
    private int mType;
    
    private String mOrderId;
    
    private String mTaskId;
    
    private String mUserId;

    private View mLoadingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android requires window features to be
        // requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        ((SuperCanteenApplication)getApplication()).getActivityManagerStack().addToStack(this);
        /* 系统着色标题栏 */
        mTintManagerHelper = new SystemTintManagerHelper(this);
        mTintManagerHelper.setTintColor(getResources().getColor(R.color.dark_orange_red));

        // Missing extras give type 0, the order code, and null ids.
        mType = getIntent().getIntExtra("type", 0);
        mUserId = getIntent().getStringExtra("userId");
        mOrderId = getIntent().getStringExtra("orderId");
        mTaskId = getIntent().getStringExtra("taskId");
        
        setContentView(R.layout.qrcode_layout);

        initView();
    }

    @Override
    public void finish() {
        // Sets the left-to-right transition before super.finish; the dismiss button also closes
        // through this method.
        overridePendingTransition(R.anim.left2right_enter_anim, R.anim.left2right_exit_anim);
        super.finish();
    }

    private void initView() {
        mQrcodeImage = (ImageView) findViewById(R.id.qrcode_image);
        mLoadingLayout = findViewById(R.id.view_loading);
        findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The task is neither kept nor cancelled; its weak reference lets it finish after the
        // activity is gone without keeping the activity alive.
        new ShowQRCodeTask(this, mType, mUserId, mOrderId, mTaskId).execute();
    }

    /**
     * Static, so it holds no implicit reference to the activity and reaches it only through
     * mContextRef.
     */
    private final static class ShowQRCodeTask extends AsyncTask<Void, Void, Bitmap> {

        private Reference<QRCodeUI> mContextRef;
        
        private int mType;
        
        private String mUserId;
        
        private String mOrderId;
        
        private String mTaskId;

        private ShowQRCodeTask(QRCodeUI context, int type, String userId, String orderId, String taskId) {
            mContextRef = new WeakReference<QRCodeUI>(context);
            mType = type;
            mUserId = userId;
            mOrderId = orderId;
            mTaskId = taskId;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(Bitmap result) {
            // Skips all UI work unless UiUtil.isContextAvailable accepts the referenced activity,
            // which may already have been collected.
            QRCodeUI context = mContextRef.get();
            if (UiUtil.isContextAvailable(context)) {
                context.mLoadingLayout.setVisibility(View.GONE);

                if (result != null) {
                    context.mQrcodeImage.setImageBitmap(result);
                } else {
                    Toast.makeText(context, "生成二维码失败", Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap result = null;
            try {
                String content;
                // Type 0 encodes the order id and any other type the task id; for example, userId
                // u1 and orderId o9 give confirm:type=0,userId=u1,orderId=o9, and a null id is
                // written as the text null.
                if (mType == 0) {
                    content = String.format("confirm:type=0,userId=%s,orderId=%s", mUserId, mOrderId);
                } else {
                    content = String.format("confirm:type=1,userId=%s,taskId=%s", mUserId, mTaskId);
                }
                result = QRCodeUtil.createQRCode(content);
            } catch (WriterException e) {
                e.printStackTrace();
            }
            return result;
        }
    }
}
