/*
 * Collects device, app and channel identifiers and serves them through a proxied
 * BaseMessageFactory. make() wraps a new instance so that methods marked with SpCache read and
 * write the global SharedPreferences before or after the real call, while all other methods pass
 * straight through. The OAID is fetched asynchronously: initForActivity starts it, syncOAID
 * prepares the certificate and starts the lookup, and onSupport stores the result under cache_oaid
 * and passes it to the first registered callback. oaid() then serves that stored value.
 * getExtraDataMap gathers most of these values, plus role and network details, into one string map
 * for reporting.
 */
package com.torritor.sy.sdk.core.utils.app.msg;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.ActivityUtils;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bun.miitmdid.pojo.IdSupplierImpl;
import com.torritor.auto.service.Auto;
import com.torritor.sy.sdk.core.SyGlobalUtils;
import com.torritor.sy.sdk.core.entity.RoleMessage;
import com.torritor.sy.sdk.core.factory.UtilFactory;
import com.torritor.sy.sdk.core.http.WebRequestFactoryImpl;
import com.torritor.sy.sdk.core.listener.RequestOAIDCallback;
import com.torritor.sy.sdk.core.plugin.AppMarket;
import com.torritor.sy.sdk.core.plugin.channel.ChannelMessage;
import com.torritor.sy.sdk.core.utils.MapUtil;
import com.torritor.sy.sdk.core.utils.emulator.EmulatorCheckUtil;
import com.torritor.sy.sdk.core.utils.emulator.EmulatorUtils;
import com.torritor.sy.sdk.core.utils.lifecycle.SyLifeType;
import com.torritor.sy.sdk.core.utils.lifecycle.SyLifecycle;
import com.torritor.sy.sdk.core.utils.sync.SyHandler;
import com.meituan.android.walle.WalleChannelReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import site.leojay.yw.utils.mdid.Device;

/**
 * Implements IIdentifierListener so that InitSdk can deliver lookup results to onSupport on this
 * same object.
 */
public class BaseMessageFactoryImpl implements BaseMessageFactory, IIdentifierListener {
    public static final String TAG = "sy-base";

    /**
     * 渠道号缓存 key
     */
    public static final String CHANNEL_ID_CACHE_KEY = "channel_id";

    /**
     * 获取游戏apk的名称
     */
    public static final String APP_NAME = "app_name";
    public static final String LOCAL_UUID = "local_uuid";
    /**
     * Holds the OAID in the global SP. onSupport writes it, oaid() reads it, and an empty or
     * "null" value counts as not yet fetched.
     */
    public static final String SP_CACHE_OAID_KEY = "cache_oaid";
    /**
     * Holds the IMEI in the global SP. imei() writes it and treats a stored "null" or "" as
     * missing.
     */
    public static final String SP_CACHE_IMEI_KEY = "cache_imei";
    /**
     * This is the literal text "null", used as the marker for a missing value in caches and
     * results. Callers must compare against this string, not against a null reference.
     */
    public static final String DEFAULT_EMPTY = "null";
    private static final Pattern OAID_PATTERN = Pattern.compile("[0\\-_]+");

    /**
     * getSdkVersion returns this value, and getExtraDataMap reports it under two keys.
     */
    public static final String SDK_VERSION = "4.4.0";

    /**
     * 游戏在渠道注册后的 app key
     */
    public static final String META_DATA_KEY_YW_APP_KEY = "sy_app_key";

    /**
     * 游戏在渠道注册后的 app secret
     */
    public static final String META_DATA_KEY_APP_SECRET = "sy_app_secret";


    /**
     * Supplies the application, SP access, metadata key names, HTTP helpers and the base factory
     * used by every lookup here.
     */
    private final UtilFactory utilFactory;

    /**
     * The constructor is private, so instances come only from make(), which also registers them
     * for lifecycle calls.
     */
    private BaseMessageFactoryImpl(UtilFactory utilFactory) {
        this.utilFactory = utilFactory;
    }

