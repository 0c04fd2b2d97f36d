/*
 * Plain mutable record of one module event's fields, with no behavior of its own.
 */
package com.valvivio.gsdk.api;

public class ModuleEventParam {
    public String module;
    public String action;
    public float duration;
    public long timestamp;
    public String modSession;
}
