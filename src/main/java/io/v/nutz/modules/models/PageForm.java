/*
 * Holds the page number and size, which default to the first page of ten, plus a sort column and
 * direction. defaultSortDesc fills a descending sort only when none was requested.
 */
package io.v.nutz.modules.models;

import lombok.Data;

import org.nutz.lang.Strings;

/**
 * 分页与排序参数，由请求参数绑定
 */
@Data
public class PageForm {
    private int pageNumber = 1;
    private int pageSize = 10;
    private String sort;
    private String order;

    public void defaultSortDesc(String column) {
        if (Strings.isBlank(sort)) {
            sort = column;
            order = "desc";
        }
    }
}
