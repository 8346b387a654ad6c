package app.support.accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a platform {@link AccessibilityNodeProvider} whose callbacks are forwarded to the
 * virtual-view methods of this class. Subclasses override those methods to expose
 * virtual views; the defaults return nothing.
 */
public class NodeProviderCompat {
    /**
     * Typed as Object so a caller can wrap any platform provider; getProvider hands it back
     * unchanged.
     */
    private final Object provider;

    public NodeProviderCompat(Object provider) {
        this.provider = provider;
    }

    public NodeProviderCompat() {
        // Builds a platform provider that forwards every callback to this instance's overridable
        // methods below.
        provider = new ProviderApi19(this);
    }

    /**
     * Creates {@link NodeInfoCompat} for a virtual view based on its identifier.
     *
     * @param virtualViewId A client defined virtual view identifier.
     * @return The node for the requested virtual view, or null.
     */
    @Nullable
    public NodeInfoCompat getVirtualView(int virtualViewId) {
        // The defaults below return null or false, meaning no virtual views, no matches, no focus
        // and no action taken.
        return null;
    }

    /**
     * Performs an accessibility action on a virtual view.
     *
     * @param virtualViewId The id of the virtual descendant.
     * @param action The action to perform.
     * @param arguments Optional action arguments.
     * @return Whether the action was performed.
     */
    public boolean performAction(int virtualViewId, int action, Bundle arguments) {
        return false;
    }

    /**
     * Finds virtual views that contain the given <code>text</code>.
     *
     * @param text The searched text.
     * @return A list of accessibility node info, or null.
     */
    @Nullable
    public List<NodeInfoCompat> findVirtualViewsByText(String text, int virtualViewId) {
        return null;
    }

    /**
     * Find the virtual view that currently has focus.
     *
     * @param focus The focus type.
     * @return The info for the focused virtual view, or <code>null</code>.
     */
    @Nullable
    public NodeInfoCompat findFocusedVirtualView(int focus) {
        return null;
    }

    public Object getProvider() {
        return provider;
    }

    /**
     * Adapts platform callbacks to the host's compat methods and converts results to platform node
     * objects.
     */
    @RequiresApi(16)
    static class ProviderApi16 extends AccessibilityNodeProvider {
        final NodeProviderCompat host;

        ProviderApi16(NodeProviderCompat compat) {
            this.host = compat;
        }

        @Override
        public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
            NodeInfoCompat node = host.getVirtualView(virtualViewId);
            // A null compat node maps to null, meaning no such virtual view.
            return node == null ? null : node.toAccessibilityNodeInfo();
        }

        @Override
        public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(
                String text, int virtualViewId) {
            List<NodeInfoCompat> compatInfos = host.findVirtualViewsByText(text, virtualViewId);
            // Null passes through as null rather than an empty list, so "no answer" and "no
            // matches" stay distinct.
            if (compatInfos == null) {
                return null;
            }
            List<AccessibilityNodeInfo> infos = new ArrayList<>();
            // Each node is converted in order, so the output list matches the host's list position
            // by position.
            for (int i = 0, count = compatInfos.size(); i < count; i++) {
                NodeInfoCompat compat = compatInfos.get(i);
                infos.add(compat.toAccessibilityNodeInfo());
            }
            return infos;
        }

        @Override
        public boolean performAction(int virtualViewId, int action, Bundle arguments) {
            // Forwards to the host's performAction, which subclasses override.
            return host.performAction(virtualViewId, action, arguments);
        }
    }

    @RequiresApi(19)
    static class ProviderApi19 extends ProviderApi16 {

        ProviderApi19(NodeProviderCompat compat) {
            super(compat);
        }

        /**
         * Only this subclass forwards focus lookups, and it is the one the default constructor
         * builds.
         */
        @Override
        public AccessibilityNodeInfo findFocus(int focus) {
            NodeInfoCompat compat = host.findFocusedVirtualView(focus);
            return compat == null ? null : compat.toAccessibilityNodeInfo();
        }
    }
}
