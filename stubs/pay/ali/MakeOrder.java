/*
 * Stand-in for the payment service's order maker (the billing service is not rebuilt here): the
 * order text is made from the amount, order id and title it is given.
 */
package pay.ali;

public class MakeOrder {

	public String MakePayInfo(String sMoney, String sOrderId, String sTitle) {
		return "out_trade_no=\"" + sOrderId + "\"&subject=\"" + sTitle + "\"&total_fee=\"" + sMoney + "\"";
	}
}
