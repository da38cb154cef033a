/*
 * Stand-in for the ksoap2-android library: a complex SOAP value, an element with a namespace, a
 * name and an ordered list of named properties. A property value is a String, a number, a
 * Boolean, a SoapObject (nested element) or a SoapPrimitive (element text read from an answer).
 */
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {
	private String mNamespace;
	private String mName;
	private ArrayList<String> mPropertyNames = new ArrayList<String>();
	private ArrayList<Object> mPropertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		mNamespace = namespace;
		mName = name;
	}

	String getNamespace() {
		return mNamespace;
	}

	String getName() {
		return mName;
	}

	String getPropertyName(int index) {
		return mPropertyNames.get(index);
	}

	public SoapObject addProperty(String name, Object value) {
		mPropertyNames.add(name);
		mPropertyValues.add(value);
		return this;
	}

	public int getPropertyCount() {
		return mPropertyValues.size();
	}

	public Object getProperty(int index) {
		return mPropertyValues.get(index);
	}

	/** The first property of that name; a missing one is an error. */
	public Object getProperty(String name) {
		int index = mPropertyNames.indexOf(name);
		if (index < 0) {
			throw new RuntimeException("illegal property: " + name);
		}
		return mPropertyValues.get(index);
	}

	/**
	 * "name{prop=value; ...}". An object without properties (an empty element in an answer)
	 * reads as empty text, "".
	 */
	public String toString() {
		if (mPropertyValues.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(mName).append('{');
		for (int i = 0; i < mPropertyValues.size(); i++) {
			sb.append(mPropertyNames.get(i)).append('=').append(mPropertyValues.get(i)).append("; ");
		}
		sb.append('}');
		return sb.toString();
	}
}
