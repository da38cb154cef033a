/*
 * Stand-in for the ksoap2-android library: the envelope whose body is a SoapObject. Writes the
 * request object into the Body and reads the answer back into SoapObject / SoapPrimitive trees.
 *
 * Writing: with dotNet the method element declares its namespace as the default one and the
 * parameters are elements of that namespace, without type attributes (what an .asmx service
 * expects); otherwise the parameters are unqualified and carry xsi:type. A null value is written
 * as xsi:nil="true".
 * Reading: an element with child elements becomes a SoapObject (children in order), an element
 * with text only a SoapPrimitive, an empty element a SoapObject without properties.
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

	/** .NET style: no xsi types, parameters in the method namespace. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * The result of the call: the first property of the answer object (for a .NET method "X",
	 * the XResult element of XResponse), or null when the answer has none.
	 */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault) {
			throw (SoapFault) bodyIn;
		}
		if (!(bodyIn instanceof SoapObject)) {
			return null;
		}
		SoapObject answer = (SoapObject) bodyIn;
		return answer.getPropertyCount() == 0 ? null : answer.getProperty(0);
	}

	@Override
	protected void writeBody(XmlSerializer writer) throws IOException {
		if (bodyOut instanceof SoapObject) {
			SoapObject obj = (SoapObject) bodyOut;
			if (dotNet) {
				writer.setPrefix("", obj.getNamespace());
			} else {
				writer.setPrefix("n0", obj.getNamespace());
			}
			writer.startTag(obj.getNamespace(), obj.getName());
			writeProperties(writer, obj);
			writer.endTag(obj.getNamespace(), obj.getName());
		}
	}

	private void writeProperties(XmlSerializer writer, SoapObject obj) throws IOException {
		String ns = dotNet ? obj.getNamespace() : "";
		for (int i = 0; i < obj.getPropertyCount(); i++) {
			String name = obj.getPropertyName(i);
			Object value = obj.getProperty(i);
			writer.startTag(ns, name);
			if (value == null) {
				writer.attribute(XSI, "nil", "true");
			} else if (value instanceof SoapObject) {
				writeProperties(writer, (SoapObject) value);
			} else {
				if (!dotNet) {
					writer.attribute(XSI, "type", "xsd:" + xsdType(value));
				}
				writer.text(value.toString());
			}
			writer.endTag(ns, name);
		}
	}

	private static String xsdType(Object value) {
		if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return "int";
		} else if (value instanceof Long) {
			return "long";
		} else if (value instanceof Boolean) {
			return "boolean";
		} else if (value instanceof Float) {
			return "float";
		} else if (value instanceof Double) {
			return "double";
		}
		return "string";
	}

	@Override
	protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		bodyIn = null;
		parser.nextTag();
		while (parser.getEventType() == XmlPullParser.START_TAG) {
			Object element;
			if (env.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
				element = readFault(parser);
			} else {
				element = readElement(parser);
			}
			if (bodyIn == null) {
				bodyIn = element;
			}
			parser.nextTag();
		}
	}

	/** From a start tag to its end tag: a SoapObject or a SoapPrimitive. */
	private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		String ns = parser.getNamespace();
		String name = parser.getName();
		SoapObject obj = new SoapObject(ns, name);
		StringBuilder text = new StringBuilder();
		while (true) {
			int type = parser.next();
			if (type == XmlPullParser.START_TAG) {
				String childName = parser.getName();
				obj.addProperty(childName, readElement(parser));
			} else if (type == XmlPullParser.TEXT || type == XmlPullParser.CDSECT
					|| type == XmlPullParser.ENTITY_REF) {
				text.append(parser.getText());
			} else if (type == XmlPullParser.END_TAG) {
				break;
			} else if (type == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document", parser, null);
			}
		}
		if (obj.getPropertyCount() == 0 && text.length() > 0) {
			return new SoapPrimitive(ns, name, text.toString());
		}
		return obj;
	}

	/** SOAP 1.1: faultcode/faultstring; SOAP 1.2: Code/Value and Reason/Text. */
	private static SoapFault readFault(XmlPullParser parser) throws IOException, XmlPullParserException {
		Object fault = readElement(parser);
		String code = null;
		String reason = null;
		if (fault instanceof SoapObject) {
			SoapObject f = (SoapObject) fault;
			code = child(f, "faultcode");
			reason = child(f, "faultstring");
			Object c = find(f, "Code");
			if (c instanceof SoapObject) {
				code = child((SoapObject) c, "Value");
			}
			Object r = find(f, "Reason");
			if (r instanceof SoapObject) {
				reason = child((SoapObject) r, "Text");
			}
		}
		return new SoapFault(code, reason);
	}

	private static Object find(SoapObject obj, String name) {
		for (int i = 0; i < obj.getPropertyCount(); i++) {
			if (name.equals(obj.getPropertyName(i))) {
				return obj.getProperty(i);
			}
		}
		return null;
	}

	private static String child(SoapObject obj, String name) {
		Object value = find(obj, name);
		return value == null ? null : value.toString();
	}
}
