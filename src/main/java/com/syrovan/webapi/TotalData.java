/*
 * Gson target for one page of face-capture records. WebAPI parses the reply body into it and reads
 * getData. Gson's default settings match field names exactly, so the capitalised names PageIndex
 * and Data must equal the JSON keys letter for letter.
 */
package com.syrovan.webapi;

import java.util.List;

public class TotalData {
	private int PageIndex;
	private List<FacialData> Data;

	public int getPageIndex() {
		return PageIndex;
	}

	public void setPageIndex(int pageIndex) {
		PageIndex = pageIndex;
	}

	public List<FacialData> getData() {
		return Data;
	}

	public void setData(List<FacialData> data) {
		Data = data;
	}

	/**
	 * One capture record; each field name, exactly as written, is the JSON key Gson reads it from.
	 */
	public class FacialData {
		private String UserName; // 用户名
		private String CreateTime; /* 人脸捕获时间 */
		private String PictrueUri; /* 人脸图片 */
		private String BasePictrueUri; /* 背景全景图 */
		private int Score; /* 人脸分数 */

		public String getUserName() {
			return UserName;
		}

		public void setUserName(String userName) {
			UserName = userName;
		}

		public String getCreateTime() {
			return CreateTime;
		}

		public void setCreateTime(String createTime) {
			CreateTime = createTime;
		}

		public String getPictrueUri() {
			return PictrueUri;
		}

		public void setPictrueUri(String pictrueUri) {
			PictrueUri = pictrueUri;
		}

		public String getBasePictrueUri() {
			return BasePictrueUri;
		}

		public void setBasePictrueUri(String basePictrueUri) {
			BasePictrueUri = basePictrueUri;
		}

		public int getScore() {
			return Score;
		}

		public void setScore(int score) {
			Score = score;
		}
	}
}
