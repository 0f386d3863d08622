package com.dorrirel.AsthmaMD;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dorrirel.AsthmaMD.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: mvn -q test -Dtest=StartApp (not a *Test class, so plain `mvn test` skips it).
 * Starts the manifest's launcher with Robolectric as a phone would, follows the activity it opens,
 * prints the texts the screen shows and writes a PNG screenshot of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.freshInstall();
        Activity shown = AppHost.launch();
        System.out.println("Started " + shown.getClass().getName());
        Activity next = AppHost.followStarted(shown);
        if (next != null) {
            shown = next;
            System.out.println("It opened " + shown.getClass().getName());
        }
        for (String text : AppHost.texts(shown)) {
            System.out.println("  shows: " + text);
        }
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("screenshot.dir", "target/screenshots"), "start.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
