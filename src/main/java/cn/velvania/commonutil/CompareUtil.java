/*
 * Static checks on dates and input text; the regex checks use String.matches, which must match the
 * whole string.
 */
package cn.velvania.commonutil;

import java.util.Date;

/**
 * 日期比较与输入格式校验
 */
public class CompareUtil {

	/**
	 * date1严格早于date2
	 */
	public static boolean isDate1BeforeDate2(Date date1, Date date2) {
		// Equal dates give false.
		return date1.before(date2);
	}

	/**
	 * 11位手机号码，1开头，第二位3-9
	 */
	public static boolean isPhoneNumber(String phoneNumber) {
		return phoneNumber.matches("^1[3-9]\\d{9}$");
	}

	/**
	 * 正整数
	 */
	public static boolean isPositiveNumeric(String str) {
		// No sign, decimal point or leading zero: "50" passes, "0", "050" and "5.0" do not.
		return str.matches("^[1-9]\\d*$");
	}

	/**
	 * 16到19位数字，并通过Luhn校验
	 */
	public static boolean isBankCardNumber(String cardNumber) {
		if (!cardNumber.matches("^\\d{16,19}$"))
			return false;
		int t_sum = 0;
		boolean t_double = false;
		// Luhn check: from the rightmost digit, every second digit is doubled, less 9 if over 9 (8
		// becomes 16, then 7), and the total must end in 0.
		for (int i = cardNumber.length() - 1; i >= 0; i--) {
			int t_digit = cardNumber.charAt(i) - '0';
			if (t_double) {
				t_digit *= 2;
				if (t_digit > 9)
					t_digit -= 9;
			}
			t_sum += t_digit;
			t_double = !t_double;
		}
		return t_sum % 10 == 0;
	}

	/**
	 * 车牌号去掉省份简称和发牌机关字母后的5位：大写字母或数字（不含I、O）
	 */
	public static boolean isCarNumberRight(String carNumber) {
		return carNumber.matches("^[A-HJ-NP-Z0-9]{5}$");
	}
}
