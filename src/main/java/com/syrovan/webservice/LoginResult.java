/*
 * Holds the numeric code and the description text of a login reply, through getters and setters
 * only.
 */
package com.syrovan.webservice;

/**
 * AuthenticateV2 的返回结果
 */
public class LoginResult {
	private int Code;
	private String Description;

	public int getCode() {
		return Code;
	}

	public void setCode(int code) {
		Code = code;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}
}
