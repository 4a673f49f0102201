/*
 * For each method marked @ViReturn, builds one interceptor that lets the method run and then
 * replaces any return value that is not a Result with a success Result carrying it. The bean name
 * registers the maker with Nutz AOP for that annotation.
 */
package io.v.nutz.annontation;

import cn.wizzer.framework.base.Result;

import java.lang.reflect.Method;
import java.util.List;

import org.nutz.aop.MethodInterceptor;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.aop.SimpleAopMaker;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 让 @ViReturn 生效的拦截器
 */
@IocBean(name = "$aop_viReturn")
public class ViReturnAopMaker extends SimpleAopMaker<ViReturn> {

    @Override
    public List<? extends MethodInterceptor> makeIt(ViReturn viReturn, Method method, Ioc ioc) {
        return List.of(chain -> {
            chain.doChain();
            if (!(chain.getReturn() instanceof Result)) {
                chain.setReturnValue(Result.success().addData(chain.getReturn()));
            }
        });
    }
}
