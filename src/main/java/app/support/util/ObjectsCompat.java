package app.support.util;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Helper for accessing features in {@link Objects}.
 */
public class ObjectsCompat {

    public static boolean areEqual(@Nullable Object lhs, @Nullable Object rhs) {
        return Objects.equals(lhs, rhs);
    }

    /**
     * Generates a hash code for multiple values.
     */
    public static int hash(@Nullable Object... values) {
        // The varargs array is hashed by content in order; a null array gives 0.
        return Objects.hash(values);
    }
}
