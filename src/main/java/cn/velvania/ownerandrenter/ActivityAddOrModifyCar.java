/*
 * Lets a car owner register a new car or edit one already in the owner's list, using a form of
 * selector buttons that are filled from server lists. If IntentHelper holds a list position, the
 * car at that position in ActivityOwnerCarsList.mAllCarsItemList is loaded and the screen works in
 * edit mode. Startup fires three background downloads: first-level brands, seat counts and
 * mileage. Their replies arrive as messages on one Handler, and each reply counts down
 * mThreadSafeCounter; at zero the form is prefilled and click listeners are attached. Commit
 * validates the buttons into mCarBaseInfo, posts it, and shows the server's status reply as a
 * toast.
 */
package cn.velvania.ownerandrenter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import appceo.base2.R;

import cn.velvania.commonutil.CompareUtil;
import cn.velvania.commonutil.HandleStringAndJson;
import cn.velvania.commonutil.IntentHelper;
import cn.velvania.commonutil.StaticCommonInfo;
import cn.velvania.registerandlogin.UserInfoAndLoginState;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import me.drakeet.materialdialog.MaterialDialog;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class ActivityAddOrModifyCar extends Activity {

    private final String LOG_TAG = "ActivityCheckCars";
    /**
     * Dialog type for plain lists, whose entries are shown and stored as they are. Any other type
     * means each entry has the form "id.label". The part before the first dot is the id, and the
     * part after it, up to any next dot, is shown.
     */
    private final static int NO_ACTION = -1;
    /**
     * Bundle key under which mPosition survives activity recreation.
     */
    private static final String POSITION = "position";
    private TextView mTopTitle;
    private EditText mEditCarNum;
    private Button mBtnProvince;
    private Button mBtnLetter;
    private Button mBtnCarBrandLevel1;
    private Button mBtnCarBrandLevel2;
    private Button mBtnCarBrandLevel3;
    private Button mBtnGearBox;
    private Button mBtnDisplace;
    private Button mBtnRegisterTime;
    private Button mBtnSeatCount;
    private Button mBtnMileage;
    private CheckBox mHasMp3;
    private CheckBox mHasGps;
    private LinearLayout mLinearType;
    private LinearLayout mLinearVersion;
    private Button mBtnCommit;
    /**
     * Display names of the chosen brand, type and version. They are written back into the local
     * car list on edit, and are trimmed there because selection appends EMPTY_SPACE_STRING.
     */
    private String level1_str;
    private String level2_str;
    private String level3_str;
    /**
     * Holds the choice lists parsed from downloaded JSON, plus the lookups from seat-count and
     * mileage labels back to their ids.
     */
    private CarInfoListAndMap mCarInfoListAndMap;
    /**
     * Filled on the UI thread by checkSelectResult, then read by the upload thread started in
     * postAddNewOrModifyCarRequest.
     */
    private CarBaseInfo mCarBaseInfo;
    private View.OnClickListener mButtonClickListener;
    /**
     * Created in initHandler and cleared in onDestroy. The failure paths of the worker threads
     * read it into a local and skip sending when it is null.
     */
    private static Handler mHandler;
    /**
     * Starts at 3, one for each startup download whose reply calls decreaseCounter (level-1
     * brands, seat counts, mileage).
     */
    private int mThreadSafeCounter;
    private final static int CAR_BRAND_LEVEL_1 = 1;
    private final static int CAR_BRAND_LEVEL_2 = 2;
    private final static int CAR_BRAND_LEVEL_3 = 3;
    private final static int GET_SEAT_COUNT_MAP = 4;
    private final static int GET_MILEAGE_MAP = 5;
    /**
     * Allows only one brand-level download at a time. It is set true before the thread starts and
     * cleared in handler cases 18 to 20, so a brand tap during a pending load is ignored.
     */
    private Boolean mIsDownloading;
    //要去比较具体哪一项品牌时应该与不是用中文字符，但是又要显示品牌，设计几个变量保存
    private String mStrBrandLevel1;
    private String mStrBrandLevel2;
    private String mStrBrandLevel3;
    /**
     * Text of a selector nobody has chosen yet. Validation compares each button's trimmed text
     * with the trimmed form of this value.
     */
    private final String DEFAULT_BTN_STR = "未选择 >   ";
    /**
     * Padding appended to every label shown on a selector button. Comparisons trim it away first.
     */
    private final String EMPTY_SPACE_STRING = "   ";
    /**
     * True in edit mode. It decides the title, the prefilling, the update endpoint with carId, and
     * the write-back into the local list.
     */
    private Boolean mIsComeFromActDetailInfo;
    private ItemOwnerCar mItemOwnerCar;
    /**
     * Index of the edited car in ActivityOwnerCarsList.mAllCarsItemList. It is restored from the
     * bundle after recreation.
     */
    private int mPosition;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_add_car);
        mItemOwnerCar = null;
        // One count per startup reply that calls decreaseCounter. Level-2 and level-3 brand
        // replies do not count.
        mThreadSafeCounter = 3;
        mIsDownloading = false;
        mCarInfoListAndMap = new CarInfoListAndMap();
        mCarBaseInfo = new CarBaseInfo();
        initHandler();
        initAll(saveInstanceState);
    }

    /**
     * Runs after the IntentHelper lookup, so a position saved before recreation replaces the one
     * taken from the intent.
     */
    private void tryToRecoverData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(POSITION);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(POSITION, mPosition);
    }

    @Override
    protected void onDestroy() {
        // Pending result messages are dropped and the static handler is cleared, so later replies
        // from the failure paths are not delivered.
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    private void initAll(Bundle saveInstanceState) {
        // Holds an Integer list position when the screen is opened to edit a car. Null means a new
        // car is being added.
        Object object = IntentHelper.getObjectForKey("car_owner_specific_info");
        if (object != null) {//object中存放的是车辆在列表中的位置
            mPosition = (Integer) object;
            // The stored item supplies the prefilled values and the initial brand names and ids
            // used when the form is committed unchanged.
            mItemOwnerCar = ActivityOwnerCarsList.mAllCarsItemList.get(mPosition);

            this.level1_str = mItemOwnerCar.getBrand();
            this.level2_str = mItemOwnerCar.getType();
            this.level3_str = mItemOwnerCar.getVer();
            this.mStrBrandLevel1 = mItemOwnerCar.getBrand_id();
            this.mStrBrandLevel3 = mItemOwnerCar.getCar_ver_id();
        }

        // Edit mode is decided only after this, from whether mItemOwnerCar was found.
        tryToRecoverData(saveInstanceState);
        if (mItemOwnerCar != null) {
            mIsComeFromActDetailInfo = true;

        } else {
            mIsComeFromActDetailInfo = false;
        }
        mTopTitle = (TextView) findViewById(R.id.register_top_title);
        mEditCarNum = (EditText) findViewById(R.id.add_newcar_number_edit);
        mBtnProvince = (Button) findViewById(R.id.add_newcar_province);
        mBtnLetter = (Button) findViewById(R.id.add_newcar_letter);
        mBtnCarBrandLevel1 = (Button) findViewById(R.id.add_newcar_brandlevel1);
        mBtnCarBrandLevel2 = (Button) findViewById(R.id.add_newcar_brandlevel2);
        mBtnCarBrandLevel3 = (Button) findViewById(R.id.add_newcar_brandlevel3);
        mBtnGearBox = (Button) findViewById(R.id.add_newcar_gearbox);
        mBtnDisplace = (Button) findViewById(R.id.add_newcar_displace);
        mBtnRegisterTime = (Button) findViewById(R.id.add_newcar_register_time);
        mBtnSeatCount = (Button) findViewById(R.id.add_newcar_seat_count);
        mBtnMileage = (Button) findViewById(R.id.add_newcar_mileage);
        mBtnCommit = (Button) findViewById(R.id.add_newcar_commit);
        mHasMp3 = (CheckBox) findViewById(R.id.add_newcar_has_map3);
        mHasGps = (CheckBox) findViewById(R.id.add_newcar_has_radar);
        mLinearType = (LinearLayout) findViewById(R.id.add_newcar_linear_type);
        mLinearVersion = (LinearLayout) findViewById(R.id.add_newcar_linear_version);

        //刚刚进来时按钮是不可点击的，当获取到座位数和里程数据以后再设为可以点击，放在回调中
        mBtnSeatCount.setEnabled(false);
        mBtnMileage.setEnabled(false);
        // Keeps the plate field in upper case as the user types. For example "ab12c" is replaced
        // by "AB12C", and the cursor is moved to the end.
        mEditCarNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable textstr) {
                //在这个回调里改变值之前要先移除监听者，改完再重新添加，否则会出现无限递归
                ActivityAddOrModifyCar.this.mEditCarNum.removeTextChangedListener(this);
                String str = ActivityAddOrModifyCar.this.convertLowToUp(textstr.toString());
                ActivityAddOrModifyCar.this.mEditCarNum.setText(str);
                ActivityAddOrModifyCar.this.mEditCarNum.setSelection(str.length());
                ActivityAddOrModifyCar.this.mEditCarNum.addTextChangedListener(this);
            }
        });

        // All three requests start together. Seat and mileage loads are not guarded by
        // mIsDownloading, so they run alongside the brand load.
        loadCarBrandByLevel(CAR_BRAND_LEVEL_1, null);
        loadSeatCountOrMileageMap(GET_SEAT_COUNT_MAP);
        loadSeatCountOrMileageMap(GET_MILEAGE_MAP);

    }

    /**
     * Upper-cases letters one character at a time and keeps digits and other characters unchanged,
     * e.g. "b12c" becomes "B12C". Null or empty input returns "".
     */
    private String convertLowToUp(String str) {
        String result_str = "";
        if (str != null && !str.equals("")) {
            StringBuffer sb = new StringBuffer();
            int str_len = str.length();
            for (int start = 0; start < str_len; start++) {
                char c = str.charAt(start);
                if (Character.isLowerCase(c)) {
                    sb.append(Character.toUpperCase(c));
                } else {
                    sb.append(str.charAt(start));
                }
            }
            result_str = sb.toString();
        }
        return result_str;
    }

    /**
     * Runs once all three startup replies have arrived, and only in edit mode. Stored codes are
     * turned into labels through StaticCommonInfo lookups. The gearbox code "1" is shown as
     * automatic, and any other value as manual.
     */
    private void tryToSetViewData() {
        if (mIsComeFromActDetailInfo) {
            mTopTitle.setText("修改爱车基本信息");
            mBtnProvince.setText(mItemOwnerCar.getLicence_pro());
            mBtnLetter.setText(mItemOwnerCar.getLicence_code());
            mEditCarNum.setText(mItemOwnerCar.getLicence_number());
            mBtnCarBrandLevel1.setText(mItemOwnerCar.getBrand() + EMPTY_SPACE_STRING);
            mBtnCarBrandLevel2.setText(mItemOwnerCar.getType() + EMPTY_SPACE_STRING);
            mBtnCarBrandLevel3.setText(mItemOwnerCar.getVer() + EMPTY_SPACE_STRING);
            mLinearType.setVisibility(View.VISIBLE);
            mLinearVersion.setVisibility(View.VISIBLE);
            mBtnRegisterTime.setText(mItemOwnerCar.getReg_time() + EMPTY_SPACE_STRING);
            String key_string = mItemOwnerCar.getCapacity();
            String value_string = StaticCommonInfo.getInstance().getDisplaceMentValue(key_string);
            mBtnDisplace.setText(value_string + EMPTY_SPACE_STRING);
            if (mItemOwnerCar.getGearbox().equals("1")) {
                mBtnGearBox.setText("自动档" + EMPTY_SPACE_STRING);
            } else {
                mBtnGearBox.setText("手动档" + EMPTY_SPACE_STRING);
            }
            key_string = mItemOwnerCar.getLoad();
            value_string = StaticCommonInfo.getInstance().getSeatCountValue(key_string);
            mBtnSeatCount.setText(value_string + EMPTY_SPACE_STRING);
            key_string = mItemOwnerCar.getRoad_life();
            value_string = StaticCommonInfo.getInstance().getMileageValue(key_string);
            mBtnMileage.setText(value_string + EMPTY_SPACE_STRING);
            // Decodes the bit sum built in checkSelectResult, where mHasGps adds 1 and mHasMp3
            // adds 2. So 3 checks both, 0 checks neither, 1 checks only mHasGps, and any other
            // value, e.g. 2, checks only mHasMp3. A non-numeric value makes parseInt throw.
            int extra_config = Integer.parseInt(mItemOwnerCar.getExtra_config());
            if (3 == extra_config) {
                mHasGps.setChecked(true);
                mHasMp3.setChecked(true);
            } else if (0 == extra_config) {
                mHasGps.setChecked(false);
                mHasMp3.setChecked(false);
            } else if (1 == extra_config) {
                mHasGps.setChecked(true);
                mHasMp3.setChecked(false);
            } else {
                mHasGps.setChecked(false);
                mHasMp3.setChecked(true);
            }
        }
    }

    /**
     * One listener is shared by all buttons and dispatches on the view id. It is attached only
     * after the startup downloads finish, so taps before then do nothing. The brand selectors pass
     * their level constant, so their dialogs split "id.label" entries and start the next-level
     * download.
     */
    private void setButtonClickListener() {
        mButtonClickListener = new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.add_newcar_province:
                        buildDialogThenShow(v, mCarInfoListAndMap.getProvinceArr(), NO_ACTION);
                        break;
                    case R.id.add_newcar_letter:
                        buildDialogThenShow(v, mCarInfoListAndMap.getLetterArr(), NO_ACTION);
                        break;
                    case R.id.add_newcar_brandlevel1:
                        buildDialogThenShow(v, mCarInfoListAndMap.getCarBrandLevel1(), CAR_BRAND_LEVEL_1);
                        break;
                    case R.id.add_newcar_brandlevel2:
                        buildDialogThenShow(v, mCarInfoListAndMap.getCarBrandLevel2(), CAR_BRAND_LEVEL_2);
                        break;
                    case R.id.add_newcar_brandlevel3:
                        buildDialogThenShow(v, mCarInfoListAndMap.getCarBrandLevel3(), CAR_BRAND_LEVEL_3);
                        break;
                    case R.id.add_newcar_gearbox:
                        buildDialogThenShow(v, mCarInfoListAndMap.getGearBoxTypeArr(), NO_ACTION);
                        break;
                    case R.id.add_newcar_displace:
                        buildDialogThenShow(v, mCarInfoListAndMap.getDisplaceMentArr(), NO_ACTION);
                        break;
                    case R.id.add_newcar_register_time:
                        buildDialogThenShow(v, mCarInfoListAndMap.getRegisterTimeArr(), NO_ACTION);
                        break;
                    case R.id.add_newcar_seat_count:
                        buildDialogThenShow(v, mCarInfoListAndMap.getSeatCountArr(), NO_ACTION);
                        break;
                    case R.id.add_newcar_mileage:
                        buildDialogThenShow(v, mCarInfoListAndMap.getMileageArr(), NO_ACTION);
                        break;
                    case R.id.add_newcar_commit:
                        // An empty message means every field passed validation and mCarBaseInfo is
                        // fully filled.
                        String result_info = checkSelectResult();
                        if (result_info.equals("")) {
                            //所有数据填写无误则立即上传至服务器
                            postAddNewOrModifyCarRequest();
                        } else {
                            Toast.makeText(ActivityAddOrModifyCar.this, result_info, Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        };
        mBtnProvince.setOnClickListener(mButtonClickListener);
        mBtnLetter.setOnClickListener(mButtonClickListener);
        mBtnCarBrandLevel1.setOnClickListener(mButtonClickListener);
        mBtnCarBrandLevel2.setOnClickListener(mButtonClickListener);
        mBtnCarBrandLevel3.setOnClickListener(mButtonClickListener);
        mBtnGearBox.setOnClickListener(mButtonClickListener);
        mBtnDisplace.setOnClickListener(mButtonClickListener);
        mBtnRegisterTime.setOnClickListener(mButtonClickListener);
        mBtnSeatCount.setOnClickListener(mButtonClickListener);
        mBtnMileage.setOnClickListener(mButtonClickListener);
        mBtnCommit.setOnClickListener(mButtonClickListener);
    }

    /**
     * Checks the fields in form order and returns the message for the first one that is invalid or
     * unchosen. Each value that passes is copied into mCarBaseInfo before the next check. It
     * returns "" only when all checks pass, and in edit mode it then also updates the cached list
     * item.
     */
    private String checkSelectResult() {
        String result_info = "";
        //判断车牌号是不是合法的格式
        String carNumStr = this.mEditCarNum.getText().toString().trim();
        // The plate is checked by CompareUtil.isCarNumberRight. An empty entry is rejected first.
        if(carNumStr.equals("") || !CompareUtil.isCarNumberRight(carNumStr)){
            return "请输入正确的车牌号";
        }
        // The licence fields set here are set again, trimmed, once every other check has passed.
        mCarBaseInfo.setLicence_pro((String) this.mBtnProvince.getText());
        mCarBaseInfo.setLicence_code((String) this.mBtnLetter.getText());
        mCarBaseInfo.setLicence_number(carNumStr);
        //检查车辆品牌是否已经选择了
        String brandLeve11 = mBtnCarBrandLevel1.getText().toString().trim();
        // Labels carry trailing padding, so both sides are trimmed before comparing with the
        // default text.
        if (brandLeve11.equals(this.DEFAULT_BTN_STR.trim())) {
            result_info = "请选择车辆品牌";
        } else {
            // The ids chosen in the brand dialogs are sent, not the displayed names.
            mCarBaseInfo.setCarBarndLevel1(this.mStrBrandLevel1);
            String brandLevel2 = mBtnCarBrandLevel2.getText().toString().trim();
            if (brandLevel2.equals(this.DEFAULT_BTN_STR.trim())) {
                result_info = "请选择车辆类型";
            } else {
                mCarBaseInfo.setCarBrandLevel2(this.mStrBrandLevel2);
                String brandLevel3 = mBtnCarBrandLevel3.getText().toString().trim();
                if (brandLevel3.equals(this.DEFAULT_BTN_STR.trim())) {
                    result_info = "请选择车辆版本";
                } else {
                    mCarBaseInfo.setCarBrandLevel3(this.mStrBrandLevel3);
                    String gearBox = mBtnGearBox.getText().toString().trim();
                    if (gearBox.equals(this.DEFAULT_BTN_STR.trim())) {
                        result_info = "请选择变速箱类型";
                    } else {
                        // Maps the gearbox label to the same code that tryToSetViewData decodes:
                        // automatic gives "1", anything else gives "0".
                        if (gearBox.equals("自动档")) {
                            mCarBaseInfo.setGearBox("1");
                        } else {
                            mCarBaseInfo.setGearBox("0");
                        }
                        String displaceMent = mBtnDisplace.getText().toString().trim();
                        if (displaceMent.equals(this.DEFAULT_BTN_STR.trim())) {
                            result_info = "请选择排量";
                        } else {
                            // Maps the displacement label prefix to a code, e.g. a label starting
                            // "2.1L" gives "3". A label matching none of the four prefixes leaves
                            // the capacity as it was.
                            if (displaceMent.startsWith("1.5L")) {
                                mCarBaseInfo.setCapacity("1");
                            } else if (displaceMent.startsWith("1.6L")) {
                                mCarBaseInfo.setCapacity("2");
                            } else if (displaceMent.startsWith("2.1L")) {
                                mCarBaseInfo.setCapacity("3");
                            } else if (displaceMent.startsWith("2.6L")) {
                                mCarBaseInfo.setCapacity("4");
                            }
                            String reg_year = mBtnRegisterTime.getText().toString().trim();
                            if (reg_year.equals(this.DEFAULT_BTN_STR.trim())) {
                                result_info = "请选择车注册时间";
                            } else {
                                mCarBaseInfo.setRegisterTime(reg_year);
                                String seatCount = mBtnSeatCount.getText().toString().trim();
                                if (seatCount.equals(this.DEFAULT_BTN_STR.trim())) {
                                    result_info = "请选择座位数";
                                } else {
                                    //还要根据实际的seatCount找到他的id
                                    String t_str = mCarInfoListAndMap.getSeatCountId(seatCount);
                                    mCarBaseInfo.setLoad(t_str);
                                    String milage = mBtnMileage.getText().toString().trim();
                                    if (milage.equals(this.DEFAULT_BTN_STR.trim())) {
                                        result_info = "请选择行驶里程数";
                                    } else {
                                        //还要根据milage找到他的id
                                        t_str = mCarInfoListAndMap.getMileageId(milage);
                                        mCarBaseInfo.setRoad_life(t_str);
                                        mCarBaseInfo.setLicence_pro(this.mBtnProvince.getText().toString().trim());
                                        mCarBaseInfo.setLicence_code(this.mBtnLetter.getText().toString().trim());
                                        mCarBaseInfo.setLicence_number(this.mEditCarNum.getText().toString());
                                        // Bit sum of the optional equipment: both boxes checked
                                        // gives 1 + 2 = 3. tryToSetViewData decodes this value.
                                        int extra_config = 0;
                                        if (mHasGps.isChecked()) {
                                            // 有倒后雷达则加一
                                            extra_config += 1;
                                        }
                                        if (mHasMp3.isChecked()) {
                                            //有导航仪则加2
                                            extra_config += 2;
                                        }
                                        mCarBaseInfo.setExtraConfig(extra_config + "");
                                        if (mIsComeFromActDetailInfo) {
                                            //更新本地车辆列表中保存的该车辆数据
                                            ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).setLicence_pro(mCarBaseInfo.getLicence_pro());
                                            ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).setLicence_code(mCarBaseInfo.getLicence_code());
                                            ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).setLicence_number(mCarBaseInfo.getLicence_number());
                                            ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).setBrand_id(mCarBaseInfo.getCarBarndLevel1());
                                            ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).setCar_ver_id(mCarBaseInfo.getCarBrandLevel3());
                                            // Trimmed because the dialog stores these names with
                                            // EMPTY_SPACE_STRING appended.
                                            ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).setBrand(level1_str.trim());
                                            ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).setType(level2_str.trim());
                                            ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).setVer(level3_str.trim());
                                            ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).setGearbox(mCarBaseInfo.getGearBox());
                                            ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).setCapacity(mCarBaseInfo.getCapacity());
                                            ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).setReg_time(mCarBaseInfo.getRegisterTime());
                                            ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).setLoad(mCarBaseInfo.getLoad());
                                            ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).setRoad_life(mCarBaseInfo.getRoad_life());
                                            ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).setExtra_config(mCarBaseInfo.getExtraConfig());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result_info;
    }

    /**
     * Downloads one level of the brand tree on a worker thread. Level 1 sends no parameter; levels
     * 2 and 3 send the parent id as brandId or typeId. The level selects message code 18, 19 or
     * 20, and the raw body is handed to the handler. On failure an empty body is sent instead,
     * which fails JSON parsing there but still clears mIsDownloading.
     */
    private void loadCarBrandByLevel(final int brandlevel, final String param) {
        //有信息正在加载过程中不允许再加载，收到加载结果后会改为false
        if (!this.mIsDownloading) {
            this.mIsDownloading = true;
            Thread mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Message t_msg = new Message();
                    try {
                        ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                        HttpClient t_client = new DefaultHttpClient();
                        HttpPost t_httppost = null;
                        switch (brandlevel) {
                            case CAR_BRAND_LEVEL_1:
                                t_msg.what = 18;
                                t_httppost = new HttpPost("http://www.carrental.example/app.php/NV/doGetBrandList");
                                break;
                            case CAR_BRAND_LEVEL_2:
                                t_msg.what = 19;
                                t_httppost = new HttpPost("http://www.carrental.example/app.php/NV/doGetCarTypeListByBrandId/");
                                t_nameValuePair.add(new BasicNameValuePair("brandId", param));
                                break;
                            case CAR_BRAND_LEVEL_3:
                                t_msg.what = 20;
                                t_httppost = new HttpPost("http://www.carrental.example/app.php/NV/doGetCarVersionListByCarTypeId");
                                t_nameValuePair.add(new BasicNameValuePair("typeId", param));
                                break;
                        }
                        // For level 1 the form list is empty, so an empty form body is posted.
                        t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                        HttpResponse t_response = t_client.execute(t_httppost);
                        BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
                        String result_str = HandleStringAndJson.getStringFromBufferReader(t_reader).toString();
                        t_msg.obj = result_str;
                        mHandler.sendMessage(t_msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // 下载失败也交给handler（按空列表处理），否则下载标志一直为true、计数不归零
                        t_msg.obj = "";
                        Handler t_handler = mHandler;
                        if (t_handler != null)
                            t_handler.sendMessage(t_msg);
                    }
                }
            });
            mThread.start();
        }
    }

    /**
     * Downloads the seat-count list (message 23) or the mileage list (message 24). The relative
     * path is appended to the host. A failure sends an empty body, which still enables the button
     * and counts down so the form can finish loading.
     */
    private void loadSeatCountOrMileageMap(int type) {
        String url = "";
        int what = 0;
        switch (type) {
            case GET_SEAT_COUNT_MAP:
                what = 23;
                url = "/app.php/NV/doGetSeatList/";

                break;
            case GET_MILEAGE_MAP:
                what = 24;
                url = "/app.php/NV/doGetMileageList/";
                break;
        }

        final int msg_what = what;
        final String request_url = url;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                HttpClient t_client = new DefaultHttpClient();
                HttpPost t_httppost = new HttpPost("http://www.carrental.example" + request_url);
                try {
                    t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                    HttpResponse t_response = t_client.execute(t_httppost);
                    BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
                    String result_str = HandleStringAndJson.getStringFromBufferReader(t_reader).toString();
                    Message t_msg = new Message();
                    t_msg.what = msg_what;
                    t_msg.obj = result_str;
                    mHandler.sendMessage(t_msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    // 下载失败也交给handler（按空列表处理），否则计数不归零、按钮一直不可点
                    Handler t_handler = mHandler;
                    if (t_handler != null)
                        t_handler.obtainMessage(msg_what, "").sendToTarget();
                }

            }
        });
        thread.start();
    }

    /**
     * Uploads the values checkSelectResult stored in mCarBaseInfo. The member id and password come
     * from UserInfoAndLoginState. Edit mode calls the update endpoint with the car's carId;
     * otherwise the registration endpoint is used. The reply body goes to the handler as message
     * 25.
     */
    private void postAddNewOrModifyCarRequest() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                HttpClient t_client = new DefaultHttpClient();
                HttpPost t_httppost;
                if (mIsComeFromActDetailInfo) {
                    t_httppost = new HttpPost("https://www.carrental.example/app.php/CarRegistration/doUpdateCarBasicInfo");
                    // carId 车辆编号
                    t_nameValuePair.add(new BasicNameValuePair("carId", mItemOwnerCar.getCar_id()));
                } else {
                    t_httppost = new HttpPost("https://www.carrental.example/app.php/CarRegistration/doRegCar");
                }
                t_nameValuePair.add(new BasicNameValuePair("memberId", UserInfoAndLoginState.getInstance().getId()));
                t_nameValuePair.add(new BasicNameValuePair("epw", UserInfoAndLoginState.getInstance().getPassword()));
                //上传相应的数据
                t_nameValuePair.add(new BasicNameValuePair("licence_pro", mCarBaseInfo.getLicence_pro()));
                t_nameValuePair.add(new BasicNameValuePair("licence_code", mCarBaseInfo.getLicence_code()));
                t_nameValuePair.add(new BasicNameValuePair("licence_number", mCarBaseInfo.getLicence_number()));
                t_nameValuePair.add(new BasicNameValuePair("brand_id", mCarBaseInfo.getCarBarndLevel1()));
                t_nameValuePair.add(new BasicNameValuePair("car_ver_id", mCarBaseInfo.getCarBrandLevel3()));
                t_nameValuePair.add(new BasicNameValuePair("capacity", mCarBaseInfo.getCapacity()));
                t_nameValuePair.add(new BasicNameValuePair("load", mCarBaseInfo.getLoad()));
                t_nameValuePair.add(new BasicNameValuePair("gearbox", mCarBaseInfo.getGearBox()));
                t_nameValuePair.add(new BasicNameValuePair("road_life", mCarBaseInfo.getRoad_life()));
                t_nameValuePair.add(new BasicNameValuePair("extra_config", mCarBaseInfo.getExtraConfig()));
                t_nameValuePair.add(new BasicNameValuePair("reg_time", mCarBaseInfo.getRegisterTime()));
                t_nameValuePair.add(new BasicNameValuePair("citycode", "0755"));
                try {
                    // UTF-8 is given explicitly because the province label, e.g. a Chinese
                    // character, is part of the form.
                    t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair, "UTF-8"));
                    HttpResponse t_response = t_client.execute(t_httppost);
                    BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
                    String result_str = HandleStringAndJson.getStringFromBufferReader(t_reader).toString();
                    Message t_msg = new Message();
                    t_msg.what = 25;
                    t_msg.obj = result_str;
                    mHandler.sendMessage(t_msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        thread.start();
    }

    /**
     * The reply is compared with JSON-quoted status strings, so the body must be exactly "T_OK"
     * including its quotes. Only success sets RESULT_OK and closes the screen. Each known error
     * code shows its own toast, and an unknown reply shows nothing.
     */
    private void handleAddNewCarResponse(Object object) {
        String result_str = (String) object;
        if (result_str.equals("\"T_OK\"")) {
            Toast.makeText(this, "车辆基本信息添加成功", Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_OK);
            finish();
        }
        if (result_str.equals("\"T_FAIL\"")) {
            Toast.makeText(this, "系统故障，无法添加，请稍后重试", Toast.LENGTH_LONG).show();
        }
        if (result_str.equals("\"AUTHENICATION_ERROR\"")) {
            Toast.makeText(this, "认证失败，无法添加，请稍后重试", Toast.LENGTH_LONG).show();
        }
        if (result_str.equals("\"CAR_VALUE_EXCEED_ERROR\"")) {
            Toast.makeText(this, "车辆价格不能超过 100 W", Toast.LENGTH_LONG).show();
        }
        if (result_str.equals("\"LICENCE_EXISTS_ERROR\"")) {
            Toast.makeText(this, "该车牌已经注册，不能重复注册", Toast.LENGTH_LONG).show();
        }
        if (result_str.equals("\"REG_OVER_LIMIT_ERROR\"")) {
            Toast.makeText(this, "一小时内不能添加 5 辆以上的车", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The handler is created on the UI thread, so every case below runs there and may touch views.
     * Cases 18 to 20 parse brand lists and clear mIsDownloading. Only case 18 counts down. Cases
     * 19 and 20 reveal the type and version rows. Cases 23 and 24 enable their selectors and count
     * down.
     */
    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                String result_str;
                switch (msg.what) {
                    case 18:
                        //一级车辆品牌数据
                        result_str = (String) msg.obj;
                        try {
                            // When parsing fails, e.g. on the empty body sent after a network
                            // error, the previous list is kept and the steps after the catch still
                            // run.
                            JSONArray jsonArray = new JSONArray(result_str);
                            mCarInfoListAndMap.setCarBrandLevel1(jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mIsDownloading = false;
                        decreaseCounter();
                        break;
                    case 19:
                        //二级车辆品牌数据
                        result_str = (String) msg.obj;
                        try {
                            JSONArray jsonArray = new JSONArray(result_str);
                            mCarInfoListAndMap.setCarBrandLevel2(jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mIsDownloading = false;
                        // The type row appears only after its list has arrived, so the user cannot
                        // open an empty type dialog.
                        mLinearType.setVisibility(View.VISIBLE);
                        break;
                    case 20:
                        result_str = (String) msg.obj;
                        //通过获取到的3级车辆品牌数据生成3级品牌数据
                        try {
                            JSONArray jsonArray = new JSONArray(result_str);
                            mCarInfoListAndMap.setCarBrandLevel3(jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mIsDownloading = false;
                        mLinearVersion.setVisibility(View.VISIBLE);
                        break;
                    case 23:
                        //座位数数据
                        result_str = (String) msg.obj;
                        try {
                            JSONArray jsonArray = new JSONArray(result_str);
                            mCarInfoListAndMap.setSeatCountArr(jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mBtnSeatCount.setEnabled(true);
                        decreaseCounter();
                        break;
                    case 24:
                        //里程数数据
                        result_str = (String) msg.obj;
                        try {
                            JSONArray jsonArray = new JSONArray(result_str);
                            mCarInfoListAndMap.setMileageArr(jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mBtnMileage.setEnabled(true);

                        decreaseCounter();
                        break;
                    case 25:
                        //添加或修改车辆的结果
                        handleAddNewCarResponse(msg.obj);
                        break;
                }
            }
        };
    }

    /**
     * Called from each startup reply. When the count goes from 3 to 0, whatever order the replies
     * came in, the form is prefilled and the listeners are attached once.
     */
    private synchronized void decreaseCounter() {
        mThreadSafeCounter--;
        if (mThreadSafeCounter == 0) {
            tryToSetViewData();
            setButtonClickListener();
        }
    }



    //这个函数用于根据type生成相应的对话框并选择相应的数据
    public void buildDialogThenShow(final View relativeView, final ArrayList<String> dataArr, final int type) {
        if (dataArr != null) {
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.dialog_list_item);

            if (NO_ACTION != type) {
                for (int start = 0; start < dataArr.size(); start++) {
                    arrayAdapter.add(dataArr.get(start).split("\\.")[1]);
                }
            } else {
                for (int start = 0; start < dataArr.size(); start++) {
                    arrayAdapter.add(dataArr.get(start));
                }
            }

            final MaterialDialog mMaterialDialog = new MaterialDialog(this);
            ListView listView = new ListView(this);
            listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            final float scale = getResources().getDisplayMetrics().density;
            // Converts 8dp to pixels with rounding, e.g. density 2.0 gives (int)(16 + 0.5) = 16 px
            // of top and bottom padding.
            int dpAsPixels = (int) (8 * scale + 0.5f);
            listView.setPadding(0, dpAsPixels, 0, dpAsPixels);
            // 将显示添加一个分界线
            listView.setDividerHeight(1);
            listView.setAdapter(arrayAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String selected_str = "";
                    String[] splitArr = null;
                    // Finds the tapped entry in dataArr by index. The adapter rows are in the same
                    // order as dataArr.
                    for (int start = 0; start < dataArr.size(); start++) {
                        if (start == position) {
                            if (NO_ACTION != type) {
                                //需要切分选择的值和显示的值
                                splitArr = dataArr.get(start).split("\\.");
                                selected_str = splitArr[0];
                            } else {
                                selected_str = dataArr.get(start);
                            }
                            if (NO_ACTION != type) {
                                ((Button) relativeView).setText(splitArr[1]+EMPTY_SPACE_STRING);

                            }else{
                                ((Button) relativeView).setText(selected_str+EMPTY_SPACE_STRING);
                            }
                            mMaterialDialog.dismiss();
                        }
                    }

                    // Brand selections cascade. Choosing a level resets and hides every level
                    // below it, records the chosen id and display name, and starts the download
                    // for the next level.
                    switch (type) {
                        case CAR_BRAND_LEVEL_1:
                            //一个级别的车辆品牌被重新选择时，应该重置它下一级的选择框
                            mBtnCarBrandLevel2.setText(DEFAULT_BTN_STR);
                            mBtnCarBrandLevel3.setText(DEFAULT_BTN_STR);
                            mLinearType.setVisibility(View.GONE);
                            mLinearVersion.setVisibility(View.GONE);
                            mStrBrandLevel1 = splitArr[0];
                            level1_str=splitArr[1]+EMPTY_SPACE_STRING;
                            // selected_str holds the id part of the entry, which the next-level
                            // request sends as brandId.
                            loadCarBrandByLevel(CAR_BRAND_LEVEL_2, selected_str);
                            break;
                        case CAR_BRAND_LEVEL_2:
                            //二级选择框重新被选中时，三级选择应该被重置
                            mBtnCarBrandLevel3.setText(DEFAULT_BTN_STR);
                            mLinearVersion.setVisibility(View.GONE);
                            mStrBrandLevel2 = splitArr[0];
                            level2_str=splitArr[1]+EMPTY_SPACE_STRING;
                            // Sends the chosen type id as typeId for the version list.
                            loadCarBrandByLevel(CAR_BRAND_LEVEL_3, selected_str);
                            break;
                        case CAR_BRAND_LEVEL_3:
                            mStrBrandLevel3 = splitArr[0];
                            level3_str= splitArr[1]+EMPTY_SPACE_STRING;
                            break;
                    }
                }
            });

            mMaterialDialog.setTitle("选择具体类型");
            mMaterialDialog.setBackground(new ColorDrawable(Color.rgb(255, 255, 255)));
            mMaterialDialog.setContentView(listView);
            mMaterialDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        finish();
    }

}
