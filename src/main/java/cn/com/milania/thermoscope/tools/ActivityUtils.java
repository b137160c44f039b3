package cn.com.milania.thermoscope.tools;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * The type Activity utils.
 */
public class ActivityUtils {

    /**
     * 请求运行时权限.
     *
     * @param activity          the activity
     * @param permissionTypeArr the permission type arr
     * @param request           the request code
     * @return true if all permissions are already granted
     */
    public static boolean requestRuntimePermission(Activity activity, String[] permissionTypeArr, int request) {

        // A null array returns false without asking, the same result as when a request has been
        // sent.
        if (permissionTypeArr == null) {
            return false;
        }
        ArrayList<String> permissionList = new ArrayList<>();

        for (int i = 0; i < permissionTypeArr.length; i++) {
            String permissionType = permissionTypeArr[i];
            if (ContextCompat.checkSelfPermission(activity, permissionType) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permissionTypeArr[i]);
            }
        }

        // True only when every listed permission is already granted, which includes an empty
        // array.
        if (permissionList.isEmpty()) {
            return true;
        }
        // Only the missing permissions are asked for. The answer arrives later through the
        // activity's onRequestPermissionsResult with this request code.
        ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[permissionList.size()]), request);
        return false;
    }
}