    /**
     * Registers the raw instance for lifecycle callbacks while handing callers only the proxy.
     * Lifecycle methods and proxied calls therefore act on the same object and share its OAID
     * state.
     */
    public static BaseMessageFactory make(UtilFactory factory) {
        BaseMessageFactoryImpl base = new BaseMessageFactoryImpl(factory);
        SyGlobalUtils.instance().registerLifecycle(base);
        //TODO 进行优化
        return Auto.proxy(BaseMessageFactory.class, (proxy, method, args) -> {
            // Stays null only if the real method returns null. The cast to String below assumes
            // every SpCache-annotated method returns a String.
            Object invoke= null;
            if (method.isAnnotationPresent(SpCache.class)){
                SpCache spCache = method.getAnnotation(SpCache.class);
                String nullStr = spCache.emptyDefault();
                // A missing key and a stored emptyDefault both come back as emptyDefault, so the
                // branches below treat them alike.
                String cache = factory.activity().globalSP().getString(spCache.value(), nullStr);
                switch (spCache.type()){
                    case FIRST_CACHE:
                        invoke = cache;
                        // FIRST_CACHE: a stored value is returned unless it is empty or equals
                        // emptyDefault; only then is the real method run and its value stored.
                        if (TextUtils.isEmpty((String) invoke) || nullStr.equals(invoke)) {
                            invoke = Auto.methodInvoke(base, method, args);
                            // String.valueOf turns a null result into the text "null" before
                            // storing it.
                            factory.activity().putSp(spCache.value(), String.valueOf(invoke));
                        }
                        break;
                    case FIRST_INVOKE:
                        // FIRST_INVOKE always runs the real method; an empty fresh result falls
                        // back to the stored value, any other is stored when it differs from it.
                        invoke = Auto.methodInvoke(base, method, args);
                        // For channelId, a fresh "null" falls back to the stored channel. A fresh
                        // "abc" with stored "null" is written, so the next failed read still
                        // returns "abc".
                        if (TextUtils.isEmpty((String) invoke) || nullStr.equals(invoke)) {
                            invoke = cache;
                        }else if (!cache.equals(String.valueOf(invoke))){
                            factory.activity().putSp(spCache.value(),String.valueOf(invoke));
                        }
                        break;
                    default:
                        break;
                }
            }else {
                invoke = Auto.methodInvoke(base, method, args);
            }
            return invoke;
        });
    }


    /**
     * Asks for localUUID() through utilFactory.base() at application start, so the UUID exists
     * before any report needs it.
     */
    @Override
    public void init(Application application) {
        //提前初始化
        utilFactory.base().localUUID();
    }

    /**
     * 与生命周期同步
     * 由于 该类没有暴露在接口之中，故不做判断
     * @param activity 用户启动时初始化第一个activity
     */
    @SyLifecycle(SyLifeType.initActivity)
    public void initForActivity(Activity activity){
        //TODO 这里的初始化都放在Activity 在进行oaid的获取
        // 此处进行获取mdid 操作 并且封装到方法中
        Log.d(TAG, "base-initForActivity: ");
        // A failed MDID init is only logged, so oaid() below still runs and can start the
        // asynchronous lookup.
        try {
            Device.mdidInit(activity);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            Log.e(TAG, "init: MDID 初始化异常", e);
        }
        //初始化完毕后 调用一次
        oaid();
    }

    /**
     * Returns "" when the metadata entry named by appKeyName() is absent.
     */
    @Override
    public String appKey() {
        //提供默认值
        return utilFactory.activity().getMetaData(utilFactory.metaDataName().appKeyName(), "");
    }

    @Override
    public String appSecret() {
        // Returns "" when the metadata entry named by appSecretName() is absent.
        return utilFactory.activity().getMetaData(utilFactory.metaDataName().appSecretName(), "");
    }


