/*
 * Selectable patrol item: ID and name plus a selected flag that starts false.
 */
package com.syrovan.webservice;

public class ShopPatrolItem {
	public String ID;
	public String Name;
	public boolean selected = false;
}
