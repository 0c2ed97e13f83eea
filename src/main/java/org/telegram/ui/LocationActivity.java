/*
 * Builds a full-screen map with a 72 high panel below it; the panel shows the message's name and
 * coordinates and opens an external map app when tapped. Every change to the message or the map
 * ends in show. show refills the text, places or moves the single marker and, when asked, centres
 * the camera at zoom 16. The map arrives asynchronously, so show may run without it and then fills
 * only the text. The map view follows the fragment's resume, pause and destroy.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.IMapsProvider;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Map screen for a location message: a marker at the message's point and a panel with the sender
 * and coordinates. In the live mode (type 6) the marker and camera follow each update.
 */
public class LocationActivity extends BaseFragment {
    private static final int TYPE_LIVE = 6;
    private final int type;
    private final IMapsProvider provider = ApplicationLoader.getMapsProvider();
    /**
     * Stored so a map that does not exist yet receives the value when getMapAsync delivers it.
     */
    private boolean sharingAllowed = true;
    private MessageObject message;
    private IMapsProvider.IMapView mapView;
    private IMapsProvider.IMap map;
    private IMapsProvider.IMarker marker;
    private TextView title;
    private TextView subtitle;

    public LocationActivity(int type) {
        this.type = type;
    }

    /** Whether the user's own position may be shown and offered on this map. */
    public void setSharingAllowed(boolean allowed) {
        sharingAllowed = allowed;
        if (map != null) map.setMyLocationEnabled(allowed);
    }

    public void setMessageObject(MessageObject message) {
        this.message = message;
        // Before createView, show finds no views and no map and does nothing; createView later
        // draws the stored message.
        show(true);
    }

    /** A newer state of the shown message, such as the next fix of a live location. */
    public void updateLocalLocation(MessageObject message) {
        this.message = message;
        // Only the live mode recentres on an update; other types move the marker and leave the
        // camera as it is.
        show(type == TYPE_LIVE);
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(type == TYPE_LIVE ? R.string.TgNearbyLive : R.string.TgNearbyPoint));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) finishFragment();
            }
        });
        FrameLayout root = new FrameLayout(context);
        fragmentView = root;
        // The provider is initialised before it creates the map view. The map's trailing 72
        // matches the panel's height at the bottom.
        provider.initializeMaps(context);
        mapView = provider.onCreateMapView(context);
        mapView.onCreate(null);
        root.addView(mapView.getView(), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0, 0, 0, 72));
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        panel.setBackground(Theme.getSelectorDrawable(true));
        panel.setOnClickListener(v -> openExternal());
        root.addView(panel, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 72, Gravity.BOTTOM));
        title = new TextView(context);
        title.setTextSize(16);
        title.setTypeface(AndroidUtilities.bold());
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        panel.addView(title, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        subtitle = new TextView(context);
        subtitle.setTextSize(14);
        subtitle.setSingleLine();
        subtitle.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        panel.addView(subtitle, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 2, 0, 0));
        // The callback stores the map, applies sharingAllowed and redraws with a camera move. The
        // show call after it runs first and fills only the text.
        mapView.getMapAsync(ready -> {
            map = ready;
            map.setMyLocationEnabled(sharingAllowed);
            show(true);
        });
        show(true);
        return root;
    }

    private TLRPC.GeoPoint point() {
        // Null when the message or any link down to its geo point is missing; show then blanks the
        // coordinates, and openExternal does nothing.
        if (message == null || message.messageOwner == null || message.messageOwner.media == null) return null;
        return message.messageOwner.media.geo;
    }

    private void show(boolean moveCamera) {
        TLRPC.GeoPoint geo = point();
        if (title != null) {
            title.setText(message == null ? "" : message.customName != null ? message.customName : LocaleController.getString(R.string.TgNearbyPoint));
            // Locale.ROOT keeps a dot separator in any locale, so 55.751244, 37.618423 shows as
            // 55.75124, 37.61842.
            subtitle.setText(geo == null ? "" : String.format(Locale.ROOT, "%.5f, %.5f", geo.lat, geo._long));
        }
        if (map == null || geo == null) return;
        IMapsProvider.LatLng position = new IMapsProvider.LatLng(geo.lat, geo._long);
        // One marker per screen. It is created on the first show that has both a map and a point,
        // takes the title text of that moment, and is only moved afterwards.
        if (marker == null) {
            marker = map.addMarker(provider.onCreateMarkerOptions().position(position).title(title.getText().toString()));
        } else {
            marker.setPosition(position);
        }
        if (moveCamera) map.moveCamera(provider.newCameraUpdateLatLngZoom(position, 16));
    }

    private void openExternal() {
        TLRPC.GeoPoint geo = point();
        if (geo == null || getParentActivity() == null) return;
        try {
            // %f gives six decimals, so the link reads
            // geo:55.751244,37.618423?q=55.751244,37.618423, passing the point as both centre and
            // query.
            getParentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.ROOT, "geo:%f,%f?q=%f,%f", geo.lat, geo._long, geo.lat, geo._long))));
        } catch (Exception ignored) {
            // No app on the device handles geo links.
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) mapView.onResume();
    }

    @Override
    public void onPause() {
        // The map view pauses before the fragment, the reverse of onResume, where the fragment
        // resumes first.
        if (mapView != null) mapView.onPause();
        super.onPause();
    }

    @Override
    public void onFragmentDestroy() {
        // The map view is destroyed before the fragment, in the same order as onPause.
        if (mapView != null) mapView.onDestroy();
        super.onFragmentDestroy();
    }
}
