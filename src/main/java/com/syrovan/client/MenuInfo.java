/*
 * Holds one menu entry: its id, title, image resource and whether it is hidden.
 */
package com.syrovan.client;

/**
 * Class Name: MenuInfo 
 * Class Description : 
 * 		功能：菜单项信息
 */

public class MenuInfo {
	public String mTitle = "";
	public int mImgId = 0;
	public boolean mIsHide = false;
	public int mMenuId = 0;

	public MenuInfo(int id,String title, int imgid, boolean ishide) {
		mMenuId = id;
		mTitle = title;
		mImgId = imgid;
		mIsHide = ishide;
		
	}
	
}
