/*
 * Wraps a boolean so a guard reads as a chain. fail runs its action only when the condition was
 * false and returns the same Carry, so several fail calls can follow one IF.
 */
package io.v.nutz.lang;

/**
 * 按条件执行：Carry.IF(条件).fail(条件不成立时执行的动作)
 */
public class Carry {
    private final boolean condition;

    private Carry(boolean condition) {
        this.condition = condition;
    }

    public static Carry IF(boolean condition) {
        return new Carry(condition);
    }

    public Carry fail(Runnable runnable) {
        if (!condition) {
            runnable.run();
        }
        return this;
    }
}
