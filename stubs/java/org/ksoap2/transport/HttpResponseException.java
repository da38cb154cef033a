/*
 * Stand-in for the ksoap2-android library: the HTTP answer to a SOAP request had an error status.
 */
package org.ksoap2.transport;

import java.io.IOException;

public class HttpResponseException extends IOException {
	private static final long serialVersionUID = 1L;

	private int mStatusCode;

	public HttpResponseException(String detailMessage, int statusCode) {
		super(detailMessage);
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
