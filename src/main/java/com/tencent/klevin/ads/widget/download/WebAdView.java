/*
 * Hosts an HTML ad inside a pooled web view and turns events from the page into native callbacks,
 * layout changes and an optional native video overlay. The constructor adds a FrameLayout to the
 * caller's container. start() takes a web view from WebViewPool, registers the JS bridge handlers
 * and, for ads with video info, prepares a video player. loadHtml() builds the page and may start
 * a render timeout. When the page sends "ad_ready", onAdReady attaches the web view and asks the
 * page to measure its height and main resource; the answers return on the main thread and resize
 * the web view and the layout, or place the video view over the measured area. Many steps share
 * adWidthPx/adHeightPx: calculateAdSizeInPixel overwrites them and the caller reads them right
 * after. destroy() detaches everything and returns the web view to the pool.
 */
package com.tencent.klevin.ads.widget.download;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ads.ad.AdSize;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.common.ErrorCode;
import com.tencent.klevin.ads.common.TemplateUtils;
import com.tencent.klevin.ads.interceptor.AdResourceInterceptor;
import com.tencent.klevin.ads.interceptor.CommonInterceptor;
import com.tencent.klevin.ads.interceptor.TemplateInterceptor;
import com.tencent.klevin.ads.report.AdReportHelper;
import com.tencent.klevin.ads.stat.WebAdStat;
import com.tencent.klevin.ads.widget.web.AdWebView;
import com.tencent.klevin.ads.widget.web.JsEvent;
import com.tencent.klevin.ads.widget.web.JsEventHandler;
import com.tencent.klevin.ads.widget.web.RenderTimeoutListener;
import com.tencent.klevin.ads.widget.web.RenderTimeoutTask;
import com.tencent.klevin.ads.widget.web.WebViewPool;
import com.tencent.klevin.ads.widget.web.bridge.JsCallback;
import com.tencent.klevin.ads.widget.web.handler.AdEventHandler;
import com.tencent.klevin.ads.widget.web.handler.AppInstalledHandler;
import com.tencent.klevin.ads.widget.web.handler.InitHandler;
import com.tencent.klevin.ads.widget.web.handler.PerformanceHandler;
import com.tencent.klevin.ads.widget.web.handler.ReportHandler;
import com.tencent.klevin.ads.widget.web.handler.VideoAdHandler;
import com.tencent.klevin.base.config.SdkConfig;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.report.EventReporter;
import com.tencent.klevin.base.webview.WebConsoleMessage;
import com.tencent.klevin.base.webview.WebViewWrapper;
import com.tencent.klevin.base.webview.interceptor.InterceptorChain;
import com.tencent.klevin.base.webview.listener.WebViewListener;
import com.tencent.klevin.utils.DeviceUtils;
import com.tencent.klevin.utils.DisplayUtils;
import com.tencent.klevin.utils.FileUtils;
import com.tencent.klevin.utils.JsonBuilder;
import com.tencent.klevin.utils.MainThreadRunner;
import com.tencent.klevin.utils.Md5Utils;
import com.tencent.klevin.utils.TaskExecutor;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements several callback interfaces so one object receives JS bridge events (handleEvent),
 * page performance data, render timeouts from its own RenderTimeoutTask, and layout callbacks from
 * the web view wrapper (onLayout).
 */
