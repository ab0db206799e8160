/*
 * Runs the whole app once under Robolectric for a photo named on the command line. Phone.reset
 * prepares the device, and Phone.share opens the main screen with the photo. Phone.runJob returns
 * the statuses that get printed, and Phone.viewed gives the file a viewer received, or null.
 */
package org.selvonia.painteresque;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start: shares the photo named by -Dimage with the app, as a phone user does, and prints each
 * status that the progress dialog showed and where the result was saved, with a copy of it under
 * target/. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void sharePhoto() throws Exception {
        String image = System.getProperty("image");
        // Without -Dimage the run stops at once with this hint, rather than failing on a null
        // path.
        assertNotNull("name the photo: -Dimage=/path/photo.jpg", image);
        Phone.reset();
        // getAbsoluteFile makes a relative -Dimage path resolve against the working directory.
        Activity app = Phone.share(new File(image).getAbsoluteFile()).get();
        for (String status : Phone.runJob()) {
            System.out.println("status: " + status);
        }
        // The viewer's side: the phone's storage goes with the run, so the picture is copied out.
        File saved = Phone.viewed(app);
        System.out.println(saved == null ? "nothing saved" : "saved: " + saved);
        if (saved != null) {
            File copy = new File("target", saved.getName()).getAbsoluteFile();
            // REPLACE_EXISTING lets repeated runs overwrite the earlier copy.
            Files.copy(saved.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("viewer's copy: " + copy);
        }
    }
}
