package util;

import android.os.Build;

import java.io.File;

/**
 * Device-integrity check: a build signed with test keys or an su binary on a usual path means the
 * device is rooted.
 */
public class SecurityCheck
{
    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"
    };

    public static boolean isCompromised()
    {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys"))
            return true;

        for (String path : SU_PATHS)
        {
            if (new File(path).exists())
                return true;
        }
        return false;
    }
}
