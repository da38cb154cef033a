/*
 * A plain holder for one alarm row, each value kept as a String with a getter and a setter and no
 * checks on what is stored.
 */
package com.syrovan.webservice;

/**
 * 报警记录（GetAlarmHistory 返回的一行）
 */
public class AlarmHistoryInfo {
	private String ID;
	private String ImageUrl;
	private String Content;
	private String SN;
	private String DeviceName;
	/**
	 * Kept as text, so compare it with the strings "0" and "2", not with numbers; the class does
	 * not limit it to those two values.
	 */
	private String State; // 0 未读, 2 已读
	private String Dtime;

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getImageUrl() {
		return ImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		ImageUrl = imageUrl;
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		Content = content;
	}

	public String getSN() {
		return SN;
	}

	public void setSN(String sN) {
		SN = sN;
	}

	public String getDeviceName() {
		return DeviceName;
	}

	public void setDeviceName(String deviceName) {
		DeviceName = deviceName;
	}

	public String getState() {
		return State;
	}

	public void setState(String state) {
		State = state;
	}

	public String getDtime() {
		return Dtime;
	}

	public void setDtime(String dtime) {
		Dtime = dtime;
	}
}
