/*
 * Renders an activity's window off-screen at the full display size, prints every visible non-empty
 * text in it, and writes the drawing as a PNG named after the activity class. show measures and
 * lays out the decor view itself before it reads any text or draws, because the walk and the
 * drawing both need a sized view tree. collectText walks that tree depth-first and appends to one
 * shared builder.
 */
package com.mivorio.dev22397.app218710;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Prints what a screen shows and saves a PNG of it under target/screens/. */
final class Screens {
    private Screens() {
    }

    static void show(Activity activity) throws IOException {
        View decor = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // EXACTLY specs force the decor to the display's full width and height; without this
        // measure and the layout below, the views may have no size, and the drawing and text order
        // would not match the screen.
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);

        StringBuilder text = new StringBuilder();
        collectText(decor, text);
        String name = activity.getClass().getSimpleName();
        // Prints the class name and the quoted title, followed by one indented line per text
        // found, e.g. [screen] MainActivity "Title": and then the texts.
        System.out.println("[screen] " + name + " \"" + activity.getTitle() + "\":" + text);

        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative, so it resolves against the test run's working directory; a later
        // call for the same activity class overwrites the file.
        File file = new File("target/screens/" + name + ".png");
        // The result of mkdirs is ignored; if the folder can't be made, opening the stream below
        // throws an IOException, which show passes on.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screen] saved " + file.getAbsolutePath());
    }

    private static void collectText(View view, StringBuilder text) {
        // A hidden or gone view ends the walk for its whole subtree, so text inside an invisible
        // parent is left out even when the child itself is visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so blank labels add no empty lines to the printout.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order and each parent before its children, so texts
            // appear in the order of the view tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
