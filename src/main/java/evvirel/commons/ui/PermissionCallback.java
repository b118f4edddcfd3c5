/*
 * Base callback for runtime permission requests. Subclasses supply onGranted. By default, onDenied
 * shows a dialog with the getDeniedMsg text, and choosing the settings button calls
 * jumpAfterDenied. hasPermission adds an AppOps check for location permissions on devices whose
 * Build.BRAND equals XIAOMI. jumpAfterDenied picks a vendor permission screen by an exact,
 * case-sensitive brand match and opens the generic system settings screen for other brands or when
 * that screen cannot be found.
 */
package evvirel.commons.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.util.List;

import evvirel.commons.R;
import evvirel.commons.telephony.TelephonyMgr;
import evvirel.commons.ui.dialog.DialogManager;
import evvirel.commons.util.LogManager;

/**
 * 动态申请权限的回调. <br/>
 * 支持一些国产手机中权限管理相关的方式, 以及权限被拒绝后跳转到权限设置页面的机制(默认行为), 并可获取拒绝权限时的提示消息.
 */
public abstract class PermissionCallback {

    /**
     * These brand strings are compared case-sensitively with Build.BRAND; jumpAfterDenied also
     * accepts the upper-case form for HUAWEI.
     */
    private static final String XIAOMI = "Xiaomi";

    private static final String HUAWEI = "Huawei";
    private static final String VIVO = "vivo";
    private static final String OPPO = "oppo";
    private static final String MEIZU = "Meizu";

    public static final int MAX_REQUEST_CODE = 30000;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean hasPermission(Context context, String permission) {
        // A denial from the standard check is final; only a grant goes on to the extra AppOps
        // check.
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            //部分小米手机上, ContextCompat判定定位权限是允许的, 但AppOps中实际被禁止.
            try {
                final String brand = Build.BRAND;
                // The extra check applies only to the XIAOMI brand on KITKAT or later and only to
                // the two location permissions; the fine-location op is queried for both of them.
                if (TextUtils.equals(XIAOMI, brand) && TelephonyMgr.getSDKVersion() >= Build.VERSION_CODES.KITKAT
                        && (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)
                        || permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION))) {
                    AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                    int op = appOpsManager.checkOp("android:fine_location", android.os.Process.myUid(), context.getPackageName());
                    // MODE_IGNORED means the op is blocked, so false is returned even though
                    // checkSelfPermission reported a grant; any other mode falls through to true.
                    if (op == AppOpsManager.MODE_IGNORED) {//AppOps中被禁止
                        return false;
                    }
                }
            } catch (Exception e) {
                LogManager.logE(PermissionCallback.class, "check xiaomi permission failed.", e);
            }
            return true;
        }
    }

    /**
     * 当权限授予后的回调.
     */
    public abstract void onGranted();

    /**
     * 获取被拒绝时的显示消息.
     */
    public String getDeniedMsg(Context context) {
        return context.getString(R.string.xcodingcommons_permission_deniedmsg);
    }

    /**
     * 当权限被拒绝的回调. 该回调是默认行为, 可以根据需求自行覆盖.
     */
    public void onDenied(final Context context, String deniedMsg, List<String> deniedPermissions) {
        // The first label is settings and the second is cancel; the click listener turns the
        // chosen button into the jump flag.
        DialogManager.showAlertDialog(context, null, deniedMsg, new String[]{context.getString(R.string.xcodingcommons_generic_setting)
                , context.getString(R.string.xcodingcommons_generic_cancel)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The flag is true only for BUTTON_POSITIVE; any other button makes
                // jumpAfterDenied return at once.
                jumpAfterDenied(context, which == DialogInterface.BUTTON_POSITIVE);
            }
        }, false, false);
    }

    /**
     * 授权失败后, 跳转到对应品牌的权限设置界面. 找不到对应界面时打开系统设置界面.
     *
     * @param context
     */
    public void jumpAfterDenied(final Context context, boolean jump2Setting) {
        // False means the user declined to open settings, so no activity is started.
        if (!jump2Setting)
            return;

        final String brand = Build.BRAND;
        // Each branch starts a vendor-specific component or action; if it is absent on the device,
        // startActivity throws ActivityNotFoundException and the catch opens the generic settings
        // screen instead.
        try {
            if (TextUtils.equals(XIAOMI, brand)) {
                String xiaomAddr;
                // The target editor activity class depends on the SDK level: one name from M
                // onward, another before it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    xiaomAddr = "com.miui.permcenter.permissions.PermissionsEditorActivity";
                } else {
                    xiaomAddr = "com.miui.permcenter.permissions.AppPermissionsEditorActivity";
                }
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                ComponentName componentName = new ComponentName("com.miui.securitycenter", xiaomAddr);
                intent.setComponent(componentName);
                intent.putExtra("extra_pkgname", context.getPackageName());
                context.startActivity(intent);
            } else if (TextUtils.equals(HUAWEI, brand) || TextUtils.equals("HUAWEI", brand)) {//华为
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("packageName", context.getPackageName());
                ComponentName comp = new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");//华为权限管理
                intent.setComponent(comp);
                context.startActivity(intent);
            } else if (TextUtils.equals(MEIZU, brand)) {
                Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("packageName", context.getPackageName());
                context.startActivity(intent);
            } else if (TextUtils.equals(VIVO, brand)) {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("packageName", context.getPackageName());
                ComponentName comp = new ComponentName("com.iqoo.secure", "com.iqoo.secure.safeguard.SoftPermissionDetailActivity");//vivo权限管理
                intent.setComponent(comp);
                context.startActivity(intent);
            } else if (TextUtils.equals(OPPO, brand)) {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("packageName", context.getPackageName());
                ComponentName comp = new ComponentName("com.color.safecenter", "com.color.safecenter.permission.PermissionManagerActivity");//OPPO权限管理
                intent.setComponent(comp);
                context.startActivity(intent);
            } else {
                // Brands not matched above go straight to the generic system settings screen.
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {//抛出异常就直接打开设置页面(Android默认)
            LogManager.logE(PermissionCallback.class, "start permission setting failed, use default.", e);
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            context.startActivity(intent);
        }
    }
}
