package evvirel.commons.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * 对话框创建接口，在需要创建显示(show)之前回调
 * <p>并且我们可以通过回调拿到即将创建的对话框{@link Dialog}，以供我们进行对话框自定义。
 * 在需要用视图进行创建之前回调，以供转换为{@link evvirel.commons.util.C#alertDialogTheme}主题的对话框</p>
 *
 * @see DialogHelper
 */
public abstract class DialogCreator {

    // 显示普通对话框
    protected abstract Dialog showAlertDialog(Context context, String title, String message, String[] buttons, DialogInterface.OnClickListener listener, boolean cancelable, BeforeShowCallback callback);

    // 显示以视图为中间的对话框
    protected abstract Dialog showViewDialog(Context context, String title, View contentView, String[] buttons, DialogInterface.OnClickListener listener, boolean cancelable, BeforeShowCallback callback);

    // 显示进度条对话框
    protected abstract Dialog showProgressDialog(Context context, String title, String message, String[] buttons, DialogInterface.OnClickListener listener, boolean cancelable, BeforeShowCallback callback);

    // 将android.R.style.Theme.Translucent.NoTitleBar主题的context转换成为以视图为主的上下文
    protected abstract Context convertThemeForViewDialog(Context context);
}
