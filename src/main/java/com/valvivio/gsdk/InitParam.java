package com.valvivio.gsdk;

/**
 * What the game hands to LWSDK.init: its channel and the back end's hosts, like
 * "http://127.0.0.1:8080". debugHost is used instead of host when debug is set.
 */
public class InitParam {
    /**
     * Starts empty rather than null when the game leaves it unset.
     */
    public String chn = "";
    public boolean debug;
    public String host;
    public String debugHost;
    public String resourceHost;
}
