package com.pelriza.FreedomApp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelriza.FreedomApp.Activities.LoginActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: Robolectric plays Android's launcher. Starts the REST stand-in, creates
 * FirebaseInitProvider, opens LoginActivity with the launcher intent, writes the screen to
 * target/start.png and prints the texts on it. Run with: mvn -q test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        LoginActivity login = startLogin();
        settle();
        View decor = login.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        try (OutputStream os = new FileOutputStream("target/start.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Wrote target/start.png; title: " + login.getTitle());
        printTexts(decor);
    }

    private static void printTexts(View v) {
        if (v instanceof TextView && v.isShown()) {
            TextView tv = (TextView) v;
            System.out.println("  " + tv.getClass().getSimpleName() + ": " + (tv.getText().length() > 0 ? tv.getText() : "[" + tv.getHint() + "]"));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
