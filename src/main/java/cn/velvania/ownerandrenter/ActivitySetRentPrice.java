/*
 * Lets the owner set the daily rent of one car, taken from ActivityOwnerCarsList.mAllCarsItemList
 * at a position passed through IntentHelper or restored from saved state. initAll fills the views
 * from the car's system price and current daily price, and shows hour, week and month prices
 * derived from the daily price; a text watcher refreshes them as the user types. On submit,
 * getUserInput checks the value against the system price and submitPrice posts it on a worker
 * thread. The handler built by initHandler then shows the reply on the UI thread and closes the
 * activity on success, so it must exist before any submit.
 */
package cn.velvania.ownerandrenter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import appceo.base2.R;

import cn.velvania.commonutil.HandleStringAndJson;
import cn.velvania.commonutil.IntentHelper;
import cn.velvania.registerandlogin.UserInfoAndLoginState;

import info.hoang8f.widget.FButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ActivitySetRentPrice extends Activity {
    private final String LOG_TAG = "ActivitySetRentPrice";
    private EditText mEditText;
    TextView mTvhour ;
    TextView mTvweek ;
    TextView mTvmonth ;
    /**
     * Bundle key under which mPosition survives recreation.
     */
    private static final String POSITION = "position";
    //实例化handler
    private static Handler mHandler;
    //用于保存实例相关信息
    private int mPosition;//汽车位置
    /**
     * Looked up once in onCreate; submitPrice takes the member id and car id from this entry.
     */
    private ItemOwnerCar mItemOwnerCar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_set_rentprice);

        //获取位置信息
        Object object =IntentHelper.getObjectForKey("car_owner_specific_info");
        // With no object under the key, mPosition keeps its default 0, so the first car in the
        // list is used.
        if(object !=null)
        {
            mPosition =(int)object;
        }
        // Runs before the list lookup so a recreated activity reopens the same car even if the
        // IntentHelper value has changed.
        tryToRecoverData(savedInstanceState);
        mItemOwnerCar = ActivityOwnerCarsList.mAllCarsItemList.get(mPosition);

        initHandler();
        initAll();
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

    private void initAll() {
        //获取系统计算和用户输入的日租价格
        String price_str = mItemOwnerCar.getPrice_sys();
        String price_day = mItemOwnerCar.getPrice_day();
        //将日租价格转换成int
        int sys_price=Integer.parseInt(price_str);
        int user_price_day =Integer.parseInt(price_day);

        // Worked example for day price 150: hour (int)(150/8f)=18 (18.75 truncated), week
        // 150×6=900, month round(150×30×0.7)=3150.
        int user_price_hour=(int)((float)user_price_day/8);
        int user_price_week=user_price_day*6;
        int user_price_month=(int)Math.round(user_price_day*30*0.7);
        final TextView tv_sys_price=(TextView) findViewById(R.id.set_rentprice_sysprice);
        mEditText=(EditText)findViewById(R.id.set_rentprice_setprice);
        mTvhour = (TextView) findViewById(R.id.set_rentprice_hour);
        mTvweek = (TextView)findViewById(R.id.set_rentprice_week);
        mTvmonth = (TextView)findViewById(R.id.set_rentprice_month);
        FButton btn_submit=(FButton) findViewById(R.id.set_rentprice_submit);
        //输入的是用户的日租价格
        tv_sys_price.setText(sys_price + "元/天");
        // Pre-filling happens before the watcher is attached, so this setText shows no toast.
        mEditText.setText(""+user_price_day);
        mTvhour.setText("时租价格："+user_price_hour+"元/小时 = 日租价格/8");
        mTvweek.setText("周租价格："+user_price_week+"元/周 = 日租价格×6");
        mTvmonth.setText("月租价格："+user_price_month+"元/月 = 日租价格×30×0.7");

        btn_submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //获取用户对于日租的定价
                String inputstr=mEditText.getText().toString();
                // getUserInput returns -1 for anything it rejects; the value > 0 check also blocks
                // 0 when the system price is 0.
                int value=getUserInput(inputstr);
                if (value > 0)
                    submitPrice(value+"");
                else {
                    Log.e(LOG_TAG,"value < 0 -----------------");
                    Toast.makeText(ActivitySetRentPrice.this,"请输入合理的价格，否则无法提交", Toast.LENGTH_SHORT).show();
                }
            }
        });

        setEditTextListener();
    }

    private void setEditTextListener() {
        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable textstr) {
                String day_str = textstr.toString();
                // "[0-9]*" also matches the empty string, which is why the empty case is excluded
                // separately before parseInt.
                Pattern pattern = Pattern.compile("[0-9]*");
                if(pattern.matcher(day_str).matches() && !day_str.equals("")){
                    int day_price=Integer.parseInt(day_str);
                    // Integer division truncates, giving the same result as the float cast in
                    // initAll for non-negative input, e.g. 150/8 = 18.
                    int hour_price=day_price/8;
                    int week_price = day_price*6;
                    int month_price =(int)Math.round(day_price*30*0.7);
                    mTvhour.setText("时租价格："+hour_price+"元/小时 = 日租价格/8");
                    mTvweek.setText("周租价格："+week_price+"元/周 = 日租价格×6");
                    mTvmonth.setText("月租价格："+month_price+"元/月 = 日租价格×30×0.7");
                }
                else {
                    // Any text other than digits, including a cleared field, only shows the toast;
                    // the three derived prices keep their last values.
                    Toast.makeText(ActivitySetRentPrice.this,"请输入合理的价格，否则无法提交", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Accepts digits only and a value from half to one and a half times the system price,
     * inclusive. With system price 200: 99 gives -1, 100 and 300 pass, 301 gives -1. The system
     * price is read again from the shared list, not from mItemOwnerCar.
     */
    public int getUserInput(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");

        if (pattern.matcher(str).matches() && !str.equals("")) {
            int prvalue = Integer.parseInt(str);

                //如果用户输入的价格超出系统计算价格的半左右，则提交的价格无效
                int base_value = Integer.parseInt(ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).getPrice_sys());
            if( prvalue < 0.5 * base_value || prvalue > 1.5 * base_value)
                return -1;

            return prvalue;
        } else
            return -1;

    }

    /**
     * Posts memberId, epw, price_day and carId as a form. Only an exact quoted T_OK reply updates
     * the shared list entry, so the list screen sees the new price. Any reply is passed to the
     * handler with what 52. An exception is only printed, so the user then sees nothing.
     */
    private void submitPrice(final String price_day)

    {
        Thread mThread = new Thread(new Runnable(){
            public void run(){
                try {
                    ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();

                    t_nameValuePair.add(new BasicNameValuePair("memberId", mItemOwnerCar.getMember_id()));//用户标识
                    t_nameValuePair.add(new BasicNameValuePair("epw",UserInfoAndLoginState.getInstance().getPassword()));//密码
                    t_nameValuePair.add(new BasicNameValuePair("price_day",price_day ));//定价
                    t_nameValuePair.add(new BasicNameValuePair("carId",mItemOwnerCar.getCar_id()));

                    HttpClient t_client = new DefaultHttpClient();

                    HttpPost t_httppost = new HttpPost("https://www.carrental.example/app.php/CarRegistration/doUpdateCarPrice");
                    t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair ));
                    HttpResponse t_response = t_client.execute(t_httppost);
                    BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
                    String result_str = HandleStringAndJson.getStringFromBufferReader(t_reader).toString();
                    // The body is compared with its double quotes included, as the server returns
                    // the token as a JSON string literal.
                    if(result_str.equals("\"T_OK\""))
                    {
                        ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).setPrice_day(price_day);
                    }
                    Message t_msg = new Message();
                    // 52 must match the case in initHandler's switch.
                    t_msg.what = 52;
                    t_msg.obj = result_str;
                    mHandler.sendMessage(t_msg);

                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        });
        mThread.start();
    }

    private void initHandler()
    {
        mHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                String result_str = (String)msg.obj;
                switch (msg.what)
                {
                    //日租价格设置完成
                    case 52:
                        // Any other reply falls through silently and the activity stays open for
                        // another try.
                        if(result_str.equals("\"T_OK\""))
                        {
                            Toast.makeText(ActivitySetRentPrice.this, "设置出租价格成功", Toast.LENGTH_SHORT).show();
                            ActivitySetRentPrice.this.setResult(RESULT_OK);
                            ActivitySetRentPrice.this.finish();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void onBackPressed()
    {
        // Back also reports RESULT_OK, so the caller gets the same result whether or not a price
        // was saved.
        ActivitySetRentPrice.this.setResult(RESULT_OK);
        ActivitySetRentPrice.this.finish();
    }



}
