package com.valvivio.gsdk.netwok;

import org.json.JSONObject;

/**
 * One reply of the back end: code 0 is success, -1 a network failure.
 */
public class LWHttpResponse {
    public int code;
    public String message;
    /**
     * Object replies go to data, and any other value or a plain body goes to strData.
     */
    public JSONObject data;
    public String strData;
}
