/*
 * Application subclass that prepares process-wide state in onCreate, in a fixed order. It
 * publishes itself as a static singleton, creates the activity stack and installs the crash
 * handler. It then records device and version details into Config and hands the application
 * context to the location, metadata and disk helpers. Next it configures the image loader, sets up
 * push callbacks in the main process only and forces many message, view and chat classes to load.
 * Last, it starts the crash-log upload service and, when a user is active, the contact-sync
 * service. getDaoMaster opens the database lazily on first use.
 */
package com.telvevex.supercanteen.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.database.DaoMaster;
import com.telvevex.supercanteen.common.CrashHandler;
import com.telvevex.supercanteen.common.gis.service.GpsLocationService;
import com.telvevex.supercanteen.common.utils.LocalDiskManager;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.message.service.impl.CarryTaskMessageHandler;
import com.telvevex.supercanteen.module.message.service.impl.MerchantMessageHandler;
import com.telvevex.supercanteen.module.message.service.impl.NoticeMessageHandler;
import com.telvevex.supercanteen.module.message.service.impl.OrderTaskMessageHandler;
import com.telvevex.supercanteen.module.message.service.impl.ShareMessageHandler;
import com.telvevex.supercanteen.module.message.service.impl.UserInfoMessageHandler;
import com.telvevex.supercanteen.module.order.adapter.AlreadyColloredDishItemViewResolver;
import com.telvevex.supercanteen.module.order.adapter.GrabbedItemViewResolver;
import com.telvevex.supercanteen.module.order.adapter.NotCollorDishItemViewResolver;
import com.telvevex.supercanteen.module.order.adapter.NotGrabbedItemViewResolver;
import com.telvevex.supercanteen.module.order.adapter.NotPayedDishItemViewResolver;
import com.telvevex.supercanteen.module.order.adapter.RefundDishItemViewResolver;
import com.telvevex.supercanteen.module.order.service.impl.AlipayPayService;
import com.telvevex.supercanteen.module.order.service.impl.BalancePayService;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.xmpp.adapter.ChatMessageEntryViewBinder;
import com.telvevex.supercanteen.module.xmpp.adapter.LocalUserViewBinder;
import com.telvevex.supercanteen.module.xmpp.adapter.PeerUserViewBinder;
import com.telvevex.supercanteen.module.xmpp.service.RosterManager2;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.L;
import com.tencent.android.tpush.XGNotifaction;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.XGPushNotifactionCallback;

import org.jivesoftware.smackx.ping.PingManager;

public class SuperCanteenApplication extends Application {

    private static SuperCanteenApplication sApplication;

    private ActivityManagerStack mActivityStack;

    private DaoMaster mDaoMaster;

