package Util;

public interface Tixing {

	/**
	 * Receives a reminder's hour and minute and its alarm id.
	 */
	void TixingAt(int hour, int minute, int nId);
}
