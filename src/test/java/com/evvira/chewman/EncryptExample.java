/*
 * Runs as a single JUnit test under Robolectric that acts as a command-line tool. It reads the
 * file named by the in property, passes its bytes with the emulated application context to
 * EncryptUtils.encrypt or decrypt, and writes the result to the out path. Setting androidId first
 * stores that value as the emulated device's ANDROID_ID, which the tests show sealed data is bound
 * to.
 */
package com.evvira.chewman;

import static org.junit.Assert.fail;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Plays the game that saves its data through EncryptUtils; Robolectric plays the device.
 * mvn -q test -Dtest=EncryptExample -Dmode=encrypt|decrypt -Din=FILE -Dout=FILE [-DandroidId=ID]
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptExample {
    @Test
    public void run() throws IOException {
        Context ctx = RuntimeEnvironment.getApplication();
        // When the property is absent the step is skipped, leaving whatever ANDROID_ID the fresh
        // environment reports.
        String androidId = System.getProperty("androidId");
        if (androidId != null) {
            Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        }
        String mode = System.getProperty("mode");
        // A missing in or out property yields null here, and Paths.get then throws before any file
        // is touched.
        Path in = Paths.get(System.getProperty("in"));
        Path out = Paths.get(System.getProperty("out"));
        byte[] data = Files.readAllBytes(in);
        if ("encrypt".equals(mode)) {
            Files.write(out, EncryptUtils.encrypt(ctx, data));
            System.out.println("encrypted " + in + " into " + out);
        } else if ("decrypt".equals(mode)) {
            byte[] save = EncryptUtils.decrypt(ctx, data);
            // A null result means decrypt refused the input; nothing is written and the test still
            // passes.
            if (save == null) {
                System.out.println("rejected");
            } else {
                Files.write(out, save);
                System.out.println("decrypted " + in + " into " + out);
            }
        } else {
            // Any other mode, including none at all, fails the run rather than doing nothing
            // silently.
            fail("mode must be encrypt or decrypt");
        }
    }
}
