/*
 * Hosts a MAX mini app in a WebView that is locked to the origin of its starting URL, and answers
 * the page's bridge calls. The constructor rejects URLs that fail MaxBotButtons.webAppUrl and
 * records the scheme-plus-authority origin. createView builds the WebView, installs the Bridge
 * under the name WebViewHandler and loads the URL. Bridge events run on the UI thread and either
 * set the backButton and confirmClose flags, which back() and close() read later, or reply through
 * respond(). Navigations and bridge calls from any other origin are refused, and onFragmentDestroy
 * detaches the bridge and clears the WebView so that late events stop.
 */
package org.telegram.ui;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.browser.Browser;
import org.telegram.messenger.max.MaxBotButtons;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RadialProgressView;

public final class MaxWebAppActivity extends BaseFragment {

    private final class Bridge {
        @JavascriptInterface
        public void postEvent(final String type, final String data) {
            AndroidUtilities.runOnUIThread(() -> {
                // The page's current URL is checked again at delivery time, so a page that has
                // moved to another origin, or a fragment that is already finished or destroyed,
                // gets no effect.
                if (isFinished || web == null || !sameOrigin(web.getUrl())) {
                    return;
                }
                try {
                    // A null payload is treated as an empty object. Malformed JSON or a failing
                    // put throws and is dropped by the empty catch, and unknown event types do
                    // nothing.
                    final JSONObject event = new JSONObject(data == null ? "{}" : data);
                    if ("WebAppClose".equals(type)) {
                        close();
                    } else if ("WebAppSetupBackButton".equals(type)) {
                        // optBoolean yields false when the key is missing, so an event without
                        // isVisible turns the web app's back button off and back() falls through
                        // to history.
                        backButton = event.optBoolean("isVisible");
                    } else if ("WebAppSetupClosingBehavior".equals(type)) {
                        confirmClose = event.optBoolean("needConfirmation");
                    } else if ("WebAppOpenLink".equals(type) || "WebAppOpenMaxLink".equals(type)) {
                        final String link = event.optString("url");
                        // A link is opened outside the WebView only when it passes the same check
                        // as the launch URL; any other link is dropped without notice.
                        if (MaxBotButtons.webAppUrl(link)) {
                            Browser.openUrl(getContext(), link);
                        }
                    } else if ("WebAppGetViewportSize".equals(type)) {
                        // Sizes are reported as strings in density-independent pixels: a view 1080
                        // pixels wide at density 2.625 gives 1080 / 2.625 = 411.4, truncated to
                        // "411".
                        respond(event, new JSONObject()
                                .put("width", Integer.toString((int) (web.getWidth() / AndroidUtilities.density)))
                                .put("height", Integer.toString((int) (web.getHeight() / AndroidUtilities.density))));
                    } else if ("WebAppGetLaunchContext".equals(type)) {
                        respond(event, new JSONObject().put("entryPoint", "default"));
                    }
                } catch (Exception ignored) {
                }
            });
        }
    }

    private final String account;
    private final String title;
    private final String url;
    private final String origin;
    private WebView web;
    private RadialProgressView progress;
    private boolean backButton;
    private boolean confirmClose;

    public MaxWebAppActivity(final String account, final String url, final String title) {
        if (!MaxBotButtons.webAppUrl(url)) {
            throw new IllegalArgumentException("Invalid MAX mini-app URL");
        }
        this.account = account;
        this.url = url;
        this.title = title;
        final Uri target = Uri.parse(url);
        // The origin is scheme plus authority, so the host, the port and any user info must all
        // match; a page on the same host with another port is treated as foreign.
        origin = target.getScheme() + "://" + target.getAuthority();
    }

