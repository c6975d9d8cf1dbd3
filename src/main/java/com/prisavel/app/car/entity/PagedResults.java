package com.prisavel.app.car.entity;

import java.util.List;

/**
 * ClassName: PagedResults <br/>
 * Function: 服务器分页数据封装.<br/>
 */
public class PagedResults<T> {
	// 页码
	public int pageNo;
	// 每页的最大数量
	public int pageSize;
	// 总行数
	public int total;
	// 总页数
	public int totalPage;
	// 结果集
	public List<T> results;
}
