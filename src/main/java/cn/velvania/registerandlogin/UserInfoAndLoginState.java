/*
 * Holds a single process-wide copy of the signed-in member's profile and a login flag, created
 * lazily by getInstance with double-checked locking on a volatile field. setDataToUserInfoEntity
 * copies each profile field out of the login JSON reply, and the getters read them back as
 * strings. A few setters let callers replace bank details, document pictures and the available
 * deposit afterwards. ActivityRegisterConfirm sets both the flag and the profile after its login
 * request returns code 4.
 */
package cn.velvania.registerandlogin;

import cn.velvania.commonutil.HandleStringAndJson;

import org.json.JSONObject;

/**
 * 登录用的用户资料实体，以及是否已经登录的标记。
 * 这个类使用单例的模式来实现全局唯一用户实例。
 */
public class UserInfoAndLoginState {

    /**
     * 用户id
     */
    private String id;

    /**
     * 用户账号
     */
    private String phone;

    /**
     * 用户密码
     */
    private String password;

    /**
     * 用户昵称
     */
    private String name;

    /**
     * 用户邮箱
     */
    private String email;

    /**
     * 用户姓名
     */
    private String real_name;

    /**
     * 用户头像
     */
    private String head_pic;

    /**
     * 用户可用押金
     */
    private String enable_deposid;

    /**
     * 用户冻结押金
     */
    private String unenable_deposid;

    /**
     * 预存款
     */
    private String haved_cash;

    /**
     * 租车状态
     */
    private String rent_status;

    /**
     * 邀请码
     */
    private String inv_code;

    /**
     * 用户创建时间
     */
    private String create_time;

    /**
     * 用户信息更新时间
     */
    private String update_time;

    /**
     * 用户登录时间
     */
    private String login_time;

    /**
     * 用户登录ip
     */
    private String login_ip;

    /**
     * 用户登录地点
     */
    private String login_location;

    /**
     * 身份证正面图片
     */
    private String idcard_pic;

    /**
     * 身份证反面图片
     */
    private String idcard_bpic;

    /**
     * 驾照图片
     */
    private String licence_pic;

    /**
     * 积分
     */
    private String point;

    /**
     * 消息推送id
     */
    private String rent_notify_id;

    /**
     * 出生日期
     */
    private String birth;

    /**
     * 驾照注册日期
     */
    private String license_reg_time;

    /**
     * 银行账号
     */
    private String bank_account;

    /**
     * 银行名
     */
    private String bank;

    /**
     * 身份证号
     */
    private String idcard;

    /**
     * 出租评价
     */
    private String asrent_grade;

    /**
     * 承租评价
     */
    private String ashire_grade;

    /**
     * 出租订单数
     */
    private String asrent_com_num;

    /**
     * 承租订单数
     */
    private String ashire_com_num;

    /**
     * 是否自动转账..
     */
    private String is_auto;

    /**
     * 用户会员等级
     */
    private String membership;


    /**
     * 用户是否已经登录：
     * 如果已经登录了，就不要再登录了;
     */
    private Boolean mIsLogin = false;

    /**
     * 单例模式只要一个构造方法,禁止外部调用;
     */
    private UserInfoAndLoginState() {
    }

    // 为了线程安全而添加的volatile字段。
    private volatile static UserInfoAndLoginState mInstance = null;

    /**
     * 这里使用双重检测锁，这样只需对创建实例的区域加锁，而不用整个方法区域加锁。
     */
    public static UserInfoAndLoginState getInstance() {
        // The outer unsynchronized check skips locking once the instance exists. The inner check,
        // made under the class lock, stops two threads that both saw null from each creating an
        // instance. volatile makes the fully built object visible to other threads.
        if (mInstance == null) {
            synchronized (UserInfoAndLoginState.class) {
                if (mInstance == null) {
                    // The private constructor leaves every profile field null and mIsLogin false
                    // until the setters or setDataToUserInfoEntity run.
                    mInstance = new UserInfoAndLoginState();
                }
            }
        }
        return mInstance;
    }

    /**
     * 设定银行名;
     */
    public void setBank(String bank) {
        // Replaces only the stored bank name; a later setDataToUserInfoEntity call overwrites it
        // with the value from the JSON.
        this.bank = bank;
    }

    /**
     * 设定银行卡信息;
     */
    public void setBank_account(String bank_account) {
        // Same rule as setBank: the next bulk load from JSON replaces this value.
        this.bank_account = bank_account;
    }

    /**
     * 设置用户登录状态;
     */
    public void setIsLogin(Boolean state) {
        // Stores the boxed value as given; pass true or false, since a null stored here would be
        // returned by getIsLogin and would throw when unboxed in a condition.
        mIsLogin = state;
    }

    /**
     * 获得用户登录状态;
     */
    public Boolean getIsLogin() {
        // False from construction until a login sets it.
        return mIsLogin;
    }

