/*
 * Result holder for an API call with a code, a message and JSON data. strData is set only by the
 * four-argument constructor and otherwise stays null.
 */
package com.valvivio.gsdk.api;

import org.json.JSONObject;

public class APIResponse {
    public int code = 0;
    public JSONObject data = null;
    public String message = null;
    public String strData = null;

    public APIResponse(int c, String m, JSONObject d){
        code = c;
        data = d;
        message = m;
    }

    public APIResponse(int c, String m, JSONObject d, String sd){
        code = c;
        data = d;
        message = m;
        strData = sd;
    }
}
