/*
 * Holds one outcome, either a success value or an error; hasError tells them apart, since the
 * success value may be null.
 */
package evvirel.commons.mvvm;

public class StateData<T> {

    private T mSuccess;
    private Throwable mError;
    private boolean mHasError;

    StateData(T success) {
        mHasError = false;
        mSuccess = success;
    }

    StateData(Throwable error) {
        mHasError = true;
        mError = error;
    }

    public T getSuccess() {
        return mSuccess;
    }

    public boolean hasError() {
        return mHasError;
    }

    public Throwable getError() {
        return mError;
    }

}
