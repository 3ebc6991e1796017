/*
 * Init entry point taking the host activity, a SyInitConfig and an InitCallback. It extends the
 * ModelFactory marker.
 */
package com.torritor.sy.sdk.core.listener;

import android.app.Activity;

import com.torritor.sy.sdk.core.entity.SyInitConfig;
import com.torritor.sy.sdk.core.factory.ModelFactory;

public interface ActivityInit extends ModelFactory {
    void init(Activity activity, SyInitConfig config, InitCallback callback);
}
