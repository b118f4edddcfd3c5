/*
 * Gives a loader one way to report a result or an error into a StateLiveData, gated by the
 * ActionHandler of that load; only same-package code can create it.
 */
package evvirel.commons.ui.fragment;

import evvirel.commons.mvvm.ActionHandler;
import evvirel.commons.mvvm.StateLiveData;

/**
 * 异步
 */
public class AsyncProxy<D> {

    private StateLiveData<D> mCurData;

    private ActionHandler mHandler;

    AsyncProxy(StateLiveData<D> curData, ActionHandler handler) {
        this.mCurData = curData;
        this.mHandler = handler;
    }

    /**
     * 派发数据加载完成
     *
     * @param data 加载的数据或 null
     */
    public void dispatchCompleted(D data) {
        // Writes only when completeIfLoading() returns true; otherwise the value is dropped and
        // the live data is left untouched.
        if (!mHandler.completeIfLoading()) {
            return;
        }
        mCurData.setSuccess(data);
    }

    /**
     * 派发数据加载失败
     *
     * @param error 异常
     */
    public void dispatchError(Throwable error) {
        if (!mHandler.completeIfLoading()) {
            return;
        }
        mCurData.setError(error);
    }
}
