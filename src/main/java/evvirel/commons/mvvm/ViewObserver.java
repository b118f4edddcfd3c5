/*
 * Callback base for receiving progress updates, a result of type D, or an error.
 */
package evvirel.commons.mvvm;

public abstract class ViewObserver<D> {
    /**
     * The default ignores progress, so subclasses override it only when they need it.
     */
    public void onProgress(Object progress){ }
    abstract public void onCompleted(D data);
    abstract public void onError(Throwable e);
}
