/*
 * Collects the server endpoints as string constants. There is one absolute base address and one
 * absolute download address. The other entries are paths under /app.php, grouped by area: account,
 * car registration, reference lists, orders and payments, photos, door control, vehicle position
 * and version checks.
 */
package cn.velvania.commonutil;

/**
 * Some paths end with a slash and others do not, so callers that add parameters must account for
 * it. ORDER_PAY_RENTTAL and ORDER_PAY_ALIPAY hold the same path. ALTER_PASSWORD and
 * FORGET_PWD_SUBMIT_AUTH differ only by the trailing slash. URL_VEHICLE_LIST is already absolute,
 * so it is not joined to the base.
 */
public class ReqeustUrlList
{
	/**
	 * The base has no trailing slash and every relative path starts with one. Plain concatenation
	 * therefore gives exactly one separator: DOMAIN_URL + LOG_IN_URL is the base followed by
	 * /app.php/Member/doLogin.
	 */
	public final static String DOMAIN_URL = "https://www.carshare.example";

    /**
     * An absolute address on its own host, using plain http and a query form rather than a
     * /app.php path, so it is used as is.
     */
    public final static String APP_DOWNLOAD_URL = "http://down.carshare.example/?app.php";

	//登录
	public final static String LOG_IN_URL = "/app.php/Member/doLogin";
	//忘记密码
	public final static String LOG_IN_FORGET_PWD = "/app.php/Member/doForgetPassword";
	//发短信重置密码
	public final static String FORGET_PWD_ALTER_REQUEST = "/app.php/Member/doSendSMSForgetPassword/";
	//验证短信并修改密码
	public final static String FORGET_PWD_SUBMIT_AUTH = "/app.php/Member/doModifyPassword/";
	//修改密码
	public final static String ALTER_PASSWORD = "/app.php/Member/doModifyPassword";
	//注册
	public final static String LOG_IN_REGISTER = "/app.php/Member/doRegister"; 
	//注册确认
	public final static String LOG_IN_REGISTER_CONFIRM = "/app.php/Member/doVerifySms";

	//新增车
	public final static String ADD_NEWCAR_REQUEST = "/app.php/CarRegistration/doRegCar";
    //方法名：doBindBank 绑定银行账户
	public final static String  ORDER_ADD_ACCOUT = "/app.php/Member/doBindBank";
	//上传车主验证信息
	public final static String SUBMIT_CAR_AUTH_IMG = "/app.php/File/doCarOwnerFileUpload";
	//上传车辆验证信息
	public final static String SUBMIT_CAR_IMG= "/app.php/File/doCarFileUpload";


