/*
 * Runtime retention is needed because AnnotationLifecycleImpl finds these annotations with
 * getAnnotation. value picks the single point the method runs on.
 */
package com.torritor.sy.sdk.core.utils.lifecycle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method(Activity) of an object registered with
 * SyGlobalUtils.instance().registerLifecycle, run by AnnotationLifecycleImpl on that event.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SyLifecycle {
    SyLifeType value();
}
