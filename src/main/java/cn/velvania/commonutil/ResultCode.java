/*
 * Defines the HTTP success status 200 and the result codes the server sends back. Each code is
 * stored with its enclosing double quotes, so it equals the code written as a quoted JSON string
 * rather than the bare word.
 */
package cn.velvania.commonutil;

public class ResultCode
{
    //http请求状态
    public final static int REQUEST_RESULT_OK = 200;

	
	public final static String SUCCESS = "\"SUCCESS\"";
	public final static String FAIL = "\"FAIL\"";
	
	//返回码：未查询到符合的车辆
	public final static String NO_RESULT = "\"NORESULT\"";
	
	//登录相关
	public final static String LOGIN_MEMBER_NOT_EXIST = "\"MEMBER_NOT_EXIST\"";
	/**
	 * ALTER_PWD_ERROR and FORGETPWD_PHONE_PW_ERROR hold the same text, so a reply carrying it
	 * cannot tell the two cases apart.
	 */
	public final static String LOGIN_PASSWORD_ERROR = "\"PASSWORD_ERROR\"";
	
	//修改密码
    public final static String ALTER_PWD_ERROR = "\"PHONE_PW_ERROR\"";
    
    //短信码错误
    public final static String VERTIFICATION_CODE_ERROR = "\"VERTIFICATION_CODE_ERROR\"";

    //创建新车
    public final static String ADD_CAR_LICENCE_EXISTS_ERROR = "\"LICENCE_EXISTS_ERROR\"";
    public final static String ADD_CAR_AUTHENICATION_ERROR = "\"AUTHENICATION_ERROR\"";
    public final static String ADD_CAR_CAR_VALUE_EXCEED_ERROR = "\"CAR_VALUE_EXCEED_ERROR\"";
    public final static String ADD_CAR_REG_OVER_LIMIT_ERROR = "\"REG_OVER_LIMIT_ERROR\"";
    
    //忘记密码
    public final static String FORGETPWD_PHONE_PW_ERROR = "\"PHONE_PW_ERROR\"";
    
    //注册
    public final static String REGISTER_MEMBER_EXISTS="\"MEMBER_EXISTS\"";

    /**
     * A second success and failure pair, separate from SUCCESS and FAIL.
     */
    public final static String RESULT_T_OK = "\"T_OK\"";
    public final static String RESULT_T_FAIL ="\"T_FAIL\"";

    //提车
    public final static String SUB_CARIMG_PARAMETER_ERROR = "\"SUB_CARIMG_PARAMETER_ERROR\"";

    //无法获取车的GPS信息
    public final static String CAR_GPS_NOT_SET = "\"GPS_NOT_SET\"";
    public final static String CAR_GPS_GET_FAILED = "\"GET_REALPOS_FAIL\"";
    public final static String DATETIME_DISABLE_ERROR = "\"DATETIME_DISABLE_ERROR\"";

    //提现
    public final static String AMOUNT_NOT_ENOUGH = "\"AMOUNT_NOT_ENOUGH\"";
    /**
     * A distinct code from AMOUNT_NOT_ENOUGH, for a shortfall in the frozen balance.
     */
    public final static String FROZEN_AMOUNT_NOT_ENOUGH = "\"FROZEN_AMOUNT_NOT_ENOUGH\"";
}
