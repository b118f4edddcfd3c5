/*
 * Adapts a callback-style asynchronous load to the androidx Loader lifecycle and wraps every
 * outcome in a LoaderResult. Each forceLoad or forceRefresh cancels the running load, creates a
 * fresh AsyncCallback, stores it in mCallback and passes it to the subclass's loadAsync. Only the
 * callback that still equals mCallback may deliver, so late answers from cancelled loads are
 * released instead. deliverResult keeps the latest result in mResult, registers the content
 * observer on new data and releases data it replaces. When stopping is allowed to cancel, a
 * cancelled load is remembered in mResumeType and restarted on the next start.
 */
package evvirel.commons.ui;

import android.content.Context;
import androidx.loader.content.Loader;

/**
 * 
 * 接下来的几个周期：
 * <ol>
 * <li>onStartLoading(首次,以及reset调用立即后) -> force -> onStopLoading -> onReset
 * <li>当重复的startLoading时，如果有必要强制了重新了加载，如果被加载源contentChanged或之前的结果为null，那么执行forceLoad
 * <li>当重复的stopLoading时，如果重新加载还未完成，将停止加载，不onReset
 * </ol>
 * 
 */
public abstract class BaseAsyncLoader<D> extends Loader<LoaderResult<D>>
{
    /**
     * Created once per loader and handed to registerContentObserver; its change notification calls
     * onContentChanged, which reloads at once if started or sets the flag that onStartLoading
     * takes.
     */
    private Loader<LoaderResult<D>>.ForceLoadContentObserver mObserver = null;

    /**
     * Mode of the most recently started load; copied into every result the live callback delivers,
     * and read by doNotCallOutside to choose the resume mode.
     */
    private boolean mIsRefresh = false;

    /**
     * The one live callback, non-null exactly while a load runs; cancelLoad clears it, and so does
     * the callback itself on success or failure.
     */
    private AsyncCallback mCallback = null;

    /** @Internal 【内部使用】 **/
    LoaderResult<D> mResult = null;

    /** @Internal 【内部使用】 0:无 1:恢复时刷新 2:恢复时加载 **/
    int mResumeType = 0;

    /** 是否是Fragment被用作ViewPager的Tab,且当前可见 **/
    public boolean isUserVisibleHint = true;

    /**
     * 所在的Activity被Stop时，是否终止加载。
     */
    private boolean mCanCancelOnStop = true;

    public BaseAsyncLoader(Context context) {
        // Passes false, so a loader built this way keeps loading while its owner is stopped,
        // despite the field's initial true.
        this(context, false);
    }

    public BaseAsyncLoader(Context context, boolean canCancelOnStop)
    {
        super(context);
        mObserver = new ForceLoadContentObserver();
        mCanCancelOnStop = canCancelOnStop;
    }

    @Override
    public void forceLoad()
    {
        mIsRefresh = false;
        super.forceLoad();
        // Cancels any running load first; if the old callback answers later it no longer equals
        // mCallback, so its data is released.
        cancelLoad();
        final AsyncCallback curCallback = new AsyncCallback();
        // Assigned before loadAsync, so a callback fired synchronously inside loadAsync, such as a
        // cached result, is delivered like a later one.
        mCallback = curCallback;
        loadAsync(mIsRefresh, curCallback);
    }

    /**
     * Same steps as forceLoad, but marks the load as a refresh, so isRefreshing is true while it
     * runs and its results carry mIsRefresh true.
     */
    public void forceRefresh()
    {
        mIsRefresh = true;
        super.forceLoad();
        cancelLoad();
        final AsyncCallback curCallback = new AsyncCallback();
        mCallback = curCallback;
        loadAsync(mIsRefresh, curCallback);
    }

    @Override
    public boolean cancelLoad()
    {
        super.cancelLoad();
        final boolean returnVal;
        // Returns true only when a load was running and cancelAsync was asked to stop it; clearing
        // mCallback turns any answer still coming from that load into a no-op or a release.
        if (mCallback == null) returnVal = false;
        else
        {
            cancelAsync();
            returnVal = true;
        }
        mCallback = null;
        return returnVal;
    }

    public boolean isRefreshing()
    {
        return mIsRefresh && mCallback != null;
    }

    public boolean isLoading()
    {
        return mCallback != null;
    }

    public boolean canCancelOnStop()
    {
        return mCanCancelOnStop;
    }

    @Override
    public final void deliverResult(LoaderResult<D> data) {
        @SuppressWarnings("UnnecessaryLocalVariable")
        final D curData = data == null ? null : data.mData;
        // After reset nothing is kept: incoming data is released at once and no listener sees it.
        if (isReset())
        {
            if (curData != null) onReleaseData(curData); // 释放资源
            return;
        }
        final LoaderResult<D> oldResult = mResult;
        mResult = data;
        // Registers only data not already held, so redelivering the same result, as onStartLoading
        // does, registers nothing twice; null data is never registered.
        if ((oldResult == null || oldResult.mData != curData) && curData != null)
        {
            try
            {
                registerContentObserver(curData, mObserver); // 注册资源变化观察者
            }
            catch (RuntimeException e)
            {
                // If registering throws, the new data is released and the exception propagates to
                // the caller.
                onReleaseData(curData); // 释放资源
                throw e;
            }
        }
        // A stopped loader still stores the result; the listener gets it on the next start through
        // onStartLoading.
        if (isStarted()) super.deliverResult(data);
        // Old data is released only after the new result went out, and never when it is the same
        // object, as with progress or error results that carry the previous data forward.
        if (oldResult != null)
        {
            final D oldData = oldResult.mData;
            if (oldData != curData && oldData != null)
                onReleaseData(oldData); // 释放原来的资源
        }
    }

