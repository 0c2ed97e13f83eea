/*
 * Shows the account's stars from StarsController and redraws on each starBalanceUpdated
 * notification. onFragmentCreate registers the observer and forces a fresh balance request, and
 * onFragmentDestroy unregisters it. render() clears the list and rebuilds every row from the
 * controller's current getters. The rows are the balance, an optional error line, the history (a
 * placeholder or one row per transaction) and a terms row when StarsLinks gives a terms link.
 */
package org.telegram.ui.Stars;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.owpengram.StarsLinks;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.HeaderCell;
import org.telegram.ui.Cells.TextDetailCell;
import org.telegram.ui.Cells.TextInfoPrivacyCell;
import org.telegram.ui.Cells.TextSettingsCell;
import org.telegram.ui.Components.LayoutHelper;

/**
 * The account's stars: the balance (a tap asks the server again), why it could not be loaded, the
 * history of stars spent and received, and the stars terms of the account's server.
 */
public class StarsIntroActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {
    /**
     * Set in createView; render() does nothing while it is null.
     */
    private LinearLayout box;

    public StarsIntroActivity(int account) {
        // This account selects the controller, the notifications and the app config used below.
        setCurrentAccount(account);
    }

    @Override
    public boolean onFragmentCreate() {
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.starBalanceUpdated);
        // invalidateBalance bumps the balance generation, so a reply to an older request is
        // dropped and asked again instead of shown.
        StarsController.getInstance(currentAccount).invalidateBalance();
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        // Removes the same observer added in onFragmentCreate.
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.starBalanceUpdated);
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString(R.string.TgBalanceTitle));
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) finishFragment();
            }
        });
        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(box);
        fragmentView = scroll;
        // The first render shows whatever is cached; a later notification redraws with loaded
        // data.
        render();
        return scroll;
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // starBalanceUpdated is the only notification registered, and it covers both failures and
        // successes.
        if (id == NotificationCenter.starBalanceUpdated) render();
    }

    private void render() {
        Context context = getParentActivity();
        // getParentActivity is null once the fragment is detached, so no rows are built then.
        if (box == null || context == null) return;
        // Every render rebuilds the list from scratch, so no stale rows remain.
        box.removeAllViews();
        StarsController stars = StarsController.getInstance(currentAccount);
        long balance = stars.getBalance();
        TextSettingsCell balanceCell = new TextSettingsCell(context);
        balanceCell.setTextAndValue(LocaleController.getString(R.string.TgBalanceTitle),
                balance >= 0 ? balance + " ★" : LocaleController.getString(R.string.Loading), false);
        balanceCell.setBackground(Theme.getSelectorDrawable(true));
        balanceCell.setOnClickListener(v -> stars.invalidateBalance());
        add(balanceCell);
        String error = stars.getBalanceError();
        // The server's raw error text goes through StarsLinks.paymentError before it is shown.
        if (error != null) info(context, StarsLinks.paymentError(error));

        HeaderCell header = new HeaderCell(context);
        header.setText(LocaleController.getString(R.string.GiftSendHistory));
        add(header);
        ArrayList<TL_stars.TL_starsTransaction> history = stars.getTransactions();
        if (history == null) {
            // A failed load leaves the history null. Showing NoResult then avoids a loading text
            // that would never end.
            info(context, LocaleController.getString(error != null ? R.string.NoResult : R.string.Loading));
        } else if (history.isEmpty()) {
            info(context, LocaleController.getString(R.string.NoResult));
        } else {
            for (int i = 0; i < history.size(); i++) {
                TL_stars.TL_starsTransaction transaction = history.get(i);
                // A transaction with no peer gets an empty name, and its row then shows the amount
                // alone.
                String name = transaction.peer == null ? "" : DialogObject.getName(currentAccount, DialogObject.getPeerDialogId(transaction.peer));
                // Only positive amounts get a plus sign: 50 reads "+50 ★", -20 reads "-20 ★" and 0
                // reads "0 ★".
                String amount = (transaction.amount > 0 ? "+" : "") + transaction.amount + " ★";
                TextDetailCell cell = new TextDetailCell(context);
                // Every row but the last draws a divider.
                cell.setTextAndValue(name.isEmpty() ? amount : name + "  " + amount, LocaleController.formatDateChat(transaction.date), i < history.size() - 1);
                cell.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
                add(cell);
            }
        }

        // The configured link, or null when the app config lacks it, goes through
        // StarsLinks.termsUrl; the row appears only when that returns non-null.
        String terms = StarsLinks.termsUrl(currentAccount, getMessagesController().getAppConfig().optString("stars_terms_url", null));
        if (terms != null) {
            TextSettingsCell termsCell = new TextSettingsCell(context);
            termsCell.setText(LocaleController.getString(R.string.TgBalanceTerms), false);
            termsCell.setBackground(Theme.getSelectorDrawable(true));
            // The link is read from the app config again at tap time.
            termsCell.setOnClickListener(v -> StarsLinks.openTerms(context, currentAccount, getMessagesController().getAppConfig().optString("stars_terms_url", null)));
            add(termsCell);
        }
    }

    private void info(Context context, String text) {
        TextInfoPrivacyCell cell = new TextInfoPrivacyCell(context);
        cell.setText(text);
        add(cell);
    }

    private void add(View view) {
        box.addView(view, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
