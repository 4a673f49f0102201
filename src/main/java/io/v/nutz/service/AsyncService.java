/*
 * Runs the consumer over the list on a parallel stream, so items are handled in no fixed order.
 */
package io.v.nutz.service;

import java.util.List;
import java.util.function.Consumer;

import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 并行处理列表，全部处理完才返回；嵌套调用时调用线程也参与处理，不会死锁
 */
@IocBean
public class AsyncService {

    public void exe2(List<?> list, Consumer<Object> consumer) {
        list.parallelStream().forEach(consumer);
    }
}