    protected void deliverLoadedData(LoaderResult<D> data)
    {
        deliverResult(data);
    }

    /**
     * 加载时，保持之前的数据不变，加入错误信息。如果之前的数据为null，那么加入这个错误
     */
    protected void deliverLoadedError(LoaderResult<D> data)
    {
        // With mResult holding data X, the error result carries X plus the error; deliverResult
        // then sees the same object, so it neither registers nor releases X.
        data.mData = mResult == null ? null : mResult.mData;
        deliverResult(data);
    }

    @Override
    protected void onStartLoading()
    {
        // While hidden as a tab nothing is delivered or started; a later start with the hint true
        // does the work.
        if (!isUserVisibleHint) return;

        if (mResult != null)
            deliverResult(mResult);
        // The resume mode is consumed here so it applies only once.
        final int resumeType = mResumeType;
        mResumeType = 0;
        // Read before the if-chain so the content-changed flag is cleared even when a resume
        // refresh decides the branch. Example: the first start has mResult and mCallback null, so
        // forceLoad runs; a later start with a held result, no change and no resume mode loads
        // nothing.
        final boolean takeContentChanged = takeContentChanged();
        if (resumeType == 1) forceRefresh();
        else if (resumeType == 2 || takeContentChanged || (mResult == null && mCallback == null))
            forceLoad();
    }

    @Override
    protected void onStopLoading()
    {
        if (mCanCancelOnStop) doNotCallOutside(); // 如果Activity/Fragment.onStop调用，将关闭加载，便于异步结束时加载数据
    }

    /**
     * Records whether a running load was a refresh (1) or a load (2) before cancelling it, so
     * onStartLoading restarts the same kind; with nothing running mResumeType is left unchanged.
     */
    public void doNotCallOutside()
    {
        if (mCallback != null)
        {
            mResumeType = mIsRefresh ? 1 : 2;
        }
        cancelLoad();
    }

    @Override
    protected void onReset()
    {
        // Cancels first so no callback can deliver into the reset loader, then releases and drops
        // the held data.
        super.onReset();
        cancelLoad();
        if (mResult != null)
        {
            @SuppressWarnings("UnnecessaryLocalVariable")
            final D curData = mResult.mData;
            if (curData != null) onReleaseData(curData); // 释放资源
        }
        mResult = null;
    }

    /**
     * Does nothing by default; subclasses that watch a source attach the observer to the data
     * here.
     */
    protected void registerContentObserver(D data, Loader<LoaderResult<D>>.ForceLoadContentObserver observer)
    { }

    /**
     * Must start the load and answer through the callback's onSuccess, onFailure or onProgress;
     * isRefresh tells which mode was asked for.
     */
    protected abstract void loadAsync(boolean isRefresh, final AsyncCallback callback);

    /**
     * Called from cancelLoad only while a load is running.
     */
    protected abstract void cancelAsync();

    /**
     * Receives every data object the loader lets go of: replaced, reset, stale, or failing
     * observer registration.
     */
    protected abstract void onReleaseData(D data);

    /**
     * The private constructor means only this loader creates callbacks; each instance stands for
     * one load.
     */
    public final class AsyncCallback
    {
        private AsyncCallback()
        { }
        
        public void onSuccess(D data)
        {
            // A callback replaced by a newer load or cancelled hands its data back for release.
            if (this != mCallback)
            {
                onCanceled(data);
                return;
            }
            // Cleared before delivery, so isLoading is already false inside the listener.
            mCallback = null;
            final LoaderResult<D> result = new LoaderResult<D>(data);
            result.mIsRefresh = mIsRefresh;
            deliverLoadedData(result);
        }

        public void onFailure(Exception error)
        {
            // A null error is rejected even from a stale callback.
            if (error == null) throw new NullPointerException();
            if (this != mCallback)
            {
                return;
            }
            mCallback = null;
            final LoaderResult<D> result = new LoaderResult<D>(null);
            result.mError = error;
            result.mIsRefresh = mIsRefresh;
            // Goes through deliverLoadedError, which substitutes the previously held data.
            deliverLoadedError(result);
        }
        
        public void onProgress(Object progress)
        {
            if (progress == null) throw new NullPointerException();
            if (this != mCallback)
            {
                return;
            }
            // Progress keeps the load running, since mCallback stays set, and carries the held
            // data and error so the listener still has them.
            final LoaderResult<D> result = new LoaderResult<D>(null);
            result.mProgress = progress;
            result.mIsRefresh = mIsRefresh;
            if (mResult != null)
            {
                result.mData = mResult.mData;
                result.mError = mResult.mError; 
            }
            deliverResult(result);
        }

        public void onCanceled(D data)
        {
            // Stale data is released here because no result will ever hold it.
            if (data != null) onReleaseData(data);
        }
    }
}
