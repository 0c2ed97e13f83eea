/*
 * Builds a bottom sheet with the recipient dialog's name, the gift's base price and a Continue
 * button, and that button is the only path to AuctionSendSheet. openSend passes this sheet's
 * dismiss to that sheet as its close-parent callback. SendGiftSheet.send runs it once
 * BackgroundStarGiftSender accepts the gift, so both sheets close; a refused send leaves both
 * open. Both flags are passed as false, so the send sheet keeps the sender's name visible and
 * charges no upgrade stars.
 */
package org.telegram.ui.Gifts;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Offers one gift for a dialog with its price in stars; Continue opens the send sheet for it, and
 * this sheet closes once the gift has been handed over for sending. The send sheet it opens is
 * the nested AuctionSendSheet.
 */
public class AuctionJoinSheet extends BottomSheet {
    private final TL_stars.StarGift gift;
    private final long dialogId;

    public AuctionJoinSheet(Context context, int currentAccount, TL_stars.StarGift gift, long dialogId) {
        super(context, false);
        // currentAccount is a field inherited from BottomSheet, stored here because openSend reads
        // it after construction.
        this.currentAccount = currentAccount;
        this.gift = gift;
        this.dialogId = dialogId;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(AndroidUtilities.dp(21), 0, AndroidUtilities.dp(21), AndroidUtilities.dp(8));
        TextView title = new TextView(context);
        title.setText(DialogObject.getName(currentAccount, dialogId));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setTypeface(AndroidUtilities.bold());
        title.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider));
        content.addView(title, LayoutHelper.createLinear(-1, -2, 0, 8, 0, 4));
        TextView price = new TextView(context);
        // Shows gift.stars alone, or 0 without a gift. For a gift of 250 stars this reads 250 ★,
        // the same figure the send sheet's button shows, since its upgrade is off here.
        price.setText((gift == null ? 0 : gift.stars) + " ★");
        price.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        price.setTextColor(Theme.getColor(Theme.key_dialogTextGray, resourcesProvider));
        content.addView(price, LayoutHelper.createLinear(-1, -2, 0, 0, 0, 8));
        TextView next = new TextView(context);
        next.setText(LocaleController.getString(R.string.Continue));
        next.setGravity(Gravity.CENTER);
        next.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        next.setTypeface(AndroidUtilities.bold());
        next.setTextColor(Theme.getColor(Theme.key_featuredStickers_buttonText));
        next.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(8), Theme.getColor(Theme.key_featuredStickers_addButton), Theme.getColor(Theme.key_featuredStickers_addButtonPressed)));
        // With no gift the button is disabled, so openSend is not reached from it with a null
        // gift.
        next.setEnabled(gift != null);
        next.setOnClickListener(v -> openSend(context));
        content.addView(next, LayoutHelper.createLinear(-1, 48, 0, 8, 0, 0));
        setCustomView(content);
    }

    private void openSend(Context context) {
        // The two false arguments become hideName and upgrade in SendGiftSheet. this::dismiss runs
        // there only after a successful send, following the send sheet's own dismiss.
        new AuctionSendSheet(this, context, currentAccount, gift, dialogId, this::dismiss, false, false).show();
    }

    /**
     * SendGiftSheet subclass created by AuctionJoinSheet; it keeps the enclosing sheet and
     * passes every constructor argument through unchanged.
     */
    static class AuctionSendSheet extends SendGiftSheet {
        final AuctionJoinSheet sheet;

        AuctionSendSheet(final AuctionJoinSheet sheet, final Context context, final int currentAccount, final TL_stars.StarGift gift, final long dialogId, final Runnable closeParentSheet, final boolean firstFlag, final boolean secondFlag) {
            super(context, currentAccount, gift, dialogId, closeParentSheet, firstFlag, secondFlag);
            this.sheet = sheet;
        }
    }
}
