/*
 * Holds one car of an owner's car list as plain string fields, each with a setter and most with a
 * getter, so a parser can fill it one field at a time and screens can read it back. Nothing is
 * parsed, checked or converted: numbers, times, flags, coordinates and picture addresses all stay
 * as the strings given. Every field starts as "", so a getter returns an empty string for anything
 * never set. Instances share no state and need no order of calls; a setter may run any number of
 * times, and the last value wins.
 */
package cn.velvania.ownerandrenter;

/**
 * 车主车辆列表中的一辆车，字段与服务器返回的车辆信息同名；图片字段为完整地址
 */
public class ItemOwnerCar {
	/**
	 * With no constructor declared, a new instance holds only these empty-string defaults, so code
	 * that checks for missing data must test for "" rather than null, unless a setter was passed
	 * null.
	 */
	private String mCar_id = "";
	private String mId = "";
	private String mMember_id = "";
	private String mLicence_number = "";
	private String mCapacity = "";
	/**
	 * Times such as this one and the create and update times below stay in whatever text form was
	 * set; nothing here parses, compares or orders them.
	 */
	private String mReg_time = "";
	private String mLoad = "";
	private String mGearbox = "";
	private String mRoad_life = "";
	private String mExtra_config = "";
	private String mRank = "";
	/**
	 * Prices are strings, so any arithmetic or sorting needs parsing first, and parsing the ""
	 * default with Integer.parseInt or Double.parseDouble throws NumberFormatException.
	 */
	private String mPrice_day = "";
	private String mPrice_sys = "";
	private String mCreate_time = "";
	private String mUpdate_time = "";
	/**
	 * Status and auth status are opaque strings here; what each value means is up to the code that
	 * reads them.
	 */
	private String mStatus = "";
	private String mLimite_time = "";
	private String mAuthstatus = "";
	private String mLimited_way = "";
	private String mDiff_way = "";
	private String mNotify_id = "";
	private String mGps_car_id = "";
	private String mListorder = "";
	/**
	 * mPosition is stored apart from the coordinate and address fields below, and setting one
	 * changes none of the others.
	 */
	private String mPosition = "";
	private String mCar_grade = "";
	private String mOrder_accept_rate = "";
	private String mOrder_avg_time = "";
	/**
	 * Yes/no style fields are strings, not booleans, so a reader must compare against the exact
	 * text that was set.
	 */
	private String mIs_auto = "";
	private String mAuto_get_car = "";
	private String mCar_group = "";
	private String mCitycode = "";
	private String mDistrict = "";
	private String mTownship = "";
	private String mStreet = "";
	private String mStreetNumber = "";
	private String mNeighborhood = "";
	/**
	 * Longitude and latitude are separate strings with no check as a pair, so one can be set while
	 * the other stays "".
	 */
	private String mLng = "";
	private String mLat = "";
	private String mProvince = "";
	private String mCity = "";
	private String mFormattedAddress = "";
	/**
	 * Each picture setter stores the address as given; no base address is added or checked here.
	 */
	private String mCover_list = "";
	private String mCover_app = "";
	private String mRbe_pic_app = "";
	private String mLba_pic_app = "";
	private String mSide_pic_app = "";
	private String mInner_pic_app = "";
	private String mFront_pic_app = "";
	private String mBack_pic_app = "";
	private String mIdcard_pic = "";
	private String mLicence_pic = "";
	private String mInsure_pic = "";
	private String mIdcard_bpic = "";
	private String mDescription = "";
	private String mGet_explain = "";
	/**
	 * Brand and version ids sit beside the brand, type and version names with no link between
	 * them: setting an id does not fill a name, or the reverse.
	 */
	private String mBrand_id = "";
	private String mCar_ver_id = "";
	private String mBrand = "";
	private String mType = "";
	private String mVer = "";
	/**
	 * These two are stored apart from mLicence_number, and no setter derives one of them from
	 * another.
	 */
	private String mLicence_pro = "";
	private String mLicence_code = "";
	private String mComplated = "";

	/**
	 * Each setter assigns its argument directly with no null check, so setX(null) replaces the
	 * empty-string default and the matching getter then returns null.
	 */
	public String getCar_id() { return mCar_id; }
	public void setCar_id(String car_id) { mCar_id = car_id; }

	public String getId() { return mId; }
	public void setId(String id) { mId = id; }

	public String getMember_id() { return mMember_id; }
	public void setMember_id(String member_id) { mMember_id = member_id; }

	public String getLicence_number() { return mLicence_number; }
	public void setLicence_number(String licence_number) { mLicence_number = licence_number; }

	public String getCapacity() { return mCapacity; }
	public void setCapacity(String capacity) { mCapacity = capacity; }

	public String getReg_time() { return mReg_time; }
	public void setReg_time(String reg_time) { mReg_time = reg_time; }

	public String getLoad() { return mLoad; }
	public void setLoad(String load) { mLoad = load; }

	public String getGearbox() { return mGearbox; }
	public void setGearbox(String gearbox) { mGearbox = gearbox; }

	public String getRoad_life() { return mRoad_life; }
	public void setRoad_life(String road_life) { mRoad_life = road_life; }

	public String getExtra_config() { return mExtra_config; }
	public void setExtra_config(String extra_config) { mExtra_config = extra_config; }

	public void setRank(String rank) { mRank = rank; }

	public String getPrice_day() { return mPrice_day; }
	public void setPrice_day(String price_day) { mPrice_day = price_day; }

	public String getPrice_sys() { return mPrice_sys; }
	public void setPrice_sys(String price_sys) { mPrice_sys = price_sys; }

