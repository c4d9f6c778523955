/*
 * Lets the user check for a newer build of the app and install it from an about screen. A click on
 * the update label posts a version check through UploadingUtil. The callback compares the server's
 * versionCode with the installed one and sends message 4401 to myHandler, which on the UI thread
 * either shows a toast or opens a confirm dialog. Confirming starts an AsyncTask that streams the
 * package into the app's files folder under a progress dialog. install then checks the file's
 * package name and signatures against the installed app before handing it to the system installer.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.entity.BaseEntity;
import com.telvevex.supercanteen.entity.VersionInfoEntity;
import com.telvevex.supercanteen.module.order.service.UploadingUtil;
import com.telvevex.supercanteen.widget.dialog.CommonDialog;
import com.telvevex.supercanteen.widget.dialog.DownloadProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class CarryTaskAboutUsUI extends BaseActivity {

    private static final String TAG = "----CarryTaskAboutUsUI";

    /**
     * Installed versionCode, read once in initView; it is 0 if the package lookup fails, and is
     * the value both compared with the server and shown in the dialog text.
     */
    private int nativeVersionCode = 0;

    /**
     * Server version details carried in by message 4401; set only on the update path, just before
     * doNewVersionUpdate reads it.
     */
    private VersionInfoEntity.VersionInfo versionInfo;
    private DownloadProgressDialog mProgressDialog;
    /**
     * Target file for the download, resolved lazily from APKNAME so that downFile and install
     * agree on one path.
     */
    private File mUpgradeFile;
    private AsyncTask<Void, Integer, Boolean> mDownloadTask;
    /**
     * True while the update confirm dialog is open; the update click is ignored while it is set,
     * and every way of closing the dialog resets it.
     */
    private boolean mCheckUpgradeDialogExists;
    /**
     * Same name is passed to getFileStreamPath and openFileOutput, so the checked File and the
     * written stream point at one file in the app's files folder.
     */
    private final String APKNAME = "supercanteen.apk";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.carry_task_about_us);
        initView();
    }

    @Override
    protected void onDestroy() {
        // Teardown clears the check lock, drops any queued 4401 so no dialog is built for a dead
        // activity, and stops a running download.
        SemaphoreUtil.clearThreadLock();
        myHandler.removeMessages(4401);
        if (mDownloadTask != null) {
            mDownloadTask.cancel(true);
        }
        super.onDestroy();
    }

    private void initView() {
        mProgressDialog = new DownloadProgressDialog(this);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(true);
        // Cancelling the progress dialog by back press or an outside touch cancels the task;
        // doInBackground then sees isCancelled() on its next chunk and returns false, so nothing
        // is installed.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (mDownloadTask != null) {
                    mDownloadTask.cancel(true);
                }
            }
        });
        TextView mTextView_updata = (TextView) this.findViewById(R.id.updata);
        TextView mTextView_license = (TextView) this.findViewById(R.id.license);
        TextView mTextView_version = (TextView) this.findViewById(R.id.version);

        try {
            nativeVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            nativeVersionCode = 0;
        }
        // Shows the numeric versionCode, not versionName, after the app title.
        mTextView_version.setText("欢乐食堂 V" + nativeVersionCode);

        mTextView_license.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtil.launchRegisterProtocalUI(CarryTaskAboutUsUI.this);
            }
        });
        mTextView_updata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check runs only when SemaphoreUtil.tryThreadLock() returns true and no
                // upgrade dialog is open; all four UploadingUtil callbacks below call
                // releaseIfNecessaryForThreadLock.
                if (SemaphoreUtil.tryThreadLock() && !mCheckUpgradeDialogExists) {
                    // 检测是否有新版本
                    compareVerNumber(getApplicationContext(), nativeVersionCode);
                }
            }
        });
    }

    // 检查新版本
    private void compareVerNumber(Context applicationContext, final int nativeVerCode) {
        BaseEntity baseEntity = new BaseEntity();
        UploadingUtil.ReturnDataListener myReturnData = new UploadingUtil.ReturnDataListener() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Any parse or null-result problem lands in the catch, which shows a toast
                    // instead of sending a message; the lock is released after the try either way.
                    VersionInfoEntity myVersionInfo = new Gson().fromJson(response.toString(), VersionInfoEntity.class);
                    Message message = myHandler.obtainMessage();
                    int NetVersionCode = myVersionInfo.getResult().getVersionCode();
                    // arg1 is 1 only when the two codes are equal, so any other server code opens
                    // the update dialog; e.g. installed 12 and server 13 give arg1 0.
                    message.arg1 = NetVersionCode == nativeVerCode ? 1 : 0;
                    message.obj = myVersionInfo.getResult();
                    message.what = 4401;
                    myHandler.sendMessage(message);
                } catch (Exception e) {
                    ToastUtil.toast(getApplicationContext(), "暂无版本信息");
                }
                SemaphoreUtil.releaseIfNecessaryForThreadLock();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                SemaphoreUtil.releaseIfNecessaryForThreadLock();
                ToastUtil.toast(getApplicationContext(), "检测更新失败...");
            }

            @Override
            public void onSuccess() {
                SemaphoreUtil.releaseIfNecessaryForThreadLock();
            }

            @Override
            public void onFailure() {
                SemaphoreUtil.releaseIfNecessaryForThreadLock();
            }
        };
        UploadingUtil httpUtil = new UploadingUtil(getApplicationContext());
        // UploadingUtil resolves the relative action path; the result arrives through
        // myReturnData.
        httpUtil.uploading("/update/android/student/checkLastVer.action", baseEntity, myReturnData);
    }

    // 获得当前APP 的versionCode
    public static int getVerCode(Context context) {
        // -1 is returned when the package lookup fails, unlike initView, which falls back to 0.
        int verCode = -1;
        try {
            verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return verCode;
    }

    // 获得当前APP 的versionName
    public static String getVerName(Context context) {
        // An empty string is returned when the package lookup fails.
        String verName = "";
        try {
            verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

        return verName;
    }

    /**
     * Built on the thread that creates the activity, the main thread, so handleMessage runs there
     * and can show toasts and dialogs for the network callback.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4401:
                    if (msg.arg1 == 1) {
                        ToastUtil.toast(CarryTaskAboutUsUI.this.getApplicationContext(), "您现在是最新版本！！");
                    } else {
                        versionInfo = (VersionInfoEntity.VersionInfo) msg.obj;
                        doNewVersionUpdate();
                    }
                    break;
            }

        }
    };

    private void doNewVersionUpdate() {
        // Bails out before building a dialog when UiUtil.isContextAvailable rejects this activity.
        if (!UiUtil.isContextAvailable(this)) {
            return;
        }
        // Set before the dialog exists, so a click arriving during setup is already blocked.
        mCheckUpgradeDialogExists = true;
        versionInfo.getVersionCode();
        StringBuffer sb = new StringBuffer();
        sb.append("当前版本:");
        sb.append(nativeVersionCode);
        sb.append(", 发现新版本更新于:");
        sb.append(versionInfo.getUpdate());
        sb.append(", 是否更新?");
        // The sure and cancel handlers and the dismiss listener all reset
        // mCheckUpgradeDialogExists, so the flag clears however the dialog closes.
        final Dialog dialog = new CommonDialog(this);
        dialog.setContentView(R.layout.common_sure_cancel_dialog);
        TextView message = (TextView) dialog.findViewById(R.id.message);
        message.setText(sb.toString());
        dialog.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                downFile(UriUtil.formatUri("/update/android/student/downloadLastVer.action"));
                dialog.dismiss();
                mCheckUpgradeDialogExists = false;
            }
        });
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCheckUpgradeDialogExists = false;
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mCheckUpgradeDialogExists = false;
            }
        });
        TextView update = (TextView) dialog.findViewById(R.id.sure);
        update.setText("软件更新");
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
        cancel.setText("暂不更新");
        dialog.show();
    }

    // 从服务器上下载新的APP
    void downFile(final String urlString) {
        // Cancels an earlier task first so that at most one task started here writes the shared
        // file.
        if (mDownloadTask != null) {
            mDownloadTask.cancel(true);
        }
        mDownloadTask = new AsyncTask<Void, Integer, Boolean>() {
            protected void onProgressUpdate(Integer... values) {
                mProgressDialog.setProgress(values[0]);
            }

            protected void onPreExecute() {
                super.onPreExecute();
                // Progress is reset to 0 before show so a reopened dialog does not start at the
                // previous run's value.
                mProgressDialog.setProgress(0);
                mProgressDialog.show();
                mProgressDialog.setMessage("正在下载...");
            }

            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                mProgressDialog.dismiss();
                // Installs only after a complete, uncancelled download.
                if (result && !isCancelled()) {
                    install();
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                FileOutputStream fos = null;
                try {

                    BasicHttpParams httpParams = new BasicHttpParams();
                    String url = urlString;
                    // Both the connect and the read timeouts are 3000 ms, so a stall of three
                    // seconds between reads fails the download as an IOException.
                    HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                    HttpConnectionParams.setSoTimeout(httpParams, 3000);
                    HttpClient client = new DefaultHttpClient(httpParams);
                    String uri = UriUtil.formatUri(url);
                    HttpGet get = new HttpGet(uri);
                    HttpResponse response = client.execute(get);
                    HttpEntity entity = response.getEntity();
                    entity.getContentLength();
                    InputStream is = entity.getContent();
                    if (is != null) {
                        // The app's own files folder: other apps may read the package, for the
                        // installer, but only this app can write it.
                        if (mUpgradeFile == null) {
                            mUpgradeFile = getFileStreamPath(APKNAME);
                        }
                        if (!mUpgradeFile.exists()) {
                            mUpgradeFile.createNewFile();
                        }
                        // openFileOutput without MODE_APPEND truncates the file, so a new download
                        // replaces any earlier package rather than appending to it.
                        fos = openFileOutput(APKNAME, Context.MODE_WORLD_READABLE);
                        byte[] buf = new byte[1024];
                        int ch = -1, count = 0;
                        while ((ch = is.read(buf)) != -1) {
                            fos.write(buf, 0, ch);
                            count += ch;
                            if (isCancelled()) {
                                return false;
                            }
                            // Percent is bytes so far over the declared length; e.g. 524288 of
                            // 2097152 bytes gives 25.
                            publishProgress((int) (count * 100.0F / entity.getContentLength()));
                        }
                        // Forces the bar to 100 once the stream ends, whatever the last rounded
                        // percentage was.
                        publishProgress(100);
                    }
                    fos.flush();
                } catch (ClientProtocolException e) {
                    // Both error paths show a toast and return false, so onPostExecute only
                    // dismisses the dialog.
                    ToastUtil.toast(getApplicationContext(), "下载出错...");
                    e.printStackTrace();
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    ToastUtil.toast(getApplicationContext(), "保存文件出错...");
                    return false;
                } finally {
                    if (fos != null) {
                        try {
                            // The stream is closed on every path, including cancellation and
                            // errors; a close failure is ignored.
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
                return true;
            }
        };
        mDownloadTask.execute();
    }

    // 安装新版本
    private void install() {
        // Rebuilds the fixed download path if no download ran in this instance.
        if (mUpgradeFile == null) {
            mUpgradeFile = getFileStreamPath(APKNAME);
        }
        // A file that is missing, unparsable, from another package or differently signed is
        // deleted and not installed.
        if (!matchesInstalledPackage(mUpgradeFile)) {
            if (mUpgradeFile != null) {
                mUpgradeFile.delete();
            }
            ToastUtil.toast(getApplicationContext(), "安装包校验失败...");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // ACTION_VIEW with the package-archive MIME type hands the file to the system installer.
        intent.setDataAndType(Uri.fromFile(mUpgradeFile), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    // 校验安装包的包名与签名是否与当前APP一致
    private boolean matchesInstalledPackage(File apk) {
        // A missing file fails at once, before PackageManager is asked to parse it.
        if (apk == null || !apk.exists()) {
            return false;
        }
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !getPackageName().equals(archive.packageName)
                || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Signatures are compared as sets, so order and duplicates do not matter; installed
            // {A} matches archive {A}, but archive {A, B} fails.
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
