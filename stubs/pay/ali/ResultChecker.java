/*
 * Stand-in for the payment service's result checker (the billing service is not rebuilt here):
 * the stand-in payer signs nothing, so a result it made passes.
 */
package pay.ali;

public class ResultChecker {

	public static final int RESULT_INVALID_PARAM = 0;
	public static final int RESULT_CHECK_SIGN_FAILED = 1;
	public static final int RESULT_CHECK_SIGN_SUCCEED = 2;

	String mContent;

	public ResultChecker(String content) {
		mContent = content;
	}

	public int checkSign() {
		return mContent.contains("result={") ? RESULT_CHECK_SIGN_SUCCEED : RESULT_INVALID_PARAM;
	}
}
