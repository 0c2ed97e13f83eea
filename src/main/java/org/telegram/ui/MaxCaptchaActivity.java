package org.telegram.ui;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.UUID;

import org.json.JSONObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.max.MaxCaptcha;
import org.telegram.messenger.max.MaxErrors;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

public final class MaxCaptchaActivity extends BaseFragment {
    /**
     * On success this gets the token and a null error; on failure it gets an empty token and an
     * error code.
     */
    public interface Result { void complete(String token, String error); }
    private final String link;
    private final Result callback;
    private WebView web;
    private WebMessagePort[] ports;
    /**
     * completed makes the callback one-shot; channelSent keeps the port from being posted again if
     * the page reloads.
     */
    private boolean completed, channelSent;

    public MaxCaptchaActivity(String link, Result callback) {
        this.link = link;
        this.callback = callback;
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString(R.string.MaxCaptchaTitle));
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) finishFragment();
            }
        });
        if (!MaxCaptcha.allowed(link)) {
            // A disallowed link fails at once, but createView still has to return a view, so an
            // empty placeholder is used.
            finish("", "captcha_origin");
            return fragmentView = new View(context);
        }
        web = new WebView(context);
        fragmentView = web;
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                // Returning true consumes console messages, so page logging is dropped.
                return true;
            }
        });
        web.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        // The same nonce goes into the generated page and is sent as the data of the channel
        // message.
        String nonce = UUID.randomUUID().toString();
        // ports[0] stays in the app to receive replies; ports[1] is handed to the page in
        // onPageFinished.
        ports = web.createWebMessageChannel();
        ports[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort port, WebMessage message) {
                if (completed) return;
                try {
                    String data = message.getData();
                    // A missing payload, or one over 20,000 chars, is thrown here and reported as
                    // captcha_failed by the catch below before any JSON parsing.
                    if (data == null || data.length() > 20_000) throw new IllegalArgumentException();
                    JSONObject json = new JSONObject(data);
                    String token = json.optString("token");
                    // An empty token, or one over 16,384 chars, counts as failure. The page's
                    // error string is passed through MaxErrors.safe, and captcha_failed is used
                    // when the page gives none.
                    if (token.isEmpty() || token.length() > 16_384) finish("", MaxErrors.safe(json.optString("error", "captcha_failed")));
                    else finish(token, null);
                } catch (Exception e) {
                    finish("", "captcha_failed");
                }
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true blocks the load. Every main-frame navigation is blocked so the
                // generated page stays in place, and subframes load only if MaxCaptcha.allowed
                // accepts their URL.
                return request.isForMainFrame() || !MaxCaptcha.allowed(request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only a page on host web.max.ru, the host of the base URL used for the loaded
                // data, receives the port, and only the first time.
                if (completed || channelSent || !"web.max.ru".equals(Uri.parse(url).getHost())) return;
                channelSent = true;
                WebMessage message = new WebMessage(nonce, new WebMessagePort[]{ports[1]});
                view.postWebMessage(message, Uri.parse("https://web.max.ru"));
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A failure in the main frame, or in a resource from the captcha link's host,
                // fails the captcha; errors in other subresources are ignored.
                if (request.isForMainFrame() || request.getUrl().getHost() != null && request.getUrl().getHost().equals(Uri.parse(link).getHost())) finish("", "captcha_failed");
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                finish("", "captcha_failed");
                // Returning true reports the renderer crash as handled, so the app is not
                // terminated with it, and finish has already closed the screen.
                return true;
            }
        });
        web.loadDataWithBaseURL(
                "https://web.max.ru/",
                MaxCaptcha.page(
                        link,
                        nonce,
                        Theme.isCurrentThemeDark(),
                        LocaleController.getInstance().getCurrentLocale().getLanguage()
                ),
                "text/html",
                "UTF-8",
                null
        );
        return fragmentView;
    }

    private void finish(String token, String error) {
        if (completed) return;
        completed = true;
        callback.complete(token, error);
        // The screen is closed only if it is still attached to an activity and not already
        // finishing.
        if (getParentActivity() != null && !isFinished) finishFragment();
    }

    @Override
    public void onFragmentDestroy() {
        // Closing before a result arrives reports captcha_cancelled, so the caller always gets an
        // answer.
        if (!completed) {
            completed = true;
            callback.complete("", "captcha_cancelled");
        }
        if (ports != null) {
            // Close failures are swallowed per port, so one failing port does not stop the rest of
            // the cleanup.
            for (WebMessagePort port : ports) try {
                port.close();
            } catch (Exception ignored) {
            }
        }
        if (web != null) {
            web.stopLoading();
            // A plain client replaces the handlers above before destroy, so teardown events no
            // longer reach finish or postWebMessage.
            web.setWebViewClient(new WebViewClient());
            web.destroy();
            web = null;
        }
        super.onFragmentDestroy();
    }
}
