/*
 * Callback that receives a visible-to-user flag.
 */
package evvirel.commons.ui.fragment;

/**
 * 交互观察
 */
public interface VisibleHintObserver {

    void setUserVisibleHint(boolean isVisibleToUser);
}
