/*
 * Builds one ActionBarLayout as the whole content view and pushes screens onto it. On creation and
 * on each new intent, handleIntent maps the intent's action or extras to a screen, and present
 * puts firstScreen beneath that screen while the stack is still empty. firstScreen picks main tabs
 * for a signed-in slot, moving the selection if needed, or MaxRestoreActivity. The static instance
 * lets other code reach the top screen. Lifecycle, back, result and permission callbacks are
 * passed to the layout or its top screen.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.ClientAdvertiserChannel;
import org.telegram.messenger.ExternalShareIntent;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.nearby.NearbyPartyNotifications;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.messenger.nearby.NearbySettings;
import org.telegram.messenger.proxy.ProxyLinks;
import org.telegram.owpengram.TgRuBootstrap;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AlertsCreator;

import java.util.ArrayList;

/**
 * The launcher: hosts the stack of screens, routes the intents that open the app and keeps the
 * paused state the rest of the app reads.
 */
public class LaunchActivity extends Activity {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to the activity being
     * destroyed, so an older activity going away after a newer one was created leaves the newer
     * one in place.
     */
    public static LaunchActivity instance;
    private ActionBarLayout actionBarLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ApplicationLoader.postInitApplication();
        AndroidUtilities.checkDisplaySize(this);
        super.onCreate(savedInstanceState);
        instance = this;
        actionBarLayout = new ActionBarLayout(this);
        setContentView(actionBarLayout);
        // Each branch of handleIntent that pushes a screen first puts firstScreen on an empty
        // stack, so the check below adds firstScreen only when the intent pushed nothing, as on a
        // plain launch or OPEN_CHAT with dialogId 0.
        handleIntent(getIntent());
        if (actionBarLayout.getFragmentStack().isEmpty()) actionBarLayout.presentFragment(firstScreen());
    }

    /**
     * The main tabs when some slot is signed in, moving the selection off a slot that is not;
     * otherwise the start screen that leads to the server choice.
     */
    private BaseFragment firstScreen() {
        if (UserConfig.getInstance(UserConfig.selectedAccount).isClientActivated()) return new MainTabsActivity(false);
        // Example: selected slot 1 is signed out and slot 0 is signed in, so the loop makes slot 0
        // the selection, calls saveConfig on slot 0 as switchToAccount does, and returns main
        // tabs; the lowest signed-in slot wins.
        for (int a = 0; a < UserConfig.MAX_ACCOUNT_COUNT; a++) {
            if (UserConfig.getInstance(a).isClientActivated()) {
                UserConfig.selectedAccount = a;
                UserConfig.getInstance(0).saveConfig(false);
                return new MainTabsActivity(false);
            }
        }
        return new MaxRestoreActivity();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that created
        // the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Opens the screen an intent asks for: the nearby screens that notifications open, a chat of
     * a message notification, the screen of a link, or the chat picker for a share; a plain launch
     * keeps the current stack.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        ExternalShareIntent.normalizeTaskRelaunch(intent);
        String action = intent.getAction();
        // At most one branch runs, tried in order. The inbox and nearby branches also match on
        // their boolean extras whatever the action. So an OPEN_CHAT or share intent carrying
        // open_nearby opens the nearby screen instead.
        if ("org.tg.android.NEARBY_CALL".equals(action)) {
            String call = intent.getStringExtra("nearby_call");
            if (call != null) present(new NearbyDirectCallActivity(call, intent.getBooleanExtra("nearby_call_accept", false), UserConfig.selectedAccount));
        } else if ("org.tg.android.NEARBY_PARTY".equals(action)) {
            String party = intent.getStringExtra("nearby_party");
            if (party != null) present(new NearbyPartiesActivity(party, NearbyPartyNotifications.consumeDecision(this, intent, party)));
        } else if ("org.tg.android.OPEN_NEARBY_PRIVATE".equals(action)) {
            String peer = intent.getStringExtra("nearby_peer");
            if (peer != null) present(new NearbyPrivateActivity(peer));
        } else if ("org.tg.android.OPEN_NEARBY_INBOX".equals(action) || intent.getBooleanExtra("open_nearby_inbox", false)) {
            present(new NearbyPeopleActivity(2));
        } else if ("org.tg.android.OPEN_NEARBY".equals(action) || intent.getBooleanExtra("open_nearby", false)) {
            present(new NearbyMeshActivity());
            String find = intent.getStringExtra("nearby_find");
            // present has just made the stack non-empty, so the find screen is pushed directly,
            // above the mesh screen.
            if (find != null) actionBarLayout.presentFragment(new NearbyFindActivity(find));
        } else if ("org.telegram.messenger.OPEN_CHAT".equals(action)) {
            // The slot defaults to the selected one. A zero dialogId, or a slot that is not signed
            // in, ends handling with nothing opened.
            int account = intent.getIntExtra("currentAccount", UserConfig.selectedAccount);
            long dialog = intent.getLongExtra("dialogId", 0);
            if (dialog == 0 || !UserConfig.getInstance(account).isClientActivated()) return;
            Bundle args = new Bundle();
            // Positive ids go in as user_id and negative ones are negated into chat_id, so -1234
            // becomes chat_id 1234.
            if (dialog > 0) args.putLong("user_id", dialog);
            else args.putLong("chat_id", -dialog);
            ChatActivity chat = new ChatActivity(args);
            // The chat opens under the intent's slot without changing UserConfig.selectedAccount.
            chat.setCurrentAccount(account);
            present(chat);
        } else if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            openLink(intent.getData());
        } else if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            share(intent);
        }
    }

    /**
     * A share from another app: its text (EXTRA_TEXT) and files (EXTRA_STREAM, else ClipData) go
     * to the chat picked in the forward picker; a share with neither opens nothing.
     */
    private void share(Intent intent) {
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        ArrayList<Uri> streams = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) streams.addAll(list);
        } else if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            streams.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        // ClipData is read only when the extras gave no streams and no text. Each item adds its
        // Uri, or else its text, and a later text replaces an earlier one. So a clip of two URIs
        // and one text yields two streams and that text.
        ClipData clip = streams.isEmpty() && text == null ? intent.getClipData() : null;
        for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
            if (clip.getItemAt(i).getUri() != null) streams.add(clip.getItemAt(i).getUri());
            else if (clip.getItemAt(i).getText() != null) text = clip.getItemAt(i).getText();
        }
        String message = text == null ? "" : text.toString().trim();
        if (message.isEmpty() && streams.isEmpty()) return;
        // The picker needs a screen to open from.
        if (actionBarLayout.getFragmentStack().isEmpty()) actionBarLayout.presentFragment(firstScreen());
        ForwardingMessages.pick(getLastFragment(), (picker, target, monoForumPeer) -> {
            // Targets with max or peer set get an error, and the picker stays open.
            if (target.max != null || target.peer != null) {
                ForwardingMessages.error(picker, R.string.ForwardRecipientUnavailable);
                return;
            }
            // The confirmation count is one per file plus one for non-empty text, so three files
            // and a caption count as 4. The stars it returns go on every send below.
            ForwardingMessages.confirm(picker, target, () -> AlertsCreator.ensurePaidMessageConfirmation(target.account, target.id, streams.size() + (message.isEmpty() ? 0 : 1), stars -> {
                if (!message.isEmpty()) {
                    SendMessagesHelper.SendMessageParams params = SendMessagesHelper.SendMessageParams.of(message, target.id, null, null, null, true, null, null, null, true, 0, 0, null, false);
                    params.payStars = stars;
                    SendMessagesHelper.getInstance(target.account).sendMessage(params);
                }
                for (Uri uri : streams) {
                    String type = getContentResolver().getType(uri);
                    if (type == null) type = intent.getType();
                    SendMessagesHelper.prepareSendingPhoto(AccountInstance.getInstance(target.account), null, null, uri, target.id, null, null, null, null, null, null, null, 0, null, null, true, 0, 0, 0,
                            type == null || !type.startsWith("image/"), null, null, 0L, stars, 0, null);
                }
                ForwardingMessages.closePicker(picker);
            }));
        });
    }

    /** A proxy settings link opens the proxy list; a site link to a client ads campaign opens its channel. */
    private void openLink(Uri uri) {
        // Site links need two or more path segments: client-ads, then 1 to 19 digits with no
        // leading zero. So /client-ads/42 opens channel 42, while /client-ads/042, /client-ads/ad
        // and any other link do nothing.
        if (ProxyLinks.isSettings(uri.toString())) {
            present(new ProxyListActivity());
        } else if (TgRuBootstrap.isWebsiteUrl(uri) && uri.getPathSegments().size() >= 2 && "client-ads".equals(uri.getPathSegments().get(0))
                && uri.getPathSegments().get(1).matches("[1-9][0-9]{0,18}")) {
            if (actionBarLayout.getFragmentStack().isEmpty()) actionBarLayout.presentFragment(firstScreen());
            ClientAdvertiserChannel.open(getLastFragment(), uri.getPathSegments().get(1), false);
        }
    }

    /** Puts a screen on top, over the first screen when the app is just starting. */
    private void present(BaseFragment fragment) {
        // This keeps firstScreen beneath the pushed screen when the stack starts out empty.
        if (actionBarLayout.getFragmentStack().isEmpty()) actionBarLayout.presentFragment(firstScreen());
        actionBarLayout.presentFragment(fragment);
    }

    public ActionBarLayout getActionBarLayout() {
        return actionBarLayout;
    }

    public static BaseFragment getLastFragment() {
        return instance == null ? null : instance.actionBarLayout.getLastFragment();
    }

    /**
     * The top screen when it can show a dialog or a bulletin: its activity is alive.
     */
    public static BaseFragment getSafeLastFragment() {
        BaseFragment fragment = getLastFragment();
        if (fragment == null || fragment.getParentActivity() == null || fragment.getParentActivity().isFinishing()) return null;
        return fragment;
    }

    /**
     * Makes account the selected one and opens its main tabs; removeAll drops the screens below.
     */
    public void switchToAccount(int account, boolean removeAll) {
        UserConfig.selectedAccount = account;
        UserConfig.getInstance(0).saveConfig(false);
        // The stack is copied before the new tabs are presented, so the removal loop covers only
        // the earlier screens and the new tabs remain.
        ArrayList<BaseFragment> previous = new ArrayList<>(actionBarLayout.getFragmentStack());
        actionBarLayout.presentFragment(new MainTabsActivity(false));
        if (removeAll) for (BaseFragment fragment : previous) actionBarLayout.removeFragmentFromStack(fragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationLoader.mainInterfacePaused = false;
        actionBarLayout.onResume();
        // The nearby mesh follows the app in front once the user agreed to it.
        if (NearbySettings.consent()) NearbySession.get().foreground(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationLoader.mainInterfacePaused = true;
        actionBarLayout.onPause();
        if (NearbySettings.consent()) NearbySession.get().foreground(false);
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The layout handles back first; only when it reports nothing handled does the Activity
        // default run, which finishes the activity.
        if (!actionBarLayout.onBackPressed()) super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AndroidUtilities.checkDisplaySize(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BaseFragment fragment = actionBarLayout.getLastFragment();
        // Results reach only the top screen, not a lower screen that may have started the request.
        if (fragment != null) fragment.onActivityResultFragment(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BaseFragment fragment = actionBarLayout.getLastFragment();
        if (fragment != null) fragment.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
    }
}
