/*
 * Runtime-visible method annotation that tags a method with a string id, readable through
 * reflection.
 */
package cn.sy233.sdk.callback;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CallbackMethad {
    String id();
}
