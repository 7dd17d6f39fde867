/*
 * Loads the dates on which one car cannot be rented and shows them in a two-month calendar list.
 * The owner can pick days there, and the chosen list is sent back to the server. The constructor
 * fixes today's year, month and day, and onCreate finds the car by position and creates the
 * handler. getUnRentableTime then fetches the dates on a worker thread. The handler sends code 3
 * to afterGetUnRentableDaysDone, which fills mUnRentaleDayArrList and builds the views, and code
 * 53 to handleSubmitResult. mSelectedDaysList is given to both calendar adapters and the list
 * adapter; on save it is sorted by date and sent by commitSetting.
 */
package cn.velvania.ownerandrenter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import appceo.base2.R;

import cn.velvania.calendar.AdapterLvSetRentableTime;
import cn.velvania.calendar.AdapterSetRentableTime;
import cn.velvania.calendar.DecodeCalData;
import cn.velvania.commonutil.CalendarUtil;
import cn.velvania.commonutil.HandleStringAndJson;
import cn.velvania.commonutil.IntentHelper;
import cn.velvania.registerandlogin.UserInfoAndLoginState;

import info.hoang8f.widget.FButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

//用于根据车的id来获取该车的不可租日期，并加载到可以进行更改的日历视图中。
public class ActivitySetRentableTime extends Activity {
    //日志输出辅助词
    private static final String LOG_TAG="SetRentableTimeActivity";
    //不可租时间数组
    private JSONArray mUnRentableTimeJsonArray;
    //不可租时间列表
    private ArrayList<String> mUnRentaleDayArrList;
    //当前月的数据适配器
    private AdapterSetRentableTime mCalendarAdapterCurrentMonth = null;
    //接下来的一个月的数据适配器
    private AdapterSetRentableTime mCalendarAdapterNextMonth = null;
    //标识不可租列表为空
    public static final String UNRENTAL_LIST_EMPTY="******";
    //存储年、月和日的内部变量
    private  int mYear=0;
    /**
     * Filled in the constructor from today's date and passed to both calendar adapters.
     */
    private  int mMonth=0;
    private  int mDay=0;
    //当前日期
    private  String mCurrentDate="";
    //从上一个activity界面传过来的位置
    private int mPosition;
    /**
     * Bundle key under which mPosition survives recreation.
     */
    private static final String POSITION = "position";

    //Handler
    private Handler mHandler;
    //选中不可租的天数数组
    private ArrayList<String> mSelectedDaysList;
    /**
     * Static, so shared by all instances; nothing shown changes them from 0, and they go to both
     * adapters unchanged.
     */
    private static int mJumpMonth=0;
    private static int mJumpYear=0;
    private ItemOwnerCar mItemOwnerCar;
    private ListView mListView;


