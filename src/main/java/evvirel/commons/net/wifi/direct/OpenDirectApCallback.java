package evvirel.commons.net.wifi.direct;

/**
 * 打开热点
 *
 */
public interface OpenDirectApCallback {

	/** 已打开 */
	void onOpen();

	/** 发生错误 */
	void onError(Exception exception);

}
