/*
 * Declares a login call with an Integer result, lookups for login details, and token clearing.
 */
package my.com.calledor.fundproduct.interfaces;

public interface IAuthenticate {

    Integer Authentication(String strUserName, String strPassword);

    String GetLastLogin();

    String GetLoginUserName();

    void CleanToken();

}
