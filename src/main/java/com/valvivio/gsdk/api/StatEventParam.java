/*
 * Final, field-only record of one stat event: an action, a timestamp and free-form JSON extras.
 */
package com.valvivio.gsdk.api;

import org.json.JSONObject;

public final class StatEventParam {
    public String action;
    public long timestamp;

    public JSONObject ext;
}
