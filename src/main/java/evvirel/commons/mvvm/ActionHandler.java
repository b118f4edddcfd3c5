/*
 * Tracks one asynchronous action until it reaches a single outcome: a success value, an error, or
 * a cancel. Whichever of setOnceSuccess, setOnceError or cancel comes first clears the loading
 * flag, and later calls are ignored. A result goes into a StateLiveData and reaches at most one
 * StateObserver registered through onceObserve. Because LiveData keeps its latest value, a result
 * set before observing is still delivered once the owner becomes active.
 */
package evvirel.commons.mvvm;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import java.lang.ref.WeakReference;

public abstract class ActionHandler<T> {

    private boolean mIsLoading = true;//默认为正在执行状态
    private boolean mIsCancelled = false;//是否已取消

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    ActionHandler() {}

    protected abstract void onComplete();

    /**
     *
     * @return 当前是否执行中
     */
    public boolean isLoading() {
        return mIsLoading;
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * Returns false once the handler is no longer loading, after a completion or a cancel, so
     * onComplete runs at most once.
     */
    @MainThread
    public boolean completeIfLoading() {
        if (!mIsLoading){
            return false;
        }
        mIsLoading = false;
        onComplete();
        return true;
    }

    protected abstract void onCancel();

    @MainThread
    public final void cancel() {
        //防止复数次执行
        if (!mIsLoading) {
            return;
        }
        mIsLoading = false;
        mIsCancelled = true;
        // Cancelling detaches the waiting once-observer so a later value cannot reach it; LiveData
        // holds the only strong reference to the wrapper.
        if (mData != null && mWeakObserver != null){
            Observer<StateData<T>> observer = mWeakObserver.get();
            if (observer != null) {
                mData.removeObserver(observer);
            }
            mWeakObserver = null;
        }
        onCancel();
    }

    private StateLiveData<T> mData;
    private WeakReference<Observer<StateData<T>>> mWeakObserver;

    @MainThread
    public ActionHandler onceObserve(@NonNull LifecycleOwner owner, @NonNull final StateObserver<T> observer) {
        if (mData == null) {
            mData = new StateLiveData<>();
        }
        // Only one waiting observer at a time: a second call while the first still waits is
        // ignored, and its StateObserver is never called.
        if (mData.hasObservers()) {
            return this;
        }
        Observer<StateData<T>> observerWrapper;
        mData.observe(owner, observerWrapper = new Observer<StateData<T>>() {
            @Override
            public void onChanged(@Nullable StateData<T> tStateData) {
                // Removing itself before dispatching makes delivery one-shot.
                mData.removeObserver(this);
                mWeakObserver = null;
                if (tStateData.hasError()) {
                    observer.onError(tStateData.getError());
                } else {
                    observer.onSuccess(tStateData.getSuccess());
                }
            }
        });
        mWeakObserver = new WeakReference<>(observerWrapper);
        return this;
    }

    public void setOnceSuccess(T data){
        if (!completeIfLoading()) {
            return;
        }
        // mData may not exist yet if nobody has observed; it is created so the value stays stored
        // for a later onceObserve.
        if (mData == null) {
            mData = new StateLiveData<>();
        }
        mData.setSuccess(data);
    }

    public void setOnceError(Throwable error) {
        if (!completeIfLoading()){
            return;
        }
        if (mData == null) {
            mData = new StateLiveData<>();
        }
        mData.setError(error);
    }

}
