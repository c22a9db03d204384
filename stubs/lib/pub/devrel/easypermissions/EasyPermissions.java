// Stand-in for EasyPermissions (2.x is not served for the support library; 3.0.0 is AndroidX):
// hands on to ContextCompat / ActivityCompat / the support Fragment; a result with every
// permission granted runs the receivers' @AfterPermissionGranted(requestCode) methods.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.Method;

public class EasyPermissions {
    public static boolean hasPermissions(Context context, String... perms) {
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(context, p) != 0) return false;
        }
        return true;
    }

    /**
     * The rationale is ignored, and the system request goes out directly. EasyPermissions first
     * shows the rationale in a dialog when the system says one should be shown.
     */
    public static void requestPermissions(Activity host, String rationale, int requestCode, String... perms) {
        if (hasPermissions(host, perms)) onRequestPermissionsResult(requestCode, perms, new int[0], host);
        else ActivityCompat.requestPermissions(host, perms, requestCode);
    }

    public static void requestPermissions(Fragment host, String rationale, int requestCode, String... perms) {
        if (hasPermissions(host.getContext(), perms)) onRequestPermissionsResult(requestCode, perms, new int[0], host);
        else host.requestPermissions(perms, requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  Object... receivers) {
        for (int result : grantResults) {
            if (result != 0) return; // not PERMISSION_GRANTED
        }
        if (permissions.length == 0) return;
        for (Object r : receivers) {
            for (Class<?> c = r.getClass(); c != null && !c.getName().startsWith("android."); c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    AfterPermissionGranted a = m.getAnnotation(AfterPermissionGranted.class);
                    if (a == null || a.value() != requestCode) continue;
                    try {
                        m.setAccessible(true);
                        m.invoke(r);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
}
