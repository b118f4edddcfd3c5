package evvirel.commons.net.wifi.direct;

import java.util.List;

/**
 * <p>查找用户回调</p>
 *
 */
public interface ScanUsersCallback {

	/** 获取已连接用户列表成功 */
	void onScanned(List<RemoteUser> users);

}
