/*
 * Checks which output CommandExecutor.execute returns for small shell scripts run through
 * /system/bin/sh -c, with both trailing arguments null.
 */
package com.teltario.atd.reset;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandExecutorTest {
    private static String sh(String script) throws Exception {
        return CommandExecutor.execute(new String[] {"/system/bin/sh", "-c", script}, null, null);
    }

    @Test
    public void givesStdoutOnSuccessStderrOnFailureAndNothingWhenItCannotStart() throws Exception {
        // Exit 0 returns stdout only, exit 3 returns stderr only, and a program that cannot start
        // returns the empty string.
        assertEquals("out\n", sh("echo out; echo err >&2"));
        assertEquals("err\n", sh("echo out; echo err >&2; exit 3"));
        assertEquals("", CommandExecutor.execute(new String[] {"/system/bin/no_such_tool"}, null, null));
    }
}
