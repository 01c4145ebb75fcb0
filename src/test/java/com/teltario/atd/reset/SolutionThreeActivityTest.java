/*
 * Drives SolutionThreeActivity the way MainActivity launches it for Kirin, feeding laser readings
 * through system properties rather than files. launch grants or withholds the storage write
 * permission and presses Start, startTenCm sets the 10 cm reading and confirms the fixture dialog,
 * and runTenCm goes on to the distance dialog. The outcome is read from LaserGoldenTestResult.txt
 * in external storage, which holds PASS or FAIL. The golden info file and the console text show
 * what the activity did along the way.
 */
package com.teltario.atd.reset;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SolutionThreeActivityTest {
    /**
     * LASER is the property the activity sets for the laser mode and VALUE the property it reads
     * each reading from. GOLDEN_INFO is present after a passing 10 cm stage and gone once the run
     * passes or is aborted.
     */
    private static final String LASER = "vendor.debug.camera.lasercsc";
    private static final String VALUE = "vendor.debug.camera.lasercsc.laservalue";
    private static final String GOLDEN_INFO = "/data/vendor/camera/LaserFocus_Golden_Info.txt";

    private SolutionThreeActivity activity;

    @Before
    public void setUp() {
        Phone.reset();
        // The result file is written to external storage, so every test starts with storage
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Launches the activity as MainActivity does for Kirin. */
    private void launch(boolean granted) {
        launch(granted, "golden/kirin");
    }

    private void launch(boolean granted, String goldenSrcDir) {
        // Without the grant, Start shows only a toast and no dialog, as
        // refusesWithoutPermissionOrOnNo checks.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SolutionThreeActivity.class)
                .putExtra("KEY_GOLDEN_SAMPLE_SRC_DIR_PATH", goldenSrcDir)
                .putExtra("KEY_GOLDEN_SAMPLE_DST_DIR_PATH", "/data/vendor/camera")
                .putExtra("KEY_GOLDEN_SAMPLE_A_DIMENSION", 5)
                .putExtra("KEY_GOLDEN_SAMPLE_B_DIMENSION", 3);
        activity = Robolectric.buildActivity(SolutionThreeActivity.class, intent).setup().get();
        activity.findViewById(R.id.button_start).performClick();
    }

    /** Start and fixture Yes at the given 10 cm reading. */
    private void startTenCm(String reading) throws Exception {
        launch(true);
        // The property is set before Yes so that the 10 cm measurement reads it.
        Phone.setprop(VALUE, reading);
        Phone.press(Phone.awaitDialog(R.string.text_msg_put_device_on_fixture_for_test), BUTTON_POSITIVE);
    }

    /** A passing 10 cm stage, up to the distance dialog. */
    private AlertDialog runTenCm() throws Exception {
        startTenCm("100");
        return Phone.awaitDialog(R.string.text_msg_move_to_40cm_for_test);
    }

    private static String result() throws Exception {
        // Null means no result file was written, which is what an aborted run leaves.
        return Phone.read(new File(Environment.getExternalStorageDirectory(), "LaserGoldenTestResult.txt"));
    }

    @Test
    public void passesAtBothDistances() throws Exception {
        AlertDialog distance = runTenCm();
        Phone.setprop(VALUE, "400");
        Phone.press(distance, BUTTON_POSITIVE);
        Phone.awaitDialog(R.string.text_success);

        assertEquals("PASS", result());
        assertFalse(new File(GOLDEN_INFO).exists());
        String console = ((EditText) activity.findViewById(R.id.edit_console)).getText().toString();
        // The console logs each command followed by its output, so the getprop line is directly
        // followed by 400. Setting lasercsc to 2 is expected during the run.
        assertTrue(console, console.contains("/system/bin/setprop vendor.debug.camera.lasercsc 2\n"));
        assertTrue(console, console.contains("/system/bin/getprop " + VALUE + "\n400\n"));
    }

    @Test
    public void failsOnTenCmReadingOutOfSpec() throws Exception {
        // A 10 cm reading of 116 ends in the failure dialog without reaching the distance dialog,
        // and FAIL is written.
        startTenCm("116");
        Phone.awaitDialog(R.string.text_failure);

        assertEquals("FAIL", result());
    }

    @Test
    public void failsWithNoGoldenFiles() throws Exception {
        // With an asset folder that holds no files, the run fails after the fixture dialog and
        // writes FAIL.
        launch(true, "golden/none");
        Phone.press(Phone.awaitDialog(R.string.text_msg_put_device_on_fixture_for_test), BUTTON_POSITIVE);
        Phone.awaitDialog(R.string.text_failure);

        assertEquals("FAIL", result());
    }

    @Test
    public void refusesWithoutPermissionOrOnNo() throws Exception {
        launch(false);
        // The toast is the only response, since no dialog has been shown.
        assertEquals(activity.getString(R.string.text_msg_require_permission_write_sdcard), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.button_start).performClick();
        // No at the fixture dialog aborts before any change: getprop returns empty for the laser
        // property, and no golden info file is created.
        Phone.press(Phone.awaitDialog(R.string.text_msg_put_device_on_fixture_for_test), BUTTON_NEGATIVE);
        Phone.settle();
        assertEquals(activity.getString(R.string.text_msg_abort), ShadowToast.getTextOfLatestToast());
        assertEquals("", Phone.getprop(LASER));
        assertFalse(new File(GOLDEN_INFO).exists());
    }

    @Test
    public void laserTurnsOffOnNoAtDistance() throws Exception {
        AlertDialog distance = runTenCm();
        assertTrue(new File(GOLDEN_INFO).exists());
        // No at the distance dialog sets the laser property to 0, removes the golden info file and
        // writes no result. The test waits for the removal, then settles so the worker's final
        // message is handled.
        Phone.press(distance, BUTTON_NEGATIVE);
        Phone.await(() -> !new File(GOLDEN_INFO).exists());
        Phone.settle();

        assertEquals("0", Phone.getprop(LASER));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(result());
    }
}
