/*
 * An empty IoC bean that declares no fields or methods.
 */
package io.v.nutz.sys.services;

import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class SysUnitClassService {
}
