/*
 * Stand-in for the payment service (the billing service is not rebuilt here). It answers unpaid
 * (resultStatus 4000) unless a test's own call to setResultStatus says otherwise; the answer comes
 * to the handler as message `what`, in the service's "resultStatus={...};memo={...};result={...}"
 * form.
 */
package pay.ali;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public class MobileSecurePayer {

	static String sResultStatus = "4000";

	public static void setResultStatus(String sStatus) {
		sResultStatus = sStatus;
	}

	public boolean pay(String strOrderInfo, Handler callback, int myWhat, Activity activity) {
		Message msg = callback.obtainMessage(myWhat);
		msg.obj = "resultStatus={" + sResultStatus + "};memo={stand-in};result={" + strOrderInfo + "}";
		callback.sendMessage(msg);
		return true;
	}
}
