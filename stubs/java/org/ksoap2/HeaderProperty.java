/*
 * Stand-in for the ksoap2-android library: one HTTP header, as a name and a value, sent with a
 * request or read from a response by org.ksoap2.transport.HttpTransportSE.
 */
package org.ksoap2;

public class HeaderProperty {
	private String mKey;
	private String mValue;

	public HeaderProperty(String key, String value) {
		mKey = key;
		mValue = value;
	}

	public String getKey() {
		return mKey;
	}

	public String getValue() {
		return mValue;
	}
}
