package com.syrovan.utility;

import java.text.Collator;
import java.util.Locale;

/**
 * 汉字的拼音首字母，由中文 Collator 的拼音顺序得出：一个汉字排在某字母的第一个字之后（含），
 * 且在下一个字母的第一个字之前，就取该字母。
 */
public class PinYin {
	private static final String LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";
	// 各字母的第一个字：GB2312 一级字库的顺序（Java 的中文 Collator）
	private static final String FIRST_GB2312 = "啊芭擦搭蛾发噶哈击喀垃妈拿哦啪期然撒塌挖昔压匝";
	// GB2312 一级字库的最后一个字
	private static final String LAST_GB2312 = "座";

	private static Collator sCollator;
	private static String[] sFirsts;
	private static boolean sOnlyGB2312;

	/**
	 * 返回汉字的大写拼音首字母；其他字符，以及 Collator 排不出拼音的汉字，原样返回。
	 */
	public static synchronized char getPinYinFirstChar(String oneChar) {
		char c = oneChar.charAt(0);
		if (c < 0x4E00 || c > 0x9FFF) {
			return c;
		}
		if (sCollator == null) {
			init();
		}
		String s = oneChar.substring(0, 1);
		// A Collator that orders only the GB2312 level-1 characters by pinyin puts all others
		// after them
		if (sCollator.compare(s, sFirsts[0]) < 0
				|| (sOnlyGB2312 && sCollator.compare(s, LAST_GB2312) > 0)) {
			return c;
		}
		for (int i = sFirsts.length - 1; i > 0; i--) {
			if (sCollator.compare(s, sFirsts[i]) >= 0) {
				return LETTERS.charAt(i);
			}
		}
		return LETTERS.charAt(0);
	}

	private static void init() {
		sCollator = Collator.getInstance(Locale.CHINA);
		sFirsts = new String[LETTERS.length()];
		for (int i = 0; i < sFirsts.length; i++) {
			sFirsts[i] = FIRST_GB2312.substring(i, i + 1);
		}
		// 鑫 (xin) is outside GB2312 level 1
		sOnlyGB2312 = sCollator.compare("鑫", LAST_GB2312) > 0;
	}
}
