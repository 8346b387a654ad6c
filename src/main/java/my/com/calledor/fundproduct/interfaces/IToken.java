/*
 * Declares reading, storing and clearing a single string token.
 */
package my.com.calledor.fundproduct.interfaces;

public interface IToken {

    String GetToken();

    void SetToken(String strToken);

    void CleanToken();

}
