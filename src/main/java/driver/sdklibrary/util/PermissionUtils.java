/*
 * Wraps Android runtime permission requests. A single request picks one entry from the fixed
 * PERMISSIONS table by index; a multi-permission request takes any list. Request codes 0 to 8 mean
 * a table index and codes above 8 mean a multi-permission request. onRequestPermissionsResult,
 * which the activity must forward its system result to, uses the same split to route results.
 * Outcomes reach the caller through PermissionCallback: onGranted when everything is granted,
 * otherwise onDenied, often after a rationale or settings dialog built with showDialog.
 */
package driver.sdklibrary.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import driver.sdklibrary.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 权限信息工具类
 */

public class PermissionUtils {
    private static final String TAG = PermissionUtils.class.getSimpleName();
    /**
     * 权限数组
     */
    private final static String[] PERMISSIONS = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.GET_ACCOUNTS,
                                                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                                                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                                                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * 权限回调抽象类
     */
    public abstract static class PermissionCallback {
        public abstract void onGranted(int index);

        public void onDenied(int index) {
        }
    }

    /**
     * 请求权限
     *
     * @param activity 当前Activity
     * @param index    索引
     * @param callback 回调接口
     */
    public static void requestPermission(final Activity activity, final int index,
                                         final PermissionCallback callback) {
        // A null activity or an index outside 0 to 8 returns without calling the callback at all.
        if (activity == null || index < 0 || index >= PERMISSIONS.length) {
            return;
        }
        final String permission = PERMISSIONS[index];

        int perm;
        try {
            // If the check itself throws, the request is reported as denied with a toast, and no
            // system request is made.
            perm = ActivityCompat.checkSelfPermission(activity, permission);
        } catch (RuntimeException e) {
            callback.onDenied(index);
            Toast.makeText(activity, R.string.tip_permissionOpen, Toast.LENGTH_SHORT).show();
            Log.e(TAG, "RuntimeException:" + e.getMessage());
            return;
        }

        if (perm != PackageManager.PERMISSION_GRANTED) {
            // On the rationale path, OK requests the permission again and Cancel reports onDenied.
            // Otherwise the system prompt opens directly, and its result arrives through
            // onRequestPermissionsResult with the index as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                showRationaleDialog(activity, index, permission, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onDenied(index);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, index);
            }
        } else {
            // When the permission is already granted, the callback runs immediately and no system
            // prompt appears.
            callback.onGranted(index);
        }
    }

    /**
     * 处理权限结果
     *
     * @param activity     当前Activity
     * @param permissions  权限
     * @param grantResults 授予结果
     * @param index        索引
     * @param callback     回调接口
     */
    private static void handlePermissionResult(final Activity activity, final String[] permissions, final int[] grantResults, final int index, final PermissionCallback callback){
        if (activity == null) {
            return;
        }

        HashMap<String, Integer> perms = new HashMap<String, Integer>();
        ArrayList<String> notGrantedPermissions = new ArrayList<String>();
        // Each result is paired with the permission at the same position, so grantResults must be
        // at least as long as permissions.
        for (int i = 0; i < permissions.length; i++) {
            perms.put(permissions[i], grantResults[i]);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                notGrantedPermissions.add(permissions[i]);
            }
        }

        // An empty result, for example from an interrupted request, counts as denied.
        if (notGrantedPermissions.size() == 0 && grantResults.length > 0) {
            callback.onGranted(index);
        } else {
            // Request code 100 selects the camera-specific message, and any other multi-permission
            // code uses the general one.
            String tipMessage = index == 100 ?
                                activity.getString(R.string.tip_permissionCamera) : activity.getString(R.string.tip_permissionThose);
            // Any denial leads to the settings dialog, and both of its buttons end in onDenied.
            showSettingsDialog(activity, tipMessage, index, callback);
        }
    }

    /**
     * 请求多个权限
     *
     * @param activity    当前Activity
     * @param permissions 权限
     * @param index       请求码，需大于8
     * @param callback    回调接口
     */
    public static void requestMultiplePermissions(final Activity activity, String[] permissions,
                                                  final int index, final PermissionCallback callback) {
        // Codes 0 to 8 belong to single-table requests, so a code of 8 or less does nothing here
        // and the callback is never called.
        if (index > 8) {
            // The same list is scanned twice: once for denied permissions that need no rationale,
            // such as ones never asked for or blocked from asking again, and once for denied
            // permissions that need a rationale.
            final ArrayList<String> notGrantedPermissions = filterPermissions(activity, permissions, false);
            final ArrayList<String> shouldShowRationalePermissions = filterPermissions(activity, permissions, true);
            // Null means a permission check threw, and filterPermissions has already shown a
            // toast. No callback follows.
            if (notGrantedPermissions == null || shouldShowRationalePermissions == null) {
                return;
            }

            // Permissions that need no rationale are requested first. Those that need one are
            // asked for, behind an explanation dialog, only when none of the first kind remain.
            // With both kinds present, this call requests only the first set.
            if (notGrantedPermissions.size() > 0) {
                ActivityCompat.requestPermissions(activity, notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]), index);
            } else if (shouldShowRationalePermissions.size() > 0) {
                String tip = activity.getString(R.string.tip_permissionOpenThose);
                showDialog(activity,
                        tip,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(activity,
                                        shouldShowRationalePermissions.toArray(new String[shouldShowRationalePermissions.size()]),
                                                                      index);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onDenied(index);
                            }
                        });
            } else {
                // This is reached only when both lists are empty, that is, when every listed
                // permission is already granted.
                callback.onGranted(index);
            }
        }
    }

    /**
     * 显示权限提醒弹出框
     *
     * @param activity          当前Activity
     * @param index             索引
     * @param permission        权限
     * @param onCancelClickLis  取消点击事件监听
     */
    private static void showRationaleDialog(final Activity activity, final int index, final String permission,
                                            final DialogInterface.OnClickListener onCancelClickLis) {
        // The message reads the permission's label from R.array.permissions at the same index, so
        // the index must also be valid for that array.
        showDialog(activity,
                "Rationale: " + activity.getResources().getStringArray(R.array.permissions)[index],
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, new String[]{permission}, index);
                    }
                },
                onCancelClickLis);
    }

    /**
     * 显示弹出框
     *
     * @param activity          当前Activity
     * @param message           信息
     * @param onOKClickListener 确定点击事件监听
     * @param onCancelClickLis  取消点击事件监听
     */
    private static void showDialog(final Activity activity,
                                   final String message,
                                   final DialogInterface.OnClickListener onOKClickListener,
                                   final DialogInterface.OnClickListener onCancelClickLis) {
        // The builder's default cancelable setting applies, so back or an outside touch closes the
        // dialog without running either listener.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", onOKClickListener)
                .setNegativeButton("Cancel", onCancelClickLis)
                .create().show();
    }

    /**
     * 请求结果处理
     *
     * @param activity     当前Activity
     * @param requestCode  请求码
     * @param permissions  权限
     * @param grantResults 授予结果
     * @param callback     回调接口
     */
    public static void onRequestPermissionsResult(final Activity activity, int requestCode,
                                                  @NonNull String permissions[],
                                                  @NonNull int[] grantResults,
                                                  PermissionCallback callback) {
        if (activity == null) {
            return;
        }
        Log.d(TAG, "requestPermissionsResult requestCode:" + requestCode);
        // This uses the same split as the request methods: codes above 8 go to
        // handlePermissionResult, 0 to 8 are table indices, and negative or other out-of-range
        // codes are ignored.
        if (requestCode > 8) {
            handlePermissionResult(activity, permissions, grantResults, requestCode, callback);
        } else {
            if (!(requestCode >= 0 && requestCode < PERMISSIONS.length)) {
                return;
            }
            // A single request expects exactly one result. An empty array, such as from an
            // interrupted request, leads to the settings dialog as a denial.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callback.onGranted(requestCode);
            } else {
                // 对用户权限的允许 被拒绝，则提示用户
                showSettingsDialog(activity, "Result " + activity.getResources().getStringArray(R.array.permissions)[requestCode], requestCode, callback);
            }
        }
    }

    /**
     * 显示设置弹出框
     *
     * @param activity     当前Activity
     * @param message      信息
     * @param permissionId 权限id
     * @param callback     回调接口
     */
    private static void showSettingsDialog(final Activity activity, final String message,
                                           final int permissionId, final PermissionCallback callback) {
        // OK opens the system app-details screen for this package and reports onDenied right away,
        // because the outcome there is not observed here. Cancel also reports onDenied.
        showDialog(activity, message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 去设置界面开启权限
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
                callback.onDenied(permissionId);
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.onDenied(permissionId);
            }
        });
    }

    /**
     * 过滤权限
     *
     * @param activity                     当前Activity
     * @param permissions                  权限
     * @param findShouldShowRationale 为true时筛选需要显示说明的未授权权限，否则筛选无需说明的未授权权限
     * @return ArrayList<String>，检查权限出错时为null
     */
    public static ArrayList<String> filterPermissions(Activity activity, String[] permissions,
                                                      boolean findShouldShowRationale) {
        // Granted permissions are left out, and each denied permission goes into only one of the
        // two possible results, chosen by findShouldShowRationale.
        ArrayList<String> filteredPermissions = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int perm;
            try {
                perm = ActivityCompat.checkSelfPermission(activity, permission);
            } catch (RuntimeException e) {
                // Any check failure ends the whole filter with null after a toast, discarding
                // entries already collected.
                Toast.makeText(activity, activity.getString(R.string.tip_permissionNoGrantedThose), Toast.LENGTH_SHORT).show();
                return null;
            }
            if (perm != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    if (findShouldShowRationale) {
                        filteredPermissions.add(permission);
                    }
                } else {
                    if (!findShouldShowRationale) {
                        filteredPermissions.add(permission);
                    }
                }
            }
        }
        return filteredPermissions;
    }
}
