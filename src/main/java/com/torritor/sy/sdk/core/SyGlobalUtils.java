/*
 * Process-wide hub built around a lazily created singleton. It holds event callbacks keyed by
 * interface, lifecycle targets, and the UtilFactory that every SyUtil helper reads from. event()
 * returns a proxy that fans each call out to all callbacks registered under the called method's
 * interface. syUtil() gives the meta-data, key, channel, exit and permission helpers.
 * setUtilFactory must have run before any SyUtil method, because each of them dereferences
 * utilFactory.
 */
package com.torritor.sy.sdk.core;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.content.ContextCompat;

import com.torritor.auto.service.Auto;
import com.torritor.sy.sdk.core.factory.UtilFactory;
import com.torritor.sy.sdk.core.fun.SyEventCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SyGlobalUtils {
    public static final String TAG = "sy-global";

    private static SyGlobalUtils instance;

    /**
     * The key is the interface a target was registered under, and event() looks lists up by
     * method.getDeclaringClass(). A target registered under a subinterface therefore misses
     * methods declared on its parent. Copy-on-write lists let registration happen while an event
     * call is iterating.
     */
    private final Map<Class<?>, List<Object>> events = new ConcurrentHashMap<>();
    private final List<Object> lifecycles = new CopyOnWriteArrayList<>();
    private final SyUtil syUtil = new SyUtil();
    /**
     * Null until UtilFactory's constructor calls setUtilFactory.
     */
    private UtilFactory utilFactory;

    /**
     * Synchronized so that two threads making the first call cannot create two instances.
     */
    public static synchronized SyGlobalUtils instance() {
        if (instance == null) instance = new SyGlobalUtils();
        return instance;
    }

    public <T extends SyEventCallback, V extends T> void registerEvent(Class<T> model, V target) {
        // computeIfAbsent creates each model's list once. Registering the same target twice adds
        // it twice, so it then receives every event twice.
        events.computeIfAbsent(model, key -> new CopyOnWriteArrayList<>()).add(target);
    }

    /**
     * Kept in registration order; AnnotationLifecycleImpl runs their @SyLifecycle methods.
     */
    public void registerLifecycle(Object target) {
        lifecycles.add(target);
    }

    public List<Object> lifecycles() {
        return lifecycles;
    }

    public void setUtilFactory(UtilFactory utilFactory) {
        this.utilFactory = utilFactory;
    }

    /**
     * Each call reaches every event registered under the method's interface; the last non-null
     * result is returned, null when none is registered.
     */
    public static SyEventCallback event() {
        // A new proxy is built on each call, and it reads the events map at invocation time, so
        // callbacks registered later are reached too.
        return Auto.proxy(SyEventCallback.class, (proxy, method, args) -> {
            Object ret = null;
            List<Object> list = instance().events.get(method.getDeclaringClass());
            if (list == null) return null;
            for (Object target : list) {
                // Targets run in registration order. An exception from one leaves the loop, so
                // targets after it are not called for that event.
                Object result = Auto.methodInvoke(target, method, args);
                // Only non-null results replace ret. For example, "a" then null gives "a", while
                // "a" then "b" gives "b".
                if (result != null) ret = result;
            }
            return ret;
        });
    }

    public static SyUtil syUtil() {
        return instance().syUtil;
    }

    public interface PermCallback {
        void invoke(boolean granted);
    }

    /**
     * Inner class, so it reads the outer singleton's utilFactory field at call time.
     */
    public class SyUtil {

        public String getMetaData(String key, String def) {
            return utilFactory.activity().getMetaData(key, def);
        }

        public String appKey() {
            return utilFactory.base().appKey();
        }

        public String channelId() {
            return utilFactory.base().channelId();
        }

        public String getSdkVersion() {
            return utilFactory.base().getSdkVersion();
        }

        /**
         * Finishes the activity's task and ends the process.
         */
        public void exitApp(Activity activity) {
            // Removes the task from recents before the process is killed on the next line.
            activity.finishAndRemoveTask();
            Process.killProcess(Process.myPid());
        }

        /**
         * Granted at once when every permission is held; otherwise a headless fragment asks for
         * them and calls back with the result.
         */
        public void reqPerm(Activity activity, String[] perms, PermCallback callback) {
            // Only permissions not yet granted are requested. With CAMERA held and RECORD_AUDIO
            // not, only RECORD_AUDIO is asked for. An empty perms array calls back true at once.
            List<String> missing = new ArrayList<>();
            for (String perm : perms) {
                if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(perm);
                }
            }
            if (missing.isEmpty()) {
                callback.invoke(true);
                return;
            }
            PermFragment fragment = new PermFragment();
            fragment.callback = callback;
            Bundle bundle = new Bundle();
            bundle.putStringArray(PermFragment.PERMS, missing.toArray(new String[0]));
            fragment.setArguments(bundle);
            // The fragment has no view. commitAllowingStateLoss lets it be added even after the
            // activity has saved its state.
            activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
    }

    /**
     * The platform re-creates a fragment through its no-arg constructor, which needs a static
     * class. The callback field does not survive such re-creation, hence the null check before
     * calling it.
     */
    public static class PermFragment extends Fragment {
        static final String PERMS = "perms";
        PermCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The request code is fixed, and the result handler does not check it.
            requestPermissions(getArguments().getStringArray(PERMS), 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // An empty result array counts as denied. Otherwise every entry must be granted:
            // [GRANTED, DENIED] gives false.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            // The fragment removes itself before calling back, so a later reqPerm adds a fresh
            // fragment.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (callback != null) callback.invoke(granted);
        }
    }
}
