/*
 * Runs SolutionTwoActivity through the same 10 cm and 40 cm helpers as SolutionOneActivityTest,
 * since it reads the same files and shows the same dialogs. It also checks the variety data file
 * copied to /mnt/sdcard, and that confirming Start again during a run adds no second measurement.
 */
package com.teltario.atd.reset;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SolutionTwoActivityTest {
    private static final String VARIETY_DATA = "/mnt/sdcard/olivia_variety_data.txt";

    @Test
    public void passesAndRemovesVarietyData() throws Exception {
        Phone.reset();
        AlertDialog distance = SolutionOneActivityTest.runTenCm(SolutionTwoActivity.class);
        // After the 10 cm stage, the copied variety file equals the golden/default asset, read
        // here from the project source path.
        assertEquals(Phone.read("src/main/assets/golden/default/olivia_variety_data.txt"), Phone.read(VARIETY_DATA));
        SolutionOneActivityTest.runFortyCm(distance, "400", R.string.text_success);

        // A passing run removes both copied files and puts the mode file back to 0.
        assertNull(Phone.read(VARIETY_DATA));
        assertNull(Phone.read(SolutionOneActivityTest.CAL_DATA));
        assertEquals("0\n", Phone.read(SolutionOneActivityTest.CSC_MODE));
    }

    @Test
    public void startConfirmedAgainDuringARunStartsNoSecondRun() throws Exception {
        Phone.reset();
        Activity activity = SolutionOneActivityTest.startTenCm(SolutionTwoActivity.class);
        // Start is pressed and confirmed again while the first run waits at the distance dialog.
        activity.findViewById(R.id.button_start).performClick();
        Phone.press(Phone.awaitDialog(R.string.text_msg_put_device_on_fixture_for_test), BUTTON_POSITIVE);
        Phone.awaitDialog(R.string.text_msg_move_to_40cm_for_test);
        // The pause gives a second run time to issue reads, which would raise the count below if
        // one had started.
        Thread.sleep(1000);
        Phone.settle();

        String console = ((EditText) activity.findViewById(R.id.edit_console)).getText().toString();
        // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // equals the number of cat commands on the value file. Exactly 10 reads are expected.
        assertEquals(console, 10, console.split("/system/bin/cat " + SolutionOneActivityTest.VALUE + "\n", -1).length - 1);
    }
}
