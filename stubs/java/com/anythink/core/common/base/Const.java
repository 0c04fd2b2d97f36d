/*
 * Stand-in for the TopOn (AnyThink) SDK's constants (an ad service that no registry serves): the
 * words of its status log.
 */
package com.anythink.core.common.base;

public class Const {
    public static class LogKey {
        public static final String REQUEST = "request";
        public static final String RESULT = "result";
        public static final String START = "start";
        public static final String SUCCESS = "success";
        public static final String FAIL = "fail";
    }
}
