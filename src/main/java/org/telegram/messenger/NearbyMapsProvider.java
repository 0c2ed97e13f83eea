/*
 * Adapts the app's map-provider interface to OSMDroid. The singleton configures tile caching and
 * the user agent once, and its factory methods hand out marker options, circle options, bounds
 * builders and camera updates that only LocalMap knows how to read back through casts. LocalMap
 * wraps an OSMDroid MapView in a FrameLayout with an attribution label. It routes touch events
 * through optional interceptors and turns scroll and zoom events into a move callback plus a
 * debounced idle callback. Markers and circles become overlays controlled through returned
 * handles, and the lifecycle calls decide whether the location overlay runs and whether posted
 * callbacks still fire.
 */
package org.telegram.messenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;

import java.io.File;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.telegram.messenger.browser.Browser;
import org.telegram.ui.ActionBar.ActionBar;

/**
 * Maps provider backed by OSMDroid. {@link LocalMap} implements the provider contract on top of an
 * OSMDroid MapView, with markers, circles, bounds and camera moves mapped onto its overlays.
 *
 * The OpenStreetMap attribution is drawn on the map itself and links to
 * https://www.openstreetmap.org/copyright.
 */
public final class NearbyMapsProvider implements IMapsProvider {

    /**
     * The single shared provider; the configured flag is static, so tile configuration is done
     * once per process whichever instance calls it.
     */
    public static final NearbyMapsProvider INSTANCE = new NearbyMapsProvider();

    /**
     * Read and written only inside the synchronized initializeMaps, so concurrent first calls
     * cannot configure twice.
     */
    private static boolean configured;

    /**
     * Only the first call does any work; later calls return at once even with a different Context,
     * so the cache directory and package name come from the first caller.
     */
    @Override
    public synchronized void initializeMaps(Context context) {
        if (configured) {
            return;
        }
        // The tile cache lives in the app's cache directory, and the app identifies itself to the
        // tile server with its own user agent.
        IConfigurationProvider configuration = Configuration.getInstance();
        File base = new File(context.getCacheDir(), "nearby-map-tiles");
        // The mkdirs result is not checked: it is false when the directory already exists, which
        // is the normal case after the first run.
        base.mkdirs();
        configuration.setOsmdroidBasePath(base);
        configuration.setOsmdroidTileCache(base);
        configuration.setUserAgentValue(context.getPackageName() + "/" + BuildVars.BUILD_VERSION_STRING + " (Nearby map)");
        // Two download threads and a 96MB tile cache, trimmed down to 80MB.
        configuration.setTileDownloadThreads((short) 2);
        configuration.setTileFileSystemCacheMaxBytes(96L * 1024 * 1024);
        configuration.setTileFileSystemCacheTrimBytes(80L * 1024 * 1024);
        configured = true;
    }

    /**
     * Configures first so the cache paths and user agent are set before the MapView is built and
     * starts fetching tiles.
     */
    @Override
    public IMapsProvider.IMapView onCreateMapView(Context context) {
        initializeMaps(context);
        return new LocalMap(context);
    }

    @Override
    public IMapsProvider.IMarkerOptions onCreateMarkerOptions() {
        return new MarkerOptions();
    }

    @Override
    public IMapsProvider.ICircleOptions onCreateCircleOptions() {
        return new CircleOptions();
    }

    @Override
    public IMapsProvider.ILatLngBoundsBuilder onCreateLatLngBoundsBuilder() {
        return new Bounds();
    }

    /**
     * A null zoom tells camera() to keep the current zoom level and only recenter.
     */
    @Override
    public IMapsProvider.ICameraUpdate newCameraUpdateLatLng(IMapsProvider.LatLng latLng) {
        return new Camera(latLng, null);
    }

    @Override
    public IMapsProvider.ICameraUpdate newCameraUpdateLatLngZoom(IMapsProvider.LatLng latLng, float zoom) {
        return new Camera(latLng, zoom);
    }

    /**
     * The bounds must come from onCreateLatLngBoundsBuilder, since they are cast to Bounds
     * (anything else throws ClassCastException). Once bounds are set, camera() ignores the stored
     * center and fits the box with the given pixel padding.
     */
    @Override
    public IMapsProvider.ICameraUpdate newCameraUpdateLatLngBounds(IMapsProvider.ILatLngBounds latLngBounds, int padding) {
        Camera camera = new Camera(latLngBounds.getCenter(), null);
        camera.bounds = (Bounds) latLngBounds;
        camera.padding = padding;
        return camera;
    }