public class WebAdView implements JsEventHandler, PerformanceHandler.PerformanceListener,
        RenderTimeoutListener, WebAdApi, WebViewWrapper.ViewCallback {

    /**
     * Used for dp/px conversion, screen size, reading the bridge asset and obtaining a web view
     * from the pool.
     */
    private Context context;

    /**
     * The caller's view group; it gets webContainerLayout in the constructor and loses it in
     * destroy().
     */
    private ViewGroup container;

    /**
     * Parent of the web view, added only once rendering succeeds, and of the native video view
     * laid over it with margins; resized through setContainerSize and set to null in destroy().
     */
    private FrameLayout webContainerLayout;

    /**
     * Listener set on the pooled web view in initWebView; it reports page errors and forwards
     * every callback to webViewDelegate.
     */
    private WebViewEventForwarder webViewCallback;

    /**
     * Supplies stat timestamps, request id, position, video info and template type for every
     * report sent from here.
     */
    private AdInfo adInfo;

    // 广告大小(单位为dp)
    private AdSize adSize;

    // 广告宽度(单位为px)
    private int adWidthPx;

    // 广告高度(单位为px)
    private int adHeightPx;

    // 已经显示出去的WebView的宽度
    private int renderedWidth;

    // 是否渲染成功
    private volatile boolean renderSuccess;

    /**
     * Last size sent to setContainerSize and the size listener; updateSize compares against it to
     * skip repeats. Both start at 0.
     */
    private int lastWidth;
    private int lastHeight;
    // html模板内容
    private String template;

    /**
     * Kept as given; setTemplateUrl also starts hashing the file at this path, and the hash goes
     * into templateMd5.
     */
    private String templateUrl;

    // html文件内容 md5
    private String templateMd5;

    // adview 事件监听器
    private RenderTimeoutListener adEventListener;

    // 广告数据加载监听器
    private WebAdApi.AdListener adListener;

    /**
     * Told of each new container size from updateSize, never twice in a row for the same width and
     * height.
     */
    private WebAdApi.SizeChangeListener sizeChangeListener;

    /**
     * Receives forwarded web view callbacks from WebViewEventForwarder when non-null; cleared in
     * destroy().
     */
    private WebViewListener webViewDelegate;

    // 主线程 Handler
    private Handler mainHandler;

    /**
     * Pooled wrapper holding the web view and its JS bridge; null before start() succeeds and
     * after destroy().
     */
    private AdWebView webViewContainer;

    /**
     * Makes destroy() run at most once.
     */
    private volatile boolean destroyed = false;

    /**
     * Set by onLoadFailed; together with renderSuccess it makes a later "ad_ready" event do
     * nothing.
     */
    private volatile boolean loadFailed;
    /**
     * Exists only when the ad has video info; released and set to null on load failure or
     * destroy().
     */
    private VideoAdApi videoView;

    /**
     * Template name derived from the ad's template type; passed as the first argument of every
     * EventReporter call here, and null when adInfo was null at construction.
     */
    private String reportKey;

    /**
     * When false, callJsMeasureHeight and onAdMeasured return at once, so the page's measured
     * height never changes the view size.
     */
    private volatile boolean measureEnabled = true;

    // 用于检测是否一直处于加载中的定时任务
    private RenderTimeoutTask timeoutTask;

    /**
     * Read only by loadHtml; zero or negative means no timeout task is started, so it must be set
     * before loadHtml.
     */
    private long timeoutMillis;

    /**
     * Set once the page has been handed to the web view, so repeated loadHtml calls load it only
     * once.
     */
    private volatile boolean htmlLoaded;

    /**
     * The first valid main-resource measurement adds the video view; later ones only move and
     * resize it.
     */
    private volatile boolean videoAdded = false;

    /**
     * Posted to mainHandler by callJsMeasureHeight. Any throwable from measuring is reported
     * rather than thrown on the main looper. destroy() removes pending posts and sets the field to
     * null.
     */
    private Runnable measureRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                measureHtmlAd();
            } catch (Throwable e) {
                KlevinManager.reportException(e);
            }
        }
    };

    /**
     * Returns an unrounded float so onMainResourceMeasured can round the video size up; e.g. 100.3
     * dp at density 3 gives 300.9, which becomes 301 px.
     */
    private static float dipToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getApplicationContext().getResources().getDisplayMetrics());
    }

    /**
     * Falls back to defaultValue for a null map, an empty key, a missing key, or a key mapped to
     * null; e.g. {"x": null} with key "x" yields the default.
     */
    private static int getIntOrDefault(Map<String, Integer> values, String key, int defaultValue) {
        if (values == null || TextUtils.isEmpty(key) || !values.containsKey(key)) {
            return defaultValue;
        }
        Integer v = values.get(key);
        return v != null ? v : defaultValue;
    }

    /**
     * The layout is added to the container right away: at the ad size converted to pixels when
     * both dp dimensions are positive, otherwise at MATCH_PARENT on both axes. The web view itself
     * is added later, in renderSuccess().
     */
    public WebAdView(Context context, ViewGroup container, AdInfo info, AdSize size, String template) {
        // Bound to the main looper, so measuring posted through it runs on the UI thread whatever
        // thread posts it.
        mainHandler = new Handler(Looper.getMainLooper());
        this.context = context;
        this.container = container;
        this.adInfo = info;
        this.adSize = size;
        this.template = template;
        webContainerLayout = new FrameLayout(this.context);
        if (adSize != null && adSize.getWidth() > 0 && adSize.getHeight() > 0) {
            int width = DisplayUtils.dip2px(context, adSize.getWidth());
            int height = DisplayUtils.dip2px(context, adSize.getHeight());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
            this.container.addView(webContainerLayout, params);
        } else {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            this.container.addView(webContainerLayout, params);
        }
        if (adInfo != null) {
            reportKey = TemplateUtils.getTemplateName(TemplateUtils.getTemplateType(adInfo.getTemplate()));
        }
    }

    /**
     * WebView高度根据已知高度调整
     *
     * @param adHeight 已知的高度(单位为dip)
     */
    private void adjustHeight(float adHeight) {
        // Keeps the dp width of adSize and replaces its height with the page-measured one. The web
        // view and the layout are resized only when the resulting pixel height differs from the
        // web view's current layout height.
        if (webViewContainer == null || webViewContainer.getWebView() == null || adSize == null) {
            return;
        }
        View webView = webViewContainer.getWebView();
        ViewGroup.LayoutParams lp = webView.getLayoutParams();
        if (lp == null) {
            return;
        }
        int origHeight = lp.height;
        ARMLog.d("KLEVINSDK_WebAdView", "adjustViewToAutoHeight adHeight: " + adHeight + ", width: " + adSize.getWidth() + ", height: " + adSize.getHeight());

        // Overwrites adWidthPx/adHeightPx, which the next lines read; the new height is capped at
        // the screen height, and a non-positive width in adSize becomes -1 (MATCH_PARENT).
        calculateAdSizeInPixel(new AdSize(adSize.getWidth(), adHeight));
        if (origHeight != adHeightPx) {
            lp.height = adHeightPx;
            webView.setLayoutParams(lp);
            updateSize(adWidthPx, adHeightPx);
        }
    }

    /**
     * Skips unchanged sizes, so frequent onLayout calls neither reset layout params nor notify the
     * listener again; the first call with a positive size always passes because both fields start
     * at 0.
     */
    private void updateSize(int width, int height) {
        if (width != lastWidth || height != lastHeight) {
            setContainerSize(width, height);
            notifySizeChanged(width, height);
            lastWidth = width;
            lastHeight = height;
        }
    }

    /**
     * 设置 VideoView 显示位置
     *
     * @param left 左边距位置(单位 px)
     * @param top 上边距位置(单位 px)
     * @param viewWidth 宽度(单位 px)
     * @param viewHeight 高度(单位 px)
     */
    private void setVideoViewPosition(int left, int top, int viewWidth, int viewHeight) {
        if (videoView == null) {
            ARMLog.e("KLEVINSDK_WebAdView", "setVideoViewPosition failed, video view is null");
            return;
        }
        ARMLog.d("KLEVINSDK_WebAdView", "setVideoViewPosition left: " + left + ", top: " + top +
                ", width: " + viewWidth + ", height: " + viewHeight);

        View v = videoView.getView();
        FrameLayout.LayoutParams params;
        if (v == null ||
                v.getLayoutParams() == null ||
                !(v.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            // New params are made when the view has none or has another type, because positioning
            // relies on FrameLayout margins inside webContainerLayout.
            params = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        } else {
            params = (FrameLayout.LayoutParams) v.getLayoutParams();
            params.width = viewWidth;
            params.height = viewHeight;
        }
        // Margins place the video at the measured offset from the top-left of webContainerLayout,
        // the FrameLayout holding both views.
        params.leftMargin = left;
        params.topMargin = top;
        v.setLayoutParams(params);
    }

    private void onLoadFailed(int code, String msg) {
        // Set first, so an "ad_ready" that arrives after the failure is ignored by onAdReady.
        loadFailed = true;
        adInfo.getAdStat().getWebAdStat().setLoadEndTime(System.currentTimeMillis());
        if (webViewContainer != null && webViewContainer.getWebView() != null) {
            View webView = webViewContainer.getWebView();
            webView.setVisibility(View.GONE);
        }
        if (timeoutTask != null) {
            // Lets the timeout task know rendering ended, alongside onRenderSuccess in onAdReady.
            timeoutTask.onRenderFailed();
        }
        if (adListener != null) {
            adListener.onAdError(code, msg);
        }
        if (videoView != null) {
            videoView.release();
            videoView = null;
        }
        // The report carries template_md5, which is empty if the background hash from loadTemplate
        // has not landed yet.
        String reportVal = createReportBuilder().toString();
        EventReporter.report(reportKey, adInfo.getRequestId(), "ad_web_error", ErrorCode.AD_WEB_LOAD_FAILED.code,
                ErrorCode.AD_WEB_LOAD_FAILED.message, reportVal, 0, "", "error", adInfo.getPosition(), 0);
    }

    /**
     * The click area defaults to 0 when data is null, lacks "click_area", or holds a value getInt
     * cannot read; the listener is still told of the click in every case.
     */
    private void handleAdClicked(JSONObject data) {
        if (adListener != null) {
            int area = 0;
            if (data != null && data.has("click_area")) {
                try {
                    area = data.getInt("click_area");
                } catch (JSONException e) {
                    ARMLog.e("KLEVINSDK_WebAdView", "onAdClicked get click_area failed, JSONException: " + e.getMessage(), e);
                    e.printStackTrace();
                }
            }
            adListener.onAdClick(area);
        }
    }

    /**
     * The height arrives in dp from the page. Non-positive heights are dropped. Without an ad
     * size, the web view keeps its current pixel width and takes the measured height; with one,
     * adjustHeight does the work.
     */
    private void onAdMeasured(float height) {
        if (height <= 0) {
            return;
        }
        if (!measureEnabled) {
            return;
        }
        ARMLog.d("KLEVINSDK_WebAdView", "onAdMeasured height: " + height + ", adSize: " + adSize);
        if (adSize == null) {
            if (webViewContainer != null && webViewContainer.getWebView() != null && container != null) {
                View webView = webViewContainer.getWebView();
                // h is only compared with the current height; the height applied below is
                // adHeightPx, which may have been capped at the screen height.
                int h = DisplayUtils.dip2px(context.getApplicationContext(), height);

                ViewGroup.LayoutParams lp = webView.getLayoutParams();

                int w = webView.getWidth();
                int originHeight = webView.getHeight();
                ARMLog.d("KLEVINSDK_WebAdView", "onAdMeasured originHeight: " + originHeight + ", newHeight: " + h);
                if (originHeight != h) {
                    // The current pixel width is turned back into dp so calculateAdSizeInPixel can
                    // convert it again; lp.width still takes w directly.
                    calculateAdSizeInPixel(new AdSize(DisplayUtils.px2dip(context.getApplicationContext(), w), height));

                    lp.width = w;
                    lp.height = adHeightPx;

                    ARMLog.d("KLEVINSDK_WebAdView", "onAdMeasured newSize: " + adWidthPx + "x" + adHeightPx);
                    webView.setLayoutParams(lp);
                    updateSize(adWidthPx, adHeightPx);
                }
            }
        } else {
            adjustHeight(height);
        }
    }

    private void notifySizeChanged(int width, int height) {
        if (sizeChangeListener != null) {
            sizeChangeListener.onSizeChanged(width, height);
        }
    }

    /**
     * 根据 AdSize 计算实际尺寸，adWidth, adHeight 将会是实际像素值，最大不能超过屏幕宽高；
     *
     * @param size 广告尺寸（单位dp)
     */
    private void calculateAdSizeInPixel(AdSize size) {
        // A non-positive dp dimension becomes -1, the value of MATCH_PARENT, so renderSuccess's
        // MATCH_PARENT AdSize yields -1 x -1. Positive results are capped at the screen size: if
        // dip2px gives 1200 on a 1080-wide screen, adWidthPx becomes 1080. A -1 is never larger
        // than the screen, so it is kept as it is.
        if (size == null) {
            return;
        }

        if (size.getWidth() <= 0) {
            ARMLog.d("KLEVINSDK_WebAdView", "calculateAdSizeInPixel adsize.width < 0");
        }
        if (size.getHeight() <= 0) {
            ARMLog.d("KLEVINSDK_WebAdView", "calculateAdSizeInPixel adsize.height < 0");
        }

        adWidthPx = size.getWidth() <= 0 ? -1 : DisplayUtils.dip2px(context.getApplicationContext(), size.getWidth());
        adHeightPx = size.getHeight() <= 0 ? -1 : DisplayUtils.dip2px(context.getApplicationContext(), size.getHeight());

        int maxWidth = DeviceUtils.getScreenWidth(context.getApplicationContext());
        int maxHeight = DeviceUtils.getScreenHeight(context.getApplicationContext());
        if (adWidthPx > maxWidth) {
            adWidthPx = maxWidth;
        }

        if (adHeightPx > maxHeight) {
            adHeightPx = maxHeight;
        }
    }

    /**
     * 设置容器尺寸
     */
    private void setContainerSize(int width, int height) {
        // Does nothing after destroy(), when the layout is null; otherwise reuses or creates
        // params and applies the size.
        if (webContainerLayout == null) {
            return;
        }
        ViewGroup.LayoutParams params = webContainerLayout.getLayoutParams();
        if (params != null) {
            params.width = width;
            params.height = height;
        } else {
            params = new ViewGroup.LayoutParams(width, height);
        }
        webContainerLayout.setLayoutParams(params);
    }

    /**
     * Hashes the file at url on TaskExecutor and posts the result to the main thread, so
     * templateMd5 is only written there. If hashing throws, the exception is printed and
     * templateMd5 keeps its previous value.
     */
    private void loadTemplate(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        final String md5 = Md5Utils.getFileMd5(url);
                        MainThreadRunner.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    templateMd5 = md5;
                                } catch (Throwable e) {
                                    KlevinManager.reportException(e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        });
    }

    private boolean initWebView() {
        // 创建用于加载网页的WebView 以把结果通知到原生层
        // 设置拦截器
        InterceptorChain interceptors = new InterceptorChain();
        // The interceptor chain is built before the pool is asked, and is set on the web view only
        // after a web view was obtained.
        interceptors.add(new TemplateInterceptor(adInfo));
        interceptors.add(new AdResourceInterceptor(adInfo));
        interceptors.add(new CommonInterceptor());

        // The init start and end times cover obtaining and configuring the web view; the handlers
        // registered after setInitEndTime are not counted.
        adInfo.getAdStat().getWebAdStat().setInitStartTime(System.currentTimeMillis());
        webViewContainer = WebViewPool.getInstance().obtain(context);
        if (webViewContainer == null) {
            // A null from the pool makes start() return false before any handler or video player
            // is set up.
            return false;
        }
        // Removes whatever handler is registered under that name on the pooled instance before
        // registering this object's own.
        webViewContainer.getJsBridge().unregisterHandler(AdEventHandler.getName());
        webViewContainer.getJsBridge().registerHandler(AdEventHandler.getName(), new AdEventHandler(this));
        webViewContainer.setViewCallback(this);
        webViewCallback = new WebViewEventForwarder();
        webViewContainer.setWebViewListener(webViewCallback);
        webViewContainer.getWebSettings().setSupportZoom(false);
        webViewContainer.setInterceptorChain(interceptors);
        adInfo.getAdStat().getWebAdStat().setInitEndTime(System.currentTimeMillis());
        //注册初始化的 JS 接口方法
        int orientation = context.getResources().getConfiguration().orientation;
        webViewContainer.getJsBridge().registerHandler("klevin_init", new InitHandler(true, true, orientation));
        // 注册事件上报
        webViewContainer.getJsBridge().registerHandler("klevin_report", new ReportHandler(adInfo));
        // 注册性能数据上报
        webViewContainer.getJsBridge().registerHandler("klevin_performance", new PerformanceHandler(adInfo, this));
        // 注册是否安装app
        webViewContainer.getJsBridge().registerHandler("klevin_is_app_installed", new AppInstalledHandler(adInfo));
        webViewContainer.getJsBridge().registerHandler("klevin_is_videoAd", new VideoAdHandler(adInfo));
        return true;
    }

    /**
     * The guard makes duplicate ready events, or a ready after onLoadFailed, do nothing.
     * renderSuccess() must run before callJsMeasureHeight because it sets renderedWidth. With no
     * ad size that width is -1, so no measuring happens until onLayout reports a real width.
     */
    private void onAdReady() {
        if (renderSuccess || loadFailed) {
            return;
        }
        adInfo.getAdStat().getWebAdStat().setLoadEndTime(System.currentTimeMillis());
        renderSuccess = true;
        renderSuccess();
        //renderSuccess 布尔变量为 true 之后再调用这个方法
        callJsMeasureHeight();
        notifyAdLoaded();
        if (timeoutTask != null) {
            timeoutTask.onRenderSuccess();
        }
    }

    private void renderSuccess() {
        // With no ad size, MATCH_PARENT (-1) on both axes passes through calculateAdSizeInPixel
        // unchanged, so the web view fills its layout.
        AdSize size = adSize == null ? new AdSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) : adSize;
        calculateAdSizeInPixel(size);
        ViewGroup.MarginLayoutParams lp = new FrameLayout.LayoutParams(adWidthPx, adHeightPx);
        ARMLog.d("KLEVINSDK_WebAdView", "WebAdView renderSuccess, size: " + adWidthPx + " x " + adHeightPx);
        View webView = webViewContainer.getWebView();
        // The web view joins the layout only here, so nothing of the page is shown before it
        // reports ready.
        webContainerLayout.addView(webView, lp);
        adInfo.getAdStat().getWebAdStat().setRenderSuccessTime(System.currentTimeMillis());
        renderedWidth = adWidthPx;
    }

    /**
     * Only creates and initialises the player with the layout; its view is added to the layout
     * later, in onMainResourceMeasured.
     */
    private void initVideoView() {
        if (!hasVideo()) {
            return;
        }
        if (adInfo.getVideoInfo() != null) {
            videoView = new VideoAdImpl();
            videoView.init(context, adInfo, webContainerLayout);
        }
    }

    private boolean hasVideo() {
        return adInfo != null && adInfo.getVideoInfo() != null;
    }

    /**
     * Callers are onAdReady, setAdSize and onLayout. The measure is posted rather than run inline,
     * so the JS calls happen on the main thread in a later loop turn, and only after rendering
     * succeeded with a known positive width.
     */
    private void callJsMeasureHeight() {
        if (!measureEnabled) {
            return;
        }
        ARMLog.d("KLEVINSDK_WebAdView", "callJsMeasureHeight, renderSuccess: " + renderSuccess + ", width: " + renderedWidth);
        if (renderSuccess && renderedWidth > 0) {
            mainHandler.post(measureRunnable);
        }
    }

    /**
     * Sends one dp width for both JS queries: the dp width of adSize if set, else the web view's
     * measured pixel width converted to dp. Each answer is moved back to the main thread before it
     * touches any view.
     */
    private void measureHtmlAd() {
        if (webViewContainer != null) {
            ARMLog.d("KLEVINSDK_WebAdView", "measureHtmlAd");
            // 测量广告大小
            JSONObject jsonData = new JSONObject();
            if (webViewContainer.getWebView() != null) {
                try {
                    if (adSize != null) {
                        jsonData.put("width", adSize.getWidth());
                    } else {
                        View webView = webViewContainer.getWebView();
                        jsonData.put("width", DisplayUtils.px2dip(context, webView.getMeasuredWidth()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            webViewContainer.getJsBridge().callJs("klevin_measure_ad", jsonData, new JsCallback() {

                @Override
                public void onFailure(String error) {
                    ARMLog.e("KLEVINSDK_WebAdView", "measure ad failed");
                }

                @Override
                public void onSuccess(final JSONObject result) {
                    if (result != null) {
                        // 测量结果是 dp
                        final double height = result.optDouble("height");
                        if (!Double.isNaN(height)) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        onAdMeasured((float) height);
                                    } catch (Throwable e) {
                                        KlevinManager.reportException(e);
                                    }
                                }
                            });
                        } else {
                            ARMLog.e("KLEVINSDK_WebAdView", "measure ad failed, height not a double");
                        }
                    }
                }
            });
            // The main-resource rectangle is only used to lay the native video over the page, so
            // the result is dropped when the ad has no video info.
            webViewContainer.getJsBridge().callJs("klevin_measure_main_resource", jsonData, new JsCallback() {

                @Override
                public void onFailure(String error) {
                    ARMLog.e("KLEVINSDK_WebAdView", "measure ad main resource failed: ");
                }

                @Override
                public void onSuccess(final JSONObject result) {
                    if (result == null) {
                        ARMLog.e("KLEVINSDK_WebAdView", "measure ad main resource failed");
                        return;
                    }
                    if (!hasVideo()) {
                        return;
                    }
                    final double left = result.optDouble("left");
                    final double top = result.optDouble("top");
                    final double width = result.optDouble("width");
                    final double height = result.optDouble("height");

                    // 测量结果是 dp, 任一值不是数字都认为失败，不能创建 VideoPlayer
                    if (!Double.isNaN(left) && !Double.isNaN(top)
                            && !Double.isNaN(width) && !Double.isNaN(height)) {
                        MainThreadRunner.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    onMainResourceMeasured((float) left, (float) top, (float) width, (float) height);
                                } catch (Throwable e) {
                                    KlevinManager.reportException(e);
                                }
                            }
                        });
                    } else {
                        ARMLog.e("KLEVINSDK_WebAdView", "measure main resource failed, left: " + left + ", top: " + top
                                + ", width: " + width + ", height: " + height);
                    }
                }
            });
        }
    }

    /**
     * Order matters: the bridge script is inlined first, then the SDK script tag from SdkConfig,
     * then the ad template, so the bridge exists before any later script runs. An empty template
     * still yields a page holding only the scripts.
     */
    private String buildHtml() {
        StringBuilder sb = new StringBuilder();
        // 加载JS注入文件
        String jsBridge = FileUtils.readAssetFile(context, "klevin/WebViewJavascriptBridge.js");
        if (!TextUtils.isEmpty(jsBridge)) {
            sb.append(String.format("<script>%s</script>\n", jsBridge));
        }

        sb.append("<script src=\"" + SdkConfig.getInstance().getJsSdkUrl() + "\"></script>\n");

        if (!TextUtils.isEmpty(template)) {
            // 加载广告网页
            sb.append(template);
        } else {
            ARMLog.e("KLEVINSDK_WebAdView", "web template is empty");
        }

        return sb.toString();
    }

    private void notifyAdLoaded() {
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    private void notifyAdImpression() {
        if (adListener != null) {
           adListener.onAdShow();
        }
    }

    private void notifyAdClosed() {
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }

    /**
     * Adds template_md5 to the standard ad report fields, as an empty string when no hash is known
     * yet.
     */
    private JsonBuilder createReportBuilder() {
        JsonBuilder builder = AdReportHelper.newReportBuilder(adInfo);
        builder.put("template_md5", templateMd5 == null ? "" : templateMd5);
        return builder;
    }

    @Override
    public void setAdListener(WebAdApi.AdListener listener) {
        adListener = listener;
    }

    @Override
    public void setSizeChangeListener(WebAdApi.SizeChangeListener listener) {
        sizeChangeListener = listener;
    }

    @Override
    public void setEventListener(RenderTimeoutListener listener) {
        adEventListener = listener;
    }

    @Override
    public void setTemplate(String html) {
        template = html;
    }

    /**
     * Does nothing before start() has produced a web view, and leaves htmlLoaded false in that
     * case, so a later call can still load. The timeout task starts after the load call and is
     * ended by onRenderSuccess/onRenderFailed or by cancel in destroy().
     */
    @Override
    public void loadHtml() {
        if (htmlLoaded) {
            return;
        }
        if (webViewContainer != null) {
            webViewContainer.loadDataWithBaseURL("", buildHtml(), "text/html", "UTF-8", null);
            ARMLog.d("KLEVINSDK_WebAdView", "webview load data");
            adInfo.getAdStat().getWebAdStat().setLoadStartTime(System.currentTimeMillis());
            htmlLoaded = true;
            if (timeoutMillis > 0) {
                timeoutTask = new RenderTimeoutTask(this, timeoutMillis);
                timeoutTask.start();
            }
        }
    }

    /**
     * Copies the first-screen and DOM-parse timings into the web stats. -1 marks a missing value,
     * so a value of exactly -1 sent by the page is dropped as well.
     */
    @Override
    public void reportPerformance(Map<String, Integer> values, String matId) {
        if (values == null) {
            return;
        }
        WebAdStat stat = null;
        if (adInfo != null && adInfo.getAdStat() != null) {
            stat = adInfo.getAdStat().getWebAdStat();
        }
        int firstScreenLoad = getIntOrDefault(values, "h5_klevin_firstScreenTiming", -1);
        if (firstScreenLoad != -1 && stat != null) {
            stat.setFirstScreenTime(firstScreenLoad);
        }

        int domLoad = getIntOrDefault(values, "h5_klevin_domParse", -1);
        if (domLoad != -1 && stat != null) {
            stat.setDomParseTime(domLoad);
        }
    }

    /**
     * Disabling stops both the posting of measurements and the use of any result that is already
     * on its way.
     */
    public void setMeasureEnabled(boolean measure) {
        measureEnabled = measure;
    }

    /**
     * Takes dp values from the page and acts only on a non-negative offset and a positive size.
     * Offsets go through dip2px; sizes are rounded up from the float conversion so the video
     * covers at least the measured area. The first time, the player view is built, added with
     * margins and started; later calls only reposition it.
     */
    void onMainResourceMeasured(float left, float top, float width, float height) {
        if (!hasVideo()) {
            return;
        }
        if (videoView == null) {
            ARMLog.e("KLEVINSDK_WebAdView", "onMainResourceMeasured video player is null");
            return;
        }
        ARMLog.d("KLEVINSDK_WebAdView", "onMainResourceMeasured left: " + left + ", top: " + top + ", width: " + width + ", height: " + height);
        if (left >= 0 && top >= 0 && width > 0 && height > 0) {
            int videoLeft = DisplayUtils.dip2px(context, left);
            int videoTop = DisplayUtils.dip2px(context, top);
            int videoWidth = (int) Math.ceil(dipToPx(context, width));
            int videoHeight = (int) Math.ceil(dipToPx(context, height));

            if (!videoAdded) {
                videoView.buildVideoView(videoLeft, videoTop, videoWidth, videoHeight);
                View view = videoView.getView();
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        videoWidth, videoHeight);
                params.topMargin = videoTop;
                params.leftMargin = videoLeft;
                webContainerLayout.addView(view, params);
                // Set before togglePlay so a following measurement takes the reposition path
                // instead of adding the view again.
                videoAdded = true;
                videoView.togglePlay();
            } else {
                setVideoViewPosition(videoLeft, videoTop, videoWidth, videoHeight);
            }
        }
    }


    /**
     * Must be called before loadHtml, which is the only place it is read.
     */
    @Override
    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Called by the RenderTimeoutTask created in loadHtml; the event listener is told first, then
     * a timeout error is reported with the template hash.
     */
    @Override
    public void onRenderTimeout(long loadTime, long pageLoad, long firstScreenLoad, int errorCode, String errorMsg) {
        if (adEventListener != null) {
            adEventListener.onRenderTimeout(loadTime, pageLoad, firstScreenLoad, errorCode, errorMsg);
        }
        String reportVal = createReportBuilder().toString();
        EventReporter.report(reportKey, adInfo.getRequestId(), "ad_web_error", ErrorCode.AD_WEB_RENDER_TIMEOUT.code,
                ErrorCode.AD_WEB_RENDER_TIMEOUT.message, reportVal, 0, "", "error", adInfo.getPosition(), 0);
    }

    /**
     * Compares by reference, so an equal but distinct AdSize is still applied. A null size leaves
     * the pixel fields as they were, yet sets adSize to null, which moves onAdMeasured to its
     * branch that keeps the web view's width. The page is then asked to measure again.
     */
    @Override
    public void setAdSize(AdSize size) {
        ARMLog.d("KLEVINSDK_WebAdView", "setAdSize: " + size + ", mAdSize: " + adSize);
        if (size == adSize) {
            return;
        }
        adSize = size;
        //新的 Size 的宽高，单位是 dp
        calculateAdSizeInPixel(size);
        View view = getWebView();
        if (view != null) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = adWidthPx;
                layoutParams.height = adHeightPx;
            } else {
                layoutParams = new ViewGroup.LayoutParams(adWidthPx, adHeightPx);
            }
            view.setLayoutParams(layoutParams);
        }
        callJsMeasureHeight();
    }

    /**
     * Returns true for the five event names it handles and false for any other. The click handler
     * reads the event's own data, not the data argument.
     */
    @Override
    public boolean handleEvent(JsEvent event, JSONObject data) {
        String eventName = event.getName();
        switch (eventName) {
            case "ad_ready":
                onAdReady();
                break;
            case "ad_load_failed":
                onLoadFailed(ErrorCode.AD_WEB_LOAD_FAILED.code, ErrorCode.AD_WEB_LOAD_FAILED.message);
                break;
            case "ad_clicked":
                handleAdClicked(event.getData());
                break;
            case "ad_impression":
                notifyAdImpression();
                break;
            case "ad_close":
                notifyAdClosed();
                break;
            default:
                ARMLog.d("KLEVINSDK_WebAdView", "unknown events: " + event.getName());
                return false;
        }
        return true;
    }
    /**
     * Order: detach the layout from the container and empty it, drop pending main-thread posts so
     * queued measuring cannot run, then unhook this object's callbacks and bridge handlers before
     * returning the web view to the pool, so the reused instance no longer calls back here.
     */
    @Override
    public void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        if (container != null && webContainerLayout != null) {
            container.removeView(webContainerLayout);
        }

        if (webContainerLayout != null) {
            webContainerLayout.removeAllViews();
            webContainerLayout = null;
        }

        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = null;
        }
        measureRunnable = null;

        if (webViewContainer != null) {
            webViewContainer.setViewCallback(null);
            webViewContainer.setWebViewListener(null);
            webViewContainer.getJsBridge().unregisterHandler(AdEventHandler.getName());
            webViewContainer.getJsBridge().clear();
            // After recycling, the reference is dropped, so getWebView and getWebViewContainer
            // return null from here on.
            WebViewPool.getInstance().recycle(webViewContainer);
            webViewContainer = null;
        }
        if (videoView != null) {
            videoView.release();
            videoView = null;
        }
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        webViewCallback = null;
        webViewDelegate = null;
    }

    /**
     * The hash is computed in the background and reaches reports only after the main thread
     * applies it.
     */
    @Override
    public void setTemplateUrl(String url) {
        templateUrl = url;
        loadTemplate(url);
    }

    /**
     * Null before start() succeeds and after destroy().
     */
    @Override
    public View getWebView() {
        if (webViewContainer == null) {
            return null;
        }
        return webViewContainer.getWebView();
    }

    @Override
    public VideoAdApi getVideoView() {
        return videoView;
    }

    /**
     * Does nothing for ads without video info or once the player has been released by a load
     * failure or destroy().
     */
    @Override
    public void jumpToDetailPage() {
        if (!hasVideo()) {
            return;
        }
        // VideoView销毁后为 null
        if (videoView == null || videoView.getView() == null) {
            ARMLog.i("KLEVINSDK_WebAdView", "jumpToAdDetailPage failed, video view is null");
            return;
        }
        videoView.openDetail();
    }

    /**
     * Must come before loadHtml, which needs the web view this creates; returns false when the
     * pool yields none, and in that case no video player is made.
     */
    public boolean start() {
        boolean success = initWebView();
        if (!success) {
            return false;
        }
        if (hasVideo()) {
            initVideoView();
        }
        return true;
    }

    /**
     * Called by the web view wrapper after layout. A change in measured width, including the first
     * real width after the -1 stored for MATCH_PARENT, triggers a new height measurement. The
     * current pixel size is pushed to the layout only when both dimensions are positive.
     */
    @Override
    public void onLayout() {
        if (webViewContainer == null || webViewContainer.getWebView() == null) {
            return;
        }
        View webView = webViewContainer.getWebView();
        int measuredWidth = webView.getMeasuredWidth();
        ARMLog.d("KLEVINSDK_WebAdView", "onLayout, getMeasuredWidth = " + measuredWidth
                + ", getMeasuredHeight = " + webView.getMeasuredHeight()
                + ", webview width: " + renderedWidth);
        ARMLog.d("KLEVINSDK_WebAdView", "onLayout, getWidth = " + webView.getWidth() + ", getHeight = " + webView.getHeight());
        if (measuredWidth != renderedWidth) {
            renderedWidth = measuredWidth;
            callJsMeasureHeight();
        }
        if (adWidthPx > 0 && adHeightPx > 0) {
            updateSize(adWidthPx, adHeightPx);
        }
    }

    public AdWebView getWebViewContainer() {
        return webViewContainer;
    }

    /**
     * Reports console errors that WebErrorFilter lets through, and load errors, with the template
     * hash; then passes every callback on to webViewDelegate when one is set.
     */
    private class WebViewEventForwarder implements WebViewListener {

        @Override
        public void onCloseWindow() {
            if (webViewDelegate != null) {
                webViewDelegate.onCloseWindow();
            }
        }

        @Override
        public void onConsoleMessage(WebConsoleMessage info) {
            // Only filtered messages are reported, but every message is still forwarded to the
            // delegate below.
            if (WebErrorFilter.shouldReport(info)) {
                if (adInfo != null) {
                    ARMLog.e("KLEVINSDK_WebAdView", "web error: message: " + info.getMessage()
                            + ", sourceId: " + info.getSourceId() + ", line: " + info.getLineNumber());
                    String reportVal = createReportBuilder().put("log_level", info.getLevel().name())
                            .put("message", info.getMessage())
                            .put("source_id", info.getSourceId())
                            .put("line_number", info.getLineNumber())
                            .toString();
                    EventReporter.report(reportKey, adInfo.getRequestId(),
                            "ad_web_error", ErrorCode.AD_WEBVIEW_REPORT_ERROR.code,
                            ErrorCode.AD_WEBVIEW_REPORT_ERROR.message, reportVal, 0, "", "error",
                            adInfo.getPosition(), 0);
                }
            }

            if (webViewDelegate != null) {
                webViewDelegate.onConsoleMessage(info);
            }
        }

        @Override
        public void onProgressChanged(int progress) {
            if (webViewDelegate != null) {
                webViewDelegate.onProgressChanged(progress);
            }
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> callback, Intent fileChooserParams) {
            if (webViewDelegate != null) {
                webViewDelegate.openFileChooser(callback, fileChooserParams);
            }
        }

        @Override
        public boolean onShowFileChooser(ValueCallback<Uri[]> callback, Intent fileChooserParams) {
            if (webViewDelegate != null) {
                return webViewDelegate.onShowFileChooser(callback, fileChooserParams);
            }
            // Without a delegate the chooser request is answered with false.
            return false;
        }

        @Override
        public void onReceivedTitle(String title) {
            if (webViewDelegate != null) {
                webViewDelegate.onReceivedTitle(title);
            }
        }

        @Override
        public void onPageFinished(String url) {
            if (webViewDelegate != null) {
                webViewDelegate.onPageFinished(url);
            }
        }

        @Override
        public void onPageStarted(String url, Bitmap favicon) {
            if (webViewDelegate != null) {
                webViewDelegate.onPageStarted(url, favicon);
            }
        }

        @Override
        public void onReceivedError(int errorCode, String description, String failingUrl) {
            // Reports the web view's own error code and description as the event's code and
            // message, instead of an ErrorCode constant; a null failing URL is sent as an empty
            // string.
            if (adInfo != null) {
                ARMLog.e("KLEVINSDK_WebAdView", "webview receive error: " + errorCode + ", msg: " + description);
                String missUrl = failingUrl == null ? "" : failingUrl;
                String reportVal = createReportBuilder().put("failing_url", missUrl)
                        .put("error", errorCode).put("description", description).toString();
                EventReporter.report(reportKey, adInfo.getRequestId(), "ad_web_error",
                        errorCode, description, reportVal, 0,
                        "", "error", adInfo.getPosition(), 0);
            }
            if (webViewDelegate != null) {
                webViewDelegate.onReceivedError(errorCode, description, failingUrl);
            }
        }

        @Override
        public void onRenderProcessGone(String reason) {
            if (webViewDelegate != null) {
                webViewDelegate.onRenderProcessGone(reason);
            }
        }
    }
}
