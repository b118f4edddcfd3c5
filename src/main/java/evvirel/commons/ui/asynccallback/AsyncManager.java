/*
 * Ties asynchronous operations to the lifecycle of an Activity or Fragment through a static map
 * from each page object to its set of AsyncProxy instances. The page's onCreate creates the set,
 * onStart marks it started and replays results cached while stopped, onStop marks it stopped, and
 * onDestroyView or onDestroy cancel its operations and cut their callbacks. launchAsync requires
 * init to have supplied a GlobalAction, which performs the actual cancellation of tags, and
 * requires onCreate to have run for the page.
 */
package evvirel.commons.ui.asynccallback;

import android.app.Activity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 异步管理类。
 * <ol>
 * <li>开始一次异步：launchAsync。取消一次异步：AsyncAction.cancel
 * <li>管理一个页面的所有异步回调，取消所有异步。在基础Activity/Fragment中重载onCreate,onStart,onStop,onDestroy方法，调用AsyncManager相关方法，以实现异步管理。
 * </ol>
 */
public final class AsyncManager
{
    /**
     * Holds a reference to each page from onCreate until onDestroy removes it, with the page
     * object itself as key.
     */
    private static Map<Object, AsyncProxySet> UI_MAP = new HashMap<>();

    /**
     * Set by init; launchAsync refuses to run while it is null.
     */
    static GlobalAction ACTION = null;

    private AsyncManager() {}
    
    public static void init(GlobalAction action)
    {
        if (action == null) throw new NullPointerException();
        ACTION = action;
    }

    public static <D> AsyncAction launchAsync(Activity current, boolean delayExecuteOrCompleted, AsyncCallback<D> callback)
    {
        return launchAsyncImpl(current, delayExecuteOrCompleted, callback);
    }
    
    private static <D> AsyncAction launchAsyncImpl(Object current, boolean delayExecuteOrCompleted, AsyncCallback<D> callback)
    {
        if (ACTION == null) throw new IllegalStateException("call AsyncManager.init(action) in your Application.onCreate() first.");
        if (current == null) throw new NullPointerException();
        final AsyncProxySet proxySet = UI_MAP.get(current);
        if (proxySet == null)
            throw new IllegalStateException(
                    "make sure 'AsyncManager.onCreate,onStart...' has been called in base Activity/Fragment.then if you call 'launchAsync' in 'onCreate',put it after 'super.onCreate',and if you call 'launchAsync' in 'onDestroy',put it before 'super.onDestroy()'.");
        // The proxy joins the set before dispatchExecute, so a cancel or destroy during onExecute
        // finds it.
        final AsyncProxy<D> proxy = new AsyncProxy<D>(callback, delayExecuteOrCompleted, proxySet);
        proxySet.mSet.add(proxy);
        // With delay on and the page stopped, onExecute is only queued here and runs at the next
        // onStart.
        proxy.dispatchExecute();
        return new AsyncAction(proxy);
    }
    /**
     * @param current 当前页面
     * @param callback 当前页面的异步回调
     * @return AsyncAction对象，用于取消此次异步
     */
    public static <D> AsyncAction launchAsync(Activity current, AsyncCallback<D> callback)
    {
        // Delay defaults to true, so onExecute and results wait until the page is started.
        return launchAsync(current, true, callback);
    }

    public static <D> AsyncAction launchAsync(Fragment current, boolean delayExecuteOrCompleted, AsyncCallback<D> callback)
    {
        return launchAsyncImpl(current, delayExecuteOrCompleted, callback);
    }
    
    /**
     * 当前页面无法接受更新时，延迟执行直到当前页面可接受更新，
     * {@link AsyncCallback#onError(Throwable) onError} 或  {@link AsyncCallback#onCompleted(Object) onCompleted} 方法将在onStart生命周期函数中被调用。
     * @param current 当前页面
     * @param callback 当前页面的异步回调
     * @return AsyncAction对象，用于取消此次异步
     */
    public static <D> AsyncAction launchAsync(Fragment current, AsyncCallback<D> callback)
    {
        return launchAsync(current, true, callback);
    }

    public static void onCreate(Activity current)
    {
        onCreateImpl(current);
    }

    public static void onCreate(Fragment current)
    {
        onCreateImpl(current);
    }

    private static void onCreateImpl(Object current)
    {
        // Replaces any set already stored for this object; the new set starts unstarted, so
        // delayed work waits for onStart.
        UI_MAP.put(current, new AsyncProxySet());
    }

    public static void onCreateView(Fragment current)
    {}

    public static void onStart(Activity current)
    {
        onStartImpl(current);
    }

    private static void onStartImpl(Object current) {
        // Requires onCreate for this page first, otherwise the lookup yields null.
        final AsyncProxySet proxySet = UI_MAP.get(current);
        proxySet.mIsStarted = true;
        // 分发过程中proxy可能从集合中移除，故遍历副本
        for (AsyncProxy<?> proxy : new ArrayList<AsyncProxy<?>>(proxySet.mSet))
        {
            proxy.dispatchCachedData();
        }
    }

    public static void onStart(Fragment current)
    {
        onStartImpl(current);
    }

    public static void onStop(Activity current)
    {
        onStopImpl(current);
    }

    private static void onStopImpl(Object current)
    {
        final AsyncProxySet proxySet = UI_MAP.get(current);
        // From now on, dispatches with delay on are cached until the next onStart.
        proxySet.mIsStarted = false;
    }
    
    public static void onStop(Fragment current)
    {
        onStopImpl(current);
    }
    
    public static void onDestroyView(Fragment current)
    {
        final AsyncProxySet proxySet = UI_MAP.get(current);
        // Cancels the fragment's operations but keeps its map entry, so it can launch again once a
        // new view exists.
        cancelProxySet(proxySet);
        proxySet.mSet.clear();
    }

    private static void cancelProxySet(AsyncProxySet proxySet)
    {
        for (AsyncProxy<?> proxy : proxySet.mSet)
        {
            // Only auto-cancel proxies have their tag cancelled; every proxy loses its callback
            // and cached data, so any later result from an operation left running is dropped.
            if (proxy.isAutoCancel())
            {
                if (proxy.mActionTag != null) ACTION.cancelAsync(proxy.mActionTag);
                proxy.mIsExecuting = false;
            }
            // removeMe is false because the set is being iterated, and removing from a HashSet
            // mid-iteration would throw ConcurrentModificationException; callers clear or discard
            // the set afterwards.
            proxy.clearResources(false, true);
        }
    }

    public static void onDestroy(Activity current)
    {
        onDestroyImpl(current);
    }

    private static void onDestroyImpl(Object current)
    {
        // Removed before cancelling, so a later launchAsync for this page throws
        // IllegalStateException; a page with no entry is ignored.
        final AsyncProxySet proxySet = UI_MAP.remove(current);
        if (proxySet != null) cancelProxySet(proxySet);
    }
    
    public static void onDestroy(Fragment current)
    {
        onDestroyImpl(current);
    }
    
    /**
     * Per-page state: the live proxies, and whether the page is between onStart and onStop.
     */
    static class AsyncProxySet
    {
        Set<AsyncProxy<?>> mSet = new HashSet<AsyncProxy<?>>();
        boolean mIsStarted = false;
    }
    
    /**
     * Supplied by the app to stop an operation identified by the tag its onExecute returned.
     */
    public interface GlobalAction
    {
        void cancelAsync(Object tag); 
    }
}
