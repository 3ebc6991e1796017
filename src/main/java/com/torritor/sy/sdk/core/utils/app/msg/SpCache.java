/*
 * Runtime retention lets the proxy find the annotation by reflection. value is the
 * SharedPreferences key. For example, a FIRST_INVOKE method with emptyDefault "x" that now returns
 * "x" yields its stored value instead.
 */
package com.torritor.sy.sdk.core.utils.app.msg;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A BaseMessageFactory method whose String result the proxy of BaseMessageFactoryImpl.make keeps
 * in the global SharedPreferences under value().
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SpCache {
    String value();

    CacheType type() default CacheType.FIRST_CACHE;

    /**
     * A stored or fresh value equal to this counts as missing.
     */
    String emptyDefault() default "";

    enum CacheType {
        /**
         * The stored value, else a fresh one that is then stored.
         */
        FIRST_CACHE,
        /**
         * A fresh value, stored; the stored one only when the fresh one is empty.
         */
        FIRST_INVOKE
    }
}
