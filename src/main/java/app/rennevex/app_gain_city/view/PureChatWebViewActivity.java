/*
 * Shows a chat widget page in a full-screen web view with JavaScript, DOM storage and database
 * storage enabled. A progress bar is shown before loading and at each page start, and it is hidden
 * when a page finishes or an SSL error stops it. Navigation stays on the chat host, and links to
 * other hosts are not loaded.
 */
package app.rennevex.app_gain_city.view;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.rennevex.app_gain_city.R;

public class PureChatWebViewActivity extends AppCompatActivity {

    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pure_chat_web_view);
        WebView webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        setProgressVisibility(View.VISIBLE);
        webView.setWebViewClient(new PureChatWebViewClient());
        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // An explicit database path is set only below KitKat; later versions manage that
            // location themselves.
            webViewSettings.setDatabasePath("/data/data/" + webView.getContext().getPackageName() + "/databases/");
        }
        webView.requestFocus(View.FOCUS_DOWN);
        webView.loadUrl("https://app.purechat.com/w/<PURECHAT_WIDGET_ID>");
    }

    private void setProgressVisibility(int visibility) {
        // Guards against a layout without the progress bar id, in which case findViewById returned
        // null.
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }

    private class PureChatWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            setProgressVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setProgressVisibility(View.GONE);
        }

        // only pages on the chat host are loaded inside the web view
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the web view from loading the URL, and nothing else here opens
            // it, so links leaving app.purechat.com are ignored; the host match is exact, so
            // subdomains count as other hosts.
            return !"app.purechat.com".equals(Uri.parse(url).getHost());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            setProgressVisibility(View.GONE);
            // Cancelling refuses the page that has the certificate error, and the bar is hidden
            // first so it does not stay visible over the refused load.
            handler.cancel();
        }
    }
}
