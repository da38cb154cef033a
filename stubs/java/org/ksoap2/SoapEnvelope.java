/*
 * Stand-in for the ksoap2-android library: the SOAP envelope (version, body out, body in) written
 * to an XmlSerializer and read back from an XmlPullParser. What goes inside the Body is the
 * business of SoapSerializationEnvelope (writeBody / parseBody).
 */
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapEnvelope {
	/** SOAP 1.1 */
	public static final int VER11 = 110;
	/** SOAP 1.2 */
	public static final int VER12 = 120;

	protected static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";
	protected static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";
	protected static final String XSD = "http://www.w3.org/2001/XMLSchema";
	protected static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/** The body read from the answer (a SoapObject, or a SoapFault). */
	public Object bodyIn;
	/** The body to send (a SoapObject). */
	public Object bodyOut;

	/** VER11 or VER12. */
	public int version;
	/** Envelope namespace of this version. */
	protected String env;

	public SoapEnvelope(int version) {
		this.version = version;
		this.env = (version == VER12) ? ENV12 : ENV11;
	}

	/** Writes the whole envelope: Envelope, Body, and bodyOut inside the Body. */
	public void write(XmlSerializer writer) throws IOException {
		writer.setPrefix("xsi", XSI);
		writer.setPrefix("xsd", XSD);
		writer.setPrefix("soap", env);
		writer.startTag(env, "Envelope");
		writer.startTag(env, "Body");
		writeBody(writer);
		writer.endTag(env, "Body");
		writer.endTag(env, "Envelope");
	}

	/** Reads a whole envelope; the parser must process namespaces. A Header is skipped. */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, env, "Envelope");
		parser.nextTag();
		if (parser.getEventType() == XmlPullParser.START_TAG && env.equals(parser.getNamespace())
				&& "Header".equals(parser.getName())) {
			skipElement(parser);
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, env, "Body");
		parseBody(parser);
		parser.require(XmlPullParser.END_TAG, env, "Body");
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, env, "Envelope");
	}

	/** Writes the content of the Body. */
	protected void writeBody(XmlSerializer writer) throws IOException {
	}

	/**
	 * Reads the content of the Body: called on the Body start tag, returns on the Body end tag.
	 * Here the content is skipped.
	 */
	protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		skipElement(parser);
	}

	/** From a start tag to its matching end tag. */
	protected static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		int depth = 1;
		while (depth > 0) {
			int type = parser.next();
			if (type == XmlPullParser.START_TAG) {
				depth++;
			} else if (type == XmlPullParser.END_TAG) {
				depth--;
			} else if (type == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document", parser, null);
			}
		}
	}
}
