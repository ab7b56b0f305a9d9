/*
 * Tests whether a string is exactly 11 digits, starting with 1 and then 3 to 9, using one
 * precompiled pattern.
 */
package app.util;

import java.util.regex.Pattern;

/**
 * 电话号码验证工具
 */
public final class PhoneValidator {
	
	public static final Pattern PHONE_PATTERN;
	
	static {
		PHONE_PATTERN = Pattern.compile("^1[3-9][0-9]{9}$");
	}
	
	public PhoneValidator() {
		throw new UnsupportedOperationException("");
	}
	
	public static boolean isPhoneNumber(String str) {
		// matches() requires the whole string to fit the pattern.
		return PHONE_PATTERN.matcher(str).matches();
	}
}
