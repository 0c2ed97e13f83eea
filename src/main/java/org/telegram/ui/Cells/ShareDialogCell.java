/*
 * Draws one share-sheet tile for a dialog and animates its selection. setDialog resolves the
 * avatar and label from the account's cached user or chat. For users it prefers a small photo
 * already on disk to a drawn avatar, then applies the checked state without animation. setChecked
 * moves checkProgress between 0 and 1, and dispatchDraw turns that progress into the ring's
 * opacity and the badge's size, drawn over the children. A story tile is labelled as coming from
 * the user and always gets a full ring.
 */
package org.telegram.ui.Cells;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A tile of the share sheet: a round avatar over the dialog's name. A checked tile gets a ring and
 * a check badge. The story tile shows the own avatar in a ring and stands for posting a story.
 */
public class ShareDialogCell extends FrameLayout {

    /**
     * The type is passed to the constructor and fixed for the tile's life. It changes the label,
     * the saved-messages avatar and the extra ring.
     */
    public static final int TYPE_DIALOG = 0, TYPE_STORY = 1;

    private final int type;
    private final Theme.ResourcesProvider resourcesProvider;
    private final BackupImageView imageView;
    private final TextView nameTextView;
    private final AvatarDrawable avatarDrawable = new AvatarDrawable();
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path checkPath = new Path();
    private long currentDialog;
    private boolean checked;
    /**
     * 0 means unchecked and 1 means fully checked; values in between come only from the running
     * animator.
     */
    private float checkProgress;
    /**
     * The latest selection animator. It is cancelled before any new state is set, so two animators
     * never drive checkProgress at once.
     */
    private ValueAnimator animator;

