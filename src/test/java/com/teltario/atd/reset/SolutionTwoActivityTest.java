package com.teltario.atd.reset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;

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
        assertEquals(Phone.read("src/main/assets/golden/default/olivia_variety_data.txt"), Phone.read(VARIETY_DATA));
        SolutionOneActivityTest.runFortyCm(distance, "400", R.string.text_success);

        assertNull(Phone.read(VARIETY_DATA));
        assertNull(Phone.read(SolutionOneActivityTest.CAL_DATA));
        assertEquals("0\n", Phone.read(SolutionOneActivityTest.CSC_MODE));
    }
}
