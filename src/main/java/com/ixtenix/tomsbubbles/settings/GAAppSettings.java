/*
 * Maps analytics dimension 0–6 to a fixed index, e.g. 5 gives 55; other values throw
 * ArrayIndexOutOfBoundsException.
 */
package com.ixtenix.tomsbubbles.settings;

import com.ixtenix.unity.store.settings.BaseStoreSettings;

public class GAAppSettings extends BaseStoreSettings {

    @Override
    public int getGADimensionIndex(int dimension) {
        // Map dimension to its index.
        return new int[]{1, 2, 3, 4, 6, 55, 56}[dimension];
    }
}
