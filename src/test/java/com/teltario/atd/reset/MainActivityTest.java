/*
 * Checks that MainActivity reads the ro.config.idcode property and, for 2B, starts
 * SolutionThreeActivity with the golden/kirin source, the /data/vendor/camera destination and
 * dimensions 5 and 3.
 */
package com.teltario.atd.reset;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void readsIdCodeAndOpensKirinSolution() throws Exception {
        // Emptying the property folder first means only the id code set next is present.
        Phone.reset();
        Phone.setprop("ro.config.idcode", "2B");
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = Phone.awaitStarted(launcher);

        // deviceIdCode keeps getprop's trailing newline, hence "2B\n".
        assertEquals("2B\n", MainActivity.deviceIdCode);
        assertEquals(SolutionThreeActivity.class.getName(), started.getComponent().getClassName());
        Bundle extras = started.getExtras();
        assertEquals("golden/kirin", extras.getString("KEY_GOLDEN_SAMPLE_SRC_DIR_PATH"));
        assertEquals("/data/vendor/camera", extras.getString("KEY_GOLDEN_SAMPLE_DST_DIR_PATH"));
        assertEquals(5, extras.getInt("KEY_GOLDEN_SAMPLE_A_DIMENSION"));
        assertEquals(3, extras.getInt("KEY_GOLDEN_SAMPLE_B_DIMENSION"));
        // The test ends once the launcher finishes itself. Phone.await idles the main looper and
        // gives up after 1200 tries.
        Phone.await(launcher::isFinishing);
    }
}
