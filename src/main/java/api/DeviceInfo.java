/*
 * Reports the device as manufacturer and model joined by one space, and the Android release
 * string, for IDeviceInfo.
 */
package api;

import android.os.Build;

import my.com.calledor.fundproduct.interfaces.IDeviceInfo;

public class DeviceInfo implements IDeviceInfo
{
    @Override
    public String getDeviceName()
    {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    @Override
    public String getAndroidVersion()
    {
        return Build.VERSION.RELEASE;
    }
}
