/*
 * Owner home screen: inflates the owner layout and, once the host activity exists, attaches one
 * shared click listener to seven buttons that it finds in the activity's view tree. The listener
 * branches on the clicked view's id. Add car, owner orders and my cars open their screen only when
 * the UserInfoAndLoginState singleton reports a login, and open ActivityLogin otherwise. The three
 * info buttons store an HtmlBody under "our_service" in IntentHelper just before starting
 * ActShowHtml. The contact button opens the phone dialer with a fixed number.
 */
package cn.velvania.intercloudcars;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import cn.velvania.aboutdocs.ActShowHtml;
import cn.velvania.aboutdocs.HtmlBody;
import cn.velvania.commonutil.IntentHelper;
import cn.velvania.order.owner.ActivityOrderOwnerList;
import cn.velvania.ownerandrenter.ActivityAddOrModifyCar;
import cn.velvania.ownerandrenter.ActivityOwnerCarsList;
import cn.velvania.registerandlogin.ActivityLogin;
import cn.velvania.registerandlogin.UserInfoAndLoginState;

public class FragmentOwner extends Fragment {

	private String LOG_TAG = "FragmentCarsOwner";

	@Override
	public View onCreateView(LayoutInflater inlater, ViewGroup container,
			Bundle saveInstanceState) {
		return inlater.inflate(R.layout.frg_main_owner, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here rather than in onCreateView because the buttons are looked up through
		// getActivity().findViewById, and by this callback the inflated layout belongs to the
		// activity's hierarchy.
		initAllView();
	}

	private void initAllView() {
		// A single listener serves every button, so adding a button means adding both a case here
		// and a setOnClickListener call below.
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.frg_owner_addcar:
					Intent t_intent_1;
					// Login state is read at click time, so a user who logs in and comes back gets
					// the real screen on the next tap without this fragment being rebuilt.
					if (UserInfoAndLoginState.getInstance().getIsLogin()) {
						t_intent_1 = new Intent(getActivity(),
								ActivityAddOrModifyCar.class);
					} else {// 没登陆
						t_intent_1 = new Intent(getActivity(),
								ActivityLogin.class);
					}
					startActivity(t_intent_1);
					break;
				case R.id.frg_owner_order:
					Intent t_intent_2;
					if (UserInfoAndLoginState.getInstance().getIsLogin()) {
						t_intent_2 = new Intent(getActivity(),
								ActivityOrderOwnerList.class);
					} else {// 没登陆
						t_intent_2 = new Intent(getActivity(),
								ActivityLogin.class);
					}
					startActivity(t_intent_2);
					break;
				case R.id.frg_owner_about:
					HtmlBody htmlBody = new HtmlBody("如何成为车主",
							"http://www.carrental.example/html/app/aboutowner/index.html");
					// All info buttons use the same key "our_service", so each click overwrites
					// the object left by the previous one before ActShowHtml starts.
					IntentHelper.addObjectForKey("our_service", htmlBody);
					// Reuses t_intent_1, which is declared in the add-car case; a switch shares
					// one scope, and it is assigned here before use.
					t_intent_1 = new Intent(FragmentOwner.this
							.getActivity(), ActShowHtml.class);
					startActivity(t_intent_1);
					break;
				case R.id.frg_owner_security:
					 htmlBody = new HtmlBody("安全保障",
							"http://www.carrental.example/html/app/security/index.html");
					 IntentHelper.addObjectForKey("our_service", htmlBody);
					 t_intent_1 = new Intent(FragmentOwner.this
							.getActivity(), ActShowHtml.class);
					startActivity(t_intent_1);
					break;
				case R.id.frg_owner_trustee:
					htmlBody = new HtmlBody("服务协议",
							"http://www.carrental.example/html/app/trusteeship/index.html");
					 IntentHelper.addObjectForKey("our_service", htmlBody);
					 t_intent_1 = new Intent(FragmentOwner.this
							.getActivity(), ActShowHtml.class);
					startActivity(t_intent_1);
					break;
				case R.id.frg_owner_check_car:
					checkCarBtnClick();
					break;
				case R.id.frg_owner_contact:
					// ACTION_DIAL only fills in the dialer, so the user must still press call and
					// no call permission is needed.
					Intent t_intent_3 = new Intent(Intent.ACTION_DIAL,
							Uri.parse("tel:" + OUR_PHONE_NUMBER));
					startActivity(t_intent_3);
					break;
				default:
					break;
				}

			}
		};
		ImageButton btn_addcar = (ImageButton) getActivity().findViewById(
				R.id.frg_owner_addcar);
		ImageButton btn_order = (ImageButton) getActivity().findViewById(
				R.id.frg_owner_order);
		ImageButton btn_owner_about = (ImageButton) getActivity().findViewById(
				R.id.frg_owner_about);
		ImageButton btn_security = (ImageButton) getActivity().findViewById(
				R.id.frg_owner_security);
		ImageButton btn_trustee = (ImageButton) getActivity().findViewById(
				R.id.frg_owner_trustee);
		ImageButton btn_check_car = (ImageButton) getActivity().findViewById(
				R.id.frg_owner_check_car);
		Button btn_contat_us = (Button) getActivity().findViewById(
				R.id.frg_owner_contact);
		btn_addcar.setOnClickListener(onClickListener);
		btn_order.setOnClickListener(onClickListener);

		btn_owner_about.setOnClickListener(onClickListener);
		btn_security.setOnClickListener(onClickListener);
		btn_trustee.setOnClickListener(onClickListener);

		btn_check_car.setOnClickListener(onClickListener);
		btn_contat_us.setOnClickListener(onClickListener);

	}

	private final static String OUR_PHONE_NUMBER = "4001234567";

	/**
	 * 
	 * @Title ：checkCarBtnClick
	 * @Type : FragmentOwner
	 * @Description: 点击查看我的车辆按钮
	 */
	private void checkCarBtnClick() {
		Intent t_intent;
		// Same login gate as the add-car and order buttons: logged-out users are sent to the login
		// screen instead of the car list.
		if (UserInfoAndLoginState.getInstance().getIsLogin()) {// 登陆了
			t_intent = new Intent(getActivity(), ActivityOwnerCarsList.class);
		} else {
			t_intent = new Intent(getActivity(), ActivityLogin.class);
		}
		startActivity(t_intent);
	}

}
