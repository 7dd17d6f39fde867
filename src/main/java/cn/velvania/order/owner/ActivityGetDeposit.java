/*
 * Shows either a withdrawal form or a bank-card binding form, chosen by whether the bank account
 * stored in the UserInfoAndLoginState singleton is an empty string. A submit click validates the
 * input and then calls sendMessageToServer, which posts a form on a new thread and hands the
 * response body to the static mHandler as a Message. The handler runs on the main thread and
 * routes the body by its what code to a result method. On success, that method writes the new bank
 * details or the reduced balance back into the singleton and finishes the activity. The user's
 * input is kept in fields so it is still there when the reply arrives.
 */
package cn.velvania.order.owner;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import appceo.base2.R;

import cn.velvania.commonutil.CompareUtil;
import cn.velvania.commonutil.HandleStringAndJson;
import cn.velvania.registerandlogin.UserInfoAndLoginState;

import info.hoang8f.widget.FButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * @category 申请提现对应的Activity
 * @category 申请提现是车主的独有功能
 * @category 申请提现需要先绑定银行卡，绑定完成之后才能申请提现
 * @category 申请提现不网络获取信息，直接使用unity中用户的相关信息
 */

public class ActivityGetDeposit extends Activity {

	private final String   LOG_TAG = "ActivityGetDeposit";
	/**
	 * The two MSG_TYPE values only choose which request sendMessageToServer builds; the handler
	 * routes replies by the separate what codes 78 and 79.
	 */
	private final int MSG_TYPE_ADDACOUNT = 0;
	private final int MSG_TYPE_GETDEPOSIT = 1;
	
	
	private EditText mTopAmout;
	private EditText mBankName;
	private EditText mBankAccount;
	/**
	 * Static and shared with the worker threads, which read it when their request completes;
	 * onDestroy clears it.
	 */
	private static Handler mHandler;
	
