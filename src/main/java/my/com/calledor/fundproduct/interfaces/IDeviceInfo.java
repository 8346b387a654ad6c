/*
 * Declares two string lookups: device name and Android version.
 */
package my.com.calledor.fundproduct.interfaces;

public interface IDeviceInfo {


    String getDeviceName();

    String getAndroidVersion();

}
