/*
 * Serves downloaded copies of any URL under the folder of the ad's template URL, with the folder
 * fixed once from AdInfo in the constructor; InterceptorChain.getDownloadedFile supplies the file,
 * and other URLs give null.
 */
package com.tencent.klevin.ads.interceptor;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.webview.interceptor.InterceptorChain;
import com.tencent.klevin.utils.StringUtils;

import java.io.File;

/** Serves the files beside the ad's template (its scripts, styles and images) once downloaded. */
public class TemplateInterceptor implements InterceptorChain.Interceptor {

    private final String templateFolder;

    public TemplateInterceptor(AdInfo adInfo) {
        String template = adInfo.getTemplate();
        templateFolder = StringUtils.isEmpty(template) ? "" : template.substring(0, template.lastIndexOf('/') + 1);
    }

    @Override
    public File getLocalFile(String url) {
        // An empty folder matches nothing; the prefix match also takes subfolders, such as
        // ".../templates/img/a.png".
        if (templateFolder.isEmpty() || url == null || !url.startsWith(templateFolder)) {
            return null;
        }
        return InterceptorChain.getDownloadedFile(url);
    }
}
