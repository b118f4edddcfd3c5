package evvirel.commons.ui.refreshable;

import android.view.View;

/**
 * 头动画处理器
 */
public interface HeaderHandler {

    /**
     * 头重置回调
     *
     * @param parent 拖动父容器
     * @param header 头
     */
    void onHeaderReset(RefreshableLayout parent, View header);

    /**
     * 拖动开始回调
     *
     * @param parent 拖动父容器
     * @param header 头
     */
    void onScrollBegin(RefreshableLayout parent, View header, boolean fromRefresh);

    /**
     * 拖动准备回调
     *
     * @param parent 拖动父容器
     * @param header 头
     */
    void onScrollPrepare(RefreshableLayout parent, View header);

    /**
     * 开始刷新回调
     *
     * @param parent 拖动父容器
     * @param header 头
     */
    void onRefreshing(RefreshableLayout parent, View header);

    /**
     * 刷新完成回调
     *
     * @param parent 拖动父容器
     * @param header 头
     */
    void onRefreshComplete(RefreshableLayout parent, View header);

    /**
     * 拖动位置改变
     *
     * @param parent  父容器
     * @param header  头
     * @param percent 对比头高度的拖动百分比
     */
    void onPositionChange(RefreshableLayout parent, View header, float percent);

}
