/*
 * Fetches one page of face-capture records from the server the user is logged into. It serialises
 * the page request to JSON, signs it with an MD5 hash header plus the session cookie from the
 * native layer, posts it and maps the reply through TotalData. Network or parse failures are
 * printed and the method returns null, as it also does when the reply has no Data list.
 */
package com.syrovan.webapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.syrovan.engine.HMEngine;
import com.syrovan.utility.MD5Util;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAPI {
	// 地址在每次请求时取当前登录的服务器
	private static final String URL = "/FacialRecognition/FaceCaptureRecordInfo";

	public static ArrayList<TotalData.FacialData> sendHttpRequestByPost(int pageIndex, int pageSize) {
		String version = "1.0";
		String time = String.valueOf(System.currentTimeMillis());
        // The current server ID picks which session's cookie the native layer returns.
        int sid = HMEngine.getEngine().getData().mServerID;
        String cookie = HMEngine.getEngine().getJNI().getCookie(sid);


        FacialPage facialPage = new FacialPage();
        facialPage.setPageIndex(pageIndex);
        facialPage.setPageSize(pageSize);
        DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
		// The mask keeps the low 16 bits, so a port read as -25536 is written into the URL as
		// 40000.
		HttpPost httpPost = new HttpPost("http://" + HMEngine.getEngine().getData().mLoginServerInfo.ip + ":"
				+ (HMEngine.getEngine().getData().mLoginServerInfo.port & 0xFFFF) + URL);

		String jsonString = new GsonBuilder().create().toJson(facialPage);

		try {
			httpPost.setEntity(new StringEntity(jsonString));

			// The hash covers a fixed client prefix, the version, the millisecond timestamp and
			// the exact body, so the body must not change after this point; the version and time
			// headers carry the same values that went into it.
			httpPost.setHeader("hash", MD5Util.string2MD5("huamai-android" + version + time + jsonString));
			httpPost.setHeader("version", version);
			httpPost.setHeader("time", time);
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-Type", "application/json");
			httpPost.setHeader("Cookie", cookie);

		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpResponse httpResponse = null;
		try {
			httpResponse = defaultHttpClient.execute(httpPost);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// With no response, the client's connections are released before returning null.
		if (httpResponse == null) {
			defaultHttpClient.getConnectionManager().shutdown();
			return null;
		}

		HttpEntity he = httpResponse.getEntity();
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(EntityUtils.toString(he, "UTF-8"));
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Shut down only after the body is read, since closing earlier would close the stream
		// EntityUtils reads from.
		defaultHttpClient.getConnectionManager().shutdown();
		
		
		Gson gson = new Gson();
		ArrayList<TotalData.FacialData> list = null;
		if (jsonObject != null) {
			TotalData totalData = gson.fromJson(
					jsonObject.toString(), TotalData.class);
			// The cast holds because Gson fills a List field with an ArrayList by default; a reply
			// without Data yields null here.
			list = (ArrayList<TotalData.FacialData>) totalData.getData();

		}
		return list;
	}
}
