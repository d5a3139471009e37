/*
 * Runs the app once at a 360 by 640 dp screen with native drawing, waits for registration, then
 * prints the status text and writes the window as a PNG.
 */
package net.cytatra.softphone;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the app in Robolectric, its host here, with the stand-ins of stubs/. It
 * registers, prints the status line and saves the screen as target/screen.png. The plain test run
 * leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SoftphoneStart {

    @Test
    public void start() throws Exception {
        try (Phone phone = new Phone("clave")) {
            phone.await("REGISTRADO");
            // Runs the main looper's pending tasks, so whatever was posted to the UI after
            // registration shows before the status is read and the screen drawn.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("STATUS: " + ((TextView) phone.activity.findViewById(R.id.status)).getText());
            View screen = phone.activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; a zero width or height would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // FileOutputStream does not create folders, so target must already exist.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
