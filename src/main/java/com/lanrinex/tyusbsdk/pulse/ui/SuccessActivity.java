/*
 * Shows a measurement report page in a WebView and hands the outcome to LanrinexManager when the
 * user leaves. init wires the views and configures the WebView first, then loads either the
 * pulseUrl extra or a URL built from measureId. The header back icon and the system back key both
 * go through getCombinedReportDesc, which delivers a cached result at once or fetches the combined
 * report first, then closes every activity through AppManager. A progress bar and a loading dialog
 * cover each page load, and page-finished, error or JavaScript callbacks clear them.
 */
package com.lanrinex.tyusbsdk.pulse.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrinex.tyusbsdk.pulse.ProxyManager;
import com.lanrinex.tyusbsdk.pulse.LanrinexManager;
import com.lanrinex.tyusbsdk.pulse.net.HttpUtil;
import com.lanrinex.tyusbsdk.pulse.net.TokenOverDueHttpImpl;
import com.lanrinex.tyusbsdk.pulse.util.AppManager;
import com.lanrinex.tyusbsdk.pulse.util.DialogTipUtil;
import com.lanrinex.tyusbsdk.pulse.util.LogUtil;
import com.lanrinex.tyusbsdk.pulse.util.OnClickNoDoubleListener;
import com.lanrinex.tyusbsdk.pulse.util.ProgressDialogUtil;
import com.lanrinex.zhimai.R;

/**
 * @desc 成功页面
 */
public class SuccessActivity extends BaseActivity {
    ImageView mIvBack;
    TextView mTvTitle;
    ProgressBar mProgress;
    WebView mWeb;

    /**
     * Set from the intent in init and becomes null if the extra is absent; it is the id sent to
     * the report request and to onResult.
     */
    private String measureId = "";
    private String url = "";
    private String singleUrl = "https://hybrid.vendor.example/report.html#/single";

    /**
     * 获取layout
     *
     * @return
     */
    @Override
    protected int initLayoutResId() {
        return R.layout.activity_success;
    }


    @SuppressLint({"ClickableViewAccessibility", "CheckResult"})
    @Override
    protected void init() {

        mIvBack = findViewById(R.id.iv_back);
        mTvTitle = findViewById(R.id.tv_title);
        mProgress = findViewById(R.id.progress);
        mWeb = findViewById(R.id.web);

        // Settings, clients and the JavaScript bridge must be in place before loadUrl below, or
        // the first load would run without them.
        setupWebView();

        measureId = getIntent().getStringExtra("measureId");
        String pulseUrl = getIntent().getStringExtra("pulseUrl");
        // A non-empty pulseUrl extra wins; a missing or empty one falls back to the URL
        // LanrinexManager builds from measureId.
        if (TextUtils.isEmpty(pulseUrl)) {
            url = LanrinexManager.getInstance().getUrl(measureId);
        } else {
            url = pulseUrl;
        }

        mIvBack.setOnClickListener(new OnClickNoDoubleListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getCombinedReportDesc(measureId);
            }
        });

        mWeb.loadUrl(url);
    }


    /**
     * Does not call super, so back never simply finishes the page; it waits for the result to be
     * delivered or skipped.
     */
    @Override
    public void onBackPressed() {
        getCombinedReportDesc(measureId);
    }

    private void setupWebView() {
        setWebViewSettings();
        setWebClient();
        addJsInterface();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebViewSettings() {
        WebSettings settings = mWeb.getSettings();
        // JavaScript is needed for the page's android.loadFinished call; wide viewport with
        // overview mode zooms the page out to fit the screen width.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setLoadWithOverviewMode(true);
        // Replaces the whole default user agent with this fixed string.
        settings.setUserAgentString("LanrinexMai");
        //隐藏滚动条
        mWeb.setVerticalScrollBarEnabled(false);
        mWeb.setHorizontalScrollBarEnabled(false);
    }


    /**
     * A cached result counts only when both the pulse result and the report are non-empty;
     * otherwise the report for combinedId is fetched and its body becomes the report. Either
     * success path finishes all activities, and onResult is always keyed by the measureId field,
     * not by combinedId.
     */
    public void getCombinedReportDesc(String combinedId) {
        String pr = LanrinexManager.getInstance().getPulseResult();
        String data = LanrinexManager.getInstance().getPulseReport();
        // 如果有值，就直接返回
        if (!TextUtils.isEmpty(pr) && !TextUtils.isEmpty(data)) {
            LanrinexManager.getInstance().onResult(pr, measureId, data);
            AppManager.getAppManager().finishAllActivity();
            return;
        }

        // 查询描述
        HttpUtil.getInstance().getCombinedReport(combinedId, new TokenOverDueHttpImpl<String>() {
            @Override
            public void overdue() {

            }

            @Override
            public void showError(String msg) {
                // Skip clears the stored measurement, reports onSkip and finishes only this
                // activity; retry runs this method again, which rechecks the cache before
                // requesting.
                DialogTipUtil.showSelectDialog(SuccessActivity.this,
                        getString(R.string.dialog_tip_tip),
                        getString(R.string.measure_skip_tip_1),
                        R.string.measure_skip, R.string.dialog_tip_retry,
                        new DialogTipUtil.OptionClickCallback_I() {
                            @Override
                            public void leftClick() {
                                LanrinexManager.getInstance().clearMeasure();
                                LanrinexManager.getInstance().onSkip();
                                finish();
                            }

                            @Override
                            public void rightClick() {
                                getCombinedReportDesc(combinedId);
                            }
                        });
            }

            @Override
            public void showResponse(String data) {
                // The pulse result is re-read here and may be empty; only the report comes from
                // the response.
                LanrinexManager.getInstance().onResult(LanrinexManager.getInstance().getPulseResult(), measureId,
                        data);
                AppManager.getAppManager().finishAllActivity();
            }
        });

    }


    private void setWebClient() {
        mWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                mTvTitle.setText(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // mProgress is nulled in onDestroy, so late callbacks skip the update.
                if (mProgress != null) {
                    mProgress.setProgress(newProgress);
                }
            }
        });


        mWeb.setWebViewClient(new WebViewClient() {
            // Every navigation, whatever its host or scheme, is reloaded in this same WebView;
            // returning true cancels the original load.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (mProgress != null) {
                    mProgress.setVisibility(View.VISIBLE);
                }
                // Closed again by onPageFinished, onReceivedError or the page's loadFinished call.
                ProgressDialogUtil.show(SuccessActivity.this, getString(R.string.loading));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mProgress != null) {
                    mProgress.setVisibility(View.GONE);
                }
                ProgressDialogUtil.close();
            }

            // 默认处理会取消加载
            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                ProgressDialogUtil.close();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // ProxyManager answers first; a null response falls through to the WebView's own
                // network load. This runs off the main thread.
                WebResourceResponse response = ProxyManager.getInstance().interceptWebViewRequest(request);
                if (response != null) {
                    return response;
                } else {
                    return super.shouldInterceptRequest(view, request);
                }
            }
        });
    }

    private void addJsInterface() {
        // Exposed to page scripts as window.android.
        mWeb.addJavascriptInterface(new WebAppInterface(), "android");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWeb != null) {
            mWeb.destroy();
        }
        if (mProgress != null) {
            mProgress = null;
        }
    }


    class WebAppInterface {
        @JavascriptInterface
        public void loadFinished() {
            LogUtil.w("SuccessActivity", "loadFinished");
            ProgressDialogUtil.close();
        }
    }
}
