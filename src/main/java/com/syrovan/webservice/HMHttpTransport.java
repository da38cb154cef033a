/*
 * Sends a SOAP call through the engine's native server connection instead of over HTTP. call
 * serialises the envelope to UTF-8 XML and passes it with the method name to sendCmd2Server for
 * the current server. On a zero return it parses the reply text back into the same envelope; on
 * any other return the envelope is left unparsed and no exception is raised.
 */
package com.syrovan.webservice;

import android.util.Log;
import android.util.Xml;

import com.syrovan.engine.HMEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class HMHttpTransport extends HttpTransportSE {
	private final static String TAG = "HMHttpTransport";
	@SuppressWarnings("deprecation")
	XmlSerializer mXmlSerializer = Xml.newSerializer();
	XmlPullParser mXmlPullparse = new KXmlParser();

	OutputStream os = new ByteArrayOutputStream();

	public HMHttpTransport(String url) {
		super(url);
	}

	public void call(String soapAction, SoapEnvelope envelope, String method)
			throws HttpResponseException, IOException, XmlPullParserException {
		mXmlSerializer.setOutput(os, "UTF-8");
		mXmlSerializer.startDocument("UTF-8", true);
		envelope.write(mXmlSerializer);
		mXmlSerializer.endDocument();

		String request = os.toString();
		Log.d(TAG, "send:" + request);
		StringBuilder response = new StringBuilder();
		int ret = HMEngine.getEngine()
				.getJNI()
				.sendCmd2Server(HMEngine.getEngine().getData().mServerID,
						method, request, response);
		if (ret == 0) {
			// Namespace processing must be on for the envelope to find SOAP elements by namespace.
			mXmlPullparse.setFeature(
					"http://xmlpull.org/v1/doc/features.html#process-namespaces",
					true);
			InputStream is = null;
			is = new ByteArrayInputStream(response.toString().getBytes("UTF-8"));
			mXmlPullparse.setInput(is, null);
			
			Log.d(TAG, "receive:" + response.toString());
			envelope.parse(mXmlPullparse);
			is.close();
		}
	}
}
