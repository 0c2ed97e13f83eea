package org.telegram.host;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/**
 * Host part: Robolectric's capture session takes a repeating request and makes no frames. This
 * one draws a frame on each target of the repeating request 24 times a second, on the request's
 * handler, until the session closes or the request is replaced; an encoder's input surface passes
 * it on to its codec ({@link ShadowMediaCodecInputSurface}).
 */
@Implements(CameraCaptureSessionImpl.class)
public class ShadowCameraCaptureSessionFrames extends ShadowCameraCaptureSessionImpl {
    private volatile Runnable repeating;

    @Implementation(minSdk = 28)
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        List<Surface> targets = new ArrayList<>(request.getTargets());
        Handler on = handler != null ? handler : new Handler(Looper.myLooper());
        repeating = new Runnable() {
            @Override public void run() {
                if (repeating != this) return;
                for (Surface target : targets) ShadowMediaCodecInputSurface.frame(target);
                on.postDelayed(this, 1000 / 24);
            }
        };
        on.post(repeating);
        return 1;
    }

    @Implementation(minSdk = 28)
    @Override
    protected void close() {
        repeating = null;
        super.close();
    }
}
