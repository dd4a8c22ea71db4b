/*
 * Remembers a Box measure policy, always with top-start alignment whatever the companion, then
 * leaves a replaceable group open on the composer.
 */
package no.ixvora.chatsdk.obfuscated;

import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.layout.MeasurePolicy;

public abstract class BoxMeasurePolicyHelper {
    /**
     * Helper method for BoxKt.rememberBoxMeasurePolicy() with topStart alignment
     */
    public static MeasurePolicy boxMeasurePolicy(Alignment.Companion alignment, boolean propagateMinConstraints, Composer composer, int changed, int groupKey) {
        MeasurePolicy policy = BoxKt.rememberBoxMeasurePolicy(alignment.getTopStart(), propagateMinConstraints, composer, changed);
        // The caller must close this group with a matching end call.
        composer.startReplaceableGroup(groupKey);
        return policy;
    }
}
