/*
 * Runs the app's launch under Robolectric with real .wav files. Each file in the folder is
 * registered as a MediaStore song, with a duration read from its audio header. Then the manifest's
 * launcher activity is built through its lifecycle, the song load is run to its end, and the decor
 * view is rendered into a PNG. It asserts nothing; its results are the image and a printed line.
 */
package com.nr.mplayervault;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.nr.mplayervault.MusicPlayer.PlayerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * The app's start on Robolectric, its host here: the .wav files of the folder given as -Dmusic
 * are the device's music, the manifest's launcher activity starts as Android starts it, and the
 * screen is drawn to target/screen.png. Run: mvn -B test -Dtest=AppStart -Dmusic=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends PlayerTestBase {

    @Test
    public void start() throws Exception {
        File folder = new File(System.getProperty("music"));
        // The music property must name an existing directory, because listFiles returns null
        // otherwise and the loop would fail.
        for (File wav : folder.listFiles((dir, name) -> name.endsWith(".wav"))) {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(wav);
            // Duration in ms is frames × 1000 / frame rate, with the multiply done in long. For
            // example, 441000 frames at 44100 frames per second gives 10000.
            int ms = (int) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
            addSong(wav.getName().replaceFirst("\\.wav$", ""), wav, folder.getName(), ms);
        }

        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Takes the class from the launch intent, so the test follows whatever activity the
        // manifest declares as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        loadSongs();
        idleFor(500);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getName() + "; screen drawn to target/screen.png");
    }
}
