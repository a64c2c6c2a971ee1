/* Stand-in for the mediation ad SDK's error (an ad service, not served here): a code and why. */
package com.bytedance.msdk.api;

public class AdError {
    public final int code;
    public final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
