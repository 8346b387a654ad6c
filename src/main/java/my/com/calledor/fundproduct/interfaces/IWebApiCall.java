/*
 * Declares a web request whose GET call returns an Integer, plus getters for result, error and
 * response code.
 */
package my.com.calledor.fundproduct.interfaces;

import android.content.Context;

public interface IWebApiCall {

    String GetResultString();

    String GetErrorMessage();

    String PostMethodRequest();

    Integer GetMethodRequest(String strUrl, String jsonString, Context applicationContext);

    Integer GetResponseCode();
}
