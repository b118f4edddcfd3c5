package evvirel.commons.ui;

import android.os.Bundle;

/**
 * 提供一种通路, 旨在使用Activity.onNewIntent进行传递数据, 以弱耦合的方式刷新跳转/返回进来的Activity.
 */
public interface RefreshTypeCallback {

    /**
     * 刷新的回调. 意在新的数据从Activity.onNewIntent返回时, 能及时刷新UI.
     * 
     * @param bundle
     */
    void onRefresh(Bundle bundle);
}