    //TODO 请求叠加
    @Override
    public String oaid() {
        /*
        1. 如果缓存的oaid 不存在 则自行获取（这里是异步的）
        2. 如果缓存的oaid 存在 则直接返回
        * */
        String cache_oaid = utilFactory.activity().globalSP().getString(SP_CACHE_OAID_KEY, DEFAULT_EMPTY);
        // This call returns the old cached value, not the lookup result. On a fresh install it
        // returns "null", and later calls see the OAID only after onSupport has stored it.
        if (TextUtils.isEmpty(cache_oaid) || DEFAULT_EMPTY.equals(cache_oaid)) {
            // syncOAID keeps this lambda only if no callback is registered yet. The permission
            // check therefore runs only when this is the first callback stored.
            syncOAID(oaid -> {
                //提前执行一次
                SyGlobalUtils.event().activeForPermCheck(ActivityUtils.getTopActivity());
            });
        }
        Log.d(TAG, "oaid: " + cache_oaid);
        // Stack logging is switched on only when the metadata value SY_HANDLER_PRINT_STACK is
        // exactly "true".
        if ("true".equals(SyGlobalUtils.syUtil().getMetaData("SY_HANDLER_PRINT_STACK", "false"))) {
            Log.d(TAG, "获取oaid请求路径: \n" + SyHandler.makeStackTraceMessage(Thread.currentThread().getStackTrace()));
        }
        return cache_oaid;
    }


    /**
     * Once InitCert succeeds, this stays true, so certificate setup is skipped on every later
     * syncOAID call.
     */
    private boolean isCertInit = false;

    /**
     * Passed to InitSdk as its log switch.
     */
    private boolean isSDKLogOn = true;//是否显示log日志，正式版请关闭日志

    /**
     * The first callback given to syncOAID. onSupport invokes it, so it must be set before a
     * result arrives.
     */
    private RequestOAIDCallback oaidCallback;

    @Override
    public void syncOAID(RequestOAIDCallback callback) {
        Log.d(TAG, "syncOAID: ");
        // The first callback wins. Later callers start a new lookup, but their callbacks are never
        // stored or called.
        if (oaidCallback == null) {
            //获取
            oaidCallback = callback;
        }
        if (!isCertInit) {
            try {
                // The certificate text is read from the SP file named
                // WebRequestFactoryImpl.SP_NAME, defaulting to "null".
                String content = utilFactory.activity()
                        .sp(WebRequestFactoryImpl.SP_NAME)
                        .getString("oaid_cret_perm_content_str",
                                DEFAULT_EMPTY);
                Log.i(TAG, "OAID Cert Str: \n" + content);
                // A missing value reads as "null", which is 4 characters and so is under 10. The
                // method then returns before InitSdk, no lookup starts and the callback is not
                // invoked.
                if (TextUtils.isEmpty(content) || content.length() < 10) {
                    return;
                }
                //进行oaid的请求
                isCertInit = MdidSdkHelper.InitCert(utilFactory.application(), content);
            } catch (Error e) {
                e.printStackTrace();
                Log.e(TAG, "getDeviceIds:Error 证书内容有误\n" + e.toString());
            }
            if (!isCertInit) {
                Log.d(TAG, "getDeviceIds: cert init failed");
            }
        }
        try {
            // Caps the library's lookup at 5000 ms. An Error from this call is logged and the
            // lookup still proceeds.
            MdidSdkHelper.setGlobalTimeout(5000L);
        } catch (Error error) {
            Log.e(TAG, "oaid timeout: \n" + error.getMessage());
        }
        //进行初始化
        int errCode;
        try {
            // Passes this object as the listener. If InitSdk throws an Error, the code becomes 0
            // and falls into the unknown-code branch.
            errCode = MdidSdkHelper.InitSdk(utilFactory.application(), isSDKLogOn, this);
        } catch (Error e) {
            e.printStackTrace();
            errCode = 0;
        }
        //解析返回码
        IdSupplierImpl _supplier = new IdSupplierImpl();
        // For each failure code, onSupport runs at once with an unfilled IdSupplierImpl, so the
        // callback still fires with whatever that supplier reports and its value is cached.
        if (errCode == 1008616) {
            Log.d(TAG, "cert not init or check not pass");
            onSupport(_supplier);
        } else if (errCode == 1008612) {
            Log.d(TAG, "device not supported");
            onSupport(_supplier);
        } else if (errCode == 1008613) {
            Log.d(TAG, "failed to load config file");
            onSupport(_supplier);
        } else if (errCode == 1008611) {
            Log.d(TAG, "manufacturer not supported");
            onSupport(_supplier);
        } else if (errCode == 1008615) {
            Log.d(TAG, "sdk call error");
            onSupport(_supplier);
        } else if (errCode == 1008614) {
            // No onSupport call is made here; the library reports later through the listener.
            Log.d(TAG, "result delay (async)");
            //获取方式为异步，函数返回值不代表获取结果，获取结果由回调函数onSupport返回
        } else if (errCode == 1008610) {
            Log.d(TAG, "result ok (sync)");
        } else {
            Log.d(TAG, "getDeviceIds: unknown code: " + errCode);
        }
    }


