package org.nutz.mvc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in: Nutz's own @Param, with the members Nutz reads, plus the required() that no served Nutz has.
 * A parameter that is not sent binds as null (false for a boolean), as in Nutz.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Documented
public @interface Param {

    String value();

    String dfmt() default "";

    String df() default "//NOT EXIST IN//";

    String locale() default "";

    boolean array_auto_split() default true;

    boolean required() default true;
}
