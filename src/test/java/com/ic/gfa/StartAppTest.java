/*
 * Launches the app the way the Android launcher does and checks that the first screen is the
 * registration form. It asks the package manager for the launch intent and builds whichever
 * activity that intent names, rather than naming one up front. It then walks the window's views to
 * print the texts they show, requires "Register" among them, and renders the window into a PNG
 * file.
 */
package com.ic.gfa;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;

/**
 * Starts the app as Android does: the manifest's launcher activity. Prints the texts its screen
 * shows and draws the window to target/start-screen.png (README's start command runs this).
 */
public class StartAppTest extends ScreenTest {

    @Test
    public void theLauncherOpensTheRegistrationForm() throws Exception {
        // The launch intent resolves to the manifest's MAIN/LAUNCHER activity, and its class is
        // loaded by name, so changing the launcher in the manifest changes what this test opens.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the activity through create, start and resume and makes it visible, so
        // there is a laid-out view tree to read and draw.
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        assertEquals(DaftarActivity.class, screen.getClass());
        StringBuilder shown = new StringBuilder();
        texts(screen.getWindow().getDecorView(), shown);
        System.out.println("== " + screen.getClass().getSimpleName() + " shows:\n" + shown);
        assertEquals(true, shown.toString().contains("Register"));

        View root = screen.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this depends on setup() having laid out
        // the window.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // FileOutputStream does not create folders, so target/ must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the tree depth-first in child order and appends one line per text. A TextInputLayout
     * adds its hint in brackets, and its children are still visited. An EditText adds its text, or
     * its hint when empty, in brackets. Any other TextView adds its text or hint plainly. A view
     * that is not VISIBLE hides its whole subtree.
     */
    private static void texts(View view, StringBuilder shown) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextInputLayout) {
            shown.append("[").append(((TextInputLayout) view).getHint()).append("]\n");
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint; a null or empty hint is then skipped by the
            // next check.
            CharSequence s = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (s != null && s.length() > 0) {
                shown.append(view instanceof EditText ? "[" + s + "]" : s).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
