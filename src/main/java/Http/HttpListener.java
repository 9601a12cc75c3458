/*
 * Callback receiving task progress, results and errors.
 */
package Http;

public interface HttpListener {

	abstract public void ResponseNotify(int taskId, int aMsgid, int aLength, byte[] aResult);
}
