/*
 * Drives SolutionOneActivity through its two-distance laser run by writing readings into files
 * under /proc/driver and pressing the dialogs it shows. SolutionTwoActivityTest also uses the
 * static helpers, which run in order: Start and the 10 cm stage, then the distance dialog, then
 * the 40 cm reading. Each test starts from emptied folders and checks the mode file and the
 * calibration file the run leaves behind.
 */
package com.teltario.atd.reset;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SolutionOneActivityTest {
    /**
     * VALUE is the file the activity reads each reading from. CSC_MODE holds 1 while the run waits
     * between distances and 0 after it ends, and CAL_DATA is the calibration file copied to the
     * /mnt/sdcard destination.
     */
    static final String VALUE = "/proc/driver/LaserFocus_value";
    static final String CSC_MODE = "/proc/driver/LaserFocus_CSCmode";
    static final String CAL_DATA = "/mnt/sdcard/laura_cal_data.txt";

    @Before
    public void setUp() {
        Phone.reset();
    }

    /**
     * Launches the activity with extras that name only the destination, so golden/default and
     * counts of 1 apply; presses Start and fixture Yes at 10 cm.
     */
    static Activity startTenCm(Class<? extends Activity> type) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("KEY_GOLDEN_SAMPLE_DST_DIR_PATH", "/mnt/sdcard");
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        activity.findViewById(R.id.button_start).performClick();
        // The reading is written before Yes is pressed so that the 10 cm measurement reads 100.
        Phone.write(VALUE, "100\n");
        Phone.press(Phone.awaitDialog(R.string.text_msg_put_device_on_fixture_for_test), BUTTON_POSITIVE);
        return activity;
    }

    /** The 10 cm stage up to the distance dialog, which it returns. */
    static AlertDialog runTenCm(Class<? extends Activity> type) throws Exception {
        startTenCm(type);
        return Phone.awaitDialog(R.string.text_msg_move_to_40cm_for_test);
    }

    /** Yes at the distance dialog with the given 40 cm reading, up to the dialog with textId. */
    static void runFortyCm(AlertDialog distance, String reading, int textId) throws Exception {
        Phone.write(VALUE, reading + "\n");
        Phone.press(distance, BUTTON_POSITIVE);
        Phone.awaitDialog(textId);
    }

    @Test
    public void passesAtBothDistances() throws Exception {
        AlertDialog distance = runTenCm(SolutionOneActivity.class);
        // The mode file holds 1 while the distance dialog waits and goes back to 0 when the run
        // ends.
        assertEquals("1\n", Phone.read(CSC_MODE));
        runFortyCm(distance, "400", R.string.text_success);

        assertEquals("0\n", Phone.read(CSC_MODE));
        assertNull(Phone.read(CAL_DATA));
    }

    @Test
    public void failsOnFortyCmReadingOutOfSpec() throws Exception {
        // A 40 cm reading of 461 ends in the failure dialog, and the mode file is still put back
        // to 0.
        runFortyCm(runTenCm(SolutionOneActivity.class), "461", R.string.text_failure);

        assertEquals("0\n", Phone.read(CSC_MODE));
    }

    @Test
    public void cleansUpOnNoAtDistance() throws Exception {
        AlertDialog distance = runTenCm(SolutionOneActivity.class);
        assertNotNull(Phone.read(CAL_DATA));
        // No at the distance dialog aborts the run. The test waits for the mode file to read 0,
        // then settles so the worker's last message runs before it checks the laser-on file, the
        // removed calibration file and the dismissed dialog.
        Phone.press(distance, BUTTON_NEGATIVE);
        Phone.await(() -> "0\n".equals(Phone.read(CSC_MODE)));
        Phone.settle();

        assertEquals("0\n", Phone.read("/proc/driver/LaserFocus_on"));
        assertNull(Phone.read(CAL_DATA));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
