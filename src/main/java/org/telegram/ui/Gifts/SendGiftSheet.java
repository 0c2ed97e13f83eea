package org.telegram.ui.Gifts;

import android.content.Context;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Stars.BackgroundStarGiftSender;

/**
 * Sends one gift to a dialog: shows the recipient and the price in stars, takes an optional
 * message, and hands the gift to {@link BackgroundStarGiftSender}, which pays for it in the
 * background. hideName hides the sender from the recipient's profile; upgrade pays the gift's
 * upgrade stars as well. After a send the sheet and the sheet it came from close.
 */
public class SendGiftSheet extends BottomSheet {
    private final TL_stars.StarGift gift;
    private final long dialogId;
    private final Runnable closeParentSheet;
    private final boolean hideName, upgrade;
    private final EditTextBoldCursor message;

    public SendGiftSheet(Context context, int currentAccount, TL_stars.StarGift gift, long dialogId, Runnable closeParentSheet, boolean hideName, boolean upgrade) {
        super(context, false);
        this.currentAccount = currentAccount;
        this.gift = gift;
        this.dialogId = dialogId;
        this.closeParentSheet = closeParentSheet;
        this.hideName = hideName;
        this.upgrade = upgrade && gift != null && gift.upgrade_stars > 0;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(AndroidUtilities.dp(21), 0, AndroidUtilities.dp(21), AndroidUtilities.dp(8));
        TextView title = new TextView(context);
        title.setText(DialogObject.getName(currentAccount, dialogId));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setTypeface(AndroidUtilities.bold());
        title.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider));
        content.addView(title, LayoutHelper.createLinear(-1, -2, 0, 8, 0, 8));
        message = new EditTextBoldCursor(context);
        message.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        message.setMaxLines(4);
        message.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider));
        content.addView(message, LayoutHelper.createLinear(-1, -2, 0, 0, 0, 8));
        TextView send = new TextView(context);
        send.setText(LocaleController.getString(R.string.Send) + " · " + price() + " ★");
        send.setGravity(Gravity.CENTER);
        send.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        send.setTypeface(AndroidUtilities.bold());
        send.setTextColor(Theme.getColor(Theme.key_featuredStickers_buttonText));
        send.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(8), Theme.getColor(Theme.key_featuredStickers_addButton), Theme.getColor(Theme.key_featuredStickers_addButtonPressed)));
        send.setOnClickListener(v -> send());
        content.addView(send, LayoutHelper.createLinear(-1, 48, 0, 8, 0, 0));
        setCustomView(content);
    }

    /** The stars this send costs: the gift, plus its upgrade when chosen. */
    private long price() {
        return gift == null ? 0 : gift.stars + (upgrade ? gift.upgrade_stars : 0);
    }

    private void send() {
        TLRPC.TL_textWithEntities text = null;
        String value = message.getText().toString().trim();
        if (!value.isEmpty()) {
            text = new TLRPC.TL_textWithEntities();
            text.text = value;
        }
        BackgroundStarGiftSender sender = BackgroundStarGiftSender.getInstance(currentAccount);
        // A refused send has already shown why (another gift still pending); the sheet stays open.
        if (!sender.send(gift, hideName, upgrade, dialogId, text)) return;
        sender.showStatus();
        dismiss();
        if (closeParentSheet != null) closeParentSheet.run();
    }
}
