package evvirel.commons.net.wifi.direct;

import java.util.List;

/**
 * <p>查找Wifi热点回调</p>
 *
 */
public interface ScanDirectApsCallback {

	/** 获取Wifi热点列表成功 */
	void onScanned(List<DirectAp> directAps);

	/** 查找Wifi热点发生错误 */
	void onError();

}
