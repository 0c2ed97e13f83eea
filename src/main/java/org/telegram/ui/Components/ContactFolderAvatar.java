package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.telegram.messenger.LinkedContacts;
import org.telegram.messenger.max.MaxModels;
import org.telegram.messenger.nearby.NearbyAvatar;
import org.telegram.messenger.nearby.NearbyInbox;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.tgnet.TLRPC;

/**
 * The avatar of a person or of a few routes: the person's own photo when it has one, otherwise up
 * to three round route avatars stacked in the box. Each route avatar is tagged with its route key.
 */
public class ContactFolderAvatar extends FrameLayout {
    private static final int MAX_STACK = 3;

    public ContactFolderAvatar(Context context) {
        super(context);
    }

    /** A round image for one route: its user, chat, saved, Max or nearby avatar. */
    public static BackupImageView image(Context context, LinkedContacts.Route route) {
        BackupImageView view = round(context);
        view.setTag(route.key());
        view.setImageDrawable(drawable(route));
        return view;
    }

    private static BackupImageView round(Context context) {
        return new BackupImageView(context) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                setRoundRadius(Math.min(w, h) / 2);
            }
        };
    }

    private static Drawable drawable(LinkedContacts.Route route) {
        if (route.nearby()) {
            NearbySession session = NearbySession.get();
            NearbyInbox.Peer peer = session.inbox.peer(route.meshPeer);
            return new NearbyAvatar(session.displayProfile(route.meshPeer).optString("avatar", peer == null ? "seed:" + route.meshPeer : peer.avatar()));
        }
        AvatarDrawable avatar = new AvatarDrawable();
        if (route.saved()) {
            avatar.setAvatarType(AvatarDrawable.AVATAR_TYPE_SAVED);
            return avatar;
        }
        if (route.max()) {
            MaxModels.Account account = route.maxAccount();
            MaxModels.Contact contact = account == null ? null : account.contacts.get(route.peer);
            if (contact != null) avatar.setInfo(contact.id, contact.first, contact.last);
            else avatar.setInfo(route.peer, route.name(), null);
            return avatar;
        }
        TLRPC.User user = route.peer > 0 ? route.user() : null;
        if (user != null) avatar.setInfo(user.id, user.first_name, user.last_name);
        else avatar.setInfo(Math.abs(route.peer), route.name(), null);
        return avatar;
    }

    /** Shows the person's photo, or the avatars of the distinct endpoints among routes. */
    public void bind(LinkedContacts.Person person, List<LinkedContacts.Route> routes) {
        reset();
        File photo = person == null ? null : LinkedContacts.get().photo(person);
        if (photo != null) {
            BackupImageView view = round(getContext());
            AvatarDrawable placeholder = new AvatarDrawable();
            placeholder.setInfo(person.id.hashCode(), person.name, null);
            view.setImage(photo.getAbsolutePath(), "50_50", placeholder);
            addView(view);
            return;
        }
        LinkedHashMap<String, LinkedContacts.Route> endpoints = new LinkedHashMap<>();
        if (routes != null) for (LinkedContacts.Route route : routes) endpoints.putIfAbsent(route.endpointKey(), route);
        List<LinkedContacts.Route> shown = new ArrayList<>(endpoints.values());
        for (int i = 0; i < Math.min(MAX_STACK, shown.size()); i++) addView(image(getContext(), shown.get(i)));
    }

    /** Shows initials of a title, for rows that have no route (groups, parties, the room). */
    public void placeholder(long id, String title) {
        reset();
        BackupImageView view = round(getContext());
        AvatarDrawable avatar = new AvatarDrawable();
        avatar.setInfo(id, title, null);
        view.setImageDrawable(avatar);
        addView(view);
    }

    /** Shows a given drawable as the single avatar. */
    public void placeholder(Drawable drawable) {
        reset();
        BackupImageView view = round(getContext());
        view.setImageDrawable(drawable);
        addView(view);
    }

    public void reset() {
        removeAllViews();
    }

    /** One child fills the box; two or three are shrunk and spread over its corners. */
    private int childSize(int box) {
        int count = getChildCount();
        return count <= 1 ? box : (int) (box * (count == 2 ? 0.7f : 0.6f));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int size = childSize(Math.min(width, height));
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = getChildCount() == 1 ? width : size, h = getChildCount() == 1 ? height : size;
            child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left, height = bottom - top, count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            int x, y;
            if (count == 1) {
                x = 0;
                y = 0;
            } else if (count == 2) {
                x = i == 0 ? 0 : width - w;
                y = i == 0 ? 0 : height - h;
            } else {
                x = i == 0 ? 0 : i == 1 ? width - w : (width - w) / 2;
                y = i < 2 ? 0 : height - h;
            }
            child.layout(x, y, x + w, y + h);
        }
    }
}
