/*
 * Loads a web page whose title and URL come from the launching intent. As a BaseActivity it has
 * the back-arrow toolbar, login-state handling and push hook. start puts both extras on the
 * intent, and onCreate reads them and loads the URL into the layout's WebView.
 */
package co.welnevo.nelson.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import co.welnevo.nelson.R;

public class WebViewActivity extends BaseActivity {
    private static final String ARG_TITLE = "arg.title";
    private static final String ARG_URL = "arg.url";

    private String url;
    private String title;

    public static void start(Activity context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(ARG_TITLE, title);
        intent.putExtra(ARG_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // setupToolbar runs before the intent check, so the layout must contain R.id.toolbar.
        Toolbar toolbar = setupToolbar();

        if (getIntent() == null) {
            finish();
        } else {
            title = getIntent().getStringExtra(ARG_TITLE);
            url = getIntent().getStringExtra(ARG_URL);

            if (title != null) {
                toolbar.setTitle(title);
            }

            WebView webView = (WebView) findViewById(R.id.webview);

            // A missing URL or WebView leaves the page blank instead of failing.
            if (url != null && webView != null) {
                webView.loadUrl(url);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The up arrow finishes the activity, the same result as the toolbar arrow's back press.
        case android.R.id.home:
            finish();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
