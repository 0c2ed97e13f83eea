/*
 * Defines a map contract that the location screens program against, so they never touch a concrete
 * map library. The provider is the factory: it creates the map view, the option and bounds
 * builders, camera updates and style objects. Inside this contract the live IMap is reachable only
 * through IMapView.getMapAsync, so every camera, marker and circle call runs in or after that
 * callback. Options built by the provider go to IMap.addMarker or addCircle, which return live
 * handles that can later be moved, restyled or removed.
 */
package org.telegram.messenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.util.Consumer;

import java.util.List;

/** The maps contract that a map backend (NearbyMapsProvider) fulfils for the location screens. */
public interface IMapsProvider {

    /**
     * Prepares the backend once with a context, ahead of the other factory calls that need it.
     */
    void initializeMaps(Context context);

    /**
     * Returns a fresh view wrapper; the host forwards its own lifecycle to it through the IMapView
     * callbacks below.
     */
    IMapView onCreateMapView(Context context);

    IMarkerOptions onCreateMarkerOptions();

    ICircleOptions onCreateCircleOptions();

    /**
     * Collects points through include and turns them into bounds that newCameraUpdateLatLngBounds
     * can frame.
     */
    ILatLngBoundsBuilder onCreateLatLngBoundsBuilder();

    ICameraUpdate newCameraUpdateLatLng(LatLng latLng);

    ICameraUpdate newCameraUpdateLatLngZoom(LatLng latLng, float zoom);

    /**
     * padding is the margin kept between the framed bounds and the edges of the view.
     */
    ICameraUpdate newCameraUpdateLatLngBounds(ILatLngBounds bounds, int padding);

    /**
     * resId names a raw resource holding the style; the returned object is only passed back to
     * IMap.setMapStyle.
     */
    IMapStyleOptions loadRawResourceStyle(Context context, int resId);

    /**
     * Names the package of the separate maps app that backs this provider.
     */
    String getMapsAppPackageName();

    int getInstallMapsString();

    /**
     * Wraps the platform view that shows the map. Its lifecycle methods mirror those of the
     * hosting screen and are meant to be called from the matching host callbacks.
     */
    interface IMapView {
        View getView();
        /**
         * The map object is handed over in this callback rather than returned, so it can arrive
         * after the view has finished preparing it.
         */
        void getMapAsync(Consumer<IMap> callback);
        void onResume();
        void onPause();
        void onDestroy();
        void onCreate(Bundle savedInstanceState);
        void onLowMemory();
        /**
         * The two interceptors hook dispatch and intercept separately; each gets the default
         * handling as a TouchDefault to run or skip.
         */
        void setOnDispatchTouchEventInterceptor(ITouchInterceptor interceptor);
        void setOnInterceptTouchEventInterceptor(ITouchInterceptor interceptor);
        void setOnLayoutListener(Runnable run);
    }

    interface IMap {
        void moveCamera(ICameraUpdate update);
        void animateCamera(ICameraUpdate update);
        void animateCamera(ICameraUpdate update, ICancelableCallback callback);
        void animateCamera(ICameraUpdate update, int timeout, ICancelableCallback callback);
        void setMyLocationEnabled(boolean enabled);
        IUISettings getUiSettings();
        void setOnCameraIdleListener(Runnable listener);
        void setOnCameraMoveListener(Runnable listener);
        void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener);
        CameraPosition getCameraPosition();
        float getMinZoomLevel();
        float getMaxZoomLevel();
        void setOnMapLoadedCallback(Runnable callback);
        IProjection getProjection();
        void setPadding(int left, int top, int right, int bottom);
        void setMapType(int mapType);
        void setMapStyle(IMapStyleOptions style);
        void setOnMyLocationChangeListener(Consumer<Location> listener);
        void setOnMarkerClickListener(OnMarkerClickListener listener);
        IMarker addMarker(IMarkerOptions options);
        ICircle addCircle(ICircleOptions options);
    }

    interface ITouchInterceptor {
        /**
         * Returns whether the event was consumed; callDefault.call runs the stock handling, so an
         * interceptor can wrap it, replace it or drop the event.
         */
        boolean onInterceptTouchEvent(MotionEvent event, TouchDefault callDefault);
    }

    interface TouchDefault {
        boolean call(MotionEvent event);
    }

    interface OnCameraMoveStartedListener {
        /**
         * The only reason code named here; a listener compares the reason it receives with 1 to
         * tell a move the user started by touch.
         */
        int REASON_GESTURE = 1;
        void onCameraMoveStarted(int reason);
    }

    interface OnMarkerClickListener {
        /**
         * Returns true when the click has been handled.
         */
        boolean onClick(IMarker marker);
    }

    /**
     * Exactly one of these methods reports how an animated camera move ended: either it completed
     * or something interrupted it.
     */
    interface ICancelableCallback {
        void onFinish();
        void onCancel();
    }

    interface IUISettings {
        void setMyLocationButtonEnabled(boolean enabled);
        void setCompassEnabled(boolean enabled);
        void setZoomControlsEnabled(boolean enabled);
    }

    interface IProjection {
        /**
         * Converts a geographic point to pixel coordinates within the map view.
         */
        Point toScreenLocation(LatLng latLng);
    }

    interface IMarker {
        /**
         * The tag is an arbitrary caller object stored on the marker, used to map a clicked marker
         * back to its data.
         */
        Object getTag();
        void setTag(Object tag);
        LatLng getPosition();
        void setPosition(LatLng latLng);
        void setRotation(int rotation);
        void setIcon(Bitmap icon);
        void setIcon(int resId);
        void remove();
    }

    interface IMarkerOptions {
        /**
         * Every setter returns the same builder, so options are written as one chain and passed
         * whole to IMap.addMarker.
         */
        IMarkerOptions position(LatLng latLng);
        IMarkerOptions icon(Bitmap bitmap);
        IMarkerOptions icon(int resId);
        IMarkerOptions anchor(float u, float v);
        IMarkerOptions title(String title);
        IMarkerOptions snippet(String snippet);
        IMarkerOptions flat(boolean flat);
    }

    interface ICircle {
        void setFillColor(int color);
        void setStrokeColor(int color);
        double getRadius();
        void setCenter(LatLng latLng);
        void setRadius(double radius);
        void remove();
    }

    interface ICircleOptions {
        ICircleOptions center(LatLng latLng);
        /**
         * Radius is in metres, while strokeWidth takes screen pixels.
         */
        ICircleOptions radius(double meters);
        ICircleOptions strokeColor(int color);
        ICircleOptions fillColor(int color);
        ICircleOptions strokeWidth(int pixels);
        ICircleOptions strokePattern(List<PatternItem> pattern);
    }

    interface ILatLngBounds {
        LatLng getCenter();
    }

    interface ILatLngBoundsBuilder {
        ILatLngBoundsBuilder include(LatLng latLng);
        ILatLngBounds build();
    }

    /**
     * Opaque tokens: only the provider builds them, and callers simply pass them back to IMap.
     */
    interface ICameraUpdate {}

    interface IMapStyleOptions {}

    final class PatternItem {}

    /**
     * Immutable coordinate pair; its fields are final and set only in the constructor.
     */
    final class LatLng {
        public final double latitude;
        public final double longitude;

        public LatLng(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    final class CameraPosition {
        public final LatLng target;
        public final float zoom;

        public CameraPosition(LatLng target, float zoom) {
            this.target = target;
            this.zoom = zoom;
        }
    }
}
