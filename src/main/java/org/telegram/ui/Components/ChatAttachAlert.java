/*
 * Builds a chat attachment bottom sheet in which type buttons swap one page at a time into a
 * fixed-height frame, with a shared caption row and send button below it. showPage resets the
 * shared row list and the music checks, then fills the page in one of two ways: with the reused
 * gallery and file views, or with a generated list or poll editor fed by MediaStore, contacts or
 * location queries. send() routes by the current page. Gallery picks go out as button 7, music as
 * MessageObjects, and polls, contacts and locations through the local-chat and location delegates.
 * Delegates and flags must be set before init(), which decides which buttons exist. Permission and
 * camera results come back only through the two ...Fragment methods, which the host has to
 * forward.
 */
package org.telegram.ui.Components;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LruCache;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * The attach sheet of a chat. Pages: the gallery (with a camera tile), files, music, and, for a
 * local chat, a poll, a contact and a location. Gallery sends are reported to the delegate as
 * button 7 with the selection in getPhotoLayout(); the camera tile is button 0, which the delegate
 * hands back through dismissWithButtonClick to take a picture (result code 1) or, by a long press,
 * a video (code 14).
 */
public class ChatAttachAlert extends BottomSheet {

    /**
     * Host callbacks for media: this class calls didPressedButton with 0 for the camera tile and 7
     * for sending the gallery selection, and calls sendAudio for picked music.
     */
    public interface ChatAttachViewDelegate {
        /**
         * Calls made here vary only the button and the arg flag (false for the camera tile, true
         * for sends); notify is true and the remaining values are zero or false.
         */
        void didPressedButton(int button, boolean arg, boolean notify, int scheduleDate, int videoTimestamp, long effectId, boolean invertMedia, boolean forceDocument, long stars);

        void sendAudio(ArrayList<MessageObject> audios, CharSequence caption, boolean notify, int scheduleDate, int videoTimestamp, long effectId, boolean invertMedia, long stars);

        /**
         * Called right before the capture intent is started, once the camera permission is already
         * held.
         */
        void onCameraOpened();
    }

    /** What a chat outside the messenger offers for polls, contacts and location. */
    public interface LocalChatDelegate {
        /**
         * Decides whether the location page shows the stop row; it is read each time that page's
         * rows are built.
         */
        boolean sharingLocation();

        /**
         * A true result closes the sheet; false leaves the poll editor open with its text.
         */
        boolean sendPoll(TLRPC.MessageMedia poll);

        /**
         * Called from the stop row, after which the sheet closes.
         */
        void stopLocation();

        /**
         * Receives a user built from a phone-book row: the first word of the name as first_name,
         * the rest as last_name, and the number as phone.
         */
        void sendContact(TLRPC.User user);
    }

    public interface LocationActivityDelegate {
        /**
         * live is 1 for a live location with a one-hour period and 0 for a single point; notify is
         * true and the schedule date and effect id are zero.
         */
        void didSelectLocation(TLRPC.MessageMedia location, int live, boolean notify, int scheduleDate, long effectId);
    }

    /**
     * Used as tags on the type buttons; showPage treats any value it does not list, including
     * PAGE_LOCATION, as the location page.
     */
    private static final int PAGE_GALLERY = 0, PAGE_FILES = 1, PAGE_MUSIC = 2, PAGE_POLL = 3, PAGE_CONTACT = 4, PAGE_LOCATION = 5;
    /**
     * Request codes passed to ActivityCompat.requestPermissions; the host must hand the matching
     * results to onRequestPermissionsResultFragment, which dispatches on these values.
     */
    private static final int REQUEST_STORAGE = 4, REQUEST_CONTACTS = 5, REQUEST_LOCATION = 6, REQUEST_CAMERA = 17;
    /**
     * Activity request codes for the capture intent; onActivityResultFragment accepts only these
     * two.
     */
    private static final int CODE_PHOTO = 1, CODE_VIDEO = 14;

    private final Activity activity;
    private final BaseFragment baseFragment;
    private final PhotoLayout photoLayout;
    private final ChatAttachAlertDocumentLayout documentLayout;
    /**
     * Holds exactly one page view at a time; showPage clears it before adding the next.
     */
    private final FrameLayout pages;
    private final LinearLayout typeButtons;
    /**
     * Holds the caption field and the send button; updateSendButton hides it when nothing is
     * selected.
     */
    private final LinearLayout captionRow;
    private final EditTextBoldCursor commentView;
    private final TextView sendButton;
    private ChatAttachViewDelegate delegate;
    private LocalChatDelegate localChatDelegate;
    private LocationActivityDelegate locationDelegate;
    /**
     * allowEnterCaption is re-read on every updateSendButton; externalMediaOnly is read only by
     * init().
     */
    private boolean allowEnterCaption, externalMediaOnly;
    private long dialogId;
    /**
     * Stays -1 until init() opens the gallery; with -1, send() matches no page.
     */
    private int page = -1;
    /**
     * The view last added to pages; notifyRows refreshes it only when it is a ListView.
     */
    private View pageView;
    /**
     * Absolute path of the file the capture intent writes into. It is kept so the activity result
     * can find the file when the host passes no path, and cleared once the capture is sent.
     */
    private String capturePath;
    /**
     * Remembers whether a capture that was blocked on the camera permission was a video, so the
     * retry after the grant opens the same mode.
     */
    private boolean captureVideo;
    /**
     * Backing rows of the music, contact and location pages, shared because only one page shows at
     * a time. Index 0 is the title and 1 the subtitle (may be null). Music rows then hold the path
     * and the duration in ms; location rows hold an action word.
     */
    private final ArrayList<String[]> rows = new ArrayList<>();
    /**
     * Positions in rows picked on the music page. Positions are valid only for the current rows,
     * which is why every reload and page switch clears this set.
     */
    private final HashSet<Integer> checkedRows = new HashSet<>();
    /**
     * Index 0 is the question and every later entry an option; the list is replaced each time the
     * poll page is built, so earlier typing is dropped.
     */
    private ArrayList<EditTextBoldCursor> pollFields;

