/*
 * Checks three AssetUtility helpers under Robolectric: listing the files in an asset folder,
 * copying one asset to a file path, and writing a text file below external storage. Each test
 * calls the helper with the application context and checks its return value. The write test also
 * reads the file back through Phone.read.
 */
package com.teltario.atd.reset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AssetUtilityTest {
    @Test
    public void listsBareNamesSortedAndNothingForAnEmptyDir() {
        Context context = RuntimeEnvironment.getApplication();
        // With true as the third argument the list holds bare file names in sorted order, and an
        // asset folder with no files gives an empty list.
        assertEquals(Arrays.asList("A1_B1_laura_cal_data.txt", "olivia_variety_data.txt"),
                AssetUtility.listAssets(context, "golden/default", true));
        assertEquals(Collections.emptyList(), AssetUtility.listAssets(context, "golden/none", true));
    }

    @Test
    public void copyFailsForAMissingAsset() throws Exception {
        File dst = new File(RuntimeEnvironment.getApplication().getCacheDir(), "copy.txt");
        // A source that names no asset makes copyAsset return false.
        assertFalse(AssetUtility.copyAsset(RuntimeEnvironment.getApplication(), "golden/default/missing.txt", dst.getPath()));
    }

    @Test
    public void writesOnlyToMountedStorageCreatingTheFolder() throws Exception {
        // The write must fail while storage is unmounted. After mounting, the same call succeeds
        // and creates logs/run under the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(AssetUtility.writeTextFile("logs/run", "a.txt", "PASS"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(AssetUtility.writeTextFile("logs/run", "a.txt", "PASS"));
        assertEquals("PASS", Phone.read(new File(Environment.getExternalStorageDirectory(), "logs/run/a.txt")));
    }
}
