/*
 * LiveData whose value is a StateData, with setters that wrap a success value or an error. Use the
 * set methods on the main thread; the post methods can be called from any thread. LiveData's
 * postValue passes the value to the main thread, and several posts before it runs deliver only the
 * last. The observe overload below turns each value into one StateObserver callback.
 */
package evvirel.commons.mvvm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

public class StateLiveData<T> extends MutableLiveData<StateData<T>> {

    public void setSuccess(T value) {
        setValue(new StateData<>(value));
    }

    public void setError(Throwable error) {
        setValue(new StateData<>(error));
    }

    public void postSuccess(T value) {
        postValue(new StateData<>(value));
    }

    public void postError(Throwable error) {
        postValue(new StateData<>(error));
    }

    /**
     * Unlike onceObserve, this adapter stays registered and reports every new value until the
     * owner is destroyed.
     */
    public void observe(@NonNull LifecycleOwner owner, @NonNull final StateObserver<T> observer) {
        super.observe(owner, new Observer<StateData<T>>() {
            @Override
            public void onChanged(@Nullable StateData<T> tStateData) {
                if (tStateData.hasError()) {
                    observer.onError(tStateData.getError());
                } else {
                    observer.onSuccess(tStateData.getSuccess());
                }
            }
        });
    }

}
