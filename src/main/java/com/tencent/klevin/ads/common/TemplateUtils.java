package com.tencent.klevin.ads.common;

import com.tencent.klevin.utils.StringUtils;

/**
 * An ad template's type, told by the start of its URL's file name (".../interstitial_v2.html" is
 * an interstitial), and the type's name that reports are keyed by.
 */
public class TemplateUtils {

    private static final String[] NAMES = {"unknown", "banner", "interstitial", "native", "splash", "reward"};

    public static int getTemplateType(String template) {
        String fileName = StringUtils.isEmpty(template) ? "" : StringUtils.getFileName(template);
        // The scan stops above index 0, so "unknown" is never matched by prefix.
        // "interstitial_v2.html" gives 2; a name that matches nothing gives 0.
        for (int type = NAMES.length - 1; type > 0; type--) {
            if (fileName.startsWith(NAMES[type])) {
                return type;
            }
        }
        return 0;
    }

    public static String getTemplateName(int type) {
        // A type that is out of range is named "unknown".
        return type > 0 && type < NAMES.length ? NAMES[type] : NAMES[0];
    }
}
