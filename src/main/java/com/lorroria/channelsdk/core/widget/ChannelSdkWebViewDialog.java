/*
 * Full-screen dialog that shows a titled web page with back and close controls. showUrl stores the
 * title and URL before calling show; on the first show the views do not exist yet, so onCreate
 * builds them and loads the stored values. Later calls find webView set and update the title and
 * page directly. The back control steps back through the page history and closes the dialog once
 * there is nothing left to go back to.
 */
package com.lorroria.channelsdk.core.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorroria.channelsdk.core.R;

public class ChannelSdkWebViewDialog extends Dialog {
    private String title;
    private String url;
    private TextView tvTitle;
    private WebView webView;

    public ChannelSdkWebViewDialog(Context context) {
        super(context, R.style.ChannelSdkTransDialogStyle);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Dialog runs onCreate on the first show only; showUrl sets a later page itself.
        super.onCreate(savedInstanceState);
        // Clearing the decor padding and using MATCH_PARENT for both sides makes the dialog fill
        // the screen, and the transparent decor lets the layout supply the visible background.
        final Window window = getWindow();
        if (window != null) {
            window.getDecorView().setPadding(0, 0, 0, 0);
            final WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
            window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
        }

        setContentView(R.layout.channel_sdk_webview_dialog);
        // This must come before the WebView setup below, because webView stays null until initView
        // finds it.
        initView();

        webView.setWebChromeClient(new WebChromeClient());
        // A plain WebViewClient makes links load inside this WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);

        // title and url were set by showUrl before show triggered this onCreate.
        tvTitle.setText(title);
        webView.loadUrl(url);
    }

    private void initView() {
        tvTitle = findViewById(R.id.tvTitle);
        final View viewBack = findViewById(R.id.viewBack);
        final View viewClose = findViewById(R.id.viewClose);
        webView = findViewById(R.id.wv);

        viewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        viewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // Reusing the close listener means pressing back on the first page dismisses
                    // the dialog.
                    viewClose.callOnClick();
                }
            }
        });
    }

    public void showUrl(@NonNull String title, @NonNull String url) {
        this.title = title;
        this.url = url;
        // A null webView means onCreate has not run yet; show below triggers it, and onCreate
        // reads the fields set above.
        if (webView != null) {
            tvTitle.setText(title);
            webView.loadUrl(url);
        }
        show();
    }
}
