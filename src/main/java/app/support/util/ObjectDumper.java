package app.support.util;

import androidx.annotation.RestrictTo;

/**
 * Helper for dumping objects.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ObjectDumper {

    /**
     * Appends an object identity header of the format:
     * <pre>
     * <TypeName>{<hex-code>
     * </pre>
     * <p>
     * The opening brace is <b>NOT</b> closed. A null object is appended as "null".
     * </p>
     *
     * @param object The object to dump.
     * @param to     The builder to append to.
     */
    public static void appendIdentity(Object object, StringBuilder to) {
        String simpleName = "null";
        if (object != null) {
            simpleName = object.getClass().getSimpleName();
            // Anonymous classes have an empty simple name, so the binary name after the last dot
            // is used, e.g. "Outer$1".
            if (simpleName.length() <= 0) {
                simpleName = object.getClass().getName();
                int end = simpleName.lastIndexOf('.');
                // A name with no dot, or a leading one, is kept whole.
                if (end > 0) {
                    simpleName = simpleName.substring(end + 1);
                }
            }
            to.append(simpleName);
            to.append('{');
            // The variable is reused for the identity hash, so a null object gets just "null" and
            // no brace.
            simpleName = Integer.toHexString(System.identityHashCode(object));
        }
        to.append(simpleName);
    }
}
