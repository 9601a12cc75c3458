package qisi.cc;

public interface DownListener {
	/**
	 * 下载文件/多个文件状态通知
	 * @param nTaskId 下载任务号
	 * @param nFlag 状态标记 [DOWNLOAD_FILES_BEGIN,DOWNLOAD_FILES_PROC,DOWNLOAD_FILES_END]
	 * @param nValue 一个整型附加数据
	 */
	public void DownNotify(int nTaskId,int nFlag,int nValue);
	
	/**
	 * 数据Get/Post/Download 返回的数据
	 * @param nTaskId 下载任务号
	 * @param nFlag 状态标记
	 * @param nSize 数据长度
	 * @param pData 网络返回数据
	 */
	public void DataNotify(int nTaskId,int nFlag,int nSize,byte[] pData);
}
