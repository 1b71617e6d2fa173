package com.lanrinex.tyusbsdk.pulse.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrinex.tyusbsdk.pulse.LanrinexManager;
import com.lanrinex.tyusbsdk.pulse.net.HttpUtil;
import com.lanrinex.tyusbsdk.pulse.net.TokenOverDueHttpImpl;
import com.lanrinex.tyusbsdk.pulse.util.AppManager;
import com.lanrinex.tyusbsdk.pulse.util.DialogTipUtil;
import com.lanrinex.tyusbsdk.pulse.util.LogUtil;
import com.lanrinex.tyusbsdk.pulse.util.OnClickNoDoubleListener;
import com.lanrinex.tyusbsdk.pulse.util.ProgressDialogUtil;
import com.lanrinex.tyusbsdk.pulse.util.ToastUtil;
import com.lanrinex.zhimai.R;

/**
 * Shows the web report for one measurement. Leaving this screen, by the back key or the back icon,
 * always goes through getCombinedReportDesc rather than a plain finish.
 */
public class SuccessActivity extends BaseActivity {

    private String measureId = "";
    private String url = "https://report-host.example/";
    private String singleUrl = "https://report-host.example/report.html#/single";


    ImageView mIvBack1;
    TextView mTvTitle;
    ProgressBar mProgress;
    WebView mWeb;


    @Override
    protected int initLayoutResId() {
        return R.layout.activity_success;
    }

    @SuppressLint({"ClickableViewAccessibility", "CheckResult"})
    @Override
    protected void init() {
        mIvBack1 = (ImageView) findViewById(R.id.iv_back);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mWeb = (WebView) findViewById(R.id.web);
        // The settings, the clients and the "android" bridge are set up before loadUrl below, so
        // they already apply to the first page.
        setupWebView();
        // getStringExtra returns null when the extra is absent. The URL then carries the text
        // "mid=null", for example report.html#/?mid=null&access_session=...
        measureId = getIntent().getStringExtra("measureId");
        mIvBack1.setOnClickListener(new OnClickNoDoubleListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getCombinedReportDesc(measureId);
            }
        });
        //make destination url
        url += "report.html#/?mid=" + measureId + "&access_session=" + HttpUtil.AuthorizationValue + "&appId=" + LanrinexManager.getInstance().getAppId();
        Log.d("SuccessActivity", "mid:" + measureId);
        mWeb.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never closes the screen directly. Only the
        // callbacks of getCombinedReportDesc finish it.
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
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setLoadWithOverviewMode(true);
        // This replaces the whole user agent string rather than appending to it, so the page sees
        // only "LanrinexMai".
        settings.setUserAgentString("LanrinexMai");
        mWeb.setVerticalScrollBarEnabled(false);
        mWeb.setHorizontalScrollBarEnabled(false);
    }


    /**
     * call backend api to fetch the combined pulse description, then deliver the result
     */
    public void getCombinedReportDesc(String combiledId) {
        // Each call, including every retry from the error dialog, starts a new request.
        HttpUtil.getInstance().getPulseTotalDesc(combiledId, new TokenOverDueHttpImpl<String>() {
            @Override
            public void overdue() {
            }

            @Override
            public void showError(String res) {
                // On failure the user chooses. Skip clears the measure data, notifies the skip
                // listener and closes only this screen. Retry repeats the request with the same
                // id.
                DialogTipUtil.showSelectDialog(SuccessActivity.this, getString(R.string.dialog_tip_tip), getString(R.string.measure_skip_tip_1), R.string.measure_skip, R.string.dialog_tip_retry, new DialogTipUtil.OptionClickCallback_I() {
                    @Override
                    public void leftClick() {
                        //clear Measure Data
                        LanrinexManager.getInstance().clearMeasure();
                        //notify skip listener
                        if (LanrinexManager.getInstance().getSkipInterface() != null) {
                            LanrinexManager.getInstance().getSkipInterface().onSkip();
                        }
                        //close currentActivity
                        finish();
                    }

                    @Override
                    public void rightClick() {
                        getCombinedReportDesc(combiledId);
                    }
                });
            }

            @Override
            public void showResponse(String reportDesc) {
                // The result is delivered before the empty check, so onResult runs even when the
                // pulse result is empty. In that case the empty check only adds a log and a toast.
                LanrinexManager.getInstance().onResult(LanrinexManager.getInstance().getPulseResult(), measureId, "");
                if (TextUtils.isEmpty(LanrinexManager.getInstance().getPulseResult())) {
                    LogUtil.w("SuccessActivity", "pulse result null");
                    ToastUtil.show(SuccessActivity.this, "pulse result null");
                } else {
                    LogUtil.w("SuccessActivity", LanrinexManager.getInstance().getPulseResult());
                }
                // This closes every activity tracked by AppManager, not just this one.
                AppManager.getAppManager().finishAllActivity();
            }
        });
    }

    private void setWebClient() {
        mWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                //set title in toolbar not webPage
                mTvTitle.setText(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (mProgress != null) {
                    mProgress.setProgress(newProgress);
                }
            }
        });
        mWeb.setWebViewClient(new WebViewClient() {
            // Every navigation is loaded in this same WebView. Returning true tells the WebView
            // the app has handled it.
            public boolean shouldOverrideUrlLoading(WebView view, String s) {
                view.loadUrl(s);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (mProgress != null) {
                    mProgress.setVisibility(View.VISIBLE);
                }
                // The loading dialog opens on each page start. It is closed by whichever comes
                // first of onPageFinished, onReceivedError or the page calling loadFinished.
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

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
                // Any certificate error cancels the load instead of proceeding.
                sslErrorHandler.cancel();
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                ProgressDialogUtil.close();
            }

        });
    }

    private void addJsInterface() {
        // Page scripts reach WebAppInterface as window.android. Only methods marked
        // @JavascriptInterface are callable.
        mWeb.addJavascriptInterface(new WebAppInterface(), "android");
    }

    class WebAppInterface {

        @JavascriptInterface
        public void loadFinished() {
            LogUtil.w("SuccessActivity", "loadFinished");
            ProgressDialogUtil.close();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWeb != null) {
            // After destroy the WebView must not be used again.
            mWeb.destroy();
        }
        if (mProgress != null) {
            mProgress = null;
        }
    }
}
