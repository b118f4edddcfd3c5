package evvirel.commons.net.wifi.direct;

/**
 * 关闭热点
 *
 */
public interface CloseDirectApCallback {

	/** 已关闭 */
	void onClosed();

	/** 发生错误 */
	void onError(Exception exception);

}
