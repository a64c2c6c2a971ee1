package com.tencent.klevin.base.webview.interceptor;

import android.webkit.WebResourceResponse;

import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.DownloadTask;
import com.tencent.klevin.download.manager.DownloadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * The interceptors that a WebView asks, in the order added, for each request it makes. The first
 * that has the URL as a local file answers with that file; with none, the WebView fetches it.
 */
public class InterceptorChain {

    private final List<Interceptor> interceptors = new ArrayList<>();

    public void add(Interceptor interceptor) {
        interceptors.add(interceptor);
    }

    public WebResourceResponse intercept(String url) {
        for (Interceptor interceptor : interceptors) {
            File file = interceptor.getLocalFile(url);
            // A missing file or a directory counts as no match, and the next interceptor is asked.
            if (file == null || !file.isFile()) {
                continue;
            }
            try {
                // Guessed from the name alone, e.g. a .png name gives image/png; null when the
                // extension isn't known.
                String mimeType = URLConnection.guessContentTypeFromName(file.getName());
                // The encoding is null, which leaves it to the WebView.
                return new WebResourceResponse(mimeType, null, new FileInputStream(file));
            } catch (IOException e) {
                // Only a failure to open the file lands here; the loop then asks the next
                // interceptor.
                ARMLog.e("KLEVINSDK_Interceptor", "intercept failed: " + url, e);
            }
        }
        // Null lets the WebView fetch the URL itself.
        return null;
    }

    /** The file that the SDK's DownloadManager has finished downloading from the URL, or null. */
    public static File getDownloadedFile(String url) {
        DownloadTask task = DownloadManager.getInstance().getTaskInfo(url);
        // Only completed tasks count, so a partly downloaded file is never served.
        if (task == null || task.status != DownloadStatus.COMPLETE) {
            return null;
        }
        // The file may have gone since; intercept checks isFile before using it.
        return new File(task.savePath, task.fileName);
    }

    public interface Interceptor {
        /** The local file that holds the URL's content, or null when this interceptor has none. */
        File getLocalFile(String url);
    }
}
