package app.support.util;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.Objects;

/** Static helper methods for validating various types of data. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class Preconditions {
    /** A simple non-null check for verifying parameters. */
    @NonNull
    public static <T> T checkNotNull(T reference) {
        // The thrown NullPointerException carries no message.
        return Objects.requireNonNull(reference);
    }

    /**
     * A non-null check for verifying parameters that attaches a message to the thrown exception.
     */
    @NonNull
    public static <T> T checkNotNullWithMessage(T reference, Object message) {
        if (reference == null) {
            // String.valueOf turns a null message into the text "null" rather than failing again.
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }

    /**
     * Ensures that an {@code int} argument is non-negative.
     *
     * @return The non-negative {@code value}.
     */
    @IntRange(from = 0)
    public static int checkNonNegative(@IntRange(from = 0) int value) {
        // Zero passes; only negative values throw.
        if (value < 0) {
            throw new IllegalArgumentException();
        }
        return value;
    }
}
