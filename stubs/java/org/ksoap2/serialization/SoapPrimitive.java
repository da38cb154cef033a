/*
 * Stand-in for the ksoap2-android library: a simple value (element text) read from a SOAP answer,
 * or written as one property of a SoapObject.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
	private String mNamespace;
	private String mName;
	private String mValue;

	public SoapPrimitive(String namespace, String name, String value) {
		mNamespace = namespace;
		mName = name;
		mValue = value;
	}

	String getNamespace() {
		return mNamespace;
	}

	String getName() {
		return mName;
	}

	/** The text of the element, a String. */
	public Object getValue() {
		return mValue;
	}

	public String toString() {
		return mValue;
	}
}
