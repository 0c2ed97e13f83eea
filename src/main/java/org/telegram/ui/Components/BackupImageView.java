package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;

/** View that shows one image through an {@link ImageReceiver}, filling the view with rounded corners. */
public class BackupImageView extends View {

    private final ImageReceiver imageReceiver = new ImageReceiver(this);

    public BackupImageView(Context context) {
        super(context);
    }

    public ImageReceiver getImageReceiver() {
        return imageReceiver;
    }

    public void setRoundRadius(int radius) {
        imageReceiver.setRoundRadius(radius);
    }

    public void setImageDrawable(Drawable drawable) {
        imageReceiver.setImageBitmap(drawable);
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageReceiver.setImageBitmap(bitmap);
    }

    /** Shows the image file at path; thumb is shown until it has loaded. */
    public void setImage(String path, String filter, Drawable thumb) {
        imageReceiver.setImage(path, filter, thumb, null, 0);
    }

    /** Shows the image at location; parentObject is the caller's tag for it. */
    public void setImage(ImageLocation location, String filter, Drawable thumb, Object parentObject) {
        setImage(location == null ? null : location.path, filter, thumb);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        imageReceiver.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        imageReceiver.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        imageReceiver.setImageCoords(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        imageReceiver.draw(canvas);
    }
}
