/* Stand-in for the mediation ad SDK's user segment info (an ad service, not served here). */
package com.bytedance.msdk.api.v2;

import java.util.Map;

public class GMConfigUserInfoForSegment {
    public String userId;
    public String gender;
    public String channel;
    public String subChannel;
    public int age;
    public String userValueGroup;
    public Map<String, String> customInfos;
}
