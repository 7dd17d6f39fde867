/*
 * Holds the names of two preference stores: a first-run store with an activation counter, and a
 * login store with the last account's phone number and password.
 */
package cn.velvania.commonutil;

public class PrefrenceType {
	/*首次运行的设置*/
	public static final String FIR_EXE_PREFRENCE = "FIRSTEXE_PREFRENCE";
	/*激活次数*/
	public static final String FIR_COUNTER = "FIR_COUNTER";
	/*登录信息*/
	public static final String LOGIN_PREFRENCE = "LOGIN_PREFRENCE";
	/*上一次登录账户的手机号*/
	public static final String PHONE_NUMBER = "PHONE_NUMBER";
	/*上一次登录账户的密码*/
	public static final String USER_PWD = "USER_PWD";
	
}
