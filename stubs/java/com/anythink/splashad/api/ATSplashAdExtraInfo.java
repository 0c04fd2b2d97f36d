/*
 * Stand-in for the TopOn (AnyThink) SDK's splash dismiss info (an ad service that no registry
 * serves).
 */
package com.anythink.splashad.api;

public class ATSplashAdExtraInfo {
}