    /**
     * 设置用户个人资料；
     */
    public void setDataToUserInfoEntity(JSONObject jsonobject) {
        // Each field is read by its JSON key through HandleStringAndJson.getJsonString and
        // replaced on every call, so a second login overwrites the whole profile, including values
        // set earlier through setters.
        id = HandleStringAndJson.getJsonString(jsonobject, "id");
        phone = HandleStringAndJson.getJsonString(jsonobject, "phone");
        password = HandleStringAndJson.getJsonString(jsonobject, "password");
        name = HandleStringAndJson.getJsonString(jsonobject, "name");
        email = HandleStringAndJson.getJsonString(jsonobject, "email");
        real_name = HandleStringAndJson.getJsonString(jsonobject, "real_name");
        // The reply's picture path is appended to the fixed site root, so a path such as
        // /upload/a.jpg is stored with the root in front of it.
        head_pic = "http://www.carrental.example" + HandleStringAndJson.getJsonString(jsonobject, "head_pic");
        enable_deposid = HandleStringAndJson.getJsonString(jsonobject, "enable_deposid");
        unenable_deposid = HandleStringAndJson.getJsonString(jsonobject, "unenable_deposid");
        haved_cash = HandleStringAndJson.getJsonString(jsonobject, "heave_cash");
        rent_status = HandleStringAndJson.getJsonString(jsonobject, "rent_status");
        inv_code = HandleStringAndJson.getJsonString(jsonobject, "inv_code");
        create_time = HandleStringAndJson.getJsonString(jsonobject, "create_time");
        update_time = HandleStringAndJson.getJsonString(jsonobject, "update_time");
        login_time = HandleStringAndJson.getJsonString(jsonobject, "login_time");
        login_ip = HandleStringAndJson.getJsonString(jsonobject, "login_ip");
        login_location = HandleStringAndJson.getJsonString(jsonobject, "login_location");
        idcard_pic = HandleStringAndJson.getJsonString(jsonobject, "idcard_pic");
        idcard_bpic = HandleStringAndJson.getJsonString(jsonobject, "idcard_bpic");
        licence_pic = HandleStringAndJson.getJsonString(jsonobject, "licence_pic");
        point = HandleStringAndJson.getJsonString(jsonobject, "point");
        rent_notify_id = HandleStringAndJson.getJsonString(jsonobject, "rent_notify_id");
        birth = HandleStringAndJson.getJsonString(jsonobject, "birth");
        license_reg_time = HandleStringAndJson.getJsonString(jsonobject, "license_reg_time");
        // bank_account and bank also have setters, but this bulk load replaces whatever those
        // setters stored.
        bank_account = HandleStringAndJson.getJsonString(jsonobject, "bank_account");
        bank = HandleStringAndJson.getJsonString(jsonobject, "bank");
        idcard = HandleStringAndJson.getJsonString(jsonobject, "idcard");
        asrent_grade = HandleStringAndJson.getJsonString(jsonobject, "asrent_grade");
        ashire_grade = HandleStringAndJson.getJsonString(jsonobject, "ashire_grade");
        asrent_com_num = HandleStringAndJson.getJsonString(jsonobject, "asrent_com_num");
        ashire_com_num = HandleStringAndJson.getJsonString(jsonobject, "ashire_com_num");
        is_auto = HandleStringAndJson.getJsonString(jsonobject, "is_auto");
        membership = HandleStringAndJson.getJsonString(jsonobject, "membership");
    }

    /**
     * The getters return the stored value as is, which is null until setDataToUserInfoEntity has
     * run.
     */
    public String getId() {
        return id;
    }

    public String getPhone() {
        return phone;
    }

    public String getPassword() {
        return password;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getReal_name() {
        return real_name;
    }

    /**
     * Already carries the site root that setDataToUserInfoEntity puts in front of the path.
     */
    public String getHead_pic() {
        return head_pic;
    }

    public String getEnable_deposid() {
        return enable_deposid;
    }

    public String getUnenable_deposid() {
        return unenable_deposid;
    }

    public String getHaved_cash() {
        return haved_cash;
    }

    public String getRent_status() {
        return rent_status;
    }

    public String getInv_code() {
        return inv_code;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public String getLogin_time() {
        return login_time;
    }

    public String getLogin_ip() {
        return login_ip;
    }

    public String getLogin_location() {
        return login_location;
    }

    public String getIdcard_pic() {
        return idcard_pic;
    }

    /**
     * The three picture setters store the value exactly as given; only head_pic gets the site root
     * prefix, and only during the bulk load.
     */
    public void setIdcard_pic(String idcard_pic) {
        this.idcard_pic = idcard_pic;
    }

    public String getIdcard_bpic() {
        return idcard_bpic;
    }

    public void setIdcard_bpic(String idcard_bpic) {
        this.idcard_bpic = idcard_bpic;
    }

    public String getLicence_pic() {
        return licence_pic;
    }

    public void setLicence_pic(String licence_pic) {
        this.licence_pic = licence_pic;
    }

    /**
     * Replaces the available deposit; the frozen deposit has no setter and changes only through
     * setDataToUserInfoEntity.
     */
    public void setEnable_deposid(String enable_deposid) {
        this.enable_deposid = enable_deposid;
    }

    public String getPoint() {
        return point;
    }

    public String getRent_notify_id() {
        return rent_notify_id;
    }

    public String getBirth() {
        return birth;
    }

    public String getLicense_reg_time() {
        return license_reg_time;
    }

    /**
     * Returns whichever was written last: the value passed to setBank_account or the one from the
     * last JSON load.
     */
    public String getBank_account() {
        return bank_account;
    }

    public String getBank() {
        return bank;
    }

    public String getIdcard() {
        return idcard;
    }

    public String getAsrent_grade() {
        return asrent_grade;
    }

    public String getAshire_grade() {
        return ashire_grade;
    }

    public String getAsrent_com_num() {
        return asrent_com_num;
    }

    public String getAshire_com_num() {
        return ashire_com_num;
    }

    public String getIs_auto() {
        return is_auto;
    }

    /**
     * Only setDataToUserInfoEntity writes this field, so it reflects the last login reply.
     */
    public String getMembership() {
        return membership;
    }
}
