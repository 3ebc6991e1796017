/*
 * Routes SDK interface calls made on a proxy first to the core SdkFactory and then to every
 * ModelFactory registered for the calling interface. It also turns activity lifecycle events into
 * calls on an ActivityLifecycle instance created with this handler. Builder collects those
 * factories, keyed by interface, before build. Calls declared on ActivityInit detour through
 * GuidanceCheck, which runs the splash screen, the user protocol, an outer-IP and certificate
 * fetch on a worker thread and, below Android Q, a phone-state permission request. Only after all
 * of that does it replay the init call through the same dispatch. The handler's initArgs and
 * GuidanceCheck's isInit are written and read from different threads, so both are volatile.
 */
package com.torritor.sy.sdk.core;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.torritor.auto.service.Auto;
import com.torritor.sy.sdk.core.entity.SyInitConfig;
import com.torritor.sy.sdk.core.exception.SyFunctionException;
import com.torritor.sy.sdk.core.exception.SyHttpIoException;
import com.torritor.sy.sdk.core.factory.ActivityLifecycle;
import com.torritor.sy.sdk.core.factory.AnnotationLifecycleImpl;
import com.torritor.sy.sdk.core.factory.ModelFactory;
import com.torritor.sy.sdk.core.factory.SdkFactory;
import com.torritor.sy.sdk.core.factory.UtilFactory;
import com.torritor.sy.sdk.core.fun.SyEventCallback;
import com.torritor.sy.sdk.core.http.EntityCallback;
import com.torritor.sy.sdk.core.http.SyResp;
import com.torritor.sy.sdk.core.http.WebRequestFactoryImpl;
import com.torritor.sy.sdk.core.http.api.Ipv6SupportApi;
import com.torritor.sy.sdk.core.http.entity.SyIpV6Resp;
import com.torritor.sy.sdk.core.listener.ActivityInit;
import com.torritor.sy.sdk.core.listener.InitCallback;
import com.torritor.sy.sdk.core.listener.LoadUtilFactory;
import com.torritor.sy.sdk.core.plugin.AppMarket;
import com.torritor.sy.sdk.core.utils.ListUtil;
import com.torritor.sy.sdk.core.utils.Reflect;
import com.torritor.sy.sdk.core.utils.sync.SyHandler;
import com.torritor.sy.sdk.plugin.propocol.view.OnUserProtocolResponseListener;
import com.torritor.sy.sdk.plugin.propocol.view.UserProtocolActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class SDKInvocationHandler implements InvocationHandler {

    private final Builder builder;
    /**
     * Auto.proxy receives this handler, and LifecycleUtil feeds each activity event into the
     * instance it returns.
     */
    private final ActivityLifecycle lifecycle;

    public static final String TAG = "sy-invoke";
    private GuidanceCheck guidanceCheck;
    private volatile Object[] initArgs;

    private SDKInvocationHandler(Builder builder) {
        this.builder = builder;
        this.lifecycle = Auto.proxy(ActivityLifecycle.class, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Class<?> declaringClass = method.getDeclaringClass();
        Log.v(TAG, "sdk invoke: " + method.getName());

        Object ret;
        // Every ActivityInit call goes through one GuidanceCheck, created on the first such call.
        // Its invokeInit replays the proxy and method captured on that first call with the args of
        // the latest call.
        if (declaringClass == ActivityInit.class) {
            // Overwritten on every ActivityInit call, so the replay in invokeInit uses the
            // arguments of the most recent call. invokeInit may run on the worker thread of
            // agreeInvoke or on the UI thread, hence volatile.
            initArgs = args;
            if (guidanceCheck == null)
                guidanceCheck = new GuidanceCheck() {
                    @Override
                    void invokeInit() {
                        proxyInvoke(proxy, method, initArgs);
                    }
                };

            // The call is not dispatched to the factories here. The sdk factory and model
            // factories see it only when GuidanceCheck reaches invokeInit.
            ret = Reflect.invoke(method, args, guidanceCheck);
        } else {
            ret = proxyInvoke(proxy, method, args);
        }

        return ret;
    }

    /**
     * Hands the call to Reflect with sdkFactory as target, then repeats it on each ModelFactory
     * listed for the declaring interface, in registration order. A SyFunctionException returns
     * null at once and skips the model factories. Any other throwable is printed, the result stays
     * null and the model factories still run. Only the sdkFactory result is returned; model
     * factory results are dropped.
     */
    private Object proxyInvoke(Object proxy, Method method, Object[] args) {
        Class<?> declaringClass = method.getDeclaringClass();
        Object ret = null;
        try {
            ret = Reflect.invokeThrow(method, args, builder.sdkFactory);
        } catch (SyFunctionException e) {
            return ret;
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (builder.modelList.keySet().contains(declaringClass)) {
            List<ModelFactory> modelFactories = builder.modelList.get(declaringClass);
            // modelList only ever gains entries through putFactory, but the check keeps a missing
            // or empty list harmless.
            if (ListUtil.isNotEmpty(modelFactories)) {
                for (ModelFactory m : modelFactories) {
                    Reflect.invoke(method, args, m);
                }
            }
        }

        return ret;
    }

    /**
     * A new observer is added on every call, so registering the same activity twice delivers each
     * event to lifecycle twice.
     */
    public void registerLifecycle(FragmentActivity activity) {
        new LifecycleUtil(lifecycle).register(activity);
    }

    /**
     * Forwards each Lifecycle event of one FragmentActivity to the matching ActivityLifecycle
     * method.
     */
    public static class LifecycleUtil implements LifecycleObserver {

        /**
         * Weak so the observer does not keep the activity alive; once it is collected, every
         * callback passes null.
         */
        private WeakReference<FragmentActivity> activityWeakReference = new WeakReference<>(null);
        private final ActivityLifecycle lifecycle;

        public LifecycleUtil(ActivityLifecycle lifecycle) {
            this.lifecycle = lifecycle;
        }

        public void register(FragmentActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
            activity.getLifecycle().addObserver(this);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        public void onCreate() {
            // A lifecycle event carries no saved-state Bundle, so null is passed.
            lifecycle.onCreate(activityWeakReference.get(), null);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onStart() {
            lifecycle.onStart(activityWeakReference.get());
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void onResume() {
            lifecycle.onResume(activityWeakReference.get());
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void onPause() {
            lifecycle.onPause(activityWeakReference.get());
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onStop() {
            lifecycle.onStop(activityWeakReference.get());
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {
            lifecycle.onDestroy(activityWeakReference.get());
        }
    }


    /**
     * Collects, per interface class, the ModelFactory list that proxyInvoke fans out to. Each
     * registered object is also handed to the SyGlobalUtils lifecycle registry and, if it
     * implements LoadUtilFactory, given the UtilFactory.
     */
    public static class Builder {
        private final SdkFactory sdkFactory;
        private final UtilFactory utilFactory;
        private final Map<Class<?>, List<ModelFactory>> modelList;

        public Builder(SdkFactory sdkFactory, UtilFactory utilFactory) {
            this.sdkFactory = sdkFactory;
            this.utilFactory = utilFactory;
            this.modelList = new HashMap<>();

            // One AnnotationLifecycleImpl is listed under both ActivityLifecycle and ActivityInit.
            // That makes it the first model factory for both, so it receives lifecycle calls and
            // replayed init calls alike.
            AnnotationLifecycleImpl annotationLifecycle = new AnnotationLifecycleImpl();
            putFactory(ActivityLifecycle.class, annotationLifecycle);
            putFactory(ActivityInit.class, annotationLifecycle);
        }

        public <K extends ModelFactory, V extends K> Builder register(Class<K> model, V target) {
            // A null target leaves the builder unchanged.
            if (target == null) return this;

            // Appended, not replaced: registering the same class twice keeps both targets, and
            // each is called in registration order.
            putFactory(model, target);

            registerLifecycle(target);

            loadUtilFactory(target);

            return this;
        }

        public <T extends SyEventCallback, V extends T> Builder registerEvent(Class<T> model, V target) {
            // Event callbacks go only to SyGlobalUtils and never into modelList, so proxyInvoke
            // does not call them. Unlike register, there is no null check here.
            SyGlobalUtils.instance().registerEvent(model, target);
            registerLifecycle(target);
            loadUtilFactory(target);

            return this;
        }

        private void registerLifecycle(Object target) {
            SyGlobalUtils.instance().registerLifecycle(target);
        }

        private void loadUtilFactory(Object target) {
            if (target instanceof LoadUtilFactory) {
                ((LoadUtilFactory) target).setUtilFactory(utilFactory);
            }
        }

        private <K extends ModelFactory, V extends K> void putFactory(Class<K> model, V target) {
            List<ModelFactory> factories = modelList.get(model);
            if (factories == null) {
                factories = new ArrayList<>();
                modelList.put(model, factories);
            }

            factories.add(target);
        }

        public SDKInvocationHandler build() {
            return new SDKInvocationHandler(this);
        }
    }


    /**
     * Runs the chain splash, protocol, IP and certificate fetch, permission, then invokeInit.
     * Subclasses only supply invokeInit.
     */
    public static abstract class GuidanceCheck implements ActivityInit {
        /**
         * Set by splashFinish, so the splash callback and the 10 s fallback do not both run the
         * chain.
         */
        private volatile boolean isInit = false;


        @Override
        public void init(Activity activity, SyInitConfig config, InitCallback callback) {

            // A null config is treated as asking for the splash.
            if (config == null || config.isShowSplash()) {
                // Reset so that a repeated init call goes through the splash again instead of
                // counting as already done.
                this.isInit = false;
                //显示闪屏页
                SyGlobalUtils.event().showSplash(activity, () -> {
                    if (!isInit) splashFinish(activity);
                });

                // Fallback in case the splash callback never arrives: after 10 s it continues
                // unless splashFinish has already set isInit; a later splash callback is then
                // dropped.
                SyHandler.getUi().postDelayed(() -> {
                    if (!isInit) {
                        Log.d(TAG, "init: 闪页异常，辅助调起初始化");
                        splashFinish(activity);
                    } else {
                        Log.d(TAG, "init: 初始化已经成功，无需辅助");
                    }
                }, 10 * 1000);
            } else {
                splashFinish(activity);
            }
        }

        private void splashFinish(Activity activity) {
            // Set first, so a splash callback or fallback arriving afterwards does not repeat the
            // chain.
            this.isInit =true;
            String show_protocol = SyGlobalUtils.syUtil().getMetaData("SHOW_PROTOCOL", "true");
            // Only the exact text false skips the protocol. A missing key defaults to true, and
            // any other value, for example False, still shows it.
            if ("false".equals(show_protocol)) {
                //禁止协议弹窗
                UserProtocolActivity.setAgree(activity, true);
                toInit(activity);
            } else {
                //显示协议
                String url_user = SyGlobalUtils.syUtil().getMetaData("WX_PROTOCOL_USER", null);
                String wxProtocolPrivate = SyGlobalUtils
                        .syUtil().getMetaData("WX_PROTOCOL_PRIVATE",
                                "http://h5.protocol-host.example/game/info/private?appkey=" + SyGlobalUtils.syUtil().appKey());

                Log.w(TAG, "wxProtocolPrivate:\n" + wxProtocolPrivate);

                UserProtocolActivity.toSkip(activity, url_user, wxProtocolPrivate, new OnUserProtocolResponseListener() {
                    @Override
                    public void agree() {
                        toInit(activity);
                    }

                    @Override
                    public void unAgree() {
                        // Declining exits the app, so invokeInit is never reached on this path.
                        SyGlobalUtils.syUtil().exitApp(activity);
                    }
                });
            }
        }

        private void toInit(Activity activity) {
            // The native library is loaded on every toInit call, before either init path; a load
            // failure throws and stops the chain.
            System.loadLibrary("msaoaidsec");
            // The 2000 ms delay applies only when both conditions hold; otherwise agreeInvoke runs
            // at once.
            if (AppMarket.isLive() && "true".equals(SyGlobalUtils.syUtil().getMetaData("WX_LAZY_INIT", "false"))) {
                SyHandler.getUi().postDelayed(() -> agreeInvoke(activity), 2000);
            } else {
                agreeInvoke(activity);
            }
        }

        private void agreeInvoke(Activity activity) {
            // A separate thread is needed because the request uses the blocking execute call,
            // which Android forbids on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    EntityCallback<SyResp<SyIpV6Resp>> callback = new EntityCallback<SyResp<SyIpV6Resp>>() {
                        @Override
                        public void onResponse(SyResp<SyIpV6Resp> syIpV6RespSyResp) throws Exception {
                            Log.d(TAG, "onResponse: " + syIpV6RespSyResp);
                            // A null body or content throws here. The exception reaches the catch
                            // around execute, so init still continues through onFailure.
                            String ip = syIpV6RespSyResp.getContent().getIp();
                            String oaidCert = syIpV6RespSyResp.getContent()
                                    .getOaid_cert();
                            // The certificate text and the outer ip are stored in the SP_NAME
                            // preferences for later readers.
                            activity.getSharedPreferences(WebRequestFactoryImpl.SP_NAME, Context.MODE_PRIVATE)
                                    .edit().putString("oaid_cret_perm_content_str", oaidCert)
                                    .putString(WebRequestFactoryImpl.OUTER_NET_IP_KEY, ip)
                                    .apply();
                            // Runs on this worker thread, not on the UI thread.
                            sdkInit(activity);
                        }

                        @Override
                        public void onFailure(Call<SyResp<SyIpV6Resp>> call, Throwable t) {
                            super.onFailure(call, t);
                            Log.w(TAG, "获取OAID证书失败 " + t.getMessage(), t);
                            // A failed fetch does not stop init; sdkInit still runs, just without
                            // a stored ip and certificate.
                            sdkInit(activity);
                        }
                    };

                    Call<SyResp<SyIpV6Resp>> ipMsg = Ipv6SupportApi.create().getIpMsg(activity.getPackageName());

                    try {
                        Response<SyResp<SyIpV6Resp>> response = ipMsg.execute();
                        // Only exactly 200 counts as success: a 204 reaches onFailure with the
                        // message resp code 204.
                        if (response.code() == 200) {
                            callback.onResponse(response.body());
                        } else {
                            callback.onFailure(ipMsg, new SyHttpIoException("resp code " + response.code()));
                        }
                    } catch (Exception e) {
                        // Covers network errors as well as exceptions thrown inside onResponse.
                        callback.onFailure(ipMsg, new SyHttpIoException(e));
                    }
                }
            }).start();
        }

        private void sdkInit(Activity activity) {
            // On Q (API 29) and above, invokeInit runs directly on the worker thread. Below Q, the
            // permission request is first posted to the UI thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                invokeInit();
            } else SyHandler.getUi().post(new Runnable() {
                @Override
                public void run() {
                    SyGlobalUtils.syUtil().reqPerm(activity, new String[]{
                            Manifest.permission.READ_PHONE_STATE
                    }, granted -> invokeInit());
                }
            });
        }

        /**
         * Supplied by SDKInvocationHandler.invoke to replay the stored init call.
         */
        abstract void invokeInit();
    }
}
