package com.valvivio.gsdk;

/**
 * What the game hands to AdModule.init; the TopOn backend is registered only when both its app
 * id and key are set.
 */
public class AdInitParam {
    public boolean debug;
    /**
     * Needs topOnAppKey as well; with either one unset the TopOn backend is not registered.
     */
    public String topOnAppID;
    public String topOnAppKey;
}