    @Override
    public void onCreate() {

        super.onCreate();
        // Set first because later steps, such as LocalDiskManager.initContext(getApplication()),
        // read the singleton back through getApplication().
        sApplication = this;
        mActivityStack = new ActivityManagerStack();
        // Turns off Universal Image Loader's own logging.
        L.disableLogging();
        CrashHandler.getInstance().init(getApplicationContext());
        initDeviceInfo();
        GpsLocationService.initContext(getApplicationContext());
        AppMetadata.init(getApplicationContext());
        LocalDiskManager.initContext(getApplication());
        initImageLoader(getApplicationContext());
        // The application class is created in every process of the app, so push setup is limited
        // to the main one.
        if (UiUtil.isMainProcess(getApplicationContext())) {
            initXGPushService();
        }

        // Creating one throwaway instance of each class reflectively runs its static initializer
        // and constructor at startup. The first exception jumps to the catches, so every load
        // after the failing one is skipped and the error is only printed.
        try {
            NotCollorDishItemViewResolver.class.newInstance();
            NotPayedDishItemViewResolver.class.newInstance();
            AlreadyColloredDishItemViewResolver.class.newInstance();
            RefundDishItemViewResolver.class.newInstance();
            NotGrabbedItemViewResolver.class.newInstance();
            GrabbedItemViewResolver.class.newInstance();
            AlipayPayService.class.newInstance();
            BalancePayService.class.newInstance();
            OrderTaskMessageHandler.class.newInstance();
            CarryTaskMessageHandler.class.newInstance();
            MerchantMessageHandler.class.newInstance();
            ShareMessageHandler.class.newInstance();
            UserInfoMessageHandler.class.newInstance();
            NoticeMessageHandler.class.newInstance();
            RosterManager2.RosterMessageHandler.class.newInstance();

            LocalUserViewBinder.class.newInstance();
            PeerUserViewBinder.class.newInstance();
            ChatMessageEntryViewBinder.class.newInstance();
            // Sets Smack's default ping interval before the chat and ping classes below are
            // initialized.
            PingManager.setDefaultPingInterval(1200);
            
            // Class.forName with initialize=true runs each class's static initializer now, without
            // creating an instance.
            Class.forName("com.telvevex.supercanteen.module.xmpp.service.PrivacyManager", true, Thread.currentThread().getContextClassLoader());
            Class.forName("com.telvevex.supercanteen.module.xmpp.message.MessageSendingManager", true, Thread.currentThread().getContextClassLoader());
            Class.forName("com.telvevex.supercanteen.module.xmpp.ChatManagerService", true, Thread.currentThread().getContextClassLoader());
            Class.forName("com.telvevex.supercanteen.module.xmpp.service.RosterManager", true, Thread.currentThread().getContextClassLoader());
            Class.forName("com.telvevex.supercanteen.module.xmpp.vcard.VCardSyncHelper", true, Thread.currentThread().getContextClassLoader());
            Class.forName("com.telvevex.supercanteen.module.xmpp.vcard.VCardHelper", true, Thread.currentThread().getContextClassLoader());
            Class.forName("com.telvevex.supercanteen.module.xmpp.service.UserSearchService", true, Thread.currentThread().getContextClassLoader());
            Class.forName("org.jivesoftware.smackx.ping.PingManager", true, Thread.currentThread().getContextClassLoader());
            Class.forName("com.telvevex.supercanteen.module.xmpp.TelvevexReconnectionManager", true, Thread.currentThread().getContextClassLoader());
            Class.forName("com.telvevex.supercanteen.module.xmpp.service.RosterManager", true, Thread.currentThread().getContextClassLoader());
            Class.forName("com.telvevex.supercanteen.module.xmpp.ReschedulePingManager", true, Thread.currentThread().getContextClassLoader());
            Class.forName("android.os.AsyncTask", true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // The explicit action plus setPackage makes the intent resolve only to a service inside
        // this app.
        Intent intent = new Intent();
        intent.setAction("com.telvevex.supercanteen.action.crashlog.upload");
        intent.setPackage(getPackageName());
        startService(intent);

        UserServiceImpl userService = new UserServiceImpl(this);
        // Contact sync starts only when a stored active user exists, and that user's id is passed
        // as the "userId" extra.
        User actUser = userService.loadActiveUser();
        if (actUser != null) {
            Intent intent2 = new Intent();
            intent2.setAction("com.telvevex.android.intent.action.sync_contact");
            intent2.setPackage(getPackageName());
            intent2.putExtra("userId", actUser.getUserId());
            startService(intent2);
        }
    }

    public static SuperCanteenApplication getApplication() {

        return sApplication;
    }

    public ActivityManagerStack getActivityManagerStack() {

        return mActivityStack;
    }

    /**
     * Lazily creates one DaoMaster over a writable "mootop_db.db" on the first call and returns
     * the same instance afterwards; the check is not synchronized.
     */
    public DaoMaster getDaoMaster() {

        if (mDaoMaster == null) {
            DaoMaster.OpenHelper helper = new DaoMaster.DevOpenHelper(getApplicationContext(), "mootop_db.db", null);
            mDaoMaster = new DaoMaster(helper.getWritableDatabase());
        }

        return mDaoMaster;
    }

    /**
     * Installs the push notification callback on XGPushManager; onCreate calls this only in the
     * main process.
     */
    private void initXGPushService() {

        XGPushManager.setNotifactionCallback(new XGPushNotifactionCallback() {

            @Override
            public void handleNotify(XGNotifaction xGNotifaction) {

                String title = xGNotifaction.getTitle();
                String content = xGNotifaction.getContent();
                String custom_content = xGNotifaction.getCustomContent();
            }
        });
    }

    /**
     * Records version and device details into Config. A single catch-all wraps the body, so any
     * failure skips every step after it, including the MAC lookup.
     */
    private void initDeviceInfo() {

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Config.setLocalVersionCode(packageInfo.versionCode);
            // The server version code starts equal to the local one.
            Config.setServerVersionCode(packageInfo.versionCode);
            Config.setLocalVersionName(packageInfo.versionName);
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Builds model_release_sdk_widthxheight: model "Pixel 3-a" becomes "Pixel_3a", so with
            // release "9", SDK 28 and a 1080x2160 display the name is "Pixel_3a_9_28_1080x2160".
            // The configured locale controls how the numbers are formatted.
            String deviceName = String.format(getResources().getConfiguration().locale, "%1$s_%2$s_%3$d_%4$dx%5$d", Build.MODEL
                    .replace(" ", "_").replace("-", ""), Build.VERSION.RELEASE, Build.VERSION.SDK_INT, display.getWidth(), display.getHeight());
            Config.setDeviceName(deviceName);
            LocalDiskManager diskmanager = LocalDiskManager.getInstance();
            // The external directory tree is created only when the card is mounted; otherwise the
            // user only sees a short toast.
            if (diskmanager.isSDCardMounted()) {
                diskmanager.createExternalDir("temp");
                diskmanager.createExternalDir("log");
                diskmanager.createExternalDir("log/crash");
                diskmanager.createExternalDir("data/backup");
                diskmanager.createExternalDir("data/upgrade");
                diskmanager.createExternalDir("cache/image");
                diskmanager.createExternalDir("cache/data");
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.sdcard_unmounted), Toast.LENGTH_SHORT).show();
            }
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String mac = wifiInfo.getMacAddress();
            Config.setDeviceMac(mac);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Configures the shared ImageLoader once for the process.
     */
    private static void initImageLoader(Context context){
        
        // Priority NORM_PRIORITY-2 is 3, which keeps loader threads below normal. Only one size of
        // each image is kept in memory, and memory-cached bitmaps are capped at two thirds of the
        // screen, for example 720x1280 on a 1080x1920 display. Disk-cache files get MD5 names, and
        // LIFO serves the most recently requested images first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheExtraOptions(context.getResources().getDisplayMetrics().widthPixels * 2 / 3, context.getResources().getDisplayMetrics().heightPixels * 2 / 3)
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(config);
    }
}
