/*
 * Stand-in for the TopOn (AnyThink) SDK's adapter factory (an ad service that no registry
 * serves): makes the adapter class that the ad source names.
 */
package com.anythink.core.common.util;

import com.anythink.core.api.ATBaseAdAdapter;
import com.anythink.core.common.entity.AdSource;

public class AdapterFactory {

    /** A new adapter of the source's adapter class, bound to the source; null when there is none. */
    public static ATBaseAdAdapter createAdapter(AdSource adSource) {
        try {
            Class<?> adapterClass = Class.forName(adSource.getAdapterClassName());
            ATBaseAdAdapter adapter = (ATBaseAdAdapter) adapterClass.getDeclaredConstructor().newInstance();
            adapter.setUnitGroupInfo(adSource);
            return adapter;
        } catch (ReflectiveOperationException | ClassCastException e) {
            AdLog.i("AdapterFactory", "no adapter " + adSource.getAdapterClassName() + ": " + e);
            return null;
        }
    }
}