    public ShareDialogCell(Context context, int type, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.type = type;
        this.resourcesProvider = resourcesProvider;
        setWillNotDraw(false);
        imageView = new BackupImageView(context);
        // A 28dp radius on the 56dp image gives a round avatar.
        imageView.setRoundRadius(AndroidUtilities.dp(28));
        addView(imageView, LayoutHelper.createFrame(56, 56, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 7, 0, 0));
        nameTextView = new TextView(context);
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        nameTextView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider));
        nameTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        nameTextView.setMaxLines(2);
        nameTextView.setEllipsize(TextUtils.TruncateAt.END);
        // The name starts 66dp from the top, just below the avatar (7dp offset plus 56dp height),
        // and may wrap to two lines.
        addView(nameTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 6, 66, 6, 0));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(AndroidUtilities.dp(2));
        checkPaint.setStyle(Paint.Style.STROKE);
        checkPaint.setStrokeWidth(AndroidUtilities.dp(1.5f));
        checkPaint.setStrokeCap(Paint.Cap.ROUND);
        checkPaint.setColor(0xffffffff);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every tile is 100dp tall whatever the parent offers.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(100), MeasureSpec.EXACTLY));
    }

    /** Shows the dialog of account (for the story tile: the own user) and whether it is chosen. */
    public void setDialog(int account, long dialogId, boolean checked) {
        currentDialog = dialogId;
        MessagesController controller = MessagesController.getInstance(account);
        // True when the dialog is the account's own user. Together with type, it picks the
        // saved-messages avatar and label.
        boolean self = dialogId == UserConfig.getInstance(account).getClientUserId();
        // The avatar type is reset on each call because a reused tile may still carry the
        // saved-messages type.
        avatarDrawable.setAvatarType(AvatarDrawable.AVATAR_TYPE_NORMAL);
        String photo = null;
        if (DialogObject.isUserDialog(dialogId)) {
            TLRPC.User user = controller.getUser(dialogId);
            if (user != null) avatarDrawable.setInfo(user.id, user.first_name, user.last_name);
            // The own dialog on a normal tile gets the saved-messages avatar and no photo; on a
            // story tile the own user falls through to the photo branch.
            if (self && type == TYPE_DIALOG) {
                avatarDrawable.setAvatarType(AvatarDrawable.AVATAR_TYPE_SAVED);
            } else if (user != null && user.photo != null && user.photo.photo_small != null) {
                File file = FileLoader.getInstance(account).getPathToAttach(user.photo.photo_small, true);
                // Only a file already on disk is used. If the file is missing, photo stays null
                // and the drawn avatar is shown.
                if (file.isFile()) photo = file.getAbsolutePath();
            }
        } else {
            // Chat dialogs have negative ids, so the chat is looked up by the negated id; for
            // example, dialog -1234 reads chat 1234.
            TLRPC.Chat chat = controller.getChat(-dialogId);
            // An unknown chat gets an empty title for its drawn avatar instead of a null
            // dereference.
            avatarDrawable.setInfo(-dialogId, chat == null ? "" : chat.title, null);
        }
        if (photo != null) imageView.setImage(photo, "56_56", avatarDrawable);
        else imageView.setImageDrawable(avatarDrawable);
        // Label precedence: a story tile first, then the own dialog, then the dialog's own name.
        if (type == TYPE_STORY) nameTextView.setText(LocaleController.getString(R.string.FromYou));
        else if (self) nameTextView.setText(LocaleController.getString(R.string.SavedMessages));
        else nameTextView.setText(DialogObject.getName(account, dialogId));
        // The state is applied without animation, so a rebound tile shows its selection at once.
        setChecked(checked, false);
    }

    /** The avatar, where a screen opened from this tile starts and ends. */
    public View getAvatarView() {
        return imageView;
    }

    public void setChecked(boolean checked, boolean animated) {
        // Cancelling first keeps an older animator from overwriting checkProgress after the new
        // state is set.
        if (animator != null) animator.cancel();
        this.checked = checked;
        if (!animated) {
            checkProgress = checked ? 1f : 0f;
            invalidate();
            return;
        }
        // The animation starts from the current progress, not from 0 or 1, so a reversal mid-way
        // continues smoothly; for example, unchecking at 0.6 runs from 0.6 down to 0 over 150ms.
        animator = ValueAnimator.ofFloat(checkProgress, checked ? 1f : 0f);
        animator.setDuration(150);
        animator.addUpdateListener(a -> {
            checkProgress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float cx = imageView.getLeft() + imageView.getWidth() / 2f, cy = imageView.getTop() + imageView.getHeight() / 2f;
        // The ring is centred on the avatar with a radius 3dp beyond its edge; a 56dp avatar at
        // density 1 gives a radius of 31.
        float radius = imageView.getWidth() / 2f + AndroidUtilities.dp(3);
        int accent = Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider);
        ringPaint.setColor(accent);
        // The story tile always gets a full ring, selected or not.
        if (type == TYPE_STORY) {
            ringPaint.setAlpha(255);
            canvas.drawCircle(cx, cy, radius, ringPaint);
        }
        // Nothing more is drawn while the tile is fully unchecked.
        if (checkProgress <= 0) return;
        // Ring opacity follows progress; for example, progress 0.5 gives alpha 127.
        ringPaint.setAlpha((int) (255 * checkProgress));
        canvas.drawCircle(cx, cy, radius, ringPaint);
        // The badge sits on the avatar's lower right edge, scaled in with the progress.
        float bx = cx + imageView.getWidth() * 0.35f, by = cy + imageView.getHeight() * 0.35f;
        // At full progress the badge radius is 10dp; halfway at density 1 it is 5.
        float br = AndroidUtilities.dp(10) * checkProgress;
        badgePaint.setColor(Theme.getColor(Theme.key_dialogBackground, resourcesProvider));
        // A disc 2dp wider in the dialog background colour is drawn first, so a rim of that colour
        // separates the badge from the avatar and ring.
        canvas.drawCircle(bx, by, br + AndroidUtilities.dp(2) * checkProgress, badgePaint);
        badgePaint.setColor(accent);
        canvas.drawCircle(bx, by, br, badgePaint);
        // The check mark's points are fractions of the current badge radius, so the mark grows
        // with the badge.
        checkPath.reset();
        checkPath.moveTo(bx - br * 0.45f, by);
        checkPath.lineTo(bx - br * 0.1f, by + br * 0.35f);
        checkPath.lineTo(bx + br * 0.5f, by - br * 0.3f);
        canvas.drawPath(checkPath, checkPaint);
    }
}
