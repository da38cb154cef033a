/*
 * Stand-in for the ksoap2-android library: posts a SOAP envelope to a web service over HTTP
 * (java.net.HttpURLConnection) and reads the answer envelope back into it.
 *
 * SOAP 1.2 goes as "application/soap+xml" with the action in the content type, SOAP 1.1 as
 * "text/xml" with a SOAPAction header. The caller's headers (e.g. Cookie) are sent as given. The
 * answer's headers come back as HeaderProperty items, their names in the usual capitalisation
 * ("Set-Cookie"), the status line with a null key. A 500 answer that carries a SOAP Fault is
 * read into the envelope like any answer; other error statuses throw HttpResponseException.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class HttpTransportSE {
	private static final int TIMEOUT = 20000;

	private String mUrl;

	public HttpTransportSE(String url) {
		mUrl = url;
	}

	/**
	 * Sends the envelope's bodyOut to soapAction, fills the envelope's bodyIn from the answer and
	 * returns the answer's headers.
	 */
	public List<HeaderProperty> call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers)
			throws HttpResponseException, IOException, XmlPullParserException {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		XmlSerializer writer = new KXmlSerializer();
		writer.setOutput(request, "UTF-8");
		writer.startDocument("UTF-8", null);
		envelope.write(writer);
		writer.endDocument();
		writer.flush();
		byte[] body = request.toByteArray();

		HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			if (envelope.version == SoapEnvelope.VER12) {
				connection.setRequestProperty("Content-Type",
						"application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
			} else {
				connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
				connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			}
			if (headers != null) {
				for (HeaderProperty header : headers) {
					if (header.getKey() != null && header.getValue() != null) {
						connection.setRequestProperty(header.getKey(), header.getValue());
					}
				}
			}
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream os = connection.getOutputStream();
			os.write(body);
			os.close();

			int status = connection.getResponseCode();
			List<HeaderProperty> responseHeaders = new ArrayList<HeaderProperty>();
			for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
				String key = entry.getKey() == null ? null : canonicalName(entry.getKey());
				for (String value : entry.getValue()) {
					responseHeaders.add(new HeaderProperty(key, value));
				}
			}

			byte[] answer;
			if (status >= 200 && status < 300) {
				answer = readAll(connection.getInputStream());
			} else {
				InputStream es = connection.getErrorStream();
				answer = (status == 500 && es != null) ? readAll(es) : null;
				if (answer == null || !isSoap(connection.getContentType())) {
					throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status);
				}
			}

			XmlPullParser parser = new KXmlParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new ByteArrayInputStream(answer), null);
			envelope.parse(parser);
			return responseHeaders;
		} finally {
			connection.disconnect();
		}
	}

	private static boolean isSoap(String contentType) {
		return contentType != null && contentType.contains("xml");
	}

	/** "set-cookie" and "Set-cookie" become "Set-Cookie". */
	private static String canonicalName(String name) {
		StringBuilder sb = new StringBuilder(name.length());
		boolean start = true;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			sb.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
			start = (c == '-');
		}
		return sb.toString();
	}

	private static byte[] readAll(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			is.close();
		}
	}
}