    /**
     * Builds the static layout only; no page or type button exists until init() runs.
     */
    public ChatAttachAlert(Activity context, BaseFragment fragment, boolean forceDarkTheme, boolean showingFromDialog) {
        super(context, false, fragment != null ? fragment.getResourceProvider() : null);
        activity = context;
        baseFragment = fragment;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        pages = new FrameLayout(context);
        // The page area takes 55% of the screen height, e.g. 1100 px on a 2000 px tall display,
        // and keeps that height whatever page is shown.
        root.addView(pages, new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT, (int) (AndroidUtilities.displaySize.y * .55f)));

        captionRow = new LinearLayout(context);
        captionRow.setOrientation(LinearLayout.HORIZONTAL);
        captionRow.setGravity(Gravity.CENTER_VERTICAL);
        commentView = new EditTextBoldCursor(context);
        commentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        commentView.setMaxLines(3);
        commentView.setTextColor(color(Theme.key_dialogTextBlack));
        commentView.setHintTextColor(color(Theme.key_dialogTextGray));
        commentView.setHint(LocaleController.getString(R.string.TypeMessage));
        commentView.setBackground(null);
        commentView.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));
        // A width of zero with weight 1 lets the field take whatever space the send button leaves.
        captionRow.addView(commentView, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));
        sendButton = new TextView(context);
        sendButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        sendButton.setTypeface(AndroidUtilities.bold());
        sendButton.setTextColor(color(Theme.key_featuredStickers_buttonText));
        sendButton.setGravity(Gravity.CENTER);
        sendButton.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        sendButton.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(18), color(Theme.key_featuredStickers_addButton), color(Theme.key_featuredStickers_addButtonPressed)));
        sendButton.setOnClickListener(v -> send());
        captionRow.addView(sendButton, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 36, 0, 0, 12, 0));
        root.addView(captionRow, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        typeButtons = new LinearLayout(context);
        typeButtons.setOrientation(LinearLayout.HORIZONTAL);
        android.widget.HorizontalScrollView scroll = new android.widget.HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        // The scroll view becomes the parent of typeButtons, and setTypeButtonsHidden relies on
        // that to find it.
        scroll.addView(typeButtons);
        root.addView(scroll, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 72));

        // The gallery and document views are created once and reused across page switches, so the
        // gallery selection survives switching away and back.
        photoLayout = new PhotoLayout(context);
        documentLayout = new ChatAttachAlertDocumentLayout(context, resourcesProvider);
        setCustomView(root);
    }

    /**
     * Resolves a theme key against this sheet's resource provider, which comes from the fragment,
     * instead of the global theme.
     */
    private int color(int key) {
        return Theme.getColor(key, resourcesProvider);
    }

    public void setDelegate(ChatAttachViewDelegate delegate) {
        this.delegate = delegate;
    }

    public void setLocalChatDelegate(LocalChatDelegate delegate) {
        localChatDelegate = delegate;
    }

    public void setLocationActivityDelegate(LocationActivityDelegate delegate) {
        locationDelegate = delegate;
    }

    /**
     * Forwards straight to the document page; send() has no files branch, so file picks are
     * handled by that layout.
     */
    public void setDocumentsDelegate(ChatAttachAlertDocumentLayout.DocumentSelectActivityDelegate delegate) {
        documentLayout.setDelegate(delegate);
    }

    public void setAllowEnterCaption(boolean allow) {
        allowEnterCaption = allow;
        // INVISIBLE keeps the field's space in the row so the send button stays at the right;
        // updateSendButton later applies the same rule per page.
        commentView.setVisibility(allow ? View.VISIBLE : View.INVISIBLE);
    }

    /** Offers only media pages: the gallery, files and music. */
    public void setExternalMediaOnly(boolean value) {
        // Read only by init(), so it takes effect only when set before init().
        externalMediaOnly = value;
    }

    /** The dialog the picked items go to; music items are addressed to it. */
    public void setDialogId(long dialogId) {
        // Copied into each music message's dialog_id when sendMusic builds it.
        this.dialogId = dialogId;
    }

    /**
     * Hosts read the gallery selection from here when they receive button 7.
     */
    public PhotoLayout getPhotoLayout() {
        return photoLayout;
    }

    public EditTextBoldCursor getCommentView() {
        return commentView;
    }

    /**
     * The parent fetched here is the horizontal scroll view that wraps the buttons.
     */
    public void setTypeButtonsHidden(boolean hidden, boolean animated) {
        View scroll = (View) typeButtons.getParent();
        if (!animated) {
            scroll.setVisibility(hidden ? View.GONE : View.VISIBLE);
            return;
        }
        // The view is made visible first so a fade-in can be seen; when hiding, GONE is set only
        // after the 180 ms fade, so the row collapses after it has disappeared.
        scroll.setVisibility(View.VISIBLE);
        scroll.animate().alpha(hidden ? 0f : 1f).setDuration(180).withEndAction(() -> {
            if (hidden) scroll.setVisibility(View.GONE);
        }).start();
    }

    /** Builds the page buttons for what the delegates offer and opens the gallery. */
    public void init() {
        // Clears the old buttons so calling init() again does not duplicate them.
        typeButtons.removeAllViews();
        addTypeButton(PAGE_GALLERY, R.drawable.msg_gallery, R.string.AttachPhoto);
        addTypeButton(PAGE_FILES, R.drawable.msg_folders, R.string.AttachDocument);
        addTypeButton(PAGE_MUSIC, R.drawable.msg_voice_headphones, R.string.AttachMusic);
        // The poll and contact pages need the local-chat delegate, since only it can send them.
        if (!externalMediaOnly && localChatDelegate != null) {
            addTypeButton(PAGE_POLL, R.drawable.msg_select, R.string.TgNearbyPoll);
            addTypeButton(PAGE_CONTACT, R.drawable.msg_contacts, R.string.TgNearbyContacts);
        }
        // Either delegate is enough for the location page: the location delegate supplies the send
        // rows and the local-chat delegate the stop row.
        if (!externalMediaOnly && (locationDelegate != null || localChatDelegate != null)) {
            addTypeButton(PAGE_LOCATION, R.drawable.msg_location, R.string.TgNearbyLocationShare);
        }
        // Opening the gallery goes through showPage, which sets page and the button highlight.
        showPage(PAGE_GALLERY);
    }

    private void addTypeButton(int target, int icon, int text) {
        TextView button = new TextView(getContext());
        button.setText(LocaleController.getString(text));
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        button.setGravity(Gravity.CENTER);
        // The tag is the page number that showPage compares against to highlight the chosen
        // button.
        button.setTag(target);
        android.graphics.drawable.Drawable drawable = getContext().getDrawable(icon);
        if (drawable != null) {
            // mutate() gives this drawable its own state, so tinting it does not tint other users
            // of the same resource.
            drawable = drawable.mutate();
            drawable.setTint(color(Theme.key_featuredStickers_addButton));
            button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }
        button.setBackground(Theme.getSelectorDrawable(false, resourcesProvider));
        button.setOnClickListener(v -> showPage(target));
        typeButtons.addView(button, LayoutHelper.createLinear(76, 72));
    }

    /**
     * Highlights the matching button, drops the old view and the shared rows, then builds or
     * reuses the target view and starts its load.
     */
    private void showPage(int target) {
        page = target;
        for (int i = 0; i < typeButtons.getChildCount(); i++) {
            TextView button = (TextView) typeButtons.getChildAt(i);
            boolean selected = (Integer) button.getTag() == target;
            button.setTextColor(color(selected ? Theme.key_featuredStickers_addButton : Theme.key_dialogTextGray));
        }
        pages.removeAllViews();
        // Clearing both here drops the rows and music checks of the previous page, so their
        // positions cannot leak into the new one.
        rows.clear();
        checkedRows.clear();
        switch (target) {
            case PAGE_GALLERY:
                pageView = photoLayout;
                break;
            case PAGE_FILES:
                documentLayout.loadRecentFiles();
                pageView = documentLayout;
                break;
            case PAGE_MUSIC:
                // The list is assigned to pageView before loadMusic runs, so notifyRows finds it
                // and refreshes its adapter.
                pageView = rowList(true);
                loadMusic();
                break;
            case PAGE_POLL:
                pageView = pollEditor();
                break;
            case PAGE_CONTACT:
                pageView = rowList(false);
                loadContacts();
                break;
            default:
                pageView = rowList(false);
                loadLocationRows();
                break;
        }
        // photoLayout and documentLayout are reused, and a view still attached to another parent
        // would make addView throw, so it is detached first.
        if (pageView.getParent() instanceof ViewGroup) ((ViewGroup) pageView.getParent()).removeView(pageView);
        pages.addView(pageView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        updateSendButton();
    }

    /**
     * Counts what would be sent: gallery picks, checked music rows, 1 on the poll page, 0
     * elsewhere. E.g. 3 picked photos show "Send 3", while 1 shows just "Send". The caption row is
     * hidden at 0 except on the poll page, and the caption field stays off the poll page even when
     * captions are allowed.
     */
    private void updateSendButton() {
        int count = page == PAGE_GALLERY ? photoLayout.selectedPhotosOrder.size() : page == PAGE_MUSIC ? checkedRows.size() : page == PAGE_POLL ? 1 : 0;
        captionRow.setVisibility(count > 0 || page == PAGE_POLL ? View.VISIBLE : View.GONE);
        commentView.setVisibility(allowEnterCaption && page != PAGE_POLL ? View.VISIBLE : View.INVISIBLE);
        String send = LocaleController.getString(R.string.Send);
        sendButton.setText(count > 1 ? send + " " + count : send);
    }

    /**
     * Files, contacts and location have no branch here; those pages send from their own row clicks
     * or layouts.
     */
    private void send() {
        if (page == PAGE_GALLERY) {
            // The photos themselves are not passed; the delegate reads them from getPhotoLayout()
            // on button 7.
            if (!photoLayout.selectedPhotosOrder.isEmpty() && delegate != null) delegate.didPressedButton(7, true, true, 0, 0, 0, false, false, 0);
        } else if (page == PAGE_MUSIC) {
            sendMusic();
        } else if (page == PAGE_POLL) {
            sendPoll();
        }
    }

    /** Finishes what the delegate handed back: the camera tile (0) takes a picture, anything else closes. */
    public void dismissWithButtonClick(int item) {
        // The sheet closes in every case; only item 0 goes on to the camera, in photo mode.
        dismiss();
        if (item == 0) openCamera(false);
    }

    /**
     * Ignores the animated flag and closes the same way as dismiss().
     */
    public void dismiss(boolean animated) {
        dismiss();
    }

    /**
     * Without the camera permission it only records the mode and asks; the permission callback
     * then calls back here with the stored mode. With the permission it targets a new cache file,
     * e.g. cache/camera/IMG_<millis>.jpg, shared with the camera app through a FileProvider Uri.
     */
    private void openCamera(boolean video) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            captureVideo = video;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        try {
            File dir = new File(ApplicationLoader.applicationContext.getCacheDir(), "camera");
            dir.mkdirs();
            File file = new File(dir, (video ? "VID_" : "IMG_") + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
            capturePath = file.getAbsolutePath();
            // The authority is the app id plus ".provider"; it has to match a provider declared by
            // the app, or getUriForFile throws and the catch only logs.
            Uri uri = FileProvider.getUriForFile(activity, ApplicationLoader.getApplicationId() + ".provider", file);
            Intent intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The write grant lets the camera app write into the supplied Uri.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Notified just before the capture activity is started.
            if (delegate != null) delegate.onCameraOpened();
            // The result comes back to the fragment with code 1 or 14, which the fragment must
            // pass to onActivityResultFragment.
            baseFragment.startActivityForResult(intent, video ? CODE_VIDEO : CODE_PHOTO);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /** A picture (1) or video (14) taken with the camera is selected alone and sent as button 7. */
    public void onActivityResultFragment(int requestCode, Intent data, String currentPicturePath) {
        // The host's path wins and capturePath is the fallback. Nothing happens for other codes,
        // for a missing path, or for a missing or empty file.
        String path = currentPicturePath != null ? currentPicturePath : capturePath;
        if (requestCode != CODE_PHOTO && requestCode != CODE_VIDEO || path == null || !new File(path).isFile() || new File(path).length() == 0) return;
        boolean video = requestCode == CODE_VIDEO;
        // The id is the clock reduced modulo Integer.MAX_VALUE and negated, so it is never
        // positive. The date is the current time and the size is the file length.
        MediaController.PhotoEntry entry = new MediaController.PhotoEntry(0, (int) -(System.currentTimeMillis() % Integer.MAX_VALUE), System.currentTimeMillis(), path, 0, video, 0, 0, new File(path).length());
        // The existing gallery selection is replaced, so only the captured file goes out with
        // button 7.
        photoLayout.selectedPhotos.clear();
        photoLayout.selectedPhotosOrder.clear();
        photoLayout.selectedPhotos.put(entry.imageId, entry);
        photoLayout.selectedPhotosOrder.add(entry.imageId);
        // Cleared so a later result without a host path cannot resend this file.
        capturePath = null;
        if (delegate != null) delegate.didPressedButton(7, true, true, 0, 0, 0, false, false, 0);
    }

    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        // Counts as granted only when there is at least one result and every result is granted; an
        // empty array, as for a cancelled request, counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        if (requestCode == REQUEST_STORAGE) {
            // The gallery rechecks storage whatever the outcome, showing either the grid or the
            // permission prompt. Music reloads only on a grant, while files reload either way.
            photoLayout.checkStorage();
            if (page == PAGE_MUSIC && granted) loadMusic();
            if (page == PAGE_FILES) documentLayout.loadRecentFiles();
        } else if (requestCode == REQUEST_CONTACTS && page == PAGE_CONTACT && granted) {
            loadContacts();
        } else if (requestCode == REQUEST_LOCATION && page == PAGE_LOCATION) {
            // The location rows do not depend on the grant, so they are rebuilt either way; the
            // user then taps a row again to send.
            loadLocationRows();
        } else if (requestCode == REQUEST_CAMERA && granted) {
            // Reopens the camera in the mode stored when the request was made.
            openCamera(captureVideo);
        }
    }

    /**
     * Returns true when the permission is already held. Otherwise it fires the request and returns
     * false, and the caller stops, leaving the reload to onRequestPermissionsResultFragment.
     */
    private boolean hasPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED) return true;
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    private static String[] storagePermissions() {
        // On API 33 and above it returns the three media permissions in a fixed order: images,
        // video, audio. loadMusic (index 2) and storageGranted (the first two) depend on that
        // order. Below 33 there is one storage permission.
        return Build.VERSION.SDK_INT >= 33
                ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO}
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    // --- Simple row pages: music, contacts, location ---

    private ListView rowList(boolean checkable) {
        // Lists the shared rows with a title and an optional subtitle; a checkable list tints
        // checked rows, and each click goes to onRowClick with the row's position.
        ListView list = new ListView(getContext());
        list.setDivider(null);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return rows.size();
            }

            @Override
            public Object getItem(int position) {
                return rows.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Positions double as item ids and as the keys stored in checkedRows.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is not reused; every call builds a fresh row, so the checked tint
                // and the subtitle match the current row.
                String[] row = rows.get(position);
                LinearLayout layout = new LinearLayout(parent.getContext());
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(8), AndroidUtilities.dp(20), AndroidUtilities.dp(8));
                layout.setMinimumHeight(AndroidUtilities.dp(56));
                layout.setGravity(Gravity.CENTER_VERTICAL);
                // Checked music rows get the accent color at 15% alpha.
                if (checkable && checkedRows.contains(position)) layout.setBackgroundColor(Theme.multAlpha(color(Theme.key_featuredStickers_addButton), .15f));
                TextView title = new TextView(parent.getContext());
                title.setSingleLine(true);
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                title.setTextColor(color(Theme.key_dialogTextBlack));
                title.setText(row[0]);
                layout.addView(title);
                // Location rows pass null here, so they show only a title.
                if (row[1] != null && !row[1].isEmpty()) {
                    TextView subtitle = new TextView(parent.getContext());
                    subtitle.setSingleLine(true);
                    subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    subtitle.setTextColor(color(Theme.key_dialogTextGray));
                    subtitle.setText(row[1]);
                    layout.addView(subtitle);
                }
                return layout;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> onRowClick(position));
        return list;
    }

    private void notifyRows() {
        // Only list pages have an adapter to refresh; the send button is refreshed for every page.
        if (pageView instanceof ListView) ((BaseAdapter) ((ListView) pageView).getAdapter()).notifyDataSetChanged();
        updateSendButton();
    }

    private void onRowClick(int position) {
        String[] row = rows.get(position);
        if (page == PAGE_MUSIC) {
            // remove returns false when the position was not checked, so this toggles: the first
            // click adds the position and the second removes it.
            if (!checkedRows.remove(position)) checkedRows.add(position);
            notifyRows();
        } else if (page == PAGE_CONTACT) {
            // Without the local-chat delegate a contact tap does nothing and the sheet stays open.
            if (localChatDelegate == null) return;
            TLRPC.User user = new TLRPC.TL_user();
            // Splits on the first run of whitespace only, e.g. "Ann Marie Lee" gives first_name
            // "Ann" and last_name "Marie Lee"; a one-word name leaves last_name empty.
            String[] names = row[0].trim().split("\\s+", 2);
            user.first_name = names[0];
            user.last_name = names.length > 1 ? names[1] : "";
            user.phone = row[1];
            localChatDelegate.sendContact(user);
            dismiss();
        } else if (page == PAGE_LOCATION) {
            // Column 2 of a location row holds "send", "live" or "stop".
            onLocationRow(row[2]);
        }
    }

    /** Music rows: title, artist and duration, with the path and duration kept for sending. */
    private void loadMusic() {
        rows.clear();
        checkedRows.clear();
        // Asks for the audio permission on API 33 and above (index 2) and for the single storage
        // permission below; while it is missing the page shows an empty list.
        if (!hasPermission(storagePermissions()[Build.VERSION.SDK_INT >= 33 ? 2 : 0], REQUEST_STORAGE)) {
            notifyRows();
            return;
        }
        String[] columns = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};
        // Queries only rows flagged as music, ordered by title; try-with-resources closes the
        // cursor even on error.
        try (Cursor cursor = getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE)) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(2);
                // Rows without a file path are skipped, since sendMusic opens the file from this
                // path.
                if (path == null) continue;
                // The duration is kept as a string in ms, e.g. "215000", and parsed back in
                // sendMusic.
                rows.add(new String[]{cursor.getString(0), cursor.getString(1), path, Long.toString(cursor.getLong(3))});
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        notifyRows();
    }

    private void sendMusic() {
        // Builds one outgoing MessageObject per checked row, walking rows in list order, so the
        // send order follows the title sort and not the order of the taps.
        if (checkedRows.isEmpty() || delegate == null) return;
        ArrayList<MessageObject> audios = new ArrayList<>();
        for (int position = 0; position < rows.size(); position++) {
            if (!checkedRows.contains(position)) continue;
            String[] row = rows.get(position);
            File file = new File(row[2]);
            TLRPC.TL_message message = new TLRPC.TL_message();
            message.out = true;
            message.dialog_id = dialogId;
            // The date is in whole seconds since the epoch.
            message.date = (int) (System.currentTimeMillis() / 1000);
            message.attachPath = row[2];
            TLRPC.TL_document document = new TLRPC.TL_document();
            // The id is the negated nanosecond clock.
            document.id = -System.nanoTime();
            // The mime type comes from the file extension via mime().
            document.mime_type = mime(file.getName());
            document.size = file.length();
            // An empty file reference is set, not null.
            document.file_reference = new byte[0];
            TLRPC.TL_documentAttributeAudio audio = new TLRPC.TL_documentAttributeAudio();
            audio.title = row[0];
            audio.performer = row[1];
            // Milliseconds become seconds, e.g. 215000 becomes 215.0.
            audio.duration = Long.parseLong(row[3]) / 1000.0;
            document.attributes.add(audio);
            TLRPC.TL_documentAttributeFilename name = new TLRPC.TL_documentAttributeFilename();
            name.file_name = file.getName();
            document.attributes.add(name);
            message.media = new TLRPC.TL_messageMediaDocument();
            message.media.document = document;
            audios.add(new MessageObject(currentAccount, message, false, false));
        }
        // The caption is the comment field's text; notify is true and the other options are zero
        // or false.
        delegate.sendAudio(audios, commentView.getText(), true, 0, 0, 0, false, 0);
    }

    private static String mime(String name) {
        // Matches the extension of the lower-cased name, e.g. "Song.MP3" gives audio/mpeg; any
        // other extension, such as .m4a, falls back to audio/mp4.
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".ogg") || lower.endsWith(".opus")) return "audio/ogg";
        if (lower.endsWith(".flac")) return "audio/flac";
        if (lower.endsWith(".wav")) return "audio/wav";
        return "audio/mp4";
    }

    /** Contact rows from the phone book: name and number. */
    private void loadContacts() {
        rows.clear();
        if (!hasPermission(Manifest.permission.READ_CONTACTS, REQUEST_CONTACTS)) {
            notifyRows();
            return;
        }
        String[] columns = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        // Queries phone-number rows sorted by display name, so a contact with several numbers
        // appears once per number.
        try (Cursor cursor = getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) {
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(0);
                String phone = cursor.getString(1);
                // Rows without a number are dropped; a nameless number uses the number as its
                // title too.
                if (phone != null) rows.add(new String[]{name == null ? phone : name, phone});
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        notifyRows();
    }

    /**
     * The rows depend on which delegates exist: send and live need the location delegate, while
     * stop needs the local-chat delegate to report an active share. A local-chat delegate alone
     * that is not sharing gives an empty list.
     */
    private void loadLocationRows() {
        rows.clear();
        if (locationDelegate != null) {
            rows.add(new String[]{LocaleController.getString(R.string.TgNearbyLocationShare), null, "send"});
            rows.add(new String[]{LocaleController.getString(R.string.TgNearbyLive), null, "live"});
        }
        if (localChatDelegate != null && localChatDelegate.sharingLocation()) {
            rows.add(new String[]{LocaleController.getString(R.string.TgNearbyStopLocation), null, "stop"});
        }
        notifyRows();
    }

    /** Sends the last known position, as a point or as a live location for an hour. */
    private void onLocationRow(String action) {
        // The stop row is added only when localChatDelegate reported an active share.
        if ("stop".equals(action)) {
            localChatDelegate.stopLocation();
            dismiss();
            return;
        }
        // Without the permission, the request is fired and the tap is dropped; the callback
        // rebuilds the rows, and the user taps again.
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION)) return;
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // Compares the last known fix of every enabled provider and keeps the newest by time;
            // no fresh fix is requested.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
            }
        } catch (SecurityException e) {
            FileLog.e(e);
        }
        // With no cached fix at all, nothing is sent and the sheet stays open.
        if (best == null) return;
        boolean live = "live".equals(action);
        TLRPC.MessageMedia media = live ? new TLRPC.TL_messageMediaGeoLive() : new TLRPC.TL_messageMediaGeo();
        TLRPC.TL_geoPoint point = new TLRPC.TL_geoPoint();
        point.lat = best.getLatitude();
        point._long = best.getLongitude();
        // Accuracy in metres is truncated, e.g. 12.7 becomes 12.
        if (best.hasAccuracy()) point.accuracy_radius = (int) best.getAccuracy();
        media.geo = point;
        // 3600 seconds, one hour of live sharing.
        if (live) media.period = 3600;
        // The send and live rows are added only when a location delegate was set.
        locationDelegate.didSelectLocation(media, live ? 1 : 0, true, 0, 0);
        dismiss();
    }

    // --- Poll ---

    private View pollEditor() {
        // Builds a scrolling column with the bold question field and two empty option fields;
        // pollFields is reset first, so its index 0 is this question.
        ScrollView scroll = new ScrollView(getContext());
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(8), AndroidUtilities.dp(20), AndroidUtilities.dp(8));
        scroll.addView(layout);
        pollFields = new ArrayList<>();
        EditTextBoldCursor question = pollField(layout, LocaleController.getString(R.string.TgNearbyPoll));
        question.setTypeface(AndroidUtilities.bold());
        addPollOption(layout);
        addPollOption(layout);
        return scroll;
    }

    private EditTextBoldCursor pollField(LinearLayout layout, String hint) {
        // Adds the field both to pollFields and to the layout, so list order matches screen order.
        EditTextBoldCursor field = new EditTextBoldCursor(getContext());
        field.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        field.setTextColor(color(Theme.key_dialogTextBlack));
        field.setHintTextColor(color(Theme.key_dialogTextGray));
        field.setHint(hint);
        field.setSingleLine(true);
        pollFields.add(field);
        layout.addView(field, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        return field;
    }

    /** Options are numbered; typing into the last one adds another, up to ten. */
    private void addPollOption(LinearLayout layout) {
        // The hint is the option number, taken from the list size before the field is added: the
        // first option, added after the question, shows "1".
        EditTextBoldCursor option = pollField(layout, Integer.toString(pollFields.size()));
        option.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only text in the current last field adds a new one, and the size check counts
                // the question too, so fields stop at 11: the question plus ten options. E.g. with
                // nine options (size 10) typing adds a tenth, and at size 11 nothing more is
                // added.
                if (s.length() > 0 && pollFields.get(pollFields.size() - 1) == option && pollFields.size() <= 10) addPollOption(layout);
            }
        });
    }

    private void sendPoll() {
        // Reads the question and the non-empty trimmed options. Nothing is sent with an empty
        // question or fewer than two options, and the sheet closes only if the delegate accepts.
        if (localChatDelegate == null || pollFields == null) return;
        String question = pollFields.get(0).getText().toString().trim();
        TLRPC.TL_poll poll = new TLRPC.TL_poll();
        poll.id = System.currentTimeMillis();
        poll.question = new TLRPC.TL_textWithEntities();
        poll.question.text = question;
        for (int i = 1; i < pollFields.size(); i++) {
            String text = pollFields.get(i).getText().toString().trim();
            if (text.isEmpty()) continue;
            TLRPC.TL_pollAnswer answer = new TLRPC.TL_pollAnswer();
            answer.text = new TLRPC.TL_textWithEntities();
            answer.text.text = text;
            // Each option byte is the answer's index among the kept answers, so blanks leave no
            // gaps: fields "A", "", "B" give A the byte 0 and B the byte 1.
            answer.option = new byte[]{(byte) poll.answers.size()};
            poll.answers.add(answer);
        }
        if (question.isEmpty() || poll.answers.size() < 2) return;
        TLRPC.TL_messageMediaPoll media = new TLRPC.TL_messageMediaPoll();
        media.poll = poll;
        // An empty results object is attached alongside the poll.
        media.results = new TLRPC.TL_pollResults();
        if (localChatDelegate.sendPoll(media)) dismiss();
    }

    // --- Gallery ---

    /** The gallery page: the camera tile, then photos (and videos) newest first, picked in order. */
    public class PhotoLayout extends FrameLayout {
        private final GridView grid;
        private final TextView permissionView;
        private final ArrayList<MediaController.PhotoEntry> photos = new ArrayList<>();
        /**
         * Maps an image id to its PhotoEntry; together with selectedPhotosOrder it forms the
         * selection the host reads on button 7, and the two must change together.
         */
        final HashMap<Object, Object> selectedPhotos = new HashMap<>();
        /**
         * Image ids in tap order; a photo's position here plus one is the badge number on its
         * cell.
         */
        final ArrayList<Object> selectedPhotosOrder = new ArrayList<>();
        /**
         * Keeps up to 120 thumbnails keyed by image id; the cache counts entries, not bytes.
         */
        private final LruCache<Integer, Bitmap> thumbs = new LruCache<>(120);
        /**
         * Ids with a thumbnail load in flight, so redrawing cells does not start a second load for
         * the same image; it is touched only on the UI thread.
         */
        private final HashSet<Integer> loadingThumbs = new HashSet<>();
        private final BaseAdapter adapter;
        /**
         * loading stops checkStorage from starting a second gallery load while one is running.
         */
        private boolean includeVideos, cameraEnabled, loading;

        PhotoLayout(Context context) {
            super(context);
            grid = new GridView(context);
            grid.setNumColumns(3);
            grid.setHorizontalSpacing(AndroidUtilities.dp(2));
            grid.setVerticalSpacing(AndroidUtilities.dp(2));
            adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    // When enabled, the camera tile takes position 0 and shifts every photo by
                    // one.
                    return photos.size() + (cameraEnabled ? 1 : 0);
                }

                @Override
                public Object getItem(int position) {
                    return position;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Index -1 stands for the camera tile.
                    return cell(parent.getContext(), cameraEnabled ? position - 1 : position);
                }
            };
            grid.setAdapter(adapter);
            grid.setOnItemClickListener((parent, view, position, id) -> {
                int index = cameraEnabled ? position - 1 : position;
                if (index < 0) {
                    // The tile does not open the camera itself; it reports button 0 to the
                    // delegate.
                    if (delegate != null) delegate.didPressedButton(0, false, true, 0, 0, 0, false, false, 0);
                    return;
                }
                // The key is declared Integer, so selectedPhotosOrder.remove picks remove(Object)
                // and removes the id. An int here would select remove(int) and drop an element by
                // index instead.
                Integer key = photos.get(index).imageId;
                if (selectedPhotos.remove(key) != null) selectedPhotosOrder.remove(key);
                else {
                    selectedPhotos.put(key, photos.get(index));
                    selectedPhotosOrder.add(key);
                }
                // Redraws every cell, so the badge numbers after a removed pick are renumbered.
                adapter.notifyDataSetChanged();
                updateSendButton();
            });
            grid.setOnItemLongClickListener((parent, view, position, id) -> {
                // A long press on the camera tile closes the sheet and goes straight to video
                // capture, without the delegate's button step.
                if (!cameraEnabled || position != 0) return false;
                dismiss();
                openCamera(true);
                return true;
            });
            addView(grid, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            permissionView = new TextView(context);
            permissionView.setGravity(Gravity.CENTER);
            permissionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            permissionView.setTextColor(Theme.getColor(Theme.key_dialogTextGray, resourcesProvider));
            permissionView.setText(LocaleController.getString(R.string.TgNearbyFeaturePermission));
            permissionView.setPadding(AndroidUtilities.dp(24), 0, AndroidUtilities.dp(24), 0);
            permissionView.setVisibility(GONE);
            // The prompt asks for the storage permissions again; the result arrives as
            // REQUEST_STORAGE, which rechecks storage.
            permissionView.setOnClickListener(v -> ActivityCompat.requestPermissions(activity, storagePermissions(), REQUEST_STORAGE));
            addView(permissionView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        }

        private View cell(Context context, int index) {
            // Builds a new cell on every call. An index below 0 draws the camera tile. Otherwise
            // the cell shows the cached thumbnail or requests a load, adds a duration for videos,
            // and adds the order badge when the photo is picked.
            FrameLayout cell = new FrameLayout(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Measuring the height with the width spec makes every cell square.
                    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                }
            };
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(image, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            if (index < 0) {
                cell.setBackgroundColor(0xff222222);
                image.setScaleType(ImageView.ScaleType.CENTER);
                image.setImageResource(R.drawable.calls_video);
                image.setColorFilter(Color.WHITE);
                return cell;
            }
            cell.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider));
            MediaController.PhotoEntry entry = photos.get(index);
            Bitmap bitmap = thumbs.get(entry.imageId);
            if (bitmap != null) image.setImageBitmap(bitmap);
            else loadThumb(entry);
            if (entry.isVideo) {
                TextView duration = new TextView(context);
                duration.setTextColor(Color.WHITE);
                duration.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                duration.setShadowLayer(AndroidUtilities.dp(2), 0, 0, Color.BLACK);
                // Seconds are shown as minutes and two-digit seconds, e.g. 125 shows "2:05".
                duration.setText(String.format(Locale.US, "%d:%02d", entry.duration / 60, entry.duration % 60));
                cell.addView(duration, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, 6, 4));
            }
            // indexOf compares the boxed id with equals, so the order is found even when the
            // stored key is a different Integer object.
            int order = selectedPhotosOrder.indexOf(entry.imageId);
            if (order >= 0) {
                TextView badge = new TextView(context);
                badge.setGravity(Gravity.CENTER);
                badge.setTextColor(Color.WHITE);
                badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                badge.setText(Integer.toString(order + 1));
                badge.setBackground(Theme.createCircleDrawable(AndroidUtilities.dp(24), Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider)));
                cell.addView(badge, LayoutHelper.createFrame(24, 24, Gravity.TOP | Gravity.RIGHT, 0, 6, 6, 0));
                // Picked photos are dimmed slightly under the badge.
                image.setAlpha(.8f);
            }
            return cell;
        }

        private void loadThumb(MediaController.PhotoEntry entry) {
            // Loads one thumbnail on the background queue and hands it to the UI thread, which
            // caches it and redraws. A failed load is logged and leaves the cell blank, and the id
            // can be requested again on the next draw. add returns false while a load for this id
            // is already running.
            if (!loadingThumbs.add(entry.imageId)) return;
            Context context = getContext();
            Utilities.globalQueue.postRunnable(() -> {
                Bitmap bitmap = null;
                try {
                    // The content Uri is built from the MediaStore id, in the video or the image
                    // table.
                    Uri uri = ContentUris.withAppendedId(entry.isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, entry.imageId);
                    // API 29 and above ask the resolver for a 256×256 thumbnail; older versions
                    // use the MediaStore mini thumbnails.
                    if (Build.VERSION.SDK_INT >= 29) {
                        bitmap = context.getContentResolver().loadThumbnail(uri, new Size(256, 256), null);
                    } else if (entry.isVideo) {
                        bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), entry.imageId, MediaStore.Video.Thumbnails.MINI_KIND, null);
                    } else {
                        bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), entry.imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                    }
                } catch (Exception e) {
                    FileLog.e(e);
                }
                Bitmap result = bitmap;
                AndroidUtilities.runOnUIThread(() -> {
                    // Removed even on failure, so a later redraw can retry.
                    loadingThumbs.remove(entry.imageId);
                    if (result != null) {
                        thumbs.put(entry.imageId, result);
                        adapter.notifyDataSetChanged();
                    }
                });
            });
        }

        private boolean storageGranted() {
            String[] permissions = storagePermissions();
            // Checks the first two entries of storagePermissions() on API 33 and above (images and
            // video), and the single one below; audio is not needed for the gallery.
            int needed = Build.VERSION.SDK_INT >= 33 ? 2 : 1;
            for (int i = 0; i < needed; i++) {
                if (ContextCompat.checkSelfPermission(getContext(), permissions[i]) != PackageManager.PERMISSION_GRANTED) return false;
            }
            return true;
        }

        public void setIncludeVideosInGallery(boolean value) {
            includeVideos = value;
        }

        /** Shows the camera tile when allowed (and the device has a camera). */
        public void checkCamera(boolean allowed) {
            // The tile needs both the caller's permission and some camera feature on the device.
            boolean enabled = allowed && getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
            // The adapter is refreshed only on a change, since the tile shifts every position.
            if (enabled != cameraEnabled) {
                cameraEnabled = enabled;
                adapter.notifyDataSetChanged();
            }
        }

        /** Loads the gallery once storage access is granted, or asks for it. */
        public void checkStorage() {
            boolean granted = storageGranted();
            permissionView.setVisibility(granted ? GONE : VISIBLE);
            grid.setVisibility(granted ? VISIBLE : GONE);
            // Loads only when nothing is loaded yet and no load is running, so repeated checks do
            // not reload.
            if (granted && photos.isEmpty() && !loading) loadGalleryPhotos();
        }

        public void loadGalleryPhotos() {
            if (!storageGranted()) {
                permissionView.setVisibility(VISIBLE);
                grid.setVisibility(GONE);
                return;
            }
            // A passing storage check also turns the camera tile on whenever the device has a
            // camera.
            checkCamera(true);
            loading = true;
            // The video flag is read once here, so changing it during a load affects only the next
            // load.
            boolean videos = includeVideos;
            Context context = getContext();
            Utilities.globalQueue.postRunnable(() -> {
                ArrayList<MediaController.PhotoEntry> found = new ArrayList<>();
                query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, found);
                if (videos) query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, found);
                // Images and videos are merged newest first, then cut to 2000: e.g. 1500 images
                // plus 1500 videos give 3000 entries, of which the newest 2000 are kept.
                found.sort((a, b) -> Long.compare(b.dateTaken, a.dateTaken));
                if (found.size() > 2000) found.subList(2000, found.size()).clear();
                AndroidUtilities.runOnUIThread(() -> {
                    loading = false;
                    // The list is replaced on the UI thread. The selection is keyed by id and is
                    // not cleared, so picks survive a reload.
                    photos.clear();
                    photos.addAll(found);
                    permissionView.setVisibility(GONE);
                    grid.setVisibility(VISIBLE);
                    adapter.notifyDataSetChanged();
                });
            });
        }

        private void query(Context context, Uri uri, boolean video, ArrayList<MediaController.PhotoEntry> out) {
            // Appends up to 2000 rows of one table to out, newest first. Column order matters:
            // index 7 is the orientation for images and the duration for videos.
            String[] columns = video
                    ? new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.DATA, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION}
                    : new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATA, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.ORIENTATION};
            int start = out.size();
            try (Cursor cursor = context.getContentResolver().query(uri, columns, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
                // The cap counts only rows added by this call, using start, so images and videos
                // each get up to 2000.
                while (cursor != null && cursor.moveToNext() && out.size() - start < 2000) {
                    String path = cursor.getString(3);
                    // Rows without a file path are skipped and do not count toward the cap.
                    if (path == null) continue;
                    // DATE_ADDED is in seconds and is multiplied by 1000 to get milliseconds;
                    // images pass their orientation and videos pass 0.
                    MediaController.PhotoEntry entry = new MediaController.PhotoEntry(cursor.getInt(1), cursor.getInt(0), cursor.getLong(2) * 1000, path,
                            video ? 0 : cursor.getInt(7), video, cursor.getInt(4), cursor.getInt(5), cursor.getLong(6));
                    // The video duration arrives in ms and is stored as whole seconds, e.g. 125400
                    // becomes 125.
                    if (video) entry.duration = (int) (cursor.getLong(7) / 1000);
                    out.add(entry);
                }
            } catch (Exception e) {
                FileLog.e(e);
            }
        }

        public HashMap<Object, Object> getSelectedPhotos() {
            // Returns the live map, so changes the caller makes alter the selection itself.
            return selectedPhotos;
        }

        public ArrayList<Object> getSelectedPhotosOrder() {
            // Returns the live tap-order list; callers that reorder or clear it change the badges
            // and the send count.
            return selectedPhotosOrder;
        }
    }
}
