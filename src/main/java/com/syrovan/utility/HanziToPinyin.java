/*
 * Lazily creates one shared instance that records whether Collator lists Locale.CHINA among its
 * available locales.
 */
package com.syrovan.utility;

import java.text.Collator;
import java.util.Locale;

/**
 * 汉字按拼音排序的条件：系统有中文（Locale.CHINA）的 Collator 时 mHasChinaCollator 为 true，
 * PinYin 用它取拼音首字母。
 */
public class HanziToPinyin {
	private static HanziToPinyin sInstance;

	public boolean mHasChinaCollator;

	private HanziToPinyin(boolean hasChinaCollator) {
		mHasChinaCollator = hasChinaCollator;
	}

	/**
	 * Synchronized so that concurrent first calls scan the locales and build the instance only
	 * once. Later calls return that same object.
	 */
	public static synchronized HanziToPinyin getInstance() {
		if (sInstance == null) {
			boolean hasChinaCollator = false;
			for (Locale locale : Collator.getAvailableLocales()) {
				if (Locale.CHINA.equals(locale)) {
					hasChinaCollator = true;
					break;
				}
			}
			sInstance = new HanziToPinyin(hasChinaCollator);
		}
		return sInstance;
	}
}
