/*
 * Stand-in for the payment service's installer check (the billing service is not rebuilt here):
 * the stand-in payer below is always there.
 */
package pay.ali;

import android.app.Activity;

public class MobileSecurePayHelper {

	public MobileSecurePayHelper(Activity context) {
	}

	public boolean detectMobile_sp() {
		return true;
	}
}
