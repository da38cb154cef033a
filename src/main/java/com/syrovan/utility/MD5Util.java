/*
 * Encodes text as UTF-8 bytes and passes them to HMTool.MD5Encode.
 */
package com.syrovan.utility;

import java.io.UnsupportedEncodingException;

import com.syrovan.engine.HMTool;

public class MD5Util {

	// 字符串（UTF-8）的 MD5，32位小写十六进制
	public static String string2MD5(String text) {
		try {
			return HMTool.MD5Encode(text.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this only satisfies the checked exception.
			throw new IllegalStateException(e);
		}
	}
}
