package au.jallemex.app.activity.profile;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.R;
import au.jallemex.app.activity.BaseActivity;

import com.asksira.webviewsuite.WebViewSuite;

public class GoogleCalendarActivity extends BaseActivity {
    Toolbar myToolbar;
    ImageView iv_close;
    ViewGroup ll_progress;
    WebViewSuite webViewSuite;
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_calendar);
        webViewSuite = findViewById(R.id.webViewSuite);
        myToolbar = findViewById(R.id.my_toolbar);
        ll_progress = findViewById(R.id.ll_progress);
        iv_close = findViewById(R.id.iv_close);

        setSupportActionBar(myToolbar);

        // Null when the launching intent does not supply the "url" extra.
        url = getIntent().getStringExtra("url");
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleCalendarActivity.this.finish();
            }
        });
        loadWebViewWithCustomLink(url);

    }

    private void loadWebViewWithCustomLink(String url) {
        webViewSuite.startLoading(url);
        webViewSuite.customizeClient(new WebViewSuite.WebViewSuiteCallback() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("ssssssssssssssssss", "onPageStarted: " + url);
                // Checked when a load starts, so the screen closes before that page renders; for
                // example, a redirect to ".../done?status=Sync_successful" finishes the activity
                // at once.
                if (url.contains("Sync_successful")) {
                    GoogleCalendarActivity.this.finish();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every link itself instead of handing it to
                // another app.
                return false;
            }
        });

        //Adjust the WebView settings
        webViewSuite.interfereWebViewSetup(new WebViewSuite.WebViewSetupInterference() {
            @Override
            public void interfereWebViewSetup(WebView webView) {

                WebSettings webSettings = webView.getSettings();
                //Enable Mixed Content
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                //Allow content:// URLs
                webSettings.setAllowContentAccess(true);
                //Enable Javascript
                webSettings.setJavaScriptEnabled(true);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // goBackIfPossible returns true when it went back one page; only otherwise does the
        // activity finish.
        if (webViewSuite.goBackIfPossible()) return;
        else this.finish();
    }

}