	/**
	 * These three fields hold the submitted input until the asynchronous reply comes back, because
	 * the result handlers read them again then.
	 */
	private String mAmount;
	private String mBanAccountStr;
	private String mBankNameStr;
	
	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_get_deposit);
		// The handler is created here on the main thread, so it uses the main looper and every
		// reply is handled on the UI thread; it has to exist before any click can start a request.
		initHandler();
		initAll();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHandler != null) {
			// Pending replies are dropped and the field nulled, so a thread that finishes later
			// gets an exception when it calls sendMessage; the catch in run absorbs that
			// exception, and the reply is never shown.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}
	
	/**
	 * @category 初始化Activity中的所有组件
	 * @category 初始化组建时，分别加载申请提现Activity和绑定银行卡Activity中的组件
	 */
	private void initAll() 
	{	
		/**
		 * @category 提现申请时用到的组件
		 */
		TextView 	  titleText = (TextView)findViewById(R.id.get_deposit_title);			//标题
		LinearLayout  mlinearGetDeposit = (LinearLayout)findViewById(R.id.linear_get_deposit);
		LinearLayout  mLinearAddAccount = (LinearLayout)findViewById(R.id.linear_get_addaccount);
		TextView 	mTopUserName =(TextView)findViewById(R.id.deposit_username_top);		//上半段中显示user_name
		TextView 	mTopBankAcount=(TextView)findViewById(R.id.deposit_user_bankaccount);	//上半段显示银行账号
		TextView 	mTopBankName =(TextView)findViewById(R.id.deposit_user_bankinfo_top);	//上半段中显示银行信息
		TextView    mTopEnableDep=(TextView)findViewById(R.id.deposit_enable_deposit);		//上半段中显示可以提现金额
		TextView    mTopUnEnableDep=(TextView)findViewById(R.id.deposit_unable_deposit);	//上半段显示不可提现的余额
		mTopAmout	  = (EditText)findViewById(R.id.deposit_amount);			//上半段输入提现额
		FButton     mTopSubmitDep =(FButton)findViewById(R.id.deposit_submit_getdeposit);	//上半段的提交按键
		/**
		 * @category 添加银行卡的组建
		 */
		TextView    mUserName =(TextView)findViewById(R.id.deposit_user_name);				//用户名
		mBankName	  = (EditText)findViewById(R.id.deposit_bank_name);						//银行信息
		mBankAccount  = (EditText)findViewById(R.id.deposit_bank_account);					//银行账号
		FButton		mSubmitAdd	=(FButton)findViewById(R.id.deposit_submit_addbank);		//添加银行卡时的提交按键
		
		// One listener serves both submit buttons and picks the action by view id.
		OnClickListener onClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.deposit_submit_getdeposit:
					tryToGetDeposit();
					break;
				case R.id.deposit_submit_addbank:
					tryToAddBankAcount();
					break;
				default:
					break;
				}
			}
		};
		
		mTopSubmitDep.setOnClickListener(onClickListener);
		mSubmitAdd.setOnClickListener(onClickListener);
		/**
		 * @category 检验unity中的关于银行账号的json字段是否为""
		 * @category 不为"",直接设置申请提现界面，为""，隐藏提现界面，并显示绑定银行界面，功能：添加银行卡
		 */
		if (UserInfoAndLoginState.getInstance().getBank_account().equals("")) {
			mlinearGetDeposit.setVisibility(View.GONE);
			mLinearAddAccount.setVisibility(View.VISIBLE);
			//从UserInfoAndLoginSate中设置
			titleText.setText("绑定银行卡");
			mUserName.setText(UserInfoAndLoginState.getInstance().getReal_name());
			Toast.makeText(this, "您还没有绑定银行卡，请先绑定银行卡", Toast.LENGTH_SHORT).show();
		} else {
			mlinearGetDeposit.setVisibility(View.VISIBLE);
			mLinearAddAccount.setVisibility(View.GONE);
			//从UserInfoAndLoginSate中设置
			mTopUserName.setText(UserInfoAndLoginState.getInstance().getReal_name());
			mTopBankName.setText(UserInfoAndLoginState.getInstance().getBank());
			mTopBankAcount.setText(UserInfoAndLoginState.getInstance().getBank_account());
			mTopEnableDep.setText(UserInfoAndLoginState.getInstance().getEnable_deposid());
			mTopUnEnableDep.setText(UserInfoAndLoginState.getInstance().getUnenable_deposid());
			titleText.setText("申请提现");
		}
	}
	
	/**
	 * @category 当满足条件时可以提现的函数代码
	 * @category 可以提现的条件：可提现余额不小于100，并且输入的提现额为不小于100的整数
	 */
	private void tryToGetDeposit() {
		String enable_deposit = UserInfoAndLoginState.getInstance().getEnable_deposid();
		// The available balance is parsed as a double, so a stored "99.5" is below 100 and the
		// request is refused before any input is read.
		if (Double.parseDouble(enable_deposit) < 100) {
			Toast.makeText(this, "您的可用余额不足 100 元，无法申请提现", Toast.LENGTH_SHORT).show();
		} else {
			mAmount = mTopAmout.getText().toString();
			// Three checks run in order: empty input, then CompareUtil.isPositiveNumeric, then an
			// integer value of at least 100. For example "150" is sent, while "80" fails the last
			// check.
			if (mAmount.equals("")) {
				Toast.makeText(this, "请输入正确的整数", Toast.LENGTH_SHORT).show();
			} else if (!(CompareUtil.isPositiveNumeric(mAmount))) {
				Toast.makeText(this, "请输入正确的整数", Toast.LENGTH_SHORT).show();
			} else if (Integer.parseInt(mAmount) < 100) {
				Toast.makeText(this, "提现金额至少为 100 元，否则无法申请", Toast.LENGTH_SHORT).show();
			} else {
				// A withdrawal request carries only the amount; both bank arguments are empty.
				sendMessageToServer(MSG_TYPE_GETDEPOSIT, mAmount, "", "");
			}
		}
	}
	
	/**
	 * @category 添加银行卡的函数代码
	 * @category 添加银行卡条件：填写完整的字段信息，接着是检查凭借的卡号是否合法
	 */
	private void tryToAddBankAcount() {
		mBankNameStr = mBankName.getText().toString();
		mBanAccountStr = mBankAccount.getText().toString();
		// The bank name must contain "银行", so "招商银行" passes while a bare card number typed into
		// the name field is refused.
		if (mBankNameStr.equals("") || mBanAccountStr.equals("") || !mBankNameStr.contains("银行") || mBankNameStr.length()<2) 
		{
			Toast.makeText(this, "请先填写完整的信息再提交", Toast.LENGTH_SHORT).show();
		} else 
		{
			if (!CompareUtil.isBankCardNumber(mBanAccountStr)) 
			{
				Toast.makeText(this, "卡号错误，请重新输入", Toast.LENGTH_SHORT).show();
				// Only the account field is cleared on a rejected card number, so the bank name
				// the user typed stays in place.
				mBankAccount.setText("");
			} else {
				sendMessageToServer(MSG_TYPE_ADDACOUNT, "",mBankNameStr,mBanAccountStr);
			}
		}
	}
	
	/**
	 * @category 发送消息给服务器端
	 * @category 服务器端收到消息
	 * 
	 */
	private void sendMessageToServer( final int msg_type, 
									  final String amount,
									  final String bank_name, 
									  final String bank_account 
									  ) 
	{
		/**
		 * 开启子线程，与服务器通信
		 */
		Thread mThread = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try 
				{
				// Each request gets its own Message, whose what code is set inside the switch so
				// the handler can tell a bind reply from a withdrawal reply.
				Message t_msg = new Message(); 
				ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
				HttpPost t_httppost = null;
				HttpClient t_client = new DefaultHttpClient();
				switch (msg_type) 
				{
				case MSG_TYPE_ADDACOUNT:
					t_msg.what = 78;
					t_nameValuePair.add(new BasicNameValuePair("id",UserInfoAndLoginState.getInstance().getId()));
					t_nameValuePair.add(new BasicNameValuePair("epw", UserInfoAndLoginState.getInstance().getPassword()));
					t_nameValuePair.add(new BasicNameValuePair("bank", bank_name));
					t_nameValuePair.add(new BasicNameValuePair("bank_account", bank_account));
					t_httppost = new HttpPost("https://www.rental.example/app.php/Member/doBindBank");		//绑定银行账号URL
					// The form is encoded as UTF-8 so the Chinese bank name reaches the server
					// intact.
					t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair, "UTF-8"));
					break;
				case MSG_TYPE_GETDEPOSIT:
					t_msg.what = 79;
					t_nameValuePair.add(new BasicNameValuePair("id",UserInfoAndLoginState.getInstance().getId()));
					t_nameValuePair.add(new BasicNameValuePair("epw",UserInfoAndLoginState.getInstance().getPassword()));
					t_nameValuePair.add(new BasicNameValuePair("amount", amount));
					t_httppost = new HttpPost("https://www.rental.example/app.php/Member/doWithDraw");		//申请提现URL
					t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair, "UTF-8"));
					break;
				default:
					break;
				}
				// execute blocks until the server answers, which is why the request runs on this
				// thread: Android does not allow network calls on the main thread.
				HttpResponse t_response = t_client.execute(t_httppost);
				BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
					/*
					 * 把JSON文本扔从BufferReader到StringBuilder中去
					 * 因为BufferReader获取到的JSON文本是一行一行的，必须把增大成一整行，才能正常结
					 */
				String result_str = HandleStringAndJson.getStringFromBufferReader(t_reader).toString();
				// The whole body travels as a String; the handlers compare it literally, with no
				// JSON parsing.
				t_msg.obj = result_str;
				mHandler.sendMessage(t_msg);
				} catch(Exception e) {
					// Any failure, whether network or stream, is only printed; no message is sent,
					// so the UI shows no toast and stays open.
					e.printStackTrace();
				}
			}
		});
		mThread.start();
	}
	
	/**
	 * @category 初始化Handler
	 * @category 接收在Handler的消息（new Thread开启的线程发送的消息发给Hanlder，这个Hendler在主线程中处理）
	 * @category 有消息后，主线程中的Handler开始执行handleMessage()方法
	 */
	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 78:
						handleAddAcountRet((String)msg.obj);
						break;
					case 79:
						handleGetDepositRet((String)msg.obj);
						break;
					default:
						break;
				}
			}
		};
	}
	
	/**
	 * @category 添加银行卡消息
	 * @category 如果服务器端接收成功，保存银行卡信息并关闭Activity
	 */
	private void handleAddAcountRet(String result) {
		Log.e(LOG_TAG, "result_str = "+result);
		// Success means the body is exactly the JSON string literal "T_OK" with its quotes; any
		// other body, including extra whitespace, is treated as failure.
		if (result.equals("\"T_OK\"")) {
			Toast.makeText(this, "绑定银行卡成功", Toast.LENGTH_SHORT).show();
			// Storing the card in the singleton means the next launch of this activity finds a
			// non-empty account and opens the withdrawal form.
			UserInfoAndLoginState.getInstance().setBank(mBankNameStr);
			UserInfoAndLoginState.getInstance().setBank_account(mBanAccountStr);
			finish();
		} else {
			Toast.makeText(this, "绑定银行卡失败，请稍后重试", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * @category 申请提现消息
	 * @category  如果服务器端接收成功，Activity显示提现申请已提交，需要等待
	 */
	private void handleGetDepositRet( String result) {
		Log.e(LOG_TAG, "result_str = "+result);
		if (result.equals("\"T_OK\"")) {
			Toast.makeText(this, "提现请求提交成功，系统将很快处理您的请求", Toast.LENGTH_SHORT).show();
			// The balance is reduced locally rather than fetched again. For example, "500" minus
			// mAmount "150" gives 350.0, which is stored as the string "350.0".
			double enable = Double.parseDouble(UserInfoAndLoginState.getInstance().getEnable_deposid());
			double aplay  = Double.parseDouble(mAmount);
			enable -= aplay;
			UserInfoAndLoginState.getInstance().setEnable_deposid(""+enable);
			finish();
		} else {
			Toast.makeText(this,"提现请求提交失败，请稍后重试", Toast.LENGTH_SHORT).show();
		}
	}
}
