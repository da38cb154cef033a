/*
 * Wraps one remote SOAP service for alarm history, system messages, shop patrol types and records,
 * patrol and VCA analytics, password change and device binding. Each public method puts its
 * arguments into an ordered map and passes it to connect2WebService. That method builds a SOAP 1.2
 * request, posts it to the login server address held by HMEngine, and returns the raw response, or
 * null if any exception occurs. The caller casts the response to SoapObject or SoapPrimitive and
 * copies named properties into model objects, a boolean or an int. A null response becomes a null
 * list, false, 0 or -1, so callers detect failure from those values.
 */
package com.syrovan.webservice;

import android.annotation.SuppressLint;
import android.util.Log;

import com.syrovan.engine.HMEngine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class WebServiceConnect {

	private final static String TAG = "WebServiceConnector";
	/**
	 * Used both as the namespace of every request element and as the prefix of the SOAPAction
	 * string, which is NAMESPACE + "/" + methodName.
	 */
	private static String NAMESPACE = "http://service.example/service";
	/**
	 * Path appended after host and port to form the full service URL.
	 */
	private static String ENNPOINT = "/Service/Client.asmx";

	/**
	 * Formats epoch milliseconds in the device's default time zone as "yyyy-MM-dd'T'HH:mm:ss",
	 * with no milliseconds and no zone suffix, so the server receives local wall-clock time. A new
	 * formatter is created per call, so no formatter instance is shared between calls.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String convertTime2Date(long longtime) {

		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(longtime);
	}

	/**
	 * Shared transport step for every operation: methodName names both the request element and the
	 * SOAPAction, and params (which may be null) supplies the child elements. Returns the response
	 * object, or null when the call throws.
	 */
	private static Object connect2WebService(String methodName,
			LinkedHashMap<String, Object> params) {

		SoapObject rpc = new SoapObject(NAMESPACE, methodName);
		
		// A LinkedHashMap iterates in insertion order, so the order of the callers' put calls sets
		// the order of the parameter elements in the request body. A null or empty map sends the
		// operation element with no children.
		if( params != null && params.size() > 0) {
			Iterator it = params.keySet().iterator();
			while (it.hasNext()) {
				String key = (String)it.next();
				Log.d(TAG, key);
				rpc.addProperty(key, params.get(key));
			}
		}
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
		envelope.bodyOut = rpc;

		// Enables ksoap2's .NET-compatible serialization, which the .asmx endpoint path suggests
		// the server expects.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);

		// The URL is rebuilt from HMEngine on every call, so a change to the login server info
		// applies to the next request. The mask keeps only the low 16 bits of the port, so a value
		// stored as the negative short -25536 becomes 40000.
		HMHttpTransport transport = new HMHttpTransport("http://" + HMEngine.getEngine().getData().mLoginServerInfo.ip + ":" + (HMEngine.getEngine().getData().mLoginServerInfo.port & 0xFFFF) + ENNPOINT);
		Log.d(TAG, "http://" + HMEngine.getEngine().getData().mLoginServerInfo.ip + ":" + (HMEngine.getEngine().getData().mLoginServerInfo.port & 0xFFFF) + ENNPOINT);

		Object result = null;
		try {
			transport.call(NAMESPACE + "/" + methodName, envelope, methodName);

			// Any network error, SOAP fault or parse error lands in the catch block, which only
			// logs it; result then stays null and callers treat that as failure.
			result = envelope.getResponse();
		} catch (Exception e) {
			Log.e(TAG, "exception", e);
		}

		return result;
	}

	public static ArrayList<AlarmHistoryInfo> GetAlarmHistory(long startTime,
			long endTime, int pageIndex, String alarmType, String SN) {

		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("startTime", convertTime2Date(startTime));
		params.put("endTime", convertTime2Date(endTime));
		params.put("pageIndex", pageIndex);
		params.put("alarmType", alarmType);
		params.put("SN", SN);
		SoapObject soapObj = (SoapObject) connect2WebService("GetAlarmHistory",
				params);

		// Clearing only empties this local map; it has no effect on the request already sent.
		params.clear();
		ArrayList<AlarmHistoryInfo> result = null;
		if (soapObj != null) {
			result = new ArrayList<AlarmHistoryInfo>();
			// Each child property of the response is one record. A response with no children gives
			// an empty list, which callers can tell apart from the null returned on failure.
			for (int i = 0; i < soapObj.getPropertyCount(); i++) {
				SoapObject one = (SoapObject) soapObj.getProperty(i);
				AlarmHistoryInfo info = new AlarmHistoryInfo();
				info.setID(one.getProperty("ID").toString());
				info.setImageUrl(one.getProperty("ImageUrl").toString());
				info.setContent(one.getProperty("Content").toString());
				info.setSN(one.getProperty("SN").toString());
				info.setDeviceName(one.getProperty("DeviceName").toString());
				info.setState(one.getProperty("State").toString());
				// Splitting on the literal dot drops fractional seconds, so "12:30:45.123" at the
				// end of the timestamp becomes "12:30:45"; a value with no dot is kept whole.
				info.setDtime(one.getProperty("Dtime").toString().split("\\.")[0]);

				result.add(info);
			}
		}

		return result;
	}

	public static ArrayList<SysMessageData> GetSystemMsg(int pageIndex) {

		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("pageIndex", pageIndex);	
		SoapObject soapObj = (SoapObject) connect2WebService("GetSystemMsg",params);
		params.clear();

		ArrayList<SysMessageData> result = null;
		if (soapObj != null) {
			result = new ArrayList<SysMessageData>();
			for (int i = 0; i < soapObj.getPropertyCount(); i++) {
				SoapObject one = (SoapObject) soapObj.getProperty(i);
				SysMessageData info = new SysMessageData();
				info.msgID = one.getProperty("MsgID").toString();
				info.msgContent = one.getProperty("MsgContent").toString();				
				info.time = one.getProperty("Dtime").toString();
				// Same fractional-second trimming as in the alarm history.
				info.time = info.time.split("\\.")[0];
				result.add(info);
			}
		}
		
		return result;
	}

	public static boolean CheckShopPatrolPower() {
		SoapObject soapObj = (SoapObject) connect2WebService(
				"CheckShopPatrolPower", null);
		boolean result = false;
		if (soapObj != null) {
			// Codes "1" and "2" both count as having patrol power; any other code gives false.
			if (soapObj.getProperty("Code").toString().equals("1")
					|| soapObj.getProperty("Code").toString().equals("2")) {
				result = true;
			}
		}

		return result;
	}

	public static ArrayList<ShopPatrolItem> GetPatrolTypes() {

		SoapObject soapObj = (SoapObject) connect2WebService("GetPatrolTypes",
				null);

		ArrayList<ShopPatrolItem> result = null;
		if (soapObj != null) {
			result = new ArrayList<ShopPatrolItem>();
			for (int i = 0; i < soapObj.getPropertyCount(); i++) {
				SoapObject one = (SoapObject) soapObj.getProperty(i);
				ShopPatrolItem info = new ShopPatrolItem();
				info.ID = one.getProperty("ID").toString();
				info.Name = one.getProperty("Name").toString();
				result.add(info);
			}
		}

		return result;
	}

	public static ShopPatrolItem AddPatrolType(String patrolName) {

		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("patrolName", patrolName);

		SoapObject soapObj = (SoapObject) connect2WebService("AddPatrolType",
				params);
		params.clear();
		ShopPatrolItem result = null;
		if (soapObj != null) {

			result = new ShopPatrolItem();
			// Unlike the list methods, the new type's ID and Name are read directly from the
			// response object rather than from a child record.
			result.ID=soapObj.getProperty("ID").toString();
			result.Name = soapObj.getProperty("Name").toString();
		}

		return result;
	}

	public static boolean RemovePatrolType(String patrolID) {

		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("patrolID", patrolID);	
		SoapObject soapObj = (SoapObject) connect2WebService(
				"RemovePatrolType", params);
		params.clear();
		boolean result = false;
		if (soapObj != null) {
			// Only code "1" counts as a successful removal.
			if (soapObj.getProperty("Code").toString().equals("1")) {
				result = true;
			}
		}

		return result;
	}

	public static ArrayList<ShopPatrolInfo> GetPatrolHistory(long startTime,
			long endTime, int pageIndex, String SN, String patrolTypeIDs) {

		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("startTime", convertTime2Date(startTime));
		params.put("endTime", convertTime2Date(endTime));
		params.put("pageIndex", pageIndex);
		params.put("SN", SN);
		params.put("patrolTypeIDs", patrolTypeIDs);
	
		SoapObject soapObj = (SoapObject) connect2WebService(
				"GetPatrolHistory", params);
		// History is fetched one page at a time through pageIndex, and GetPatrolHistoryCount gives
		// the total for the same filters without a page index.
		params.clear();
		ArrayList<ShopPatrolInfo> result = null;
		if (soapObj != null) {
			result = new ArrayList<ShopPatrolInfo>();
			for (int i = 0; i < soapObj.getPropertyCount(); i++) {
				SoapObject one = (SoapObject) soapObj.getProperty(i);
				ShopPatrolInfo info = new ShopPatrolInfo();
				info.ID = one.getProperty("ID").toString();
				info.GroupName = one.getProperty("GroupName").toString();
				info.DeviceName = one.getProperty("DeviceName").toString();
				info.ImageUrl = one.getProperty("ImageUrl").toString();
				info.PatrolTypes = one.getProperty("PatrolTypes").toString();
				info.Dtime = one.getProperty("Dtime").toString();
				info.Dtime = info.Dtime.split("\\.")[0];			
				result.add(info);
			}
		}

		return result;
	}

	public static int GetPatrolHistoryCount(long startTime, long endTime,
			String SN, String patrolTypeIDs) {

		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("startTime", convertTime2Date(startTime));
		params.put("endTime", convertTime2Date(endTime));
		params.put("SN", SN);
		params.put("patrolTypeIDs", patrolTypeIDs);
		SoapPrimitive soapPrimitive = (SoapPrimitive) connect2WebService(
				"GetPatrolHistoryCount", params);
		params.clear();
		int result = 0;
		if (soapPrimitive != null) {
			// The count arrives as a primitive whose string value is parsed; a non-numeric value
			// makes Integer.valueOf throw NumberFormatException out of this method.
			result = Integer.valueOf((String) soapPrimitive.getValue());
		}

		return result;
	}

	public static boolean AddPatrolHistory(String deviceID, String deviceName,
			String patrolTypeIDs, long createTime, byte[] imageFile) {

		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("deviceID", deviceID);
		params.put("deviceName", deviceName);
		params.put("patrolTypeIDs", patrolTypeIDs);
		params.put("createTime", convertTime2Date(createTime));
		// The image bytes are sent as a Base64 text property, since the request carries only
		// string and number values.
		params.put("imageFile", Base64.encode(imageFile));
		SoapObject soapObj = (SoapObject) connect2WebService(
				"AddPatrolHistory", params);
		params.clear();
		boolean result = false;
		if (soapObj != null) {
			// Success is reported only when the server returns code "1".
			if (soapObj.getProperty("Code").toString().equals("1")) {
				result = true;
			}
		}

		return result;
	}

	public static ArrayList<CountedHistory> GetPatrolAnalytics(long startTime,
			long endTime, String SN) {

		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("startTime", convertTime2Date(startTime));
		params.put("endTime", convertTime2Date(endTime));
		params.put("SN", SN);
		SoapObject soapObj = (SoapObject) connect2WebService(
				"GetPatrolAnalytics", params);
		params.clear();
		ArrayList<CountedHistory> result = null;
		if (soapObj != null) {
			result = new ArrayList<CountedHistory>();
			for (int i = 0; i < soapObj.getPropertyCount(); i++) {
				SoapObject one = (SoapObject) soapObj.getProperty(i);
				CountedHistory info = new CountedHistory();
				info.PatrolTypeID = one.getProperty("PatrolTypeID").toString();
				info.PatrolName = one.getProperty("PatrolName").toString();
				// The count arrives as text and is parsed into an int; a non-numeric value throws
				// NumberFormatException.
				info.PatrolCount = Integer.valueOf(one.getProperty("PatrolCount").toString());

				result.add(info);
			}
		}

		return result;
	}

	public static boolean GetPowerValue() {
		SoapPrimitive soapPrimitive = (SoapPrimitive) connect2WebService(
				"GetPowerValue", null);
		boolean result = false;
		if (soapPrimitive != null) {
			int value = Integer.valueOf((String) soapPrimitive.getValue());
			// Only bit 1 (value 2) of the power value is tested: for example 3 gives true, while 4
			// and 1 give false.
			if ((value & 0x02) != 0) {
				result = true;
			}
		}

		return result;
	}

	public static List<CountedVca> GetVcaAnalytics(long startTime, long endTime,
			String SN) {

		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("startTime", convertTime2Date(startTime));
		params.put("endTime", convertTime2Date(endTime));
		params.put("SN", SN);
		SoapObject soapObj = (SoapObject) connect2WebService(
				"GetVcaAnalytics", params);
		params.clear();
		ArrayList<CountedVca> result = null;
		if (soapObj != null) {
			result = new ArrayList<CountedVca>();
			for (int i = 0; i < soapObj.getPropertyCount(); i++) {
				SoapObject one = (SoapObject) soapObj.getProperty(i);
				CountedVca info = new CountedVca();
				info.Dtime = one.getProperty("Dtime").toString();
				// Trimming first matters because Integer.valueOf rejects surrounding whitespace.
				info.InValue = Integer.valueOf(one.getProperty("InValue")
						.toString().trim());
				info.OutValue = Integer.valueOf(one.getProperty("OutValue")
						.toString().trim());

				result.add(info);
			}
		}

		return result;
	}

	public static boolean ModifyPassword(String oldPass, String newPass) {
		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("oldPass", oldPass);
		params.put("newPass", newPass);
		SoapPrimitive soapPrimitive = (SoapPrimitive) connect2WebService(
				"ModifyPassword", params);
		params.clear();
		boolean result = false;
		if (soapPrimitive != null) {
			// Boolean.valueOf gives true only for the text "true", ignoring case, so any other
			// reply, including an error message, gives false.
			result = Boolean.valueOf((String) soapPrimitive.getValue());
		}

		return result;
	}

	public static int bindDevice(String sn, String pass, String name) {

		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("sn", sn);
		params.put("pass", pass);
		params.put("name", name);
		SoapPrimitive soapPrimitive = (SoapPrimitive) connect2WebService("BindDevice",
				params);
		params.clear();
		// Starts at -1 for failure. It becomes 0 only when a response arrives and its value parses
		// as an integer; the parsed number itself is not returned.
		int result = -1;
		if (soapPrimitive != null) {
			// success only if the server answered with a number
			try {
				Integer.valueOf((String) soapPrimitive.getValue());
				result = 0;
			} catch (Exception e) {
			}
		}

		return result;

	}

}
