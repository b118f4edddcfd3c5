package evvirel.commons.ui.asynccallback;

/**
 * 针对某UI的异步后续处理的回调。
 * 本回调所关联的UI来源于AsyncManager.launchAsync方法的Activity/Fragment参数，当AsyncProxy的dispatchCompleted或dispatchError方法被调用之后，
 * AsyncProxy将清空对此回调的引用，以达到释放资源的目的。所以这两个方法只会生效一次
 */
public abstract class AsyncCallback<D>
{
    /**
     * <ul>
     * <li>此回调处于AsyncManager.onCreate方法到onDestroy方法之间，AsyncCallback所绑定的对象会一直被引用
     * </ul>
     * 在此方法中，应开启异步操作。在{@link AsyncCallback#onError(Throwable data)} 或 {@link AsyncCallback#onCompleted(Object data)} 异步结束后，将无法引用此AsyncCallback的所绑定的UI。
     * @param proxy 用于处理异步的结果，需调用 proxy 的 dispatchCompleted 方法或 dispatchError 方法将异步结果分发至UI层，详见{@link AsyncProxy#dispatchCompleted(Object)} {@link AsyncProxy#dispatchError(Throwable)} {@link AsyncProxy#dispatchProgress(Object)}
     * @return 返回一个Object，用于标示这次异步，在调用 AsyncAction 的 cancel 方法后将通过此Object取消异步，不能为null
     */
    public abstract Object onExecute(AsyncProxy<D> proxy);
    
    /**
     * 异步出现错误时的回调
     * 
     * @param error 异步执行过程中发生的错误
     */
    public abstract void onError(Throwable error);

    /**
     * 异步完成时的回调
     * 
     * @param data 异步可能带回一些数据
     */
    public abstract void onCompleted(D data);

    /**
     * 异步调用 proxy.dispatchProgress 时的回调
     * 
     * @param progress 进度数据
     */
    public void onProgress(Object progress){};

}
