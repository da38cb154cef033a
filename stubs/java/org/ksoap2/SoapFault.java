/*
 * Stand-in for the ksoap2-android library: a SOAP Fault that the service answered instead of a
 * result. SoapSerializationEnvelope.getResponse throws it.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
	private static final long serialVersionUID = 1L;

	/** The fault code (SOAP 1.1 faultcode, SOAP 1.2 Code/Value). */
	public String faultcode;
	/** The human readable reason (SOAP 1.1 faultstring, SOAP 1.2 Reason/Text). */
	public String faultstring;

	public SoapFault(String faultcode, String faultstring) {
		super(faultcode + ": " + faultstring);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
	}
}
