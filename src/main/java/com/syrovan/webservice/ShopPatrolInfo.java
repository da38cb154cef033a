/*
 * Record of one patrol entry, with group, device, time and image URL all as strings.
 */
package com.syrovan.webservice;

public class ShopPatrolInfo {
	public String ID;
	public String PatrolTypes;
	public String GroupName;
	public String Dtime;
	public String DeviceName;
	public String ImageUrl;
}
