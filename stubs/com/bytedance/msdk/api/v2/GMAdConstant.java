/* Stand-in for the mediation ad SDK's constants (an ad service, not served here). */
package com.bytedance.msdk.api.v2;

public class GMAdConstant {
    public enum ADULT_STATE { AGE_ADULT }
}
