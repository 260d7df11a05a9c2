/*
 * Immutable outcome of one smoke test run, an OK or FAIL status with an optional message, built
 * only through the static factories because both constructors are private.
 */
package com.zalvevio.api.clc.smoketest.framework;

public class SmokeTestResult {

    public static enum STATUS {
        OK, FAIL;
    }

    private final STATUS status;

    /**
     * Stays empty for ok() and the no-argument fail(), so getMessage returns "" rather than null
     * in those cases.
     */
    private String msg = "";

    private SmokeTestResult(STATUS status) {
        this.status = status;
    }

    private SmokeTestResult(STATUS status, String msg) {
        this.status = status;
        this.msg = msg;
    }

    public static SmokeTestResult ok() {
        return new SmokeTestResult(STATUS.OK);
    }

    public static SmokeTestResult fail() {
        return new SmokeTestResult(STATUS.FAIL);
    }

    public static SmokeTestResult fail(String msg) {
        return new SmokeTestResult(STATUS.FAIL, msg);
    }

    public STATUS getStatus() {
        return status;
    }

    public String getMessage() {
        return msg;
    }
}
