/*
 * Request methods; verb is what setRequestMethod receives.
 */
package com.valvivio.gsdk.netwok;

public enum HttpMethod {
    HTTP_METHOD_GET("GET"),
    HTTP_METHOD_POST("POST");

    final String verb;

    HttpMethod(String verb) {
        this.verb = verb;
    }
}