    @Override
    public IMapsProvider.IMapStyleOptions loadRawResourceStyle(Context context, int resId) {
        // OSM tiles have no styling hooks; any non-null style makes setMapStyle invert the tile
        // colors.
        return new IMapsProvider.IMapStyleOptions() {};
    }

    @Override
    public String getMapsAppPackageName() {
        // There is no external maps app.
        return "";
    }

    @Override
    public int getInstallMapsString() {
        return R.string.InstallGoogleMaps;
    }

    /**
     * Converts between the provider's LatLng and OSMDroid points, creating a new object on each
     * call.
     */
    private static GeoPoint geo(IMapsProvider.LatLng latLng) {
        return new GeoPoint(latLng.latitude, latLng.longitude);
    }

    private static IMapsProvider.LatLng lat(IGeoPoint point) {
        return new IMapsProvider.LatLng(point.getLatitude(), point.getLongitude());
    }

    /**
     * Serves as both the view and the map, so getMapAsync hands back this same object. Every
     * option, bounds and camera object it receives must have been made by this provider.
     */
    static final class LocalMap implements IMapsProvider.IMapView, IMapsProvider.IMap {

        final FrameLayout root;
        final MapView view;
        final TextView attribution;
        final MyLocationNewOverlay location;

        /**
         * When these are null the MapView's own touch handling runs unchanged.
         */
        ITouchInterceptor dispatch;
        ITouchInterceptor intercept;
        Runnable layout;
        Runnable move;
        Runnable idle;
        /**
         * Reported for every touch-down, even a tap that never moves the camera.
         */
        OnCameraMoveStartedListener started;
        OnMarkerClickListener markerClick;
        /**
         * Raw Consumer called with Location objects, either the last fix at registration or later
         * overlay updates.
         */
        Consumer locationListener;

        /**
         * One-way flag; once set, camera moves, async handovers, load callbacks and the idle
         * notification are dropped.
         */
        boolean destroyed;
        boolean resumed;
        /**
         * Remembers the last setMyLocationEnabled request so onResume can restore it after onPause
         * turned the overlay off.
         */
        boolean wantsLocation;
        /**
         * The top padding last passed to setPadding, used as the minimum offset of the attribution
         * label.
         */
        int attributionTop;

        // OSMDroid has no camera-idle callback, so it is emulated after a pause following the last
        // movement step.
        final Runnable settle = () -> {
            // Checked because settle may already be queued when the map is destroyed.
            if (!destroyed && idle != null) {
                idle.run();
            }
        };

