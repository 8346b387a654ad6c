/*
 * Keeps the platform node it was built with and returns that same reference, so a change made
 * through either one is seen by both.
 */
package app.support.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Thin wrapper of a platform {@link AccessibilityNodeInfo}.
 */
public class NodeInfoCompat {
    private final AccessibilityNodeInfo info;

    public NodeInfoCompat(AccessibilityNodeInfo info) {
        this.info = info;
    }

    public AccessibilityNodeInfo toAccessibilityNodeInfo() {
        return info;
    }
}
