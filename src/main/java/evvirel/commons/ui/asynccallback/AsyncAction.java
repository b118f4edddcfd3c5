/*
 * Handle returned by launchAsync that lets the caller cancel one operation or query its state;
 * every method forwards to the wrapped AsyncProxy, which cannot be null.
 */
package evvirel.commons.ui.asynccallback;

/**
 * 一次异步操作的凭证，用来取消此次异步操作。
 */
public class AsyncAction
{
    private AsyncProxy<?> mProxy;

    AsyncAction(AsyncProxy<?> proxy) {
        if (proxy == null) throw new NullPointerException();
        mProxy = proxy;
    }

    /**
     * 取消此次异步。
     */
    public void cancel()
    {
        mProxy.cancel();
    }

    public boolean isExecuting() {
        return mProxy.isExecuting();
    }

    public boolean hasError()
    {
        return mProxy.hasError();
    }
    
}
