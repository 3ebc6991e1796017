package site.leojay.yw.utils.mdid;

import android.content.Context;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;

import java.lang.reflect.InvocationTargetException;

/**
 * Stand-in for the MDID helper library: checks by reflection that the MSA SDK is present.
 */
public class Device {
    public static void mdidInit(Context context)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        MdidSdkHelper.class.getMethod("InitCert", Context.class, String.class);
        MdidSdkHelper.class.getMethod("InitSdk", Context.class, boolean.class, IIdentifierListener.class);
        MdidSdkHelper.class.getMethod("setGlobalTimeout", long.class).invoke(null, 5000L);
    }
}
