/*
 * Builds a Column measure policy from the vertical arrangement and start alignment, then leaves a
 * replaceable group open on the composer.
 */
package no.ixvora.chatsdk.obfuscated;

import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.ColumnKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.layout.MeasurePolicy;

public abstract class ColumnMeasurePolicyHelper {
    public static MeasurePolicy columnMeasurePolicy(Alignment.Companion companion, Arrangement.Vertical vertical, Composer composer, int changed, int groupKey) {
        MeasurePolicy columnMeasurePolicy = ColumnKt.columnMeasurePolicy(vertical, companion.getStart(), composer, changed);
        // Opened after the policy call, so the caller must end it.
        composer.startReplaceableGroup(groupKey);
        return columnMeasurePolicy;
    }
}