	public String getCreate_time() { return mCreate_time; }
	public void setCreate_time(String create_time) { mCreate_time = create_time; }

	public String getUpdate_time() { return mUpdate_time; }
	public void setUpdate_time(String update_time) { mUpdate_time = update_time; }

	public String getStatus() { return mStatus; }
	public void setStatus(String status) { mStatus = status; }

	public void setLimite_time(String limite_time) { mLimite_time = limite_time; }

	public String getAuthstatus() { return mAuthstatus; }
	public void setAuthstatus(String authstatus) { mAuthstatus = authstatus; }

	public void setLimited_way(String limited_way) { mLimited_way = limited_way; }

	public void setDiff_way(String diff_way) { mDiff_way = diff_way; }

	public void setNotify_id(String notify_id) { mNotify_id = notify_id; }

	public String getGps_car_id() { return mGps_car_id; }
	public void setGps_car_id(String gps_car_id) { mGps_car_id = gps_car_id; }

	public void setListorder(String listorder) { mListorder = listorder; }

	public String getPosition() { return mPosition; }
	public void setPosition(String position) { mPosition = position; }

	public void setCar_grade(String car_grade) { mCar_grade = car_grade; }

	public void setOrder_accept_rate(String order_accept_rate) { mOrder_accept_rate = order_accept_rate; }

	public void setOrder_avg_time(String order_avg_time) { mOrder_avg_time = order_avg_time; }

	public String getIs_auto() { return mIs_auto; }
	public void setIs_auto(String is_auto) { mIs_auto = is_auto; }

	public String getAuto_get_car() { return mAuto_get_car; }
	public void setAuto_get_car(String auto_get_car) { mAuto_get_car = auto_get_car; }

	public void setCar_group(String car_group) { mCar_group = car_group; }

	public void setCitycode(String citycode) { mCitycode = citycode; }

	public String getDistrict() { return mDistrict; }
	public void setDistrict(String district) { mDistrict = district; }

	public void setTownship(String township) { mTownship = township; }

	public void setStreet(String street) { mStreet = street; }

	public void setStreetNumber(String streetNumber) { mStreetNumber = streetNumber; }

	public void setNeighborhood(String neighborhood) { mNeighborhood = neighborhood; }

	public String getLng() { return mLng; }
	public void setLng(String lng) { mLng = lng; }

	public String getLat() { return mLat; }
	public void setLat(String lat) { mLat = lat; }

	public String getProvince() { return mProvince; }
	public void setProvince(String province) { mProvince = province; }

	public String getCity() { return mCity; }
	public void setCity(String city) { mCity = city; }

	public String getFormattedAddress() { return mFormattedAddress; }
	public void setFormattedAddress(String formattedAddress) { mFormattedAddress = formattedAddress; }

	public String getCover_list() { return mCover_list; }
	public void setCover_list(String cover_list) { mCover_list = cover_list; }

	public String getCover_app() { return mCover_app; }
	public void setCover_app(String cover_app) { mCover_app = cover_app; }

	public void setRbe_pic_app(String rbe_pic_app) { mRbe_pic_app = rbe_pic_app; }

	public String getLba_pic_app() { return mLba_pic_app; }
	public void setLba_pic_app(String lba_pic_app) { mLba_pic_app = lba_pic_app; }

	public String getSide_pic_app() { return mSide_pic_app; }
	public void setSide_pic_app(String side_pic_app) { mSide_pic_app = side_pic_app; }

	public void setInner_pic_app(String inner_pic_app) { mInner_pic_app = inner_pic_app; }

	public String getFront_pic_app() { return mFront_pic_app; }
	public void setFront_pic_app(String front_pic_app) { mFront_pic_app = front_pic_app; }

	public String getBack_pic_app() { return mBack_pic_app; }
	public void setBack_pic_app(String back_pic_app) { mBack_pic_app = back_pic_app; }

	public String getIdcard_pic() { return mIdcard_pic; }
	public void setIdcard_pic(String idcard_pic) { mIdcard_pic = idcard_pic; }

	public String getLicence_pic() { return mLicence_pic; }
	public void setLicence_pic(String licence_pic) { mLicence_pic = licence_pic; }

	public String getInsure_pic() { return mInsure_pic; }
	public void setInsure_pic(String insure_pic) { mInsure_pic = insure_pic; }

	public String getIdcard_bpic() { return mIdcard_bpic; }
	public void setIdcard_bpic(String idcard_bpic) { mIdcard_bpic = idcard_bpic; }

	public String getDescription() { return mDescription; }
	public void setDescription(String description) { mDescription = description; }

	public String getGet_explain() { return mGet_explain; }
	public void setGet_explain(String get_explain) { mGet_explain = get_explain; }

	public String getBrand_id() { return mBrand_id; }
	public void setBrand_id(String brand_id) { mBrand_id = brand_id; }

	public String getCar_ver_id() { return mCar_ver_id; }
	public void setCar_ver_id(String car_ver_id) { mCar_ver_id = car_ver_id; }

	public String getBrand() { return mBrand; }
	public void setBrand(String brand) { mBrand = brand; }

	public String getType() { return mType; }
	public void setType(String type) { mType = type; }

	public String getVer() { return mVer; }
	public void setVer(String ver) { mVer = ver; }

	public String getLicence_pro() { return mLicence_pro; }
	public void setLicence_pro(String licence_pro) { mLicence_pro = licence_pro; }

	public String getLicence_code() { return mLicence_code; }
	public void setLicence_code(String licence_code) { mLicence_code = licence_code; }

	public void setComplated(String complated) { mComplated = complated; }
}
