/*
 * Web view that shows a thin horizontal progress bar across its top while pages load. The bar is a
 * child of the web view placed with absolute layout params, and the chrome client set in the
 * constructor drives its value and visibility.
 */
package com.torbelio.voice.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.solvifen.audiowow.R;

public class SabineWebView extends WebView {
    private ProgressBar progressBar;

    public SabineWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new ProgressBar(context, null,
                android.R.attr.progressBarStyleHorizontal);
        AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                5, 0, 0);
        progressBar.setLayoutParams(layoutParams);
        progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.layer_list_web_progress_bar));
        addView(progressBar);
        // If setWebChromeClient replaces this client elsewhere, the bar stops updating.
        setWebChromeClient(new ProgressChromeClient());
        WebSettings webSettings = getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);    // 显示放大缩小 controler
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) progressBar.getLayoutParams();
        // Children of the web view scroll with the page, so the bar moves to the scroll offset to
        // stay at the top of the visible area.
        layoutParams.x = l;
        layoutParams.y = t;
        progressBar.setLayoutParams(layoutParams);
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // 100 hides the bar. Any lower value shows it again if it is hidden, so the next page
            // load brings it back.
            if (newProgress == 100) {
                progressBar.setVisibility(GONE);
            } else {
                if (progressBar.getVisibility() == GONE) {
                    progressBar.setVisibility(VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    }
}
