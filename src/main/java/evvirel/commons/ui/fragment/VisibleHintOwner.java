/*
 * Declares observer registration and a query for the current visible-to-user flag.
 */
package evvirel.commons.ui.fragment;

/**
 * 交互拥有
 */
public interface VisibleHintOwner {

    void addVisibleHintObserver(VisibleHintObserver observer);

    void removeVisibleHintObserver(VisibleHintObserver observer);

    boolean getCurrentVisibleHint();
}
