package no.ixvora.chatsdk.obfuscated;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode;

import kotlin.jvm.functions.Function2;

public abstract class ComposeNodeUpdateHelper {
    /**
     * Sets the measure policy and resolved composition locals on the node and
     * returns the composite key hash setter.
     */
    public static Function2 setNodeParams(ComposeUiNode.Companion companion, Composer composer, MeasurePolicy policy, Composer composer2, CompositionLocalMap locals) {
        // Policy and locals go through separate composer arguments, which may be the same
        // instance.
        Updater.set_impl(composer, policy, companion.getSetMeasurePolicy());
        Updater.set_impl(composer2, locals, companion.getSetResolvedCompositionLocals());
        // The key hash setter is only returned, not applied; the caller must set it.
        return companion.getSetCompositeKeyHash();
    }
}
