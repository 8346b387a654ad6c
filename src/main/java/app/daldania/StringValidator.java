/*
 * True only for a non-null string of length one or more, so whitespace alone passes.
 */
package app.daldania;

public class StringValidator {

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
