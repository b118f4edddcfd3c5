package evvirel.commons.ui.dialog;

import android.app.Dialog;

/**
 * 在正式显示之前的回调，供{@link DialogCreator}使用
 *
 * @see DialogHelper
 */
public interface BeforeShowCallback {

    /**
     * 在正式显示之前的回调
     * @param dialog 显示的{@link Dialog}
     */
    void onBeforeShow(Dialog dialog);
}
