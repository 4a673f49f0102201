package cn.wizzer.framework.base;

import org.nutz.lang.util.NutMap;

/**
 * Stand-in for the platform's Result class, which no registry serves: only what this module calls.
 * Sent as JSON {code, msg, data}; code 0 is success.
 */
public class Result extends NutMap {

    private Result(int code, String msg) {
        setv("code", code).setv("msg", msg);
    }

    public static Result success() {
        return new Result(0, "success");
    }

    public static Result error() {
        return error("error");
    }

    public static Result error(String msg) {
        return new Result(1, msg);
    }

    public Result addData(Object data) {
        setv("data", data);
        return this;
    }
}
