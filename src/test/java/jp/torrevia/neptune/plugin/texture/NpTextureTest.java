/*
 * Checks that NpTexture.CreateTexture turns an image file into a positive GL texture name and
 * returns 0 for a path with no file behind it. GlStandIn replaces GLES20.glGenTextures through
 * @Config, and its names count up from 1, so any name it hands out passes the "> 0" check.
 */
package jp.torrevia.neptune.plugin.texture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import twsonet.es.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NpTextureTest.GlStandIn.class)
public class NpTextureTest {

    /** Test-only stand-in for the GPU driver behind GLES20: hands out texture names. */
    @Implements(GLES20.class)
    public static class GlStandIn {
        /**
         * Static, so it keeps counting across every call; the first name handed out is 1, never 0.
         */
        private static int lastName = 0;

        @Implementation
        protected static void glGenTextures(int n, int[] textures, int offset) {
            for (int i = 0; i < n; i++) {
                textures[offset + i] = ++lastName;
            }
        }
    }

    @Test
    public void createTextureFromAnImageFile() throws Exception {
        // Invalid image data is not allowed here, so bytes that do not decode as an image give no
        // bitmap; this is why a real PNG is copied in below.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File image = new File(activity.getFilesDir(), "banner.png");
        // The source path is relative to the working directory, so the test must run from the
        // module folder. Files.copy also throws if the target already exists.
        Files.copy(Paths.get("src/main/res/drawable/app_icon.png"), image.toPath());
        assertTrue(NpTexture.CreateTexture(image.getPath(), activity) > 0);
        assertEquals(0, NpTexture.CreateTexture(image.getPath() + ".missing", activity));
    }
}
