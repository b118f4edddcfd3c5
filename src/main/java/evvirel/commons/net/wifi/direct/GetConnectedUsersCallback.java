package evvirel.commons.net.wifi.direct;

import java.util.List;

/**
 * <p>获取已连接用户回调</p>
 *
 */
public interface GetConnectedUsersCallback {

	/** 获取连接Wifi的用户成功 */
	void onGet(List<RemoteUser> users);

}
