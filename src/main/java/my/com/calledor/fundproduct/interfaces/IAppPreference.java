/*
 * Declares the app-wide settings store: first-run and disclaimer flags, session timing values,
 * terms and disclaimer text, user and device details, service addresses, and fund-comparison
 * selections. Each value has a getter and setter pair, except the three pause-time methods and
 * CleanPreference.
 */
package my.com.calledor.fundproduct.interfaces;

import java.util.ArrayList;
import java.util.Set;

public interface IAppPreference {



    boolean IsFirstRun();
    void SetIsFirstRun(boolean bFirstRun);

    boolean DisclaimerFundComparisonFirstRun();
    void SetDisclaimerFundComparisonFirstRun(boolean bFirstRun);

    boolean DisclaimerFirstRun();
    void SetDisclaimerFirstRun(boolean bFirstRun);

    boolean HasLatestTNC();
    void SetHasLatestTNC(boolean bHasTNC);

    Integer GetTokenExpiredInMin();
    void SetTokenExpiredInMin(Integer iTokenExpiredInMin);

    Integer GetIdleTimeoutInMin();
    void SetIdleTimeoutInMin(Integer iIdleTimeoutInMin);

    /**
     * Unlike the other setters, this takes no argument, so the implementing class picks the value
     * it records; GetOnPauseTime reads it back as a long.
     */
    void SetOnPauseTime();
    long GetOnPauseTime();
    void ResetOnPauseTime();

    String GetTNCHeader();
    void SetTNCHeader(String strHeader);

    String GetTNCFooter();
    void SetTNCFooter(String strFooter);

    String GetAgreementVersion();
    void SetAgreementVersion(String strAgreementVersion);

    String GetAgreementContent();
    void SetAgreementContent(String strAgreementContent);

    String GetDisclaimerContent();
    void SetDisclaimerContent(String strDisclaimerContent);

    String GetUserName();
    void SetUserName(String strUserName);

    String GetUserLastLogin();
    void SetUserLastLogin(String strUserLastLogin);

    String getDeviceType();
    void setDeviceType(String strDeviceType);

    /**
     * The getter returns a boxed Float, so it may yield null, while the setter takes a primitive
     * float and cannot be given null.
     */
    Float getdiagonalInches();
    void setdiagonalInches(float fdiagonalInches);

    String GetContactUsURL();
    void SetContactUsURL(String strContact);

    String GetDataProtectionStatement();
    void SetDataProtectionStatement(String strDataProtectionStatament);

    String GetWebViewURL();
    void SetWebViewURL(String strWebViewURL);

    String GetWebAPIURL();
    void SetWebAPIURL(String strWebAPIURL);

    String GetFundCompareFilePage();
    void SetFundCompareFilePage(String strFP);

    Set<String> GetFundCompareDisplaySet();
    /**
     * The caller supplies the key to write under, but the matching getter has no key parameter.
     */
    void SetFundCompareDisplaySet(String key, Set<String> strFundCompareDisplaySet);

    Set<String> GetFundCompareRemoveSet();
    void SetFundCompareRemoveSet(String key, Set<String> strFundCompareRemoveSet);

    /**
     * The raw ArrayList leaves the element type unchecked here, while GetFundCompareValue declares
     * ArrayList<String>.
     */
    void SetFundCompareValue(final ArrayList InstrumentList);
    ArrayList<String> GetFundCompareValue();

    String getCurrentPage();
    void setCurrentPage(String strCurrentPage);

    String getUserType();
    void setUserType(String strUserType);

    void CleanPreference();
}
