/*
 * A request body with setters only; the field names, capitals kept, become the JSON keys.
 */
package com.syrovan.webapi;

/**
 * 人脸抓拍记录分页请求（由Gson序列化为请求体）
 */
public class FacialPage {
	private int PageIndex;
	private int PageSize;

	public void setPageIndex(int pageIndex) {
		PageIndex = pageIndex;
	}

	public void setPageSize(int pageSize) {
		PageSize = pageSize;
	}
}
