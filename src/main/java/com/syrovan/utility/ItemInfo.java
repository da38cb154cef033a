/*
 * Plain record of one listed item with its online state and counts of children and online
 * children; the constructor sets numbers to zero, the flag to false and both strings to empty, not
 * null.
 */
package com.syrovan.utility;

public class ItemInfo {
	public int id;
	public int type;
	public String name;
	public String sn;
    public int imageId;
	public boolean isOnline;
    public int  childrenCount;
    public int  childrenOnlineCount; 
    
    public ItemInfo() {
    	this.id = 0;
    	this.type = 0;
    	this.name = "";
    	this.sn = "";
    	this.imageId = 0;
        this.isOnline = false;
        this.childrenCount = 0;
        this.childrenOnlineCount = 0;
    }
}
