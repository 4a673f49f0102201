/*
 * Extends Cnd so a condition can be built fluently from optional form values. Each method returns
 * this CndPlus and adds its clause only when its input is present.
 */
package io.v.nutz.dao;

import io.v.nutz.modules.models.PageForm;

import org.nutz.dao.Cnd;
import org.nutz.lang.Strings;

/**
 * Cnd 的扩展：分页表单的排序，以及值为空时忽略的条件
 */
public class CndPlus extends Cnd {

    public static CndPlus create() {
        return new CndPlus();
    }

    public CndPlus and(PageForm pageForm) {
        if (!Strings.isBlank(pageForm.getSort())) {
            orderBy(pageForm.getSort(), pageForm.getOrder());
        }
        return this;
    }

    /**
     * A null value, or one whose text is blank, adds nothing, so an unset form filter matches
     * every row.
     */
    public CndPlus andExcludeEmpty(String name, String op, Object value) {
        if (value != null && !Strings.isBlank(value.toString())) {
            and(name, op, value);
        }
        return this;
    }
}
