package evvirel.commons.net.wifi.direct;

/**
 * <p>断开Wifi热点回调</p>
 *
 */
public interface DisconnectDirectApCallback {

	/** 断开Wifi成功 */
	void onDisconnected(DirectAp ap);

	/** 断开Wifi发生错误 */
	void onError(DirectAp ap, Exception exception);

}
