/*
 * Record of one system message: its ID, content and time, all strings.
 */
package com.syrovan.webservice;

public class SysMessageData {
	public String msgID;
	public String msgContent;
	public String time;
}
