package evvirel.commons.net.wifi.direct;

/**
 * <p>连接Wifi热点回调</p>
 *
 */
public interface ConnectToDirectApCallback {

	/** 连接Wifi成功 */
	void onConnected(DirectAp ap, RemoteUser user);

	/** 连接Wifi发生错误 */
	void onError(DirectAp ap);

}
