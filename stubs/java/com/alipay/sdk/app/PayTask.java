// Stand-in for the Alipay SDK's PayTask: a billing stand-in that answers unpaid (6001, user cancelled) unless a test's own call says paid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask
{
	private static volatile boolean sAnswerPaid = false;

	public PayTask(Activity activity)
	{}

	/** Called from a worker thread; answers at once with Alipay's result string. */
	public String pay(String orderInfo, boolean isShowPayLoading)
	{
		if (sAnswerPaid)
		{
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}

	/** For tests only: true makes every later pay() answer paid (9000), false unpaid again. */
	public static void setAnswerPaidForTest(boolean paid)
	{
		sAnswerPaid = paid;
	}
}