        LocalMap(Context context) {
            root = new FrameLayout(context);

            view = new MapView(context) {
                @Override
                public boolean dispatchTouchEvent(MotionEvent event) {
                    // The interceptor receives a callback to the superclass method, so it can
                    // consume the event, pass it on, or pass on a different one.
                    return dispatch == null ? super.dispatchTouchEvent(event)
                            : dispatch.onInterceptTouchEvent(event, e -> super.dispatchTouchEvent(e));
                }

                @Override
                public boolean onInterceptTouchEvent(MotionEvent event) {
                    return intercept == null ? super.onInterceptTouchEvent(event)
                            : intercept.onInterceptTouchEvent(event, e -> super.onInterceptTouchEvent(e));
                }

                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    // The gesture-start notice comes before OSMDroid processes the touch, so
                    // listeners hear it ahead of the scroll events that follow.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN && started != null) {
                        started.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
                    }
                    return super.onTouchEvent(event);
                }
            };
            view.setTileSource(TileSourceFactory.MAPNIK);
            view.setMultiTouchControls(true);
            view.setTilesScaledToDpi(true);
            view.setBuiltInZoomControls(false);
            // These limits must stay in step with getMinZoomLevel and getMaxZoomLevel, which
            // return the same numbers as constants.
            view.setMinZoomLevel(2.0);
            view.setMaxZoomLevel(19.0);
            root.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Attribution for the OpenStreetMap tiles, linking to the copyright page.
            attribution = new TextView(context);
            attribution.setText("© OpenStreetMap contributors");
            attribution.setTextSize(10);
            attribution.setTextColor(0xFF34495E);
            attribution.setBackgroundColor(0xDFFFFFFF);
            attribution.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
            attribution.setOnClickListener(v -> Browser.openUrl(context, "https://www.openstreetmap.org/copyright"));
            root.addView(attribution, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.LEFT | Gravity.TOP));
            // Re-places the attribution on every layout pass and notifies the layout listener.
            root.addOnLayoutChangeListener((View v, int l, int t, int r, int b, int ol, int ot, int orr, int ob) -> {
                placeAttribution();
                if (layout != null) {
                    layout.run();
                }
            });

            view.addMapListener(new MapListener() {
                @Override
                public boolean onScroll(ScrollEvent event) {
                    changed();
                    return false;
                }

                @Override
                public boolean onZoom(ZoomEvent event) {
                    changed();
                    return false;
                }
            });

            // GPS plus the network provider, updated at most every 5 seconds or 3 meters.
            GpsMyLocationProvider source = new GpsMyLocationProvider(context);
            source.addLocationSource(LocationManager.NETWORK_PROVIDER);
            source.setLocationUpdateMinTime(5000);
            source.setLocationUpdateMinDistance(3);
            location = new MyLocationNewOverlay(source, view) {
                @Override
                public void onLocationChanged(Location update, IMyLocationProvider by) {
                    super.onLocationChanged(update, by);
                    // Delivered through the root view's queue so the listener runs on the UI
                    // thread. Updates that arrive after pause or destroy are dropped when the post
                    // runs.
                    root.post(() -> {
                        if (resumed && !destroyed && locationListener != null) {
                            locationListener.accept(update);
                        }
                    });
                }
            };
            location.setDrawAccuracyEnabled(true);
            view.getOverlays().add(location);
        }

        /**
         * Every scroll or zoom step fires move at once and restarts a 120 ms timer for settle. For
         * example, steps at 0, 50 and 100 ms each cancel the pending settle, so idle fires once,
         * at about 220 ms.
         */
        void changed() {
            if (move != null) {
                move.run();
            }
            root.removeCallbacks(settle);
            root.postDelayed(settle, 120);
        }

        @Override
        public View getView() {
            return root;
        }

        @Override
        public void getMapAsync(Consumer<IMapsProvider.IMap> callback) {
            // Handed over on the next loop pass, unless the map has been destroyed by then.
            root.post(() -> {
                if (!destroyed) {
                    callback.accept(this);
                }
            });
        }

        @Override
        public void onResume() {
            if (destroyed) {
                return;
            }
            // Set before setMyLocationEnabled, which enables the overlay only while resumed.
            resumed = true;
            view.onResume();
            setMyLocationEnabled(wantsLocation);
        }

        @Override
        public void onPause() {
            resumed = false;
            // Turns the overlay off without touching wantsLocation, so the next onResume switches
            // it back on if it was wanted.
            location.disableMyLocation();
            view.onPause();
            // Drops a pending idle notification so it cannot fire while paused.
            root.removeCallbacks(settle);
        }

        @Override
        public void onDestroy() {
            if (destroyed) {
                return;
            }
            // onPause stops location and the pending settle first. The listeners are then cleared
            // so posts already queued find nothing to call.
            onPause();
            destroyed = true;
            view.onDetach();
            locationListener = null;
            layout = null;
            move = null;
            idle = null;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {}

        @Override
        public void onLowMemory() {}

        @Override
        public void setOnDispatchTouchEventInterceptor(ITouchInterceptor interceptor) {
            dispatch = interceptor;
        }

        @Override
        public void setOnInterceptTouchEventInterceptor(ITouchInterceptor interceptor) {
            intercept = interceptor;
        }

        @Override
        public void setOnLayoutListener(Runnable run) {
            layout = run;
        }

        /**
         * moveCamera and every animateCamera variant go through camera(); the move is applied
         * immediately without animation, and the timeout argument is not used.
         */
        @Override
        public void moveCamera(IMapsProvider.ICameraUpdate update) {
            camera(update, null);
        }

        @Override
        public void animateCamera(IMapsProvider.ICameraUpdate update) {
            camera(update, null);
        }

        @Override
        public void animateCamera(IMapsProvider.ICameraUpdate update, IMapsProvider.ICancelableCallback callback) {
            camera(update, callback);
        }

        @Override
        public void animateCamera(IMapsProvider.ICameraUpdate update, int timeout, IMapsProvider.ICancelableCallback callback) {
            camera(update, callback);
        }

        /**
         * After destroy, only the callback's onCancel runs. Otherwise the update is cast to
         * Camera, so it must come from this provider's factory methods.
         */
        private void camera(IMapsProvider.ICameraUpdate update, IMapsProvider.ICancelableCallback callback) {
            if (destroyed) {
                if (callback != null) {
                    callback.onCancel();
                }
                return;
            }
            Camera camera = (Camera) update;
            if (camera.bounds != null) {
                Bounds bounds = camera.bounds;
                // OSMDroid's BoundingBox takes north, east, south, west in that order; false turns
                // off animation and padding is in pixels.
                view.zoomToBoundingBox(new BoundingBox(bounds.n, bounds.e, bounds.s, bounds.w), false, camera.padding);
            } else {
                if (camera.zoom != null) {
                    view.getController().setZoom(camera.zoom);
                }
                view.getController().setCenter(geo(camera.point));
            }
            // Called explicitly so that move and idle listeners hear about programmatic moves too,
            // not only gestures.
            changed();
            if (callback != null) {
                // onFinish is posted, so it runs after camera() returns, never inside it.
                root.post(callback::onFinish);
            }
        }

        @Override
        public void setMyLocationEnabled(boolean enabled) {
            wantsLocation = enabled;
            try {
                // Without the location permission the overlay simply stays off.
                if (enabled && resumed) {
                    location.enableMyLocation();
                } else {
                    location.disableMyLocation();
                }
            } catch (SecurityException ignore) {}
        }

        @Override
        public IMapsProvider.IUISettings getUiSettings() {
            // A new object on each call; only the zoom-controls switch has an effect, and the
            // other two setters are ignored.
            return new IMapsProvider.IUISettings() {
                @Override
                public void setMyLocationButtonEnabled(boolean enabled) {}

                @Override
                public void setCompassEnabled(boolean enabled) {}

                @Override
                public void setZoomControlsEnabled(boolean enabled) {
                    view.setBuiltInZoomControls(enabled);
                }
            };
        }

        @Override
        public void setOnCameraIdleListener(Runnable listener) {
            idle = listener;
        }

        @Override
        public void setOnCameraMoveListener(Runnable listener) {
            move = listener;
        }

        @Override
        public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
            started = listener;
        }

        @Override
        public IMapsProvider.CameraPosition getCameraPosition() {
            // OSMDroid keeps zoom as a double; it is narrowed to float for CameraPosition.
            return new IMapsProvider.CameraPosition(lat(view.getMapCenter()), (float) view.getZoomLevelDouble());
        }

        @Override
        public float getMinZoomLevel() {
            // Same limits as set on the MapView in the constructor.
            return 2.0f;
        }

        @Override
        public float getMaxZoomLevel() {
            return 19.0f;
        }

        @Override
        public void setOnMapLoadedCallback(Runnable callback) {
            // Runs on the next loop pass rather than when tiles finish loading; skipped if the map
            // was destroyed by then.
            root.post(() -> {
                if (!destroyed) {
                    callback.run();
                }
            });
        }

        @Override
        public IMapsProvider.IProjection getProjection() {
            // Each call maps the point to screen pixels in the map view's coordinates, using the
            // projection current at that moment and a new Point.
            return latLng -> {
                return view.getProjection().toPixels(geo(latLng), new Point());
            };
        }

        /**
         * For example, padding left 0, top 200, right 0, bottom 0 gives an offset of (0, 100), so
         * the map center sits 100 px lower, in the middle of the uncovered area.
         */
        @Override
        public void setPadding(int left, int top, int right, int bottom) {
            // Shifts the map center to the middle of the padded area.
            view.setMapCenterOffset((left - right) / 2, (top - bottom) / 2);
            attributionTop = top;
            placeAttribution();
        }

        private void placeAttribution() {
            // Keeps the attribution below the top padding, the visible top edge and the action bar.
            Rect visible = new Rect();
            // getLocalVisibleRect returns false when the root is entirely hidden; then only the
            // padding counts.
            int top = root.getLocalVisibleRect(visible) ? Math.max(attributionTop, visible.top) : attributionTop;
            int[] location = new int[2];
            root.getLocationOnScreen(location);
            int safe = AndroidUtilities.statusBarHeight + ActionBar.getCurrentActionBarHeight();
            // Example: top padding 0, root at screen y 50, and status bar plus action bar 210 px
            // give max(0, 160), so the label sits 160 px plus 6 dp down, just below the bars.
            attribution.setTranslationY(Math.max(top, safe - location[1]) + AndroidUtilities.dp(6));
        }

        @Override
        public void setMapType(int mapType) {}

        @Override
        public void setMapStyle(IMapsProvider.IMapStyleOptions style) {
            // A null style removes the color filter; any other style inverts the tile colors.
            view.getOverlayManager().getTilesOverlay().setColorFilter(style == null ? null : TilesOverlay.INVERT_COLORS);
            view.invalidate();
        }

        @Override
        public void setOnMyLocationChangeListener(Consumer<Location> listener) {
            locationListener = listener;
            // The last known fix, if any, is delivered synchronously here; later fixes arrive
            // through the overlay's posted updates.
            Location fix = location.getLastFix();
            if (fix != null && listener != null) {
                listener.accept(fix);
            }
        }

        @Override
        public void setOnMarkerClickListener(OnMarkerClickListener listener) {
            markerClick = listener;
        }

        @Override
        public IMapsProvider.IMarker addMarker(IMapsProvider.IMarkerOptions options) {
            // The options object must come from onCreateMarkerOptions, since it is cast to
            // MarkerOptions.
            MarkerOptions settings = (MarkerOptions) options;
            Marker marker = new Marker(view);
            marker.setPosition(geo(settings.point));
            // Anchor fractions of the icon; the defaults (0.5, 1) put the bottom center of the
            // icon on the position.
            marker.setAnchor(settings.x, settings.y);
            marker.setTitle(settings.title);
            marker.setSnippet(settings.snippet);
            IMapsProvider.IMarker handle = new IMapsProvider.IMarker() {

                // The tag lives on the handle, not on the OSMDroid marker.
                Object tag;

                @Override
                public Object getTag() {
                    return tag;
                }

                @Override
                public void setTag(Object value) {
                    tag = value;
                }

                @Override
                public IMapsProvider.LatLng getPosition() {
                    return lat(marker.getPosition());
                }

                @Override
                public void setPosition(IMapsProvider.LatLng value) {
                    marker.setPosition(geo(value));
                    view.invalidate();
                }

                @Override
                public void setRotation(int value) {
                    marker.setRotation(value);
                    view.invalidate();
                }

                @Override
                public void setIcon(Bitmap icon) {
                    marker.setIcon(new BitmapDrawable(root.getResources(), icon));
                    view.invalidate();
                }

                @Override
                public void setIcon(int resId) {
                    marker.setIcon(ContextCompat.getDrawable(root.getContext(), resId));
                    view.invalidate();
                }

                @Override
                public void remove() {
                    view.getOverlays().remove(marker);
                    view.invalidate();
                }
            };
            // A bitmap takes precedence over a resource id. With neither set, the marker keeps the
            // icon the Marker was built with.
            if (settings.icon != null) {
                handle.setIcon(settings.icon);
            } else if (settings.resource != 0) {
                handle.setIcon(settings.resource);
            }
            // The listener field is read at click time, so a listener set after the marker was
            // added still applies. With no listener the click returns false.
            marker.setOnMarkerClickListener((m, mapView) -> markerClick != null && markerClick.onClick(handle));
            view.getOverlays().add(marker);
            return handle;
        }

        @Override
        public IMapsProvider.ICircle addCircle(IMapsProvider.ICircleOptions options) {
            CircleOptions settings = (CircleOptions) options;
            // Drawn as a polygon whose points approximate a circle; it has no points until the
            // handle's first update.
            Polygon circle = new Polygon(view);
            circle.getOutlinePaint().setColor(settings.stroke);
            circle.getOutlinePaint().setStrokeWidth(settings.width);
            circle.getFillPaint().setColor(settings.fill);
            view.getOverlays().add(circle);
            IMapsProvider.ICircle handle = new IMapsProvider.ICircle() {

                // Center and radius are held in the handle, and update() rebuilds the polygon from
                // both, so changing one keeps the other.
                IMapsProvider.LatLng center = settings.point;
                double radius = settings.radius;

                void update() {
                    // pointsAsCircle builds a ring of points around the center at the radius in
                    // meters.
                    circle.setPoints(Polygon.pointsAsCircle(geo(center), radius));
                    view.invalidate();
                }

                @Override
                public void setFillColor(int value) {
                    circle.getFillPaint().setColor(value);
                    view.invalidate();
                }

                @Override
                public void setStrokeColor(int value) {
                    circle.getOutlinePaint().setColor(value);
                    view.invalidate();
                }

                @Override
                public double getRadius() {
                    return radius;
                }

                @Override
                public void setCenter(IMapsProvider.LatLng value) {
                    center = value;
                    update();
                }

                @Override
                public void setRadius(double value) {
                    radius = value;
                    update();
                }

                @Override
                public void remove() {
                    view.getOverlays().remove(circle);
                    view.invalidate();
                }
            };
            // Gives the polygon its first set of points; without this call the added circle would
            // draw nothing.
            handle.setRadius(settings.radius);
            return handle;
        }
    }

    /**
     * Plain holder read back by addMarker. Without a position call the marker sits at latitude 0,
     * longitude 0.
     */
    private static class MarkerOptions implements IMapsProvider.IMarkerOptions {

        IMapsProvider.LatLng point = new IMapsProvider.LatLng(0, 0);
        Bitmap icon;
        int resource;
        float x = 0.5f;
        float y = 1.0f;
        String title;
        String snippet;

        @Override
        public IMapsProvider.IMarkerOptions position(IMapsProvider.LatLng latLng) {
            point = latLng;
            return this;
        }

        /**
         * The two icon setters clear each other, so the last one called wins.
         */
        @Override
        public IMapsProvider.IMarkerOptions icon(Bitmap bitmap) {
            icon = bitmap;
            resource = 0;
            return this;
        }

        @Override
        public IMapsProvider.IMarkerOptions icon(int resId) {
            resource = resId;
            icon = null;
            return this;
        }

        @Override
        public IMapsProvider.IMarkerOptions anchor(float u, float v) {
            x = u;
            y = v;
            return this;
        }

        @Override
        public IMapsProvider.IMarkerOptions title(String value) {
            title = value;
            return this;
        }

        @Override
        public IMapsProvider.IMarkerOptions snippet(String value) {
            snippet = value;
            return this;
        }

        /**
         * Flat markers are not supported; the flag is ignored.
         */
        @Override
        public IMapsProvider.IMarkerOptions flat(boolean isFlat) {
            return this;
        }
    }

    /**
     * Holder read back by addCircle. Unset colors stay 0, which is fully transparent, and an unset
     * radius of 0 draws a point-sized circle.
     */
    private static class CircleOptions implements IMapsProvider.ICircleOptions {

        IMapsProvider.LatLng point = new IMapsProvider.LatLng(0, 0);
        double radius;
        int stroke;
        int fill;
        int width;

        @Override
        public IMapsProvider.ICircleOptions center(IMapsProvider.LatLng value) {
            point = value;
            return this;
        }

        @Override
        public IMapsProvider.ICircleOptions radius(double meters) {
            radius = meters;
            return this;
        }

        @Override
        public IMapsProvider.ICircleOptions strokeColor(int color) {
            stroke = color;
            return this;
        }

        @Override
        public IMapsProvider.ICircleOptions fillColor(int color) {
            fill = color;
            return this;
        }

        @Override
        public IMapsProvider.ICircleOptions strokeWidth(int pixels) {
            width = pixels;
            return this;
        }

        @Override
        public IMapsProvider.ICircleOptions strokePattern(List<IMapsProvider.PatternItem> pattern) {
            // One solid outline.
            return this;
        }
    }

    /**
     * One object serves as both builder and result, and build returns it, so include calls made
     * after build still change the built bounds.
     */
    private static class Bounds implements IMapsProvider.ILatLngBounds, IMapsProvider.ILatLngBoundsBuilder {

        /**
         * Starts inverted so the first include sets all four edges: including (10, 20) then (30,
         * -5) gives n 30, s 10, e 20, w -5.
         */
        double n = -90, s = 90, e = -180, w = 180;

        @Override
        public IMapsProvider.ILatLngBoundsBuilder include(IMapsProvider.LatLng latLng) {
            n = Math.max(n, latLng.latitude);
            s = Math.min(s, latLng.latitude);
            e = Math.max(e, latLng.longitude);
            w = Math.min(w, latLng.longitude);
            return this;
        }

        @Override
        public IMapsProvider.LatLng getCenter() {
            // The midpoint of the edges; for the bounds above, (20, 7.5).
            return new IMapsProvider.LatLng((n + s) / 2, (e + w) / 2);
        }

        @Override
        public IMapsProvider.ILatLngBounds build() {
            return this;
        }
    }

    /**
     * Bounds and padding are filled in after construction, only by newCameraUpdateLatLngBounds;
     * when bounds are set, camera() ignores point and zoom.
     */
    private static class Camera implements IMapsProvider.ICameraUpdate {

        final IMapsProvider.LatLng point;
        final Float zoom;
        Bounds bounds;
        int padding;

        Camera(IMapsProvider.LatLng latLng, Float value) {
            point = latLng;
            zoom = value;
        }
    }
}
