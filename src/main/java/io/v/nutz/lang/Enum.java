/*
 * Delegates to java.lang.Enum.valueOf, so an unknown name throws IllegalArgumentException.
 */
package io.v.nutz.lang;

/**
 * 按名称取枚举常量
 */
public class Enum {

    public static <E extends java.lang.Enum<E>> E instance(Class<E> type, String name) {
        return java.lang.Enum.valueOf(type, name);
    }
}
