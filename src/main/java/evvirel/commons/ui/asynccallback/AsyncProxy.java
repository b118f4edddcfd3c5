/*
 * Carries one operation's results from the worker back to its AsyncCallback, gated by the page's
 * started state. While delay is on and the page is stopped, execute, progress, completion and
 * error are queued in mCachedData, and dispatchCachedData replays them in order from
 * AsyncManager.onStart. Completion, error or cancel calls clearResources, which nulls mProxySet;
 * after that every dispatch returns at once.
 */
package evvirel.commons.ui.asynccallback;

import java.util.LinkedList;
import java.util.List;

/**
 * 用于提交异步执行的结果的契约
 */
public class AsyncProxy<D>
{
    private AsyncCallback<D> mCallback;

    private boolean mDelayExecuteOrCompleted;

    /**
     * Non-null while the operation is live; null marks it finished, cancelled or detached by its
     * page.
     */
    AsyncManager.AsyncProxySet mProxySet;

    private List<DataWrapper> mCachedData = new LinkedList<DataWrapper>();

    /**
     * When true, destroying the page also cancels the tag through the GlobalAction; when false the
     * operation may keep running, but its results are dropped.
     */
    private boolean mAutoCancel = true;

    /**
     * Tag returned by onExecute and used for cancellation; null until onExecute has run.
     */
    Object mActionTag;

    /**
     * Set as soon as execution is requested, even if only queued, and cleared on completion, error
     * or cancel.
     */
    boolean mIsExecuting = false;

    private boolean mHasError = false;

    AsyncProxy(AsyncCallback<D> callback, boolean delayExecuteOrCompleted,
            AsyncManager.AsyncProxySet proxySet) {
        if (callback == null || proxySet == null) throw new NullPointerException();
        mCallback = callback;
        mDelayExecuteOrCompleted = delayExecuteOrCompleted;
        mProxySet = proxySet;
    }

    /**
     * 执行回调的onExecute
     */
    void dispatchExecute()
    {
        mIsExecuting = true;
        if (mDelayExecuteOrCompleted && !mProxySet.mIsStarted)
            mCachedData.add(new DataWrapper(null, DataWrapper.TYPE_EXECUTE));
        else
        {
            final Object tag = mCallback.onExecute(this);
            if (tag == null) throw new NullPointerException("'AsyncCallback.onExecute' should return a cancelable tag,null is not allowed.");
            // If onExecute already completed, failed or cancelled this proxy synchronously, the
            // tag is not kept.
            if (mProxySet == null) return;
            mActionTag = tag;
        }
    }

    public void dispatchProgress(Object progress)
    {
        if (mProxySet == null) return;
        if (mDelayExecuteOrCompleted && !mProxySet.mIsStarted)
            mCachedData.add(new DataWrapper(progress, DataWrapper.TYPE_PROGRESS));
        else mCallback.onProgress(progress);
    }

    /**
     * 提交异步后续工作的结果
     * 
     * @param data 异步的执行结果
     */
    public void dispatchCompleted(D data)
    {
        if (mProxySet == null) return;
        if (mDelayExecuteOrCompleted && !mProxySet.mIsStarted)
            mCachedData.add(new DataWrapper(data, DataWrapper.TYPE_COMPLETED));
        else
        {
            mIsExecuting = false;
            mHasError = false;
            mCallback.onCompleted(data);
            // removeMe detaches the proxy from its page's set; the cache is left alone because
            // this may run inside dispatchCachedData's loop over that list, which clears it
            // afterwards.
            clearResources(true, false);
        }
    }

    void clearResources(boolean removeMe, boolean clearCache)
    {
        mCallback = null;
        if (removeMe) mProxySet.mSet.remove(this);
        mProxySet = null;
        mActionTag = null;
        if (clearCache) mCachedData.clear();
    }

    /**
     * 提交异步后续工作的结果
     * 
     * @param error 异步执行过程中发生的错误
     */
    public void dispatchError(Throwable error)
    {
        if (mProxySet == null) return;
        if (mDelayExecuteOrCompleted && !mProxySet.mIsStarted)
            mCachedData.add(new DataWrapper(error, DataWrapper.TYPE_ERROR));
        else
        {
            mIsExecuting = false;
            mHasError = true;
            mCallback.onError(error);
            clearResources(true, false);
        }
    }

    @SuppressWarnings("unchecked")
    void dispatchCachedData()
    {
        // Example: started, onExecute runs; the page stops and the worker sends progress p and
        // then result d, both queued; on onStart this replays onProgress(p) and then
        // onCompleted(d), and entries after a completion return at once.
        for (DataWrapper wrapper : mCachedData)
        {
            if (wrapper.mType == DataWrapper.TYPE_EXECUTE) dispatchExecute();
            else if (wrapper.mType == DataWrapper.TYPE_PROGRESS) dispatchProgress(wrapper.mData);
            else if (wrapper.mType == DataWrapper.TYPE_COMPLETED) dispatchCompleted((D)wrapper.mData);
            else if (wrapper.mType == DataWrapper.TYPE_ERROR) dispatchError((Throwable)wrapper.mData);
        }
        // Cleared only after the loop, so the dispatches inside it never modify the list being
        // iterated.
        mCachedData.clear();
    }

    public void setAutoCancel(boolean autoCancel)
    {
        mAutoCancel = autoCancel;
    }

    public boolean isAutoCancel()
    {
        return mAutoCancel;
    }

    void cancel()
    {
        if (mProxySet == null) return;
        // The tag is still null if onExecute has not run, as when execution was only queued.
        if (mActionTag != null) AsyncManager.ACTION.cancelAsync(mActionTag);
        mIsExecuting = false;
        // Clears the cache too, so a queued execute never runs.
        clearResources(true, true);
    }

    boolean isExecuting()
    {
        return mIsExecuting;
    }

    boolean hasError()
    {
        return mHasError;
    }

    private static class DataWrapper
    {
        public static final int TYPE_EXECUTE = 0;

        public static final int TYPE_PROGRESS = 1;

        public static final int TYPE_COMPLETED = 2;

        public static final int TYPE_ERROR = 3;

        private Object mData;

        private int mType;

        public DataWrapper(Object data, int type)
        {
            mData = data;
            mType = type;
        }
    }
}
