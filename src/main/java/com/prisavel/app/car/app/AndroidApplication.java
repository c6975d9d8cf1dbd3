/*
 * Sets up the whole app process when Android creates it: the local database tables, the share,
 * map, push, analytics and image-loading libraries, and a registry of service objects keyed by
 * their interface class. Two API invokers are built from assets/api.properties. One serves the
 * main backend and the other the CRM backend, and each is wrapped in a dynamic proxy whose
 * ApiInvocationGuard sends the user back to Main3Activity when a call reports a kick-out. Static
 * fields hold the instance and its context, so other code can reach getService and the push-alias
 * helpers. Those helpers only work after onCreate has run.
 */
package com.prisavel.app.car.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.prisavel.app.car.Const;
import com.prisavel.app.car.api.ApiInvocationGuard;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.api.ApiInvokerImpl;
import com.prisavel.app.car.api.ApiInvokerImplWithFrom;
import com.prisavel.app.car.connection.HTTPLongConnectionUtil;
import com.prisavel.app.car.db.DataBaseHelperUtil;
import com.prisavel.app.car.db.DatabaseTable;
import com.prisavel.app.car.db.table.AreaInfoTable;
import com.prisavel.app.car.db.table.BindApplyTable;
import com.prisavel.app.car.db.table.DiagnoseTable;
import com.prisavel.app.car.db.table.FaultInfoTable;
import com.prisavel.app.car.db.table.FaultTable;
import com.prisavel.app.car.db.table.MessageInfoTable;
import com.prisavel.app.car.db.table.MsgInfoTable;
import com.prisavel.app.car.db.table.NewsIndexTable;
import com.prisavel.app.car.db.table.NewsTable;
import com.prisavel.app.car.db.table.ServerMsgTable;
import com.prisavel.app.car.obd.ObdService;
import com.prisavel.app.car.obd.ObdServiceImpl;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CacheService;
import com.prisavel.app.car.service.CarDriveReportService;
import com.prisavel.app.car.service.CarLocationService;
import com.prisavel.app.car.service.CarMaintainService;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.service.ChangeService;
import com.prisavel.app.car.service.CustomerChatAboutService;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.service.DiagnoseService;
import com.prisavel.app.car.service.GetMsgDetailsService;
import com.prisavel.app.car.service.HistoryMessageService;
import com.prisavel.app.car.service.LeaveMsgService;
import com.prisavel.app.car.service.LocationService;
import com.prisavel.app.car.service.LongConnectionService;
import com.prisavel.app.car.service.MaintenanceService;
import com.prisavel.app.car.service.NewsService;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.service.OfficialAccountService;
import com.prisavel.app.car.service.OrderService;
import com.prisavel.app.car.service.PayService;
import com.prisavel.app.car.service.ProductService;
import com.prisavel.app.car.service.ServiceChatAboutService;
import com.prisavel.app.car.service.ServiceLoginCRMService;
import com.prisavel.app.car.service.ServiceNotRegisterError;
import com.prisavel.app.car.service.ServingStationService;
import com.prisavel.app.car.service.SharingService;
import com.prisavel.app.car.service.SystemMsgService;
import com.prisavel.app.car.service.ViolationQueryService;
import com.prisavel.app.car.service.WeatherQueryManageService;
import com.prisavel.app.car.service.impl.AMapLocationServiceImpl;
import com.prisavel.app.car.service.impl.AccountServiceImpl;
import com.prisavel.app.car.service.impl.CacheServiceImpl;
import com.prisavel.app.car.service.impl.CarDriveReportServiceImpl;
import com.prisavel.app.car.service.impl.CarLocationServiceImpl;
import com.prisavel.app.car.service.impl.CarMaintainServiceImpl;
import com.prisavel.app.car.service.impl.CarManagerServiceImpl;
import com.prisavel.app.car.service.impl.ChangeServiceImpl;
import com.prisavel.app.car.service.impl.CustomerChatAboutServiceImpl;
import com.prisavel.app.car.service.impl.DataServiceImpl;
import com.prisavel.app.car.service.impl.DiagnoseServiceImpl;
import com.prisavel.app.car.service.impl.GetMsgDetailsServiceImpl;
import com.prisavel.app.car.service.impl.HistoryMessageServiceImpl;
import com.prisavel.app.car.service.impl.LeaveMsgServiceImpl;
import com.prisavel.app.car.service.impl.MaintenanceServiceImpl;
import com.prisavel.app.car.service.impl.NewsServiceImpl;
import com.prisavel.app.car.service.impl.NotificationServiceImpl;
import com.prisavel.app.car.service.impl.OfficialAccountServiceImpl;
import com.prisavel.app.car.service.impl.OrderServiceImpl;
import com.prisavel.app.car.service.impl.PayServiceImpl;
import com.prisavel.app.car.service.impl.ProductServiceImpl;
import com.prisavel.app.car.service.impl.ServiceChatAboutServiceImpl;
import com.prisavel.app.car.service.impl.ServiceLoginCRMServiceImpl;
import com.prisavel.app.car.service.impl.ServingStationServiceImpl;
import com.prisavel.app.car.service.impl.SystemSharingServiceImpl;
import com.prisavel.app.car.service.impl.ViolationQueryServiceImpl;
import com.prisavel.app.car.service.impl.WeatherQueryManageServiceImpl;
import com.prisavel.app.car.service.mock.DelayedInvocationHandler;
import com.prisavel.app.car.xmpp.XmppService;
import com.prisavel.app.car.xmpp.XmppServiceImpl;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Process-wide Application subclass; the framework creates one instance and calls
 * attachBaseContext before onCreate.
 */
