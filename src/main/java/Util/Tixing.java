package Util;

public interface Tixing {

	/**
	 * Receives a time id plus year and month values; this interface sets no range for them.
	 */
	void TixingAt(int aTimeID, int aYear, int aMonth);
}
