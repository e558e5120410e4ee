package uk.ac.norsanex.socasites.liveshout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): Robolectric, as the app's host, launches MainActivity as Android would, with the web service
 * stand-in and icecast2 on loopback; once the configuration screen has faded into the main view, what the screen
 * shows is saved as target/liveshout-start.png. Left out of the test run; `mvn test -Dtest=AppStart` runs it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        grantPermissions();
        launch();
        idle(1000);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/liveshout-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
