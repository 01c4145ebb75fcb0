package com.teltario.atd.reset;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Test helper: sets and reads the stand-in device's state (tests run inside stubs/device), and
 * idles the main looper while the app's worker threads post to it.
 */
final class Phone {
    private Phone() {
    }

    /** Empties the stand-in's folders, so that each test starts on a fresh phone. */
    static void reset() {
        for (String dir : new String[] {"/data/property", "/data/vendor/camera", "/mnt/sdcard", "/proc/driver"}) {
            for (File file : new File(dir).listFiles()) {
                file.delete();
            }
        }
    }

    static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    static void setprop(String name, String value) throws Exception {
        run("/system/bin/setprop", name, value);
    }

    static String getprop(String name) throws Exception {
        return run("/system/bin/getprop", name).trim();
    }

    static void write(String path, String text) throws IOException {
        Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The file's text, or null when it is missing. */
    static String read(File file) throws IOException {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    static String read(String path) throws IOException {
        return read(new File(path));
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Waits for the activity that the launcher's worker thread starts, and returns its intent. */
    static Intent awaitStarted(Activity launcher) throws Exception {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits until the latest dialog shown has the given message or title, and returns it. */
    static AlertDialog awaitDialog(int textId) throws Exception {
        String text = RuntimeEnvironment.getApplication().getString(textId);
        await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog == null || !dialog.isShowing()) {
                return false;
            }
            ShadowAlertDialog shadow = shadowOf(dialog);
            return text.equals(String.valueOf(shadow.getMessage())) || text.equals(String.valueOf(shadow.getTitle()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses the dialog's button and lets its listener run. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a worker thread that has done its last visible step post its final message. */
    static void settle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