    @Override
    public void onSupport(IdSupplier _supplier) {
        // A null supplier leaves both the cache and the callback untouched.
        if (_supplier == null) {
            Log.e(TAG, "idSupplier为null ");
            return;
        }
        // Stays "" when the supplier is unsupported. That "" is stored, and oaid() treats it as
        // missing, so the next oaid() call starts another lookup.
        String oaid = "";

        if (_supplier.isSupported()) {
            oaid = _supplier.getOAID();
            Log.d(TAG, "通信院oaid: " + oaid);
        }
        utilFactory.activity().putSp(SP_CACHE_OAID_KEY, oaid);
        //返回结果
        oaidCallback.invoke(oaid);
    }

    @Override
    public String imei() {
        /*
           1. 获取IMEI不再通过with(defaultValue)的方式 重点是不请求asType 直接读缓存的key
           并且直接缓存需要自行注意*/
        String imei = utilFactory.activity().globalSP().getString(SP_CACHE_IMEI_KEY, DEFAULT_EMPTY);
        // Above API 28 this returns "null" without storing anything. At or below it, the lookup
        // result is stored even when it is "null", and because a stored "null" counts as missing,
        // later calls repeat the lookup.
        if (TextUtils.isEmpty(imei) || DEFAULT_EMPTY.equals(imei)) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                return DEFAULT_EMPTY;
            }
            imei = getIMEIImpl();
            utilFactory.activity().putSp(SP_CACHE_IMEI_KEY, imei);
            Log.d(TAG, "getIMEI: 初始化 imei ：" + imei);
        }
        return imei;
    }

    @Override
    public String deviceId() {
        Application application = utilFactory.application();
        String deviceId;
        // Below API 29, a missing READ_PHONE_STATE permission leads straight to the OAID. With the
        // permission, the IMEI is tried first and the OAID is used as the fallback. From API 29
        // on, only the OAID is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ActivityCompat.checkSelfPermission(application, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                deviceId = oaid();
            } else {
                deviceId = imei();
                //imei 不可用时使用 oaid
                if (TextUtils.isEmpty(deviceId) || "unknown".equals(deviceId) || DEFAULT_EMPTY.equals(deviceId)) {
                    deviceId = utilFactory.base().oaid();
                }
            }
        } else {
            deviceId = utilFactory.base().oaid();
        }
        // Both empty and "null" become "unknown". On a fresh install on API 29, the OAID is still
        // "null", so the result is "unknown".
        return !TextUtils.isEmpty(deviceId) && !DEFAULT_EMPTY.equals(deviceId) ? deviceId : "unknown";
    }

    private String getIMEIImpl() {
        // When the channel forbids reading system parameters, this returns the "null" marker
        // before any device access.
        if (AppMarket.isReadSystemParamsIntercept()){
        //渠道禁止读取系统参数时 IMEI 返回 null
            return DEFAULT_EMPTY;
        }
        String imeiStr = DEFAULT_EMPTY;
        Context context = utilFactory.application();
        // Below API 23, the system property ril.gsm.imei is read by reflection and split on
        // commas, using the phone type as the index. For "A,B,C" with type 1 the result is "B".
        // For "A" alone the length of 1 is not greater than 1, so the whole "A" is kept.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                int phoneType = getPhoneType(context);
                Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                Method getMethod = systemProperties.getMethod("get", String.class, String.class);
                String imei = (String) getMethod.invoke(null, "ril.gsm.imei", "");
                if (!TextUtils.isEmpty(imei)) {
                    String[] split = imei.split(",");
                    if (split.length > phoneType) {
                        imeiStr = split[phoneType];
                    } else {
                        imeiStr = imei;
                    }
                } else {
                    // An empty property yields "". imei() stores that, and later treats it as
                    // missing.
                    imeiStr = imei;
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
                e.printStackTrace();
                Log.w(TAG, "getIMEI error : " + e.getMessage());
                imeiStr = DEFAULT_EMPTY;
            }
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // From API 23 to 28, this needs READ_PHONE_STATE; without it the result stays "null".
            if (context != null && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    imeiStr = telephonyManager.getDeviceId();
                    // A null or 14-character result from the default slot is replaced by the
                    // result for slot index 1.
                    if (imeiStr == null || imeiStr.length() == 14) {
                        imeiStr = telephonyManager.getDeviceId(1);
                    }
                    if (imeiStr == null || imeiStr.isEmpty()) {
                        imeiStr = DEFAULT_EMPTY;
                    } else {
                        Log.d(TAG, "getIMEIImpl: 获取到的imei" + imeiStr);
                    }
                } catch (Exception e) {
                    imeiStr = DEFAULT_EMPTY;
                    Log.e(TAG, "getIMEIImpl: 获取异常", e);
                }
            } else {
                Log.d(TAG, "getIMEIImpl: 无权限");
            }
        } else {
            /*
            * 获取IMEI 的方式限制
            * 1. 渠道方禁止读取IMEI
            * 2. Android 10 限制读取 返回 null*/
            Log.d(TAG, "getIMEIImpl: Android 10 return OAID");
        }
        return imeiStr;
    }

    private int getPhoneType(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        String operator = manager.getSimOperator();
        // Returns 2 only for the five operator codes listed below and 1 for all others. The value
        // is used as the index into the comma-split property.
        int simType = 1;//默认为1，以下运营商为2
        if (("46003").equals(operator) || ("46005").equals(operator) || ("46011").equals(
                operator) || ("45502").equals(operator) || ("45507").equals(operator)) {
            simType = 2;
        }
        return simType;
    }


    @SpCache(LOCAL_UUID)
    @Override
    public String localUUID() {
        // Each real call produces a new random UUID. Keeping one value across calls depends on the
        // SpCache handling in make().
        return UUID.randomUUID().toString();
    }

    @Override
    public String androidId() {
        if (AppMarket.isReadSystemParamsIntercept()){
            return DEFAULT_EMPTY;
        }
        // Returns "null" under the system-parameter intercept; otherwise the value comes straight
        // from Settings.
        return Settings.System.getString(utilFactory.application().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String wlanMac() {
        if (AppMarket.isReadSystemParamsIntercept()){
            return DEFAULT_EMPTY;
        }
        try {
            // Only the interface named wlan0, matched case-insensitively, is used. Bytes become
            // two-digit uppercase hex joined by colons, so {0x0A, -1} gives "0A:FF". No hardware
            // address gives "". No wlan0 or any exception gives "00:00:00:00:00:00".
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) return "";
                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    mac.append(String.format("%02X:", b));
                }
                if (mac.length() > 0) mac.deleteCharAt(mac.length() - 1);
                return mac.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "00:00:00:00:00:00";
    }

    @Override
    public String deviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // A model that already starts with the manufacturer is returned alone. Otherwise the
        // result is built as manufacturer plus model, so manufacturer "xyz" with model "A1" gives
        // "Xyz A1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest as is. Null or empty input gives
     * "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }


    @SpCache(type = SpCache.CacheType.FIRST_INVOKE, value = CHANNEL_ID_CACHE_KEY, emptyDefault = DEFAULT_EMPTY)
    @Override
    public String channelId() {
        /*
        * TODO 在获取channel时与行为拦截情况
        * 1. 第三平台 通过 AppMarket.config().isThirdPlatform() 判断后由渠道拦截获取
        * 2. 行为监控：ChannelMessage 拦截时由其提供渠道
        * 3. 否则通过 WalleChannel 读取*/
        if (AppMarket.isLive() && AppMarket.config().isThirdPlatform()) {
            //获取第三方的参数
            String intercept = AppMarket.singleInstance().channelIntercept();
            // The third-party path checks AppMarket.isLive() first. An empty intercept value
            // becomes "null", which the FIRST_INVOKE cache treats as a miss.
            if (TextUtils.isEmpty(intercept)) {
                return DEFAULT_EMPTY;
            }
            return intercept;
        }
        if (ChannelMessage.isIntercept()) {
            return ChannelMessage.instance().channel();
        }
        String channel = DEFAULT_EMPTY;
        try {
            // Walle returns the given default "null" when the APK has no channel info. An
            // exception also leaves "null", and a null result is caught by the isEmpty check
            // below.
            channel = WalleChannelReader.getChannel(utilFactory.application(), DEFAULT_EMPTY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //兜底
        if (TextUtils.isEmpty(channel)) {
            channel = DEFAULT_EMPTY;
        }
        return channel;
    }

    @SpCache(APP_NAME)
    @Override
    public String appName() {
        Application context = utilFactory.application();
        String appName;
        try {
            // 当apk的icon和label属性在androidManifest.xml中进行配置获取的值即为配置的label属性值
            appName = context.getResources().getString(context.getApplicationInfo().labelRes);
        } catch (Resources.NotFoundException e) {
            // 没有设置label属性的值获取的是字符串，故将返回内容转换成字符串类型
            appName = String.valueOf(context.getApplicationInfo().nonLocalizedLabel);
        }
        return appName;
    }


    @Override
    public int getSdkStatus() {
        //从AndroidManifest 中解析
        String status = utilFactory.activity().getMetaData(utilFactory.metaDataName().sdkStatusName(), "1");
        int sdkStatus;
        try {
            sdkStatus = Integer.parseInt(status);
        } catch (NumberFormatException e) {
            sdkStatus = 1;
            Log.e(TAG, "getSdkStatus: 异常渠道参数 >>" + status, e);
        }
        return sdkStatus;
    }

    @Override
    public String getAppVersionName() {
        try {
            Context application = utilFactory.application();
            PackageManager manager = application.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    application.getPackageName(), 0);
            // Falls back to "0.0.0" only when the package lookup throws NameNotFoundException.
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppVersion: 获取App版本异常", e);
        }
        return "0.0.0";
    }

    @Override
    public int getAppVersionCode() {
        try {
            Context application = utilFactory.application();
            PackageManager manager = application.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    application.getPackageName(), 0);
            // Falls back to 0 under the same condition as getAppVersionName.
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppVersion: 获取App版本异常", e);
        }
        return 0;
    }

    @Override
    public boolean isPad() {
        Configuration configuration = utilFactory.application().getResources().getConfiguration();
        // Both the large and the xlarge screen size classes count as a pad, because the masked
        // size is compared with >=.
        return (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public Point ResolutionRatio(Activity context) {
        Point point = new Point();
        // 屏幕包括虚拟按键（如果存在）
        context.getWindowManager().getDefaultDisplay().getRealSize(point);
        return point;
    }

    @Override
    public String oaIdForUUID() {
        final String id = oaid();

        // 使用 oaid 的 hashCode 同时作为 UUID 的高位和低位
        final int idHashcode = id.hashCode();
        // The int hash is sign-extended into both halves, so a hash of -1 gives
        // "ffffffff-ffff-ffff-ffff-ffffffffffff". When no OAID is cached, the id is derived from
        // "null", so every such device gets the same value.
        return new UUID(idHashcode, idHashcode).toString();
    }

    @Override
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return model.startsWith(manufacturer) ? capitalize(model) : (capitalize(manufacturer) + " " + model);
    }

    @Override
    public String getSdkVersion() {
        return SDK_VERSION;
    }



    /**
     * Returns true if either checker reports an emulator. If readSysProperty throws, EmulatorUtils
     * decides; if it reports false, EmulatorUtils is asked as a second check.
     */
    public boolean isEmulator() {
        boolean flag;
        try {
            flag = EmulatorCheckUtil
                    .getSingleInstance()
                    .readSysProperty(utilFactory.application(), prop -> {
                    });
        } catch (Exception e) {
            e.printStackTrace();
            flag = EmulatorUtils.isEmulator(utilFactory.application());
        }
        if (!flag) {
            //判断2次
            return EmulatorUtils.isEmulator(utilFactory.application());
        }
        return flag;
    }

    @Override
    public String getExtraData() {
        // Serializes the map from getExtraDataMap with the factory's Gson instance.
        return utilFactory.gson().toJson(getExtraDataMap());
    }

    @Override
    public Map<String, String> getExtraDataMap() {
        // androidId and the emulator check are computed once here and reused for two keys each.
        String androidId = androidId();
        boolean emulator = isEmulator();
        // Several values go out under two keys: system_proprety and system_property, device_time
        // and time, jh_channel and channel_id, app_id and appkey. The emulator flag is sent as "2"
        // for true and "0" for false, and an empty android ID is sent as "".
        MapUtil.Builder builder = MapUtil.builder();
        RoleMessage roleMessage = SyGlobalUtils.event().getRoleMessage();
        // Role fields are added only when a role message exists. Numeric role fields are sent as
        // text through String.valueOf.
        if (roleMessage != null) {
            builder.put("role_id", roleMessage.getRoleId());
            builder.put("role_name", roleMessage.getRoleName());
            builder.put("level", String.valueOf(roleMessage.getLevel()));
            builder.put("guild", roleMessage.getGuild());
            builder.put("battle_power", String.valueOf(roleMessage.getBattlePower()));
            builder.put("total_recharge", String.valueOf(roleMessage.getTotalRecharge()));
            builder.put("access_token", roleMessage.getAccessToken());
            builder.put("vip_level", String.valueOf(roleMessage.getVipLevel()));
        }

        // Direct calls below run the plain methods, so the SpCache handling in make() does not
        // apply to channelId() here; localUUID() goes through the proxy.
        return builder
                .put("android_sdk_level", getSdkVersion())

                .put("android_version", Build.VERSION.RELEASE)
                .put("device_name", Build.MODEL)
                .put("wifiname", utilFactory.http().getWifiName())
                .put("system_proprety", String.valueOf(emulator ? 2 : 0))
                .put("system_property", String.valueOf(emulator ? 2 : 0))
                .put("device_id", deviceId())//oaid or imei
                .put("device_id_second", androidId)//androidId
                .put("device_type", Build.MODEL)
                .put("network", utilFactory.http().netWorkType())
                .put("op", utilFactory.http().getOperator())
                .put("os", "android")
                .put("os_version", Build.VERSION.RELEASE)
                .put("device_time", String.valueOf(System.currentTimeMillis()))
                .put("time", String.valueOf(System.currentTimeMillis()))
                .put("app_id", appKey())//渠道从AndroidManifest中获取
                .put("game_version", getAppVersionName())
                .put("sdk_version", getSdkVersion())
                .put("apk_maven_version", "3.1.40_beta1")
                .put("android_uuid", utilFactory.base().localUUID())
                .put("oaid", oaid())
                .put("imei", imei())
                .put("jh_channel", channelId())
                .put("channel_id", channelId())
                .put("android_id", TextUtils.isEmpty(androidId) ? "" : androidId)//Android ID 为空时传空串
                .put("appkey", appKey())
                .put("ip_addr", utilFactory.http().ip())
                .put("client_ip", utilFactory.http().outerNetIp())
                .build();
    }

    public String loadPemFromAssetFile(Context context, String name) {
        // Reads the asset line by line and appends '\n' after each line, so a file without a
        // trailing newline gains one. Any IOException gives "".
        try (InputStream is = context.getAssets().open(name);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (IOException e) {
            Log.e(TAG, "loadPemFromAssetFile failed");
            return "";
        }
    }

    private String getOaidPem(){
        PackageManager packageManager = utilFactory.application().getPackageManager();
        PackageInfo packageinfo;
        String pemFile = null;
        try {
            //得到该应用程序的包信息
            packageinfo = packageManager.getPackageInfo(utilFactory.application().getPackageName(), 0);
            Log.d(TAG, "PackageInfo返回包名" + packageinfo.packageName);
            // The file name is the package name followed by ".cert.pem". The catch branch builds
            // the same name from getPackageName().
            pemFile = packageinfo.packageName + ".cert.pem";

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "mContext.getPackageName返回包名");
            pemFile = utilFactory.application().getPackageName() + ".cert.pem";
        }
        return pemFile ;
    }
}
