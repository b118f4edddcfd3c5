/*
 * Lets a running action be stopped when its handler is cancelled.
 */
package evvirel.commons.mvvm;

public interface Cancelable {
    void cancel();

}
