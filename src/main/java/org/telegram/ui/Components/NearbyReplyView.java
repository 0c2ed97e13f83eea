/*
 * A reply-preview bar shown above the message input: tapping the preview runs open, and tapping
 * the cancel button runs clear. The bar starts hidden, and bind() only fills in its content, so
 * the caller must make it visible. bind() writes the title, the body and an optional thumbnail
 * into the container's current layout. When the key differs from the previously bound key, it
 * first calls switchLayouts so the new content goes into the other layout.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;

public final class NearbyReplyView extends ChatActivityEnterTopView {
    public final ChatReplyContainer preview;
    public final ImageView cancel;
    private final Theme.ResourcesProvider resources;
    /**
     * Because this starts empty, the first bind() does not call switchLayouts.
     */
    private String messageKey = "";

    public NearbyReplyView(Context context, Theme.ResourcesProvider resources, Runnable clear, Runnable open) {
        super(context);
        this.resources = resources;
        setBackgroundColor(Theme.getColor(Theme.key_chat_messagePanelBackground, resources));
        preview = new ChatReplyContainer(context, resources);
        preview.current().active = true;
        // The 52 right margin leaves room for the 52-wide cancel button added below.
        addReplyView(preview, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48, Gravity.TOP | Gravity.LEFT, 0, 0, 52, 0));
        preview.setOnClickListener(v -> open.run());

        cancel = new ImageView(context);
        cancel.setImageResource(R.drawable.input_clear);
        cancel.setScaleType(ImageView.ScaleType.CENTER);
        cancel.setColorFilter(Theme.getColor(Theme.key_chat_replyPanelIcons, resources));
        cancel.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resources), 1, AndroidUtilities.dp(19)));
        cancel.setContentDescription(LocaleController.getString(R.string.AccDescrCancelReply));
        cancel.setOnClickListener(v -> clear.run());
        addView(cancel, LayoutHelper.createFrame(52, 46, Gravity.RIGHT | Gravity.TOP, 0, .5f, 0, 0));
        setVisibility(GONE);
    }

    public void bind(String key, String sender, MessageObject object, String text, String image) {
        if (!messageKey.isEmpty() && !messageKey.equals(key)) preview.switchLayouts();
        messageKey = key;
        ChatReplyContainer.Layout layout = preview.current();
        layout.active = true;
        layout.updateColors();
        layout.icon.setImageResource(R.drawable.ic_ab_reply);
        layout.icon.setContentDescription(LocaleController.getString(R.string.AccDescrReplying));
        // A null or empty sender, or one equal to the localized Reply string, gives the plain
        // "replying" text; any other sender is formatted into ReplyTo.
        CharSequence title = sender == null || sender.isEmpty() || sender.equals(LocaleController.getString(R.string.Reply)) ? LocaleController.getString(R.string.AccDescrReplying) : LocaleController.formatString(R.string.ReplyTo, sender);
        layout.name.setText(Emoji.replaceEmoji(title, layout.name.getPaint().getFontMetricsInt(), false));
        // The body is taken from the caption first, then from messageText, then from the caller's
        // text; the next line also falls back to text when the message has neither caption nor
        // messageText.
        CharSequence body = object == null ? text : object.caption != null ? object.caption : object.messageText;
        if (body == null) body = text;
        layout.obj.setText(Emoji.replaceEmoji(body, layout.obj.getPaint().getFontMetricsInt(), false));

        // A thumbnail appears only when image is a path to an existing regular file.
        boolean imageVisible = image != null && new File(image).isFile();
        // The previous bitmap is cleared so that an earlier reply's thumbnail cannot stay visible
        // on the reused layout.
        layout.image.getImageReceiver().setImageBitmap((Bitmap) null);
        layout.image.setVisibility(imageVisible ? VISIBLE : GONE);
        if (imageVisible) {
            // The corner radius is 17dp for round videos and 2dp for everything else.
            layout.image.setRoundRadius(AndroidUtilities.dp(object != null && object.isRoundVideo() ? 17 : 2));
            layout.image.getImageReceiver().setImage(image, "50_50", null, null, 0L);
        }
        // The text columns start at 96dp when a thumbnail is shown and at 52dp when it is not.
        // objHint is moved as well so it stays aligned, even though bind() does not set its text.
        View[] texts = {layout.name, layout.obj, layout.objHint};
        for (View view : texts) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            params.leftMargin = AndroidUtilities.dp(imageVisible ? 96 : 52);
            view.setLayoutParams(params);
        }
    }
}
