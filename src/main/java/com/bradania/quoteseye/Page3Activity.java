package com.bradania.quoteseye;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class Page3Activity extends Activity {

    private QuotesEyeApp app;
    private LinearLayout backButton;
    private LinearLayout reloadButton;
    private LinearLayout forwardButton;
    private WebView webView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_page3);

        app = (QuotesEyeApp) getApplicationContext();

        webView = findViewById(R.id.web_view);
        webView.getSettings().setBuiltInZoomControls(true);

        webView.loadUrl("http://www.gpydt.com/myext/stock_today_phone.php");

        webView.setWebViewClient(new WebViewClient() {

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
            }
        });


        backButton = findViewById(R.id.p3_layout1);
        reloadButton = findViewById(R.id.p3_layout3);
        forwardButton = findViewById(R.id.p3_layou2);
        setupButtons();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On the start page, Back goes to the app's notification handling. On any other page,
            // or before the first page commits, it moves back in the WebView history instead. Back
            // is consumed either way.
            if ("http://www.gpydt.com/myext/stock_today_phone.php".equals(webView.getUrl()))
                app.handleNotificationAction(event.getKeyCode());
            else
                webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void onResume() {
        super.onResume();
        // Reloads the current page each time the tab returns to the foreground.
        webView.reload();
    }

    private void setupButtons() {
        backButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                highlightLayout(event, backButton);
                // Each button acts only on release (ACTION_UP). Returning true consumes the touch
                // so the highlight swap in highlightLayout sees both press and release.
                if (event.getAction() == MotionEvent.ACTION_UP)
                    webView.goBack();
                return true;
            }
        });
        forwardButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                highlightLayout(event, forwardButton);
                if (event.getAction() == MotionEvent.ACTION_UP)
                    webView.goForward();
                return true;
            }
        });
        reloadButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                highlightLayout(event, reloadButton);
                if (event.getAction() == MotionEvent.ACTION_UP)
                    webView.reload();
                return true;
            }
        });
    }

    /**
     * A press (ACTION_DOWN) and a release (ACTION_UP) each swap the background. Other actions leave it as
     * it is.
     */
    public void highlightLayout(MotionEvent event,
                                LinearLayout layout) {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            layout.setBackgroundResource(R.drawable.multy_image_normal);
        else if (event.getAction() == MotionEvent.ACTION_UP)
            layout.setBackgroundResource(R.drawable.multy_image_default);
    }
}
