/*
 * Stand-in for the TopOn (AnyThink) SDK's loaded ad object (an ad service that no registry
 * serves): what an adapter hands back when its load fills.
 */
package com.anythink.core.api;

public abstract class BaseAd {
}
