/*
 * An action started on the main thread that returns a way to stop it.
 */
package evvirel.commons.mvvm;

public interface VMRunnable<T>{

    Cancelable run(ActionHandler<T> handler);

}
