package org.telegram.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.ui.ActionBar.SimpleTextView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program: `mvn -B test -Dtest=StartProgram [-Dstart.action=A] [-Dstart.data=URI]`.
 * Builds LaunchActivity, lets the main looper run, prints what the screen shows and writes
 * target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (System.getProperty("start.action") != null) intent.setAction(System.getProperty("start.action"));
        if (System.getProperty("start.data") != null) intent.setData(Uri.parse(System.getProperty("start.data")));
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen: " + LaunchActivity.getLastFragment().getClass().getSimpleName());
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view instanceof SimpleTextView ? ((SimpleTextView) view).getText() : null;
        if (text != null && text.length() > 0) System.out.println(indent + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