    //刷新用户信息
	public final static String REFRESH_MEMBERINFO =  "/app.php/Member/doGetMember";
    //获取车主车辆列表
	public final static String GET_OWNER_CAR_LIST = "/app.php/CarOwner/doGetOwnerCarList/";
	//获取车辆品牌列表
	public final static String CAR_BRAND_LEVEL_ONE = "/app.php/NV/doGetBrandList";
	//根据brand_id 获取车系的list
	public final static String CAR_BRAND_LEVEL_TWO = "/app.php/NV/doGetCarTypeListByBrandId/";
	//根据车系获取车型的list
	public final static String CAR_BRAND_LEVEL_THREE = "/app.php/NV/doGetCarVersionListByCarTypeId";
	//每日允许出租里程列表
	public final static String GET_MILEAGE_MAP = "/app.php/NV/doGetMileageList/";
	//座位数选择列表
	public final static String GET_SEATCOUNT_MAP = "/app.php/NV/doGetSeatList/";
	//上传汽车描述信息
	public final static String SET_CARADDR_DESCRIPT =  "/app.php/CarRegistration/doUpdateCarDescription";
	//设置不可租日期
	public final static String SET_UNRENTABLE_TIME =  "/app.php/CarRegistration/doUpdateDisableDate";
	//设置租价
	public final static String SET_CARRENT_PRICE =  "/app.php/CarRegistration/doUpdateCarPrice";
	//设置车辆基本信息
	public final static String MODIFY_CAR_BASEINFO =  "/app.php/CarRegistration/doUpdateCarBasicInfo";
	//里程
	public final static String MILEAGE =  "/app.php/NV/doGetRoadlifeList";
	//载重列表
	public final static String SEAT_COUNT_MV =  "/app.php/NV/doGetLoadList";
	//获取车主订单列表
	public final static String GET_OWNER_ORDERLIST = "/app.php/Order/doGetOwnerOrderList";
    //车主拒单
    public final static String ORDER_OWNER_REFUSE =  "/app.php/Order/doOwnerRejectOrder";
    //车主确认
    public final static String ORDER_OWNER_ACCEPT =  "/app.php/Order/doOwnerAcceptOrder";
    //车主评价
    public final static String ORDER_OWNER_COMMENT =  "/app.php/Order/doOwnerComment";
    //车主确认收车
    public final static String ORDER_OWNER_RETURNCAR =  "/app.php/Order/doOwnerReturnCar";
    //租客确认收车
    public final static String ORDER_RENTER_RETURNCAR = "/app.php/Order/doMemberReturnCar";
    //支付规则
    public final static String ORDER_PAY_RULE =  "/app.php/Pay/doPayRule";
    //确认提车
    public final static String ORDER_CONFIRM_GETCAR = "/app.php/Order/doCollectCar";
    //获取提车状态
    public final static String ORDER_GETCAT_STATUS = "/app.php/Order/doGetCollectCarStatus";
	//用户评价
	public final static String ORDER_RENTER_COMMENT = "/app.php/Order/doMemberComment";
	//租车提交车辆信息的钱包支付
	public final static String ORDER_PAY_RENTTAL = "/app.php/Pay/doPayRental";
	//我的订单获取租客订单
	public final static String GET_RENTER_ORDERLIST = "/app.php/Order/doGetMemberOrderList";
	//提交提车时的用户照片
	public final static String PHOTO_SUB_CARIMG = "/app.php/File/doCollectCarPhoto";
	//获取提车时的用户照片
	public final static String PHOTO_GET_CARIMG = "/app.php/File/doGetCollectCarPhoto";
	//提交提车时的保险照片
	public final static String PHOTO_SUB_INSUREIMG = "/app.php/File/doInsurancePhoto";
	//获取提车时的保险照片
	public final static String PHOTO_GET_INSUREIMG = "/app.php/File/doGetInsurancePhoto";
	//租车支付
	public final static String ORDER_PAY_ALIPAY = "/app.php/Pay/doPayRental";
	//下订单
	public final static String ORDER_PLACE_ORDER = "/app.php/Order/doPlaceOrder";
	//获取可租时间
	public final static String RENTABLE_TIME = "/app.php/Car/doGetRentedDays";
	//提取押金
	public final static String ORDER_GET_DEPOSIT = "/app.php/Member/doWithDraw";
	//提取押金--从明细到详情
	public final static String ORDER_PAY_DETAIL = "/app.php/Member/doGetWithDrawDetail";
	//充值成功后，调用接口修改订单状态
	public final static String RECHARGE_ALIPAY = "/app.php/Pay/doRechargeReturn";
	
	//开门
	public final static String DOOR_OPEN = "/app.php/Car/doOpenDoor";
	//关门
	public final static String DOOR_CLOSE = "/app.php/Car/doCloseDoor";
	//获取车辆经纬度
	public final static String GET_CARGPS_LATLNG = "/app.php/Car/doGetRealPosition";
	
	//车辆列表接口
	public final static String URL_VEHICLE_LIST = "http://www.carshare.example/app.php/Car/doGetCarList";

    //新版本检查
    public final static String APP_CHECK_VERSION = "/app.php/Version/doCheckAndriod";//安卓版本更新
}