public class AndroidApplication extends Application {
    /**
     * Handler() binds to the Looper of the thread that initializes this class, which for an
     * Application is the main thread, so kick-out runnables posted here run on the UI thread.
     */
    private static Handler handler = new Handler();
    /**
     * Bound explicitly to the main looper, so the push-alias calls below run there whichever
     * thread calls the static helpers.
     */
    private static Handler handlerMain = new Handler(Looper.getMainLooper());
    /**
     * Assigned at the start of onCreate; stays null until then, so the static accessors must not
     * be used earlier.
     */
    private static AndroidApplication sApp;
    /**
     * Maps an interface class to the single implementation registered for it; filled once in
     * servicesInit and null before that.
     */
    private HashMap<Class<?>, Object> serviceInst;
    HandlerThread localHandlerThread;
    private static Context context;

    public static synchronized AndroidApplication getApplication() {
        return sApp;
    }

    /**
     * Dereferences sApp, so calling this before onCreate throws NullPointerException.
     */
    public static synchronized Context getAppContext() {
        return sApp.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any init step so that static accessors already return this instance while the
        // later steps run.
        sApp = this;
        context = getApplicationContext();
        initDB();
        initUmSdk();
        initBDsdk();
        // Must run before every getService call below, including the XMPP lookup, because the
        // registry map is created here.
        servicesInit();
        // Started only after servicesInit so that the registry is already filled when the
        // background component is created.
        startService(new Intent(this, LinkBackgroundTask.class));
        SystemMsgService.start(this);

        setupExceptionCaught();
        // The XMPP implementation is registered without configuration, so its config is supplied
        // here once the registry exists.
        getService(XmppService.class).initConfig(getBaseContext());
        //ImageLoader配置
        initImageLoader(this);
        // Push is configured after the registry exists, with debug logging turned off.
        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);
        // Turns off the analytics library's automatic per-activity duration tracking.
        MobclickAgent.openActivityDurationTrack(false);
    }

    private void setupExceptionCaught() {
    }

    private Object wrapWithDelay(Object inst) {
        DelayedInvocationHandler dih = new DelayedInvocationHandler(inst, 3000);
        Class<?> impl = Proxy.getProxyClass(inst.getClass().getClassLoader(), inst.getClass().getInterfaces());
        try {
            Constructor<?> ctor = impl.getConstructor(InvocationHandler.class);
            return ctor.newInstance(dih);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Registration order matters: AccountService goes in first because the main invoker and
     * CarManageService both need it.
     */
    private void servicesInit() {
        serviceInst = new HashMap<Class<?>, Object>();

        // AccountServiceImpl and the invoker depend on each other, so the account object is built
        // first, handed to the invoker, and then given the finished invoker through setInvoker.
        AccountServiceImpl asi = new AccountServiceImpl();
        serviceInst.put(AccountService.class, asi);

        //pass the AccountService to the API Invoker, let the ApiInvoker to check the auth and
        //set it's related headers:
        ApiInvoker invoker = createApiInvoker(asi);
        serviceInst.put(ApiInvoker.class, invoker);
        asi.setInvoker(invoker);

        serviceInst.put(DataService.class, new DataServiceImpl(invoker));
        serviceInst.put(CarLocationService.class, new CarLocationServiceImpl(invoker));
        // This lookup only succeeds because AccountService was put into the map a few lines above.
        serviceInst.put(CarManageService.class, new CarManagerServiceImpl(invoker, getService(AccountService.class)));
        serviceInst.put(MaintenanceService.class, new MaintenanceServiceImpl(invoker));
        serviceInst.put(ServingStationService.class, new ServingStationServiceImpl(invoker));
        serviceInst.put(CarDriveReportService.class, new CarDriveReportServiceImpl(invoker));
        serviceInst.put(NotificationService.class, new NotificationServiceImpl(this, invoker));
        serviceInst.put(DiagnoseService.class, new DiagnoseServiceImpl(invoker));
        serviceInst.put(ViolationQueryService.class, new ViolationQueryServiceImpl(invoker));
        serviceInst.put(CacheService.class, new CacheServiceImpl());
        serviceInst.put(LocationService.class, new AMapLocationServiceImpl(this));
        serviceInst.put(SharingService.class, new SystemSharingServiceImpl(invoker));
        serviceInst.put(XmppService.class, new XmppServiceImpl());
        serviceInst.put(WeatherQueryManageService.class, new WeatherQueryManageServiceImpl());
        serviceInst.put(ProductService.class, new ProductServiceImpl(invoker));
        serviceInst.put(ObdService.class, new ObdServiceImpl(invoker));
        serviceInst.put(LeaveMsgService.class, new LeaveMsgServiceImpl(invoker));
        serviceInst.put(HistoryMessageService.class, new HistoryMessageServiceImpl(invoker));

        serviceInst.put(OfficialAccountService.class, new OfficialAccountServiceImpl(invoker));
        serviceInst.put(NewsService.class, new NewsServiceImpl(invoker));

        serviceInst.put(PayService.class, new PayServiceImpl(this, invoker));

        serviceInst.put(GetMsgDetailsService.class, new GetMsgDetailsServiceImpl(invoker));

        serviceInst.put(CarMaintainService.class, new CarMaintainServiceImpl(invoker));

        //crm

        ApiInvoker invoker1 = createApiInvokerForCRM(asi);

        serviceInst.put(ServiceChatAboutService.class, new ServiceChatAboutServiceImpl(invoker1));
        serviceInst.put(OrderService.class,new OrderServiceImpl(invoker1));
        serviceInst.put(CustomerChatAboutService.class,new CustomerChatAboutServiceImpl(invoker1));
        serviceInst.put(ServiceLoginCRMService.class, new ServiceLoginCRMServiceImpl(invoker1));
        serviceInst.put(ChangeService.class, new ChangeServiceImpl(invoker1));

    }

    /**
     * Loads assets/api.properties and picks an environment. For example, api.active=dev makes the
     * lookups read api.dev.main, api.dev.gzip and so on. Without api.active the prefix is
     * api.production. Any read failure becomes a RuntimeException and aborts onCreate.
     */
    private ApiInvoker createApiInvoker(AccountService asi) {
        Properties props = new Properties();
        try {
            InputStream is = getAssets().open("api.properties");
            props.load(is);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        //put one property here to determine what the env is (dev/pre/prd)
        String activeEnv = props.getProperty("api.active", "production");
        // A missing per-environment key yields null here, and that null is passed on unchanged.
        String apiMain = props.getProperty("api." + activeEnv + ".main");
        String apiModifyAvatar = props.getProperty("api." + activeEnv + ".modify.avatar");
        String apiUploadShare = props.getProperty("api." + activeEnv + ".upload.share");
        String apiUploadObd = props.getProperty("api." + activeEnv + ".upload.obd");
        String gzipAddress = props.getProperty("api." + activeEnv + ".gzip");
        String xmppHost = props.getProperty("api." + activeEnv + ".xmpp.host");
        String xmppPort = props.getProperty("api." + activeEnv + ".xmpp.port");
        String shop = props.getProperty("api." + activeEnv + ".shop");
        String point = props.getProperty("api." + activeEnv + ".point");
        String apiPublish = props.getProperty("api." + activeEnv + ".publish");
        String hostIm = props.getProperty("api." + activeEnv + ".hostim");
        String clqUrl = props.getProperty("api." + activeEnv + ".clq.url");
        String ynCrm = props.getProperty("api." + activeEnv + ".yncrm");

        String hideItem = props.getProperty("api." + activeEnv + ".hide");
        // The flag is true only for the exact lowercase text "true"; an absent key or "TRUE" gives
        // false.
        Const.hideCarReportItem = "true".equals(hideItem);

        // Keeps the existing Const value when the environment has no about key.
        Const.ABOUT_URL_HOST = props.getProperty("api." + activeEnv + ".about", Const.ABOUT_URL_HOST);
        // Pushes the XMPP, shop, point, IM and clq endpoints into Const in one call before the
        // other globals are assigned.
        Const.refreshIpConfig(xmppHost, xmppPort, shop, point, hostIm, clqUrl);

        Const.API_MAIN = apiMain;
        Const.API_PUBLISH = apiPublish;
        Const.YNCRM_URL = ynCrm;
        Const.UPLOAD_SHARE_PATH = apiUploadShare;
        Const.UPLOAD_OBD_PATH = apiUploadObd;
        ApiInvoker invoker = new ApiInvokerImpl(apiMain, "YOUR_API_KEY",
                "YOUR_API_SECRET",
                apiModifyAvatar,
                gzipAddress,
                asi,
                this
        );

        // The guard is the InvocationHandler for the proxy below, so every ApiInvoker method call
        // passes through it and the listener can react to kick-out results.
        ApiInvocationGuard guard = new ApiInvocationGuard(invoker);
        guard.registerListener(new ApiInvocationGuard.OnUserKickedOutListener() {
            @Override
            public void onUserKickedOut(String errorCode) {
                // The listener does UI navigation, so the work is posted to the main-thread
                // handler whichever thread reports the kick-out.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("kick out", "User is kicked out by invoke");
                        // Releases the chat service for the current user's id before leaving, then
                        // returns to the main screen flagged as a user kick-out.
                        String customerId = getService(AccountService.class).getUcUserIdOfCurrentUser();
                        getService(CustomerChatAboutService.class).releaseService(customerId);
                        AndroidApplication.backToMainActivity(AndroidApplication.this, true, false);
                    }
                });

            }
        });
        // getInterfaces lists only the interfaces the concrete class declares directly. If
        // ApiInvoker is not among them, the cast below fails with ClassCastException.
        Class<?> impl = Proxy.getProxyClass(invoker.getClass().getClassLoader(), invoker.getClass().getInterfaces());
        try {
            Constructor<?> ctor = impl.getConstructor(InvocationHandler.class);
            return (ApiInvoker) ctor.newInstance(guard);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Re-reads the same properties file on its own and uses only the yncrm and yncrm.upload keys
     * of the active environment.
     */
    private ApiInvoker createApiInvokerForCRM(AccountService asi) {
        Properties props = new Properties();
        try {
            InputStream is = getAssets().open("api.properties");
            props.load(is);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        String activeEnv = props.getProperty("api.active", "production");
        String yncrm = props.getProperty("api." + activeEnv + ".yncrm");
        String yncrmUpload = props.getProperty("api." + activeEnv + ".yncrm.upload");
        // The long-connection helper gets the same CRM base URL as the invoker, at service-init
        // time.
        HTTPLongConnectionUtil.init(yncrm);
        ApiInvoker invoker = new ApiInvokerImplWithFrom(yncrm, "YOUR_API_KEY",
                "YOUR_API_SECRET", yncrmUpload,
                asi,
                this
        );

        ApiInvocationGuard guard = new ApiInvocationGuard(invoker);
        guard.registerListener(new ApiInvocationGuard.OnUserKickedOutListener() {
            @Override
            public void onUserKickedOut(final String errorCode) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Error code "4004" logs out of the CRM service, stops the long connection
                        // and returns flagged as a service kick-out. Any other code is handled
                        // like a main-backend user kick-out.
                        if ("4004".equals(errorCode)) {
                            getApplication().getService(ServiceLoginCRMService.class).logout();
                            LongConnectionService.stopLongConnectionService(AndroidApplication.this);
                            AndroidApplication.backToMainActivity(AndroidApplication.this, false, true);

                        } else {
                            String customerId = getService(AccountService.class).getUcUserIdOfCurrentUser();
                            getService(CustomerChatAboutService.class).releaseService(customerId);
                            AndroidApplication.backToMainActivity(AndroidApplication.this, true, false);
                        }

                    }
                });

            }
        });
        Class<?> impl = Proxy.getProxyClass(invoker.getClass().getClassLoader(), invoker.getClass().getInterfaces());
        try {
            Constructor<?> ctor = impl.getConstructor(InvocationHandler.class);
            return (ApiInvoker) ctor.newInstance(guard);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The table objects are collected in a list and handed to DataBaseHelperUtil with the database
     * name and version number.
     */
    private void initDB() {
        List<DatabaseTable> tables = new ArrayList<DatabaseTable>();
        tables.add(new MessageInfoTable());
        tables.add(new BindApplyTable());
        tables.add(new AreaInfoTable());
        tables.add(new DiagnoseTable());
        tables.add(new ServerMsgTable());
        tables.add(new FaultTable());
        tables.add(new FaultInfoTable());
        tables.add(new NewsTable());
        tables.add(new NewsIndexTable());
        tables.add(new MsgInfoTable());
        DataBaseHelperUtil.init(this, "link_db", 17, tables);
    }

    /**
     * Lookup is by exact key, so asking for an implementation class or any unregistered interface
     * throws ServiceNotRegisterError. The cast is unchecked, and each call returns the same shared
     * instance.
     */
    public <T> T getService(Class<T> clazz) {
        Object inst = serviceInst.get(clazz);
        if (inst == null)
            throw new ServiceNotRegisterError("Service class " + clazz.getName() + " is not registered.");
        else
            return (T) inst;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can be
        // loaded by the init code that follows.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    private void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // NORM_PRIORITY is 5, so loader threads run at priority 3, below normal, to leave the UI
        // thread more CPU.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        // Keeps at most one decoded size per image URI in memory.
        config.denyCacheImageMultipleSizesInMemory();
        // 2 * 1024 * 1024 = 2,097,152 bytes.
        config.memoryCacheSize(2 * 1024 * 1024);//内存缓存的最大值
        // Disk cache files are named by the MD5 of the image URI.
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // 50 * 1024 * 1024 = 52,428,800 bytes.
        config.diskCacheSize(50 * 1024 * 1024);//SD卡(本地)缓存的最大值
        // LIFO means the most recently requested images load first.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        //初始化ImageLoader
        ImageLoader.getInstance().init(config.build());
    }

    /**
     * Creates the share API instance and registers the WeChat, Weibo and QQ Zone app credentials
     * before any share screen is used.
     */
    private void initUmSdk() {
        UMShareAPI.get(this);
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        PlatformConfig.setSinaWeibo("YOUR_WEIBO_APP_KEY", "YOUR_WEIBO_APP_SECRET", null);
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");

    }

    private void initBDsdk() {
        // Initializes the Baidu map SDK; BD09LL makes it use Baidu's latitude/longitude coordinate
        // system.
        SDKInitializer.initialize(this);
        SDKInitializer.setCoordType(CoordType.BD09LL);
    }

    /**
     * Returns null until onCreate has assigned the context.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Posted to the main looper and run later, so the alias is not yet set when this returns. The
     * 0 is passed to the push library as its sequence argument.
     */
    public static void setJpushAlias(final String alias) {
        handlerMain.post(new Runnable() {
            @Override
            public void run() {
                JPushInterface.setAlias(context, 0, alias);
            }
        });

    }

    /**
     * Also deferred to the main thread, so a set and a delete queued in that order run in that
     * order.
     */
    public static void deleteJpushAlias() {
        handlerMain.post(new Runnable() {
            @Override
            public void run() {
                JPushInterface.deleteAlias(context, 0);
            }
        });
    }

    /**
     * Convenience overload for kick-outs; it always passes isUserLogout as false.
     */
    public static void backToMainActivity(@NonNull Context context, boolean isUserKickedOut, boolean isServiceKickedOut) {
        backToMainActivity(context, false, isUserKickedOut, isServiceKickedOut);
    }

    public static void backToMainActivity(@NonNull Context context, boolean isUserLogout, boolean isUserKickedOut, boolean isServiceKickedOut) {
        // 只检测是否有Main3Activity 存在,没有就自己创建
        Intent intent = new Intent(context, Main3Activity.class);
        // NEW_TASK is needed because the caller may pass a non-Activity context such as the
        // application. CLEAR_TOP finishes any activities above an existing Main3Activity, which
        // then receives this intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Main3Activity must read these exact extra keys, including the "kicker" spelling of the
        // third one.
        intent.putExtra("main.is.user.logout", isUserLogout);
        intent.putExtra("main.is.user.kicked.out", isUserKickedOut);
        intent.putExtra("main.is.service.kicker.out", isServiceKickedOut);
        context.startActivity(intent);
    }
}