    //构造函数
    public ActivitySetRentableTime(){
        super();
        mSelectedDaysList=new ArrayList<String>();
        Date date=CalendarUtil.getCurrentDate();
        // The pattern has no leading zeros, so splitting on '-' always yields three integer parts
        // for year, month and day.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-M-d");
        mCurrentDate=sdf.format(date);
        mYear=Integer.parseInt(mCurrentDate.split("-")[0]);
        mMonth=Integer.parseInt(mCurrentDate.split("-")[1]);
        mDay=Integer.parseInt(mCurrentDate.split("-")[2]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_set_rentabletime);
        //获取位置信息
        Object object =IntentHelper.getObjectForKey("car_owner_specific_info");
        // With no object under the key, mPosition keeps 0 and the first car is used.
        if(object !=null)
        {
            mPosition =(int)object;
        }
        // Saved state wins over the IntentHelper value, so recreation keeps the same car.
        tryToRecoverData(savedInstanceState);
        mItemOwnerCar = ActivityOwnerCarsList.mAllCarsItemList.get(mPosition);
        initHandler();
        // The calendar is only built when the fetch result arrives through the handler, not here.
        getUnRentableTime();
    }
    private void tryToRecoverData(Bundle savedInstanceState){
        //如果savedInstanceState不为null，则恢复位置信息
        if(savedInstanceState!=null){
            mPosition = savedInstanceState.getInt(POSITION);
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(POSITION,mPosition);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(null != mHandler ){
            mHandler.removeCallbacksAndMessages(null); // 移除所有未执行的runnable和message，防止内存泄漏；
            mHandler =null;
        }
    }

    //初始化适配器并进行设置到view上
    private void setUnrentalTimeToView(){
        //初始化显示当前月和接下来一个月的适配器；日历按点选后的列表重画
        mCalendarAdapterCurrentMonth = new AdapterSetRentableTime(this, getResources(), mSelectedDaysList, mJumpMonth, mJumpYear, mYear, mMonth, mDay);
        // The second adapter differs only in being given mMonth+1, with the same year, jump values
        // and day.
        mCalendarAdapterNextMonth = new AdapterSetRentableTime(this, getResources(), mSelectedDaysList, mJumpMonth, mJumpYear, mYear, mMonth+1, mDay);
        ArrayList<AdapterSetRentableTime> t_adapterlist=new ArrayList<AdapterSetRentableTime>();
        t_adapterlist.add(mCalendarAdapterCurrentMonth);
        t_adapterlist.add(mCalendarAdapterNextMonth);
        mListView=(ListView)findViewById(R.id.listview_outer_rentabletime);
        // The fetched dates, or the placeholder when there were none, are merged into the
        // selection before the list adapter is built, so they start out selected.
        mSelectedDaysList.addAll(mUnRentaleDayArrList);
        mListView.setAdapter(new AdapterLvSetRentableTime(this, DecodeCalData.getCalendarItemListRentable(t_adapterlist),mSelectedDaysList));
        FButton btn_save=(FButton)findViewById(R.id.btn_save_rentabletime);
        FButton btn_cancel=(FButton)findViewById(R.id.btn_cancel_rentabletime);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //不论是否有变化，都提交更新
                mSelectedDaysList.remove(UNRENTAL_LIST_EMPTY);
                SortClass sort=new SortClass();
                // Sorting compares parsed dates rather than strings, so the list goes out in
                // calendar order.
                Collections.sort(mSelectedDaysList,sort);
                commitSetting(mSelectedDaysList);
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    //处理不可租日期的json数组---获取完毕之后执行的函数
    private void afterGetUnRentableDaysDone() {
        //加载相应日历视图
        getUnRentableTimeFromJsonObject(mUnRentableTimeJsonArray);
        setUnrentalTimeToView();
    }
    //从json中提取出不可租时间，并存到mUnRentaleDayArrList这个列表里面
    private void getUnRentableTimeFromJsonObject(JSONArray jsonArray){
        // A fresh list on every call, so repeated loads never keep older dates.
        mUnRentaleDayArrList=new ArrayList<String>();
        //判断json数组提取是否成功
        if (jsonArray!=null) {
            for (int index = 0; index < jsonArray.length(); index++) {
                try {
                    mUnRentaleDayArrList.add((String)jsonArray.get(index));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            //如果没有不可租日期的话，用“******”标识
            mUnRentaleDayArrList.add(UNRENTAL_LIST_EMPTY);
        }
    }


    //初始化Hanlder
    private void initHandler(){
        mHandler = new Handler(){
            public void handleMessage(Message msg) {
                switch (msg.what)
                {
                    //获取不可租列表
                    case 3:
                        //jsonarray已经包含了汽车不可租的日期
                        mUnRentableTimeJsonArray=(JSONArray)msg.obj;
                        Log.e(LOG_TAG, "+++++++++++ mUnRentableTimeJsonArray = " + mUnRentableTimeJsonArray);
                        // Builds the calendar only after the array is stored, because the
                        // extraction reads the field.
                        afterGetUnRentableDaysDone();
                        break;
                    //提交设置
                    case 53:
                        handleSubmitResult(msg);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    //处理设置不可租时间完毕的结果
    private void handleSubmitResult(Message msg){
        String result_str=(String)msg.obj;
        // Comparing from the literal side also covers a null obj, which the failed fetch sends,
        // and shows the failure toast.
        if("\"T_OK\"".equals(result_str))
        {
            Toast.makeText(ActivitySetRentableTime.this,"设置成功",Toast.LENGTH_SHORT).show();
            finish();
        }
        else
            Toast.makeText(ActivitySetRentableTime.this,"设置失败，请稍后重试",Toast.LENGTH_SHORT).show();
    }

    //获取不可租时间列表
    private void getUnRentableTime(){
        Thread t_thread=new Thread(new Runnable(){
            @Override
            public void run(){
                JSONArray jsonArray=null;
                //取不到（网络或服务器出错）时按设置失败提示，不显示日历，免得保存时清掉已有的不可租日期
                int t_what=53;
                try{
                    ArrayList<NameValuePair> t_nameValuePair=new ArrayList<NameValuePair>();
                    t_nameValuePair.add(new BasicNameValuePair("car_id",ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).getCar_id()));
                    HttpClient t_client=new DefaultHttpClient();
                    HttpPost t_httppost=new HttpPost("http://www.carrental.example/app.php/Car/doGetRentedDays");
                    t_httppost.setEntity(new UrlEncodedFormEntity((t_nameValuePair)));
                    HttpResponse t_response=t_client.execute(t_httppost);
                    if(HttpStatus.SC_OK==t_response.getStatusLine().getStatusCode())
                    {
                        InputStreamReader t_inReader=new InputStreamReader(t_response.getEntity().getContent());
                        BufferedReader t_bReader=new BufferedReader(t_inReader);
                        String jsonStr=HandleStringAndJson.getStringFromBufferReader(t_bReader).toString();
                        // Set before parsing, so a body that is not a JSON array still reports 3
                        // with a null array and shows an empty calendar.
                        t_what=3;
                        jsonArray= new JSONArray(jsonStr);
                    }
                    else
                        Log.e(LOG_TAG,"error in loadCarsListJsonData(), result code = "+t_response.getStatusLine().getStatusCode());
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                Message t_msg=new Message();
                t_msg.what=t_what;
                t_msg.obj=jsonArray;
                //界面已销毁时handler为null
                Handler handler=mHandler;
                if(handler!=null)
                    handler.sendMessage(t_msg);
            }
        });
        t_thread.start();
    }

    //提交新的设置
    private void commitSetting(final ArrayList<String> arrayList){
        Thread mThread = new Thread(new Runnable(){
            public void run(){
                try {
                    ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();

                    JSONArray jsonArray = new JSONArray();
                    for(String str :arrayList)
                    {
                        jsonArray.put(str);
                    }
                    // Here memberId comes from the login state, not from the car entry.
                    t_nameValuePair.add(new BasicNameValuePair("memberId", UserInfoAndLoginState.getInstance().getId()));//用户标识
                    t_nameValuePair.add(new BasicNameValuePair("epw",UserInfoAndLoginState.getInstance().getPassword()));//密码
                    t_nameValuePair.add(new BasicNameValuePair("carId", ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).getCar_id()));
                    // The dates go as the list's toString form, bracketed and comma-separated, and
                    // reach the server in the order set by the sort on save.
                    t_nameValuePair.add(new BasicNameValuePair("disable_date", arrayList.toString()));
                    HttpClient t_client = new DefaultHttpClient();
                    HttpPost t_httppost = new HttpPost("https://www.carrental.example/app.php/CarRegistration/doUpdateDisableDate");
                    t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair ));
                    HttpResponse t_response = t_client.execute(t_httppost);
                    BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
                    String result_sr = HandleStringAndJson.getStringFromBufferReader(t_reader).toString();
                    Message t_msg = new Message();
                    t_msg.what =  53;
                    t_msg.obj = result_sr;
                    // 53 routes to handleSubmitResult. If the request throws, it is only printed
                    // and no message is sent.
                    mHandler.sendMessage(t_msg);
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        });
        mThread.start();
    }
    //排序类
    private class SortClass implements Comparator {
        @Override
        public int compare(Object object, Object t1) {
            String string_1 = (String)object;
            String string_2 = (String)t1;
            Date date_1=CalendarUtil.getDateFromDayLevelString(string_1);
            Date date_2=CalendarUtil.getDateFromDayLevelString(string_2);
            if(date_1!=null&&date_2!=null)
                return date_1.compareTo(date_2);
            else {
                Toast.makeText(ActivitySetRentableTime.this,"系统错误，请稍后重试",Toast.LENGTH_SHORT).show();
                return -1;
            }
        }
    }

}
