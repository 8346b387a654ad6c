package app.support.accessibility;

import android.view.View;
import android.view.accessibility.AccessibilityRecord;

import androidx.annotation.NonNull;

/**
 * Helper for accessing features in {@link android.view.accessibility.AccessibilityRecord}.
 */
public class AccessibilityRecordCompat {

    /**
     * Thin pass-through to the platform record; no range check is made here.
     */
    public static void setMaxScrollX(AccessibilityRecord record, int scrollX) {
        record.setMaxScrollX(scrollX);
    }

    public static void setMaxScrollY(AccessibilityRecord record, int scrollY) {
        record.setMaxScrollY(scrollY);
    }

    /**
     * Set the source by providing the virtual descendant id.
     * @param record The accessibility record to set the source within.
     * @param root The root of the virtual subtree.
     * @param virtualDescendantId The id of the virtual descendant.
     */
    public static void setRecordSource(@NonNull AccessibilityRecord record, View root,
            int virtualDescendantId) {
        // The id names a node inside the virtual subtree of root, not a real child view. The
        // source is set through the record.
        record.setSource(root, virtualDescendantId);
    }
}