    @Override
    public View createView(final Context context) {
        actionBar.setTitle(title);
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(final int id) {
                if (id == -1) {
                    back();
                }
            }
        });
        final FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        fragmentView = root;

        web = new WebView(context);
        final WebSettings settings = web.getSettings();
        // JavaScript and DOM storage are enabled for the bridge and the page's own state, while
        // file access, content access and mixed content stay off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.addJavascriptInterface(new Bridge(), "WebViewHandler");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                final String next = request.getUrl().toString();
                // Returning false lets the WebView load same-origin navigations itself; every
                // other URL is cancelled by returning true.
                if (sameOrigin(next)) {
                    return false;
                }
                // Only top-level navigations to URLs that pass webAppUrl are handed to the
                // external browser; iframe navigations and all other URLs are simply blocked.
                if (request.isForMainFrame() && MaxBotButtons.webAppUrl(next)) {
                    Browser.openUrl(getContext(), next);
                }
                return true;
            }

            @Override
            public void onPageFinished(final WebView view, final String page) {
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(
                    final WebView view, final WebResourceRequest request, final WebResourceError error
            ) {
                // Subresource failures are ignored; only a failed main document hides the spinner
                // and shows the network error.
                if (request.isForMainFrame()) {
                    progress.setVisibility(View.GONE);
                    MaxUi.error(MaxWebAppActivity.this, "network");
                }
            }
        });
        root.addView(web, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        progress = new RadialProgressView(context);
        root.addView(progress, LayoutHelper.createFrame(40, 40, Gravity.CENTER));
        web.loadUrl(url);
        return root;
    }

    /**
     * Both conditions must hold: the URL passes webAppUrl, and its origin string equals the one
     * captured in the constructor. A value that cannot be parsed falls into the catch and counts
     * as foreign.
     */
    private boolean sameOrigin(final String value) {
        try {
            final Uri target = Uri.parse(value);
            return MaxBotButtons.webAppUrl(value) && origin.equals(
                    target.getScheme() + "://" + target.getAuthority()
            );
        } catch (Exception ignored) {
            return false;
        }
    }

    private void respond(final JSONObject event, final JSONObject data) throws JSONException {
        // Events without a requestId expect no reply, so nothing is sent.
        if (!event.has("requestId")) {
            return;
        }
        // put adds requestId into the same data object and returns it, for example
        // {"entryPoint":"default","requestId":7}. quote turns that JSON text into a JavaScript
        // string literal, so sendEvent receives a string, and the script does nothing when
        // window.WebApp is absent.
        final JSONObject response = data.put("requestId", event.get("requestId"));
        web.evaluateJavascript(
                "window.WebApp&&window.WebApp.sendEvent('WebAppResponse'," + JSONObject.quote(response.toString()) + ")",
                null
        );
    }

    /**
     * Back is resolved in this order: the web app's own back button when the page has enabled it,
     * then WebView history, then closing the screen.
     */
    private void back() {
        if (backButton) {
            web.evaluateJavascript(
                    "window.WebApp&&window.WebApp.sendEvent('WebAppBackButtonPressed','{}')",
                    null
            );
        } else if (web.canGoBack()) {
            web.goBack();
        } else {
            close();
        }
    }

    /**
     * The screen closes at once unless the page asked for confirmation. In that case
     * finishFragment runs only from the dialog's Close button, and Cancel leaves the screen open.
     */
    private void close() {
        if (!confirmClose) {
            finishFragment();
            return;
        }
        showDialog(
                new AlertDialog.Builder(getParentActivity())
                        .setTitle(title)
                        .setMessage(LocaleController.getString(R.string.BotWebViewChangesMayNotBeSaved))
                        .setPositiveButton(LocaleController.getString(R.string.Close), (dialog, which) -> finishFragment())
                        .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                        .create()
        );
    }

    @Override
    public boolean onBackPressed(final boolean fromAction) {
        // Only back presses flagged fromAction run the same back() chain as the toolbar arrow;
        // false is returned in both cases.
        if (fromAction) {
            back();
        }
        // The WebView and its bridge are torn down only in onFragmentDestroy.
        return false;
    }

    @Override
    public void onFragmentDestroy() {
        if (web != null) {
            // The interface is removed and the WebView destroyed before web is cleared. After
            // that, the null check in postEvent makes any bridge event still queued return without
            // effect.
            web.removeJavascriptInterface("WebViewHandler");
            web.stopLoading();
            web.destroy();
            web = null;
        }
        super.onFragmentDestroy();
    }
}
