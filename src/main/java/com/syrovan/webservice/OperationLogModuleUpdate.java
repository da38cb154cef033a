/*
 * Reports user operations to the SOAP web service as operation-log entries. Callers enqueue
 * entries with addQue; OpThreadStart launches a worker that first logs in through AuthenticateV2,
 * then sends queued entries one per pass through AddOperationLog, and OpThreadStop clears the flag
 * and joins the worker. Every call goes through connect2WebService, which builds a SOAP 1.2
 * request to the logged-in server and either sends the saved cookie or captures a new one. All
 * state is static and shared by every caller.
 */
package com.syrovan.webservice;

import android.text.TextUtils;
import android.util.Log;

import com.syrovan.engine.HMEngine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class OperationLogModuleUpdate {



	public static final String TAG = "WebService";
	// 获取或设置 cookie
	public static String Cookie = null;

	// 配置好的后台地址
	public static String NAMESPACE = "http://see1000.com/service";
	public static String ENNPIONT = "/service/clientex.asmx";
	public static String HTTP = "http://";
	/**
	 * Read once at class load from the engine's login data, so that data must exist before this
	 * class is first used; OpThreadStart reads both values again.
	 */
	public static String username = HMEngine.getEngine().getData().mLoginServerInfo.user;
	public static String pwd = HMEngine.getEngine().getData().mLoginServerInfo.password;
	
	/**
	 * Volatile because the worker loop reads it while OpThreadStop clears it from another thread.
	 */
	private static volatile boolean isLogin = false;

	// 0--未登录，1--登录中。2--登录成功
	private static int loginStatus = 0;
	
	/**
	 * Holds an unstarted thread until OpThreadStart replaces it; join on an unstarted thread
	 * returns at once.
	 */
	static Thread thread = new Thread();
	
	/**
	 * @function：调用WebService
	 * @param methodName
	 * @param params
	 * @return
	 */
	public static Object connect2WebService(String methodName,
			LinkedHashMap<String, Object> params) {
		// 连接 WebService
		SoapObject rpc = new SoapObject(NAMESPACE, methodName);

		// 设置参数信息
		if (params != null && params.size() > 0) {
			// Parameters are added in the map's insertion order, which a LinkedHashMap keeps, so
			// in login name goes before pass.
			Iterator<String> i = params.keySet().iterator();
			String key;
			while (i.hasNext()) {
				key = i.next();
				Log.d(TAG, key + "=" + params.get(key));
				rpc.addProperty(key, params.get(key));
			}
		}
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER12);
		envelope.bodyOut = rpc;
		// dotNet mode makes ksoap2 write the parameters in the form ASMX services expect.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);
		HttpTransportSE transport = new HttpTransportSE(HTTP
				+ HMEngine.getEngine().getData().mLoginServerInfo.ip + ":"
				+ (HMEngine.getEngine().getData().mLoginServerInfo.port & 0xFFFF)
				+ ENNPIONT);
		try {
			// With a saved cookie it is sent on the request; without one, the response headers are
			// scanned and a Set-Cookie value is kept for later calls.
			if (!TextUtils.isEmpty(Cookie)) {
				List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
				HeaderProperty hpObj = new HeaderProperty("Cookie", Cookie);
				Log.e(TAG, "send cookie:" + Cookie);
				headerList.add(hpObj);
				transport.call((NAMESPACE + "/" + methodName), envelope,
						headerList);
			} else {
				List headerList = transport.call(NAMESPACE + "/" + methodName,
						envelope, null);
				for (Object object : headerList) {
					HeaderProperty headerProperty = (HeaderProperty) object;
					String headerKey = headerProperty.getKey();
					String headerValue = headerProperty.getValue();
					if (headerKey != null) {
						// The whole header value is stored, attributes included, and a later
						// Set-Cookie header overwrites an earlier one.
						if (headerKey.equals("Set-Cookie")) {
							Cookie = headerValue;
							Log.e(TAG, "receive cookie:" + Cookie);
						}
					}
				}
			}

			// Any failure, including a SOAP fault raised by getResponse, is printed and gives
			// null.
			return envelope.getResponse();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// AuthenticateV2 //登录结口
	public static LoginResult login(String name, String pass) {
		// Clearing the cookie makes connect2WebService take the branch that captures a fresh one
		// from this login.
		Cookie = null;
		LoginResult result = null;
		SoapObject soapObj = null;
		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("name", name);
		params.put("pass", pass);
		soapObj = (SoapObject) connect2WebService("AuthenticateV2", params);

		params.clear();
		if (soapObj != null) {
			Log.e(TAG, "AuthenticateV2:" + soapObj.toString());
			result = new LoginResult();
			// A missing Code property or non-numeric text throws here, since this parsing is
			// outside any try.
			result.setCode(Integer.valueOf(soapObj.getProperty("Code")
					.toString()));
			result.setDescription(soapObj.getProperty("Description").toString());
			Log.e(TAG, "result:" + result.getCode() + "--"
					+ result.getDescription());
		}
		return result;
	}
	
	private static final int QUEUE_LENGTH = 100;
	
	public static void AddOperationLog(OperationLogType logtype) {
		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		// Only the numeric code is sent, so LOG_PTZ_CONTROL goes out as 8.
		params.put("logtype", logtype.type);
		connect2WebService("AddOperationLog", params);
		params.clear();
	}
	
	
	private static BlockingQueue<OperationLogType> queue = 
			new LinkedBlockingQueue<OperationLogType>(QUEUE_LENGTH);

	public static void addQue(OperationLogType type) {
		if (queue.size() < QUEUE_LENGTH) { // 队列满时丢弃，add 满了会抛异常
			queue.add(type);
		}
	}
	
	public static Thread OpThreadStart() {
		// Set before the thread exists so the loop runs from its first check.
		isLogin = true;
		// 每次登录都用当前账号重新登录日志服务
		loginStatus = 0;
		username = HMEngine.getEngine().getData().mLoginServerInfo.user;
		pwd = HMEngine.getEngine().getData().mLoginServerInfo.password;

		// Each pass does one step of a small state machine: state 0 logs in, state 1 waits half a
		// second, and state 2 sends at most one queued entry or sleeps half a second when the
		// queue is empty.
		thread = new Thread(new Runnable() {

			public void run() {
				while (isLogin) {
					if (loginStatus == 0) {
						login(username, pwd);
						loginStatus = 1;
					} else if (loginStatus == 1) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						loginStatus = 2;
						Log.e(TAG, "Login success.");
					} else if (loginStatus == 2) {
						if(queue.isEmpty()) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						// The emptiness check is repeated inside the lock so poll does not return
						// null if another holder of the lock took the last entry.
						synchronized (queue) {
							if (!queue.isEmpty()) {
								OperationLogType opt = queue.poll();
								Log.e(TAG, "operationtype---------【 " + opt.type
										+ " 】");
								AddOperationLog(opt);
							}
						}
					}
				}
			}
		});
		thread.start();
		return thread;
	}

	public static Thread OpThreadStop() {
		// The worker sees the cleared flag at its next loop check; the one-second sleep gives a
		// step in progress time before join waits for the thread to end.
		isLogin = false;
		try {
			Thread.sleep(1000);
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.e(TAG, "--------------stop OperationLogType------------");
		return thread;
	}

	/**
	 * 事件类型,1--实时预览,2--侦听监控,3--对讲,4--报警,5--手动录制,6--抓图,7--回放,8--PTZ控制,9--改配置
	 * 
	 * 
	 */
	public enum OperationLogType {

		LOG_OPEN_VIDEO(1),
		LOG_LISTEN(2),
		LOG_TALK(3),
		LOG_ALARM(4),
		LOG_RECORD(5),
		LOG_CAPTURE(6),
		LOG_PLAYBACK(7),
		LOG_PTZ_CONTROL(8),
		LOG_CONFIG(9);
		public int type;
		
		private OperationLogType(int type) {
			this.type = type;
		}
	}

}
