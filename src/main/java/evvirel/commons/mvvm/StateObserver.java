/*
 * Receives one outcome: a success value or an error.
 */
package evvirel.commons.mvvm;

public interface StateObserver<T> {

    void onSuccess(T data);

    void onError(Throwable error);

}
