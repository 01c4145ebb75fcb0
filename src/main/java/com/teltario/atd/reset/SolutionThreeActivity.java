/*
 * Runs a two-stage laser calibration check from one screen. After a fixture prompt, a 10 cm stage
 * runs on a worker thread, and after a distance prompt a 40 cm stage does the same. Each stage
 * copies golden sample files into a destination directory, drives the laser through setprop and
 * getprop commands, and accepts a golden file only when five readings fall within that stage's
 * range. Each worker sends every console line and every status token as a String through a
 * main-thread Handler, which turns tokens into dialogs and a PASS or FAIL result file. The 40 cm
 * stage needs the golden file list that the 10 cm stage stores in a static field, so the stages
 * must run in that order, and declining the distance prompt starts a third worker that only turns
 * the laser off and removes the copied golden file.
 */
package com.teltario.atd.reset;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * All UI references and test state are static fields, reassigned on each onCreate, because the
 * handlers are static nested classes with no reference to the activity; the worker threads are
 * inner classes and can reach both kinds of field.
 */
public class SolutionThreeActivity extends AppCompatActivity {
    /**
     * The four dialogs are built once in onCreate. The fixture dialog starts the run, the distance
     * dialog sits between the two stages, and the success and failure dialogs are shown by the
     * handlers after the result file is written.
     */
    static private AlertDialog fixtureDialog = null;
    static private AlertDialog distanceDialog = null;
    static private AlertDialog successDialog = null;
    static private AlertDialog failureDialog = null;

    /**
     * Receives every non-token string from the three handlers. It is cleared by the start button
     * and by the 10 cm stage's TOKEN_PASS_INITIALIZE, so 40 cm output is appended below the 10 cm
     * output rather than replacing it.
     */
    static private EditText consoleView = null;
    /**
     * Created with the no-argument constructor during field initialisation, which happens on the
     * main thread where the activity is constructed, so its messages are handled on the UI thread;
     * the 10 cm worker posts all of its output here.
     */
    private Handler continueHandler = new ContinueHandler();
    /**
     * Kept so startTenCmTest can tell whether an earlier run is still alive before starting
     * another.
     */
    private TenCmTestThread tenCmTestThread = null;
    static private Button startButton = null;
    /**
     * Cached permission result, set by requestStoragePermission and onRequestPermissionsResult;
     * hasStoragePermission refreshes it from the system on M and later before returning it.
     */
    static private boolean storageGranted = false;

    /**
     * Handles the 40 cm worker's output and its final token, which decides whether PASS or FAIL is
     * written.
     */
    private Handler resultHandler = new ResultHandler();
    private FortyCmTestThread fortyCmTestThread = null;

    /**
     * Source directory of golden files handed to AssetUtility, and the directory where each of
     * them is copied as LaserFocus_Golden_Info.txt; both come from the launch extras.
     */
    static private String goldenSrcDir = null;
    static private String goldenDstDir = null;
    static private int goldenDimensionA = 1;
    static private int goldenDimensionB = 1;
    /**
     * Set by the stage loops: after a stage the index names the golden file that passed, or is 0
     * when none passed, and the matching flag tells which of the two cases holds.
     */
    static private int tenCmIndex = 1;
    static private int fortyCmIndex = 1;
    static private boolean tenCmPassed = false;
    static private boolean fortyCmPassed = false;
    /**
     * Filled by the 10 cm worker and read by the 40 cm worker, which relies on it having been set
     * earlier in the same process.
     */
    static private ArrayList<String> goldenFileNames;

    /**
     * Receives the laser-off worker's messages when the user declines the 40 cm prompt.
     */
    private Handler abortHandler = new AbortResultHandler();
    private LaserOffThread laserOffThread = null;

    /**
     * Builds the screen and dialogs, loads the golden paths from the launch extras and asks for
     * storage permission; no test runs until the start button is pressed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_solution_one);
        setTitle(getString(R.string.app_name));
        consoleView = findViewById(R.id.edit_console);
        startButton = findViewById(R.id.button_start);
        startButton.setOnClickListener(startClickListener);

        // Not cancelable and not closed by outside touches, so the user must answer. Yes begins
        // the 10 cm stage; no only shows an abort toast and writes no result file.
        fixtureDialog = new AlertDialog.Builder(this).create();
        if (fixtureDialog != null) {
            fixtureDialog.setCancelable(false);
            fixtureDialog.setCanceledOnTouchOutside(false);

            fixtureDialog.setMessage(getString(R.string.text_msg_put_device_on_fixture_for_test));

            fixtureDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.text_yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startTenCmTest();
                        }
                    });
            fixtureDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.text_no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The toast takes its context from the dialog itself, so the listener
                            // needs no reference to the activity.
                            Toast.makeText(fixtureDialog.getContext(), fixtureDialog.getContext().getString(R.string.text_msg_abort),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        }

        // Shown by ContinueHandler when the 10 cm stage ends with TOKEN_PROCESS_CONTINUE. It is
        // modal as well, so the run either proceeds to 40 cm or is aborted here.
        distanceDialog = new AlertDialog.Builder(this).create();
        if (distanceDialog != null) {
            distanceDialog.setCancelable(false);
            distanceDialog.setCanceledOnTouchOutside(false);

            distanceDialog.setMessage(getString(R.string.text_msg_move_to_40cm_for_test));

            distanceDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.text_yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startFortyCmTest();
                        }
                    });
            distanceDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.text_no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Declining still turns the laser off and removes the copied golden
                            // file on a worker thread. abortHandler writes FAIL only if that
                            // worker reports TOKEN_PASS_INTERRUPT, which it does only outside
                            // formal mode when the setprop command printed output.
                            laserOffThread = new LaserOffThread(getBaseContext());
                            laserOffThread.setHandler(abortHandler);
                            laserOffThread.start();

                            Toast.makeText(distanceDialog.getContext(), distanceDialog.getContext().getString(R.string.text_msg_abort),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        }

        // Success and failure dialogs are cancelable because they only report a result the
        // handlers have already written.
        successDialog = new AlertDialog.Builder(this).create();
        if (successDialog != null) {
            successDialog.setCancelable(true);
            successDialog.setCanceledOnTouchOutside(true);

            successDialog.setTitle(R.string.text_success);

            successDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.text_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }

        failureDialog = new AlertDialog.Builder(this).create();
        if (failureDialog != null) {
            failureDialog.setCancelable(true);
            failureDialog.setCanceledOnTouchOutside(true);

            failureDialog.setTitle(R.string.text_failure);

            failureDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.text_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // Missing or empty extras leave the static paths and dimensions as they were, which on
            // a first launch means null paths and dimensions of 1. When extras are present but
            // lack a key, that key falls back to the default given here.
            if (bundle != null && !bundle.isEmpty()) {
                goldenSrcDir = bundle.getString("KEY_GOLDEN_SAMPLE_SRC_DIR_PATH", "golden/default");
                goldenDstDir = bundle.getString("KEY_GOLDEN_SAMPLE_DST_DIR_PATH", "/data/vendor/camera");
                goldenDimensionA = bundle.getInt("KEY_GOLDEN_SAMPLE_A_DIMENSION", 1);
                goldenDimensionB = bundle.getInt("KEY_GOLDEN_SAMPLE_B_DIMENSION", 1);
            }
        }
        // Asked at creation so the start button usually finds the permission already settled; the
        // answer arrives later in onRequestPermissionsResult.
        requestStoragePermission();
    }

    /**
     * Request code 1001 matches requestStoragePermission. Only the first result is checked because
     * exactly one permission is requested, and an empty result array counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1001:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    storageGranted = true;
                } else {
                    storageGranted = false;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Each press clears the console and rechecks the permission, since it may have changed since
     * launch; only with permission does the fixture prompt appear, otherwise a long toast at the
     * top explains the need.
     */
    private View.OnClickListener startClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            consoleView.getText().clear();
            if (hasStoragePermission()) {
                fixtureDialog.show();
            } else {
                Toast toast = Toast.makeText(getBaseContext(),
                        getBaseContext().getString(R.string.text_msg_require_permission_write_sdcard),
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            }
        }
    };

    /**
     * Runs on the main thread from the fixture prompt's yes button. In the guard, && binds tighter
     * than ||, so it returns when either stage's thread is still alive, and a second start during
     * a run is ignored.
     */
    private void startTenCmTest() {
        // One run at a time: the stages share the static list, indices and flags.
        if (tenCmTestThread != null && tenCmTestThread.isAlive() || fortyCmTestThread != null && fortyCmTestThread.isAlive()) {
            return;
        }
        // A new thread is made per run because a Thread can be started only once. The handler must
        // be set before start, since the worker does nothing when its handler is null.
        tenCmTestThread = new TenCmTestThread(getBaseContext());
        tenCmTestThread.setHandler(continueHandler);
        tenCmTestThread.start();
    }

    /**
     * Reached only from the distance prompt, which appears after the 10 cm worker has sent its
     * last message; it uses resultHandler so this stage's final token decides between PASS and
     * FAIL.
     */
    private void startFortyCmTest() {
        fortyCmTestThread = new FortyCmTestThread(getBaseContext());
        fortyCmTestThread.setHandler(resultHandler);
        fortyCmTestThread.start();
    }

    /**
     * On M and later the permission is requested at runtime with code 1001 when not yet granted;
     * otherwise the cache is set to true at once.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1001);
            } else {
                storageGranted = true;
            }
        } else {
            // No runtime request needed: the permission is already
            // granted on install below M
            storageGranted = true;
        }
    }

    /**
     * On M and later the cache is refreshed from the current grant state; below M it returns the
     * value set by requestStoragePermission, which is true there.
     */
    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                storageGranted = true;
            } else {
                storageGranted = false;
            }
        }

        return storageGranted;
    }

    /**
     * Used only on the abort path from the distance prompt: it turns the laser off once, removes
     * the copied golden file and reports to abortHandler.
     */
    private class LaserOffThread extends Thread {
        private Handler outputHandler = null;
        private Context appContext = null;

        public LaserOffThread(Context appContext) {
            this.appContext = appContext;
        }

        /**
         * Synchronized on this thread object and a no-op without a handler. The token sent at the
         * end depends on formal mode and on whether the setprop command printed anything.
         */
        public synchronized void runLaserOff() throws IOException {
            if (outputHandler != null) {
                Message message = null;
                String result = "";
                boolean success = true;

                // Every worker opens with this token; abortHandler ignores it, so the console
                // keeps the 10 cm output.
                message = outputHandler.obtainMessage(0, "TOKEN_PASS_INITIALIZE");
                message.sendToTarget();

                // For laser off
                String[] command = new String[] {"/system/bin/setprop", "vendor.debug.camera.lasercsc", "0"};
                // Each command is echoed to the console, followed by a newline and then its
                // output, so the log shows what ran next to what it returned.
                message = outputHandler.obtainMessage(0, TextUtils.join(" ", command));
                message.sendToTarget();
                message = outputHandler.obtainMessage(0, "\n");
                message.sendToTarget();
                result = CommandExecutor.execute(command, null, null);
                message = outputHandler.obtainMessage(0, result);
                message.sendToTarget();
                message = outputHandler.obtainMessage(0, "----------\n");
                message.sendToTarget();
                // Empty output counts as success and is followed by a 500 ms pause; any output
                // counts as failure and is rewritten into an error text that quotes the command.
                if (result.isEmpty()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log.e("SolutionThreeActivity", Log.getStackTraceString(e));
                    }
                }
                else {
                    result = "ERROR:\n" + "\"" + TextUtils.join(" ", command) + "\" returned\n" + "\"" + result + "\"";
                    success = false;
                }

                // Remove the golden info file, also when the laser-off command failed
                String targetFilePath = goldenDstDir + "/LaserFocus_Golden_Info.txt";
                File targetFile = new File(targetFilePath);
                if (targetFile.exists()) {
                    targetFile.delete();
                }

                // Outside formal mode a failed command yields TOKEN_PASS_INTERRUPT and therefore
                // FAIL; in formal mode TOKEN_LASER_TURNED_OFF is sent whatever the command
                // printed.
                if (!MainActivity.isFormal && !success) {
                    message = outputHandler.obtainMessage(0, "TOKEN_PASS_INTERRUPT");
                    message.sendToTarget();
                }
                else {
                    message = outputHandler.obtainMessage(0, "TOKEN_LASER_TURNED_OFF");
                    message.sendToTarget();
                }
            }
        }

        /**
         * Must be called before start; without a handler runLaserOff skips all of its work.
         */
        public void setHandler(Handler handler) {
            this.outputHandler = handler;
        }

        @Override
        public void run() {
            // Thread.run does nothing here because no Runnable was given. The work is in
            // runLaserOff, and an IOException from it is only logged, ending the thread with no
            // further token.
            super.run();
            try {
                runLaserOff();
            } catch (IOException ioe) {
                Log.e("SolutionThreeActivity", Log.getStackTraceString(ioe));
            }
        }
    }

    /**
     * Second stage, started from the distance prompt. It repeats the 10 cm procedure on the same
     * golden file list with a 400 ± 60 range, and it ends with TOKEN_PROCESS_FINISH or
     * TOKEN_PASS_INTERRUPT for resultHandler.
     */
    private class FortyCmTestThread extends Thread {
        private Handler outputHandler = null;
        private Context appContext = null;

        public FortyCmTestThread(Context appContext) {
            this.appContext = appContext;
        }

        /**
         * For each golden file the steps run in a fixed order: copy and show the file, laser off,
         * generate calibration data, laser off, laser on, then five measure-and-read rounds. The
         * loop stops at the first file whose five readings all pass, and afterwards the laser is
         * turned off and the copied file removed.
         */
        public synchronized void runFortyCmTest() throws IOException {
            if (outputHandler != null) {
                Message message = null;
                String result = "";
                boolean success = true;

                message = outputHandler.obtainMessage(0, "TOKEN_PASS_INITIALIZE");
                message.sendToTarget();

                // Copy golden sample
                fortyCmPassed = false;
                // Every run restarts from the first golden file in the list.
                fortyCmIndex = 0;
                while (!fortyCmPassed && fortyCmIndex < goldenFileNames.size()) {
                    // Each step runs in formal mode, or otherwise only while no step has failed.
                    // Outside formal mode the first failure skips all later steps, but the loop
                    // still walks the remaining files: with three files and a copy failure at
                    // index 0, indices 1 and 2 only print a newline and the loop ends with the
                    // index at 3.
                    if (MainActivity.isFormal || success) {
                        // Prepare
                        String fileName = goldenFileNames.get(fortyCmIndex);
                        String srcFilePath = goldenSrcDir + "/" + fileName;
                        // Every golden file is copied under the same fixed name, so each copy
                        // replaces the previous one in the destination directory.
                        String targetFilePath = goldenDstDir + "/LaserFocus_Golden_Info.txt";
                        // cat prints the copied file so its contents appear in the console after
                        // the copy.
                        String[] catCommand = new String[] {"/system/bin/cat", targetFilePath};

                        message = outputHandler.obtainMessage(0, String.format(appContext.getString(R.string.text_msg_golden_file_prepare), srcFilePath));
                        message.sendToTarget();
                        message = outputHandler.obtainMessage(0, "\n");
                        message.sendToTarget();

                        // Execute
                        boolean bCopied = AssetUtility.copyAsset(appContext, srcFilePath, targetFilePath);
                        // A failed copy marks the run as failed; in formal mode the later steps
                        // still run after it.
                        if (bCopied) {

                            result = CommandExecutor.execute(catCommand, null, null);
                            message = outputHandler.obtainMessage(0, result);
                            message.sendToTarget();
                            message = outputHandler.obtainMessage(0, "\n");
                            message.sendToTarget();

                            message = outputHandler.obtainMessage(0, "----------\n");
                            message.sendToTarget();
                        } else {
                            message = outputHandler.obtainMessage(0, "----------\n");
                            message.sendToTarget();
                            success = false;
                            result = "ERROR:\n" + String.format(appContext.getString(R.string.text_msg_golden_file_prepare_error), srcFilePath);
                        }
                    }

                    // For laser off
                    if (MainActivity.isFormal || success) {
                        // Laser off before calibration data is generated, with the same
                        // empty-output rule and 500 ms pause as every other setprop step.
                        String[] command = new String[] {"/system/bin/setprop", "vendor.debug.camera.lasercsc", "0"};
                        message = outputHandler.obtainMessage(0, TextUtils.join(" ", command));
                        message.sendToTarget();
                        message = outputHandler.obtainMessage(0, "\n");
                        message.sendToTarget();
                        result = CommandExecutor.execute(command, null, null);
                        message = outputHandler.obtainMessage(0, result);
                        message.sendToTarget();
                        message = outputHandler.obtainMessage(0, "----------\n");
                        message.sendToTarget();
                        if (result.isEmpty()) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                Log.e("SolutionThreeActivity", Log.getStackTraceString(e));
                            }
                        }
                        else {
                            result = "ERROR:\n" + "\"" + TextUtils.join(" ", command) + "\" returned\n" + "\"" + result + "\"";
                            success = false;
                        }
                    }

                    // Generate calibration data
                    if (MainActivity.isFormal || success) {
                        // After empty output the calibration step waits 5000 ms, ten times the
                        // pause of the other steps, before the laser is cycled off and on.
                        String[] command = new String[] {"/system/bin/setprop", "vendor.debug.camera.lasercsc", "100"};
                        message = outputHandler.obtainMessage(0, appContext.getString(R.string.text_msg_generate_cal_data) + "\n" + "(" + TextUtils.join(" ", command) + ")");
                        message.sendToTarget();
                        message = outputHandler.obtainMessage(0, "\n");
                        message.sendToTarget();
                        result = CommandExecutor.execute(command, null, null);
                        message = outputHandler.obtainMessage(0, result);
                        message.sendToTarget();
                        message = outputHandler.obtainMessage(0, "----------\n");
                        message.sendToTarget();
                        if (result.isEmpty()) {
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                Log.e("SolutionThreeActivity", Log.getStackTraceString(e));
                            }
                        }
                        else {
                            // This error text names the step by its display string instead of
                            // quoting the raw command.
                            result = "ERROR:\n" + appContext.getString(R.string.text_msg_generate_cal_data) + " returned\n" + "\"" + result + "\"";
                            success = false;
                        }
                    }

                    // For laser off
                    if (MainActivity.isFormal || success) {
                        // Laser off again after calibration data and laser on below, so the laser
                        // is switched off and back on between calibration and measurement.
                        String[] command = new String[] {"/system/bin/setprop", "vendor.debug.camera.lasercsc", "0"};
                        message = outputHandler.obtainMessage(0, TextUtils.join(" ", command));
                        message.sendToTarget();
                        message = outputHandler.obtainMessage(0, "\n");
                        message.sendToTarget();
                        result = CommandExecutor.execute(command, null, null);
                        message = outputHandler.obtainMessage(0, result);
                        message.sendToTarget();
                        message = outputHandler.obtainMessage(0, "----------\n");
                        message.sendToTarget();
                        if (result.isEmpty()) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                Log.e("SolutionThreeActivity", Log.getStackTraceString(e));
                            }
                        }
                        else {
                            result = "ERROR:\n" + "\"" + TextUtils.join(" ", command) + "\" returned\n" + "\"" + result + "\"";
                            success = false;
                        }
                    }

                    // For laser on
                    if (MainActivity.isFormal || success) {
                        String[] command = new String[] {"/system/bin/setprop", "vendor.debug.camera.lasercsc", "1"};
                        message = outputHandler.obtainMessage(0, TextUtils.join(" ", command));
                        message.sendToTarget();
                        message = outputHandler.obtainMessage(0, "\n");
                        message.sendToTarget();
                        result = CommandExecutor.execute(command, null, null);
                        message = outputHandler.obtainMessage(0, result);
                        message.sendToTarget();
                        message = outputHandler.obtainMessage(0, "----------\n");
                        message.sendToTarget();
                        if (result.isEmpty()) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                Log.e("SolutionThreeActivity", Log.getStackTraceString(e));
                            }
                        }
                        else {
                            result = "ERROR:\n" + "\"" + TextUtils.join(" ", command) + "\" returned\n" + "\"" + result + "\"";
                            success = false;
                        }
                    }

                    // Read laser value
                    if (MainActivity.isFormal || success) {
                        // Five rounds each trigger a measurement with value 2 and then read the
                        // result property. A reading passes when it lies in 340..460 inclusive
                        // (400 - 60 to 400 + 60): 339 and 461 fail, while 340 and 460 pass.
                        boolean bAcceptable = true;
                        int inspectionCount = 5;
                        int passCount = 0;
                        String[] measureCommand = new String[] {"/system/bin/setprop", "vendor.debug.camera.lasercsc", "2"};
                        String[] readCommand = new String[] {"/system/bin/getprop", "vendor.debug.camera.lasercsc.laservalue"};
                        for (int i = 0; i < inspectionCount; i++) {
                            message = outputHandler.obtainMessage(0, TextUtils.join(" ", measureCommand));
                            message.sendToTarget();
                            message = outputHandler.obtainMessage(0, "\n");
                            message.sendToTarget();
                            // The measurement command's output is shown but never marks failure;
                            // only empty output is followed by a 500 ms pause.
                            result = CommandExecutor.execute(measureCommand, null, null);
                            message = outputHandler.obtainMessage(0, result);
                            message.sendToTarget();
                            if (result.isEmpty()) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    Log.e("SolutionThreeActivity", Log.getStackTraceString(e));
                                }
                            }

                            message = outputHandler.obtainMessage(0, TextUtils.join(" ", readCommand));
                            message.sendToTarget();
                            message = outputHandler.obtainMessage(0, "\n");
                            message.sendToTarget();
                            // The value is read through getprop after each measurement, so each
                            // round yields at most one reading.
                            result = CommandExecutor.execute(readCommand, null, null);
                            message = outputHandler.obtainMessage(0, result);
                            message.sendToTarget();
                            // An empty reading is neither a pass nor a failure. It costs a 500 ms
                            // pause and leaves passCount short, which rejects the file below.
                            if (!result.isEmpty()) {
                                try {
                                    // trim removes surrounding whitespace such as a trailing
                                    // newline before parsing; text that is not an integer marks
                                    // the run as failed.
                                    int value = Integer.parseInt(result.trim());
                                    if (value < 400 - 60 || value > 400 + 60) {
                                        bAcceptable = false;
                                    }
                                    else {
                                        passCount += 1;
                                    }
                                } catch (NumberFormatException e) {
                                    Log.e("SolutionThreeActivity", Log.getStackTraceString(e));
                                    result = "ERROR:\n" + "\"" + TextUtils.join(" ", readCommand) + "\" returned\n" + "\"" + result + "\"";
                                    success = false;
                                }
                            }
                            else {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    Log.e("SolutionThreeActivity", Log.getStackTraceString(e));
                                }
                            }
                        }

                        message = outputHandler.obtainMessage(0, "----------\n");
                        message.sendToTarget();

                        // The decision rests on passCount alone and overwrites the flag set in the
                        // loop: all five readings must pass. Four readings in range plus one empty
                        // read give passCount 4, so the file is rejected.
                        if (passCount < inspectionCount) {
                            bAcceptable = false;
                        }
                        else {
                            bAcceptable = true;
                        }

                        if (!bAcceptable) {
                            // A rejected file is an error only when it is the last one in the
                            // list; earlier rejections just move on to the next file. With three
                            // files, misses at indices 0 and 1 are not errors, and a miss at index
                            // 2 sets the error.
                            if (fortyCmIndex >= goldenFileNames.size() - 1) {
                                result = "ERROR:\n" + appContext.getString(R.string.text_msg_40cm_out_of_test_spec);
                                success = false;
                            }
                        } else {
                            fortyCmPassed = true;
                        }
                    }

                    // List next
                    message = outputHandler.obtainMessage(0, "\n");
                    message.sendToTarget();
                    // The index advances after every iteration, including the one whose file
                    // passed.
                    fortyCmIndex += 1;
                }
                // Undoes that last advance so the index names the file that passed: a pass at
                // index 1 leaves the loop at 2, and this sets it back to 1. Without a pass the
                // index is reset to 0.
                if (fortyCmPassed) {
                    fortyCmIndex -= 1;
                }
                else {
                    fortyCmIndex = 0;
                }

                // For laser off
                if (MainActivity.isFormal || success) {
                    // Final laser off after the loop, under the same formal-or-success gate as the
                    // steps inside it.
                    String[] command = new String[] {"/system/bin/setprop", "vendor.debug.camera.lasercsc", "0"};
                    message = outputHandler.obtainMessage(0, TextUtils.join(" ", command));
                    message.sendToTarget();
                    message = outputHandler.obtainMessage(0, "\n");
                    message.sendToTarget();
                    result = CommandExecutor.execute(command, null, null);
                    message = outputHandler.obtainMessage(0, result);
                    message.sendToTarget();
                    message = outputHandler.obtainMessage(0, "----------\n");
                    message.sendToTarget();
                    if (result.isEmpty()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Log.e("SolutionThreeActivity", Log.getStackTraceString(e));
                        }
                    }
                    else {
                        result = "ERROR:\n" + "\"" + TextUtils.join(" ", command) + "\" returned\n" + "\"" + result + "\"";
                        success = false;
                    }
                }

                // Remove the golden info file
                if (MainActivity.isFormal || success) {
                    // This path and the failure branch below each remove the copied golden file,
                    // so every ending of the stage attempts the deletion.
                    String targetFilePath = goldenDstDir + "/LaserFocus_Golden_Info.txt";
                    File targetFile = new File(targetFilePath);
                    if (targetFile.exists()) {
                        targetFile.delete();
                    }
                }

                // Outside formal mode a failure turns the laser off once more without checking the
                // output, removes the copied file and sends TOKEN_PASS_INTERRUPT, so resultHandler
                // writes FAIL. In formal mode TOKEN_PROCESS_FINISH is sent even after failures,
                // and resultHandler writes PASS.
                if (!MainActivity.isFormal && !success) {
                    String[] command = new String[] {"/system/bin/setprop", "vendor.debug.camera.lasercsc", "0"};
                    message = outputHandler.obtainMessage(0, TextUtils.join(" ", command));
                    message.sendToTarget();
                    message = outputHandler.obtainMessage(0, "\n");
                    message.sendToTarget();
                    result = CommandExecutor.execute(command, null, null);
                    message = outputHandler.obtainMessage(0, result);
                    message.sendToTarget();
                    message = outputHandler.obtainMessage(0, "----------\n");
                    message.sendToTarget();

                    String targetFilePath = goldenDstDir + "/LaserFocus_Golden_Info.txt";
                    File targetFile = new File(targetFilePath);
                    if (targetFile.exists()) {
                        targetFile.delete();
                    }

                    message = outputHandler.obtainMessage(0, "TOKEN_PASS_INTERRUPT");
                    message.sendToTarget();
                }
                else {
                    message = outputHandler.obtainMessage(0, "TOKEN_PROCESS_FINISH");
                    message.sendToTarget();
                }
            }
        }

        /**
         * Must be called before start; without a handler runFortyCmTest skips all of its work.
         */
        public void setHandler(Handler handler) {
            this.outputHandler = handler;
        }

        @Override
        public void run() {
            super.run();
            try {
                // An IOException from the stage is only logged, and no further token is sent after
                // it.
                runFortyCmTest();
            } catch (IOException ioe) {
                Log.e("SolutionThreeActivity", Log.getStackTraceString(ioe));
            }
        }
    }

    /**
     * First stage, started from the fixture prompt. It lists the golden files into the shared
     * static list, then runs the same per-file procedure as the 40 cm stage with a 100 ± 15 range.
     * Its final token either opens the distance prompt or ends the run with FAIL.
     */
    private class TenCmTestThread extends Thread {
        private Handler outputHandler = null;
        private Context appContext = null;

        public TenCmTestThread(Context appContext) {
            this.appContext = appContext;
        }

        /**
         * Synchronized on this thread object, and nothing runs without a handler. It must finish
         * before the 40 cm stage starts, since that stage reads the goldenFileNames set here.
         */
        public synchronized void runTenCmTest() throws IOException {
            if (outputHandler != null) {
                Message message = null;
                String result = "";
                boolean success = true;

                // List golden sample
                message = outputHandler.obtainMessage(0, "TOKEN_PASS_INITIALIZE");
                // ContinueHandler answers this token by clearing the console for the new run.
                message.sendToTarget();

                // The new list replaces any list from an earlier run, and both stages iterate over
                // it in the returned order.
                goldenFileNames = AssetUtility.listAssets(appContext, goldenSrcDir, true);
                // The list is printed only when it is non-empty. An empty list skips the loop
                // below and, outside formal mode, ends the run with FAIL.
                if (goldenFileNames.size() > 0) {
                    message = outputHandler.obtainMessage(0, appContext.getString(R.string.text_msg_golden_file_list));
                    message.sendToTarget();
                    message = outputHandler.obtainMessage(0, "\n");
                    message.sendToTarget();
                    for (String item : goldenFileNames) {
                        message = outputHandler.obtainMessage(0, item);
                        message.sendToTarget();
                        message = outputHandler.obtainMessage(0, "\n");
                        message.sendToTarget();
                    }
                    message = outputHandler.obtainMessage(0, "----------\n");
                    message.sendToTarget();
                    message = outputHandler.obtainMessage(0, "\n");
                    message.sendToTarget();
                }

                // Copy golden sample
                tenCmPassed = false;
                // Every run restarts from the first golden file in the list.
                tenCmIndex = 0;
                while (!tenCmPassed && tenCmIndex < goldenFileNames.size()) {
                    // Same gate as in the 40 cm stage: formal mode runs every step regardless of
                    // failures, otherwise the first failure skips every later step while the loop
                    // still walks the remaining files.
                    if (MainActivity.isFormal || success) {
                        // Prepare
                        String fileName = goldenFileNames.get(tenCmIndex);
                        String srcFilePath = goldenSrcDir + "/" + fileName;
                        String targetFilePath = goldenDstDir + "/LaserFocus_Golden_Info.txt";
                        String[] catCommand = new String[] {"/system/bin/cat", targetFilePath};

                        message = outputHandler.obtainMessage(0, String.format(appContext.getString(R.string.text_msg_golden_file_prepare), srcFilePath));
                        message.sendToTarget();
                        message = outputHandler.obtainMessage(0, "\n");
                        message.sendToTarget();

                        // Execute
                        boolean bCopied = AssetUtility.copyAsset(appContext, srcFilePath, targetFilePath);
                        if (bCopied) {

                            result = CommandExecutor.execute(catCommand, null, null);
                            message = outputHandler.obtainMessage(0, result);
                            message.sendToTarget();
                            message = outputHandler.obtainMessage(0, "\n");
                            message.sendToTarget();

                            message = outputHandler.obtainMessage(0, "----------\n");
                            message.sendToTarget();
                        } else {
                            message = outputHandler.obtainMessage(0, "----------\n");
                            message.sendToTarget();
                            success = false;
                            result = "ERROR:\n" + String.format(appContext.getString(R.string.text_msg_golden_file_prepare_error), srcFilePath);
                        }
                    }

                    // For laser off
                    if (MainActivity.isFormal || success) {
                        // Same sequence as the 40 cm stage: laser off, generate calibration data
                        // with its 5000 ms wait, laser off, laser on. Only the measurement range
                        // differs.
                        String[] command = new String[] {"/system/bin/setprop", "vendor.debug.camera.lasercsc", "0"};
                        message = outputHandler.obtainMessage(0, TextUtils.join(" ", command));
                        message.sendToTarget();
                        message = outputHandler.obtainMessage(0, "\n");
                        message.sendToTarget();
                        result = CommandExecutor.execute(command, null, null);
                        message = outputHandler.obtainMessage(0, result);
                        message.sendToTarget();
                        message = outputHandler.obtainMessage(0, "----------\n");
                        message.sendToTarget();
                        if (result.isEmpty()) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                Log.e("SolutionThreeActivity", Log.getStackTraceString(e));
                            }
                        }
                        else {
                            result = "ERROR:\n" + "\"" + TextUtils.join(" ", command) + "\" returned\n" + "\"" + result + "\"";
                            success = false;
                        }
                    }

                    // Generate calibration data
                    if (MainActivity.isFormal || success) {
                        String[] command = new String[] {"/system/bin/setprop", "vendor.debug.camera.lasercsc", "100"};
                        message = outputHandler.obtainMessage(0, appContext.getString(R.string.text_msg_generate_cal_data) + "\n" + "(" + TextUtils.join(" ", command) + ")");
                        message.sendToTarget();
                        message = outputHandler.obtainMessage(0, "\n");
                        message.sendToTarget();
                        result = CommandExecutor.execute(command, null, null);
                        message = outputHandler.obtainMessage(0, result);
                        message.sendToTarget();
                        message = outputHandler.obtainMessage(0, "----------\n");
                        message.sendToTarget();
                        if (result.isEmpty()) {
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                Log.e("SolutionThreeActivity", Log.getStackTraceString(e));
                            }
                        }
                        else {
                            result = "ERROR:\n" + appContext.getString(R.string.text_msg_generate_cal_data) + " returned\n" + "\"" + result + "\"";
                            success = false;
                        }
                    }

                    // For laser off
                    if (MainActivity.isFormal || success) {
                        String[] command = new String[] {"/system/bin/setprop", "vendor.debug.camera.lasercsc", "0"};
                        message = outputHandler.obtainMessage(0, TextUtils.join(" ", command));
                        message.sendToTarget();
                        message = outputHandler.obtainMessage(0, "\n");
                        message.sendToTarget();
                        result = CommandExecutor.execute(command, null, null);
                        message = outputHandler.obtainMessage(0, result);
                        message.sendToTarget();
                        message = outputHandler.obtainMessage(0, "----------\n");
                        message.sendToTarget();
                        if (result.isEmpty()) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                Log.e("SolutionThreeActivity", Log.getStackTraceString(e));
                            }
                        }
                        else {
                            result = "ERROR:\n" + "\"" + TextUtils.join(" ", command) + "\" returned\n" + "\"" + result + "\"";
                            success = false;
                        }
                    }

                    // For laser on
                    if (MainActivity.isFormal || success) {
                        String[] command = new String[] {"/system/bin/setprop", "vendor.debug.camera.lasercsc", "1"};
                        message = outputHandler.obtainMessage(0, TextUtils.join(" ", command));
                        message.sendToTarget();
                        message = outputHandler.obtainMessage(0, "\n");
                        message.sendToTarget();
                        result = CommandExecutor.execute(command, null, null);
                        message = outputHandler.obtainMessage(0, result);
                        message.sendToTarget();
                        message = outputHandler.obtainMessage(0, "----------\n");
                        message.sendToTarget();
                        if (result.isEmpty()) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                Log.e("SolutionThreeActivity", Log.getStackTraceString(e));
                            }
                        }
                        else {
                            result = "ERROR:\n" + "\"" + TextUtils.join(" ", command) + "\" returned\n" + "\"" + result + "\"";
                            success = false;
                        }
                    }

                    // Read laser value
                    if (MainActivity.isFormal || success) {
                        // Five measure-and-read rounds as in the 40 cm stage, with a pass range of
                        // 85..115 inclusive (100 - 15 to 100 + 15): a reading of 84 or 116 fails,
                        // while 85 or 115 passes.
                        boolean bAcceptable = true;
                        int inspectionCount = 5;
                        int passCount = 0;
                        String[] measureCommand = new String[] {"/system/bin/setprop", "vendor.debug.camera.lasercsc", "2"};
                        String[] readCommand = new String[] {"/system/bin/getprop", "vendor.debug.camera.lasercsc.laservalue"};
                        for (int i = 0; i < inspectionCount; i++) {
                            message = outputHandler.obtainMessage(0, TextUtils.join(" ", measureCommand));
                            message.sendToTarget();
                            message = outputHandler.obtainMessage(0, "\n");
                            message.sendToTarget();
                            result = CommandExecutor.execute(measureCommand, null, null);
                            message = outputHandler.obtainMessage(0, result);
                            message.sendToTarget();
                            if (result.isEmpty()) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    Log.e("SolutionThreeActivity", Log.getStackTraceString(e));
                                }
                            }

                            message = outputHandler.obtainMessage(0, TextUtils.join(" ", readCommand));
                            message.sendToTarget();
                            message = outputHandler.obtainMessage(0, "\n");
                            message.sendToTarget();
                            result = CommandExecutor.execute(readCommand, null, null);
                            message = outputHandler.obtainMessage(0, result);
                            message.sendToTarget();
                            if (!result.isEmpty()) {
                                try {
                                    int value = Integer.parseInt(result.trim());
                                    if (value < 100 - 15 || value > 100 + 15) {
                                        bAcceptable = false;
                                    }
                                    else {
                                        passCount += 1;
                                    }
                                } catch (NumberFormatException e) {
                                    Log.e("SolutionThreeActivity", Log.getStackTraceString(e));
                                    result = "ERROR:\n" + "\"" + TextUtils.join(" ", readCommand) + "\" returned\n" + "\"" + result + "\"";
                                    success = false;
                                }
                            }
                            else {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    Log.e("SolutionThreeActivity", Log.getStackTraceString(e));
                                }
                            }
                        }

                        message = outputHandler.obtainMessage(0, "----------\n");
                        message.sendToTarget();

                        // All five readings must pass. A single out-of-range, empty or unparsable
                        // reading rejects this golden file, and the loop tries the next one.
                        if (passCount < inspectionCount) {
                            bAcceptable = false;
                        }
                        else {
                            bAcceptable = true;
                        }

                        if (!bAcceptable) {
                            // Only a rejection of the last golden file is an error; with one file
                            // in the list, index 0 equals size - 1, so the first rejection already
                            // is.
                            if (tenCmIndex >= goldenFileNames.size() - 1) {
                                result = "ERROR:\n" + appContext.getString(R.string.text_msg_10cm_out_of_test_spec);
                                success = false;
                            }
                        } else {
                            tenCmPassed = true;
                        }
                    }

                    // List next
                    message = outputHandler.obtainMessage(0, "\n");
                    message.sendToTarget();
                    // The index advances after every iteration, including a passing one, which is
                    // undone right after the loop.
                    tenCmIndex += 1;
                }
                // A pass at index 2 leaves the loop with the index at 3, and this sets it back to
                // 2.
                if (tenCmPassed) {
                    tenCmIndex -= 1;
                }
                else {
                    tenCmIndex = 0;
                    // No golden file passed, also when the list was empty and none was measured.
                    success = false;
                }

                // In formal mode this branch is never taken, so the stage always sends
                // TOKEN_PROCESS_CONTINUE and the 40 cm dialog appears even after failures.
                if (!MainActivity.isFormal && !success) {
                    // Outside formal mode a failure ends the whole run here. The laser is turned
                    // off without checking the output, the copied file is removed, and
                    // TOKEN_PASS_INTERRUPT makes ContinueHandler write FAIL and show the failure
                    // dialog instead of the distance prompt.
                    String[] command = new String[] {"/system/bin/setprop", "vendor.debug.camera.lasercsc", "0"};
                    message = outputHandler.obtainMessage(0, TextUtils.join(" ", command));
                    message.sendToTarget();
                    message = outputHandler.obtainMessage(0, "\n");
                    message.sendToTarget();
                    result = CommandExecutor.execute(command, null, null);
                    message = outputHandler.obtainMessage(0, result);
                    message.sendToTarget();
                    message = outputHandler.obtainMessage(0, "----------\n");
                    message.sendToTarget();

                    String targetFilePath = goldenDstDir + "/LaserFocus_Golden_Info.txt";
                    File targetFile = new File(targetFilePath);
                    if (targetFile.exists()) {
                        targetFile.delete();
                    }

                    message = outputHandler.obtainMessage(0, "TOKEN_PASS_INTERRUPT");
                    message.sendToTarget();
                }
                else {
                    // When continuing, the copied golden file stays in place, and the 40 cm stage
                    // copies its own files over it under the same name.
                    message = outputHandler.obtainMessage(0, "TOKEN_PROCESS_CONTINUE");
                    message.sendToTarget();
                }
            }
        }

        /**
         * Must be called before start; without a handler runTenCmTest skips all of its work.
         */
        public void setHandler(Handler handler) {
            this.outputHandler = handler;
        }

        @Override
        public void run() {
            super.run();
            try {
                runTenCmTest();
            } catch (IOException ioe) {
                Log.e("SolutionThreeActivity", Log.getStackTraceString(ioe));
            }
        }
    }

    /**
     * Handles the 10 cm worker's messages on the main thread. Because it is static, it reaches the
     * console and dialogs through the activity's static fields, and any String in obj that is not
     * one of its tokens is treated as console text.
     */
    static class ContinueHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.obj != null) {
                // Every sender shown posts a String in obj; an object of any other type would
                // throw ClassCastException here.
                String message = (String) msg.obj;
                if ("TOKEN_PASS_INITIALIZE".equals(message)) {
                    if (consoleView != null) {
                        consoleView.getText().clear();
                    }
                }
                else if ("TOKEN_PROCESS_CONTINUE".equals(message)) {
                    // The distance prompt's yes button starts the 40 cm stage, and its no button
                    // starts the laser-off worker.
                    if (distanceDialog != null) {
                        distanceDialog.show();
                    }
                }
                else if ("TOKEN_PASS_INTERRUPT".equals(message)) {
                    // FAIL is written through AssetUtility before the dialog appears; a write
                    // error is only logged, and the dialog is still shown.
                    try {
                        AssetUtility.writeTextFile("", "LaserGoldenTestResult.txt", "FAIL");
                    } catch (IOException e) {
                        Log.e("SolutionThreeActivity", Log.getStackTraceString(e));
                    }

                    if (failureDialog != null) {
                        failureDialog.show();
                    }
                }
                else {
                    // Console text is appended and the cursor moved to its end so the newest
                    // output stays in view.
                    if (consoleView != null) {
                        consoleView.getText().append(message);
                        consoleView.requestFocus();
                        consoleView.setSelection(consoleView.getText().length());
                    }
                }
            }
            // The base Handler.handleMessage does nothing, so this call adds no behaviour to the
            // token handling above.
            super.handleMessage(msg);
        }

    }

    /**
     * Handles the 40 cm worker's messages. Only its final token writes the result file: PASS on
     * TOKEN_PROCESS_FINISH and FAIL on TOKEN_PASS_INTERRUPT.
     */
    static class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.obj != null) {
                String message = (String) msg.obj;
                // Ignored so the 10 cm output stays in the console above the 40 cm output.
                if ("TOKEN_PASS_INITIALIZE".equals(message)) {
                    // Do nothing.
                }
                else if ("TOKEN_PROCESS_FINISH".equals(message)) {
                    // PASS is written before the success dialog appears; a write error is only
                    // logged, and the dialog is still shown.
                    try {
                        AssetUtility.writeTextFile("", "LaserGoldenTestResult.txt", "PASS");
                    } catch (IOException e) {
                        Log.e("SolutionThreeActivity", Log.getStackTraceString(e));
                    }

                    if (successDialog != null) {
                        successDialog.show();
                    }
                }
                else if ("TOKEN_PASS_INTERRUPT".equals(message)) {
                    try {
                        AssetUtility.writeTextFile("", "LaserGoldenTestResult.txt", "FAIL");
                    } catch (IOException e) {
                        Log.e("SolutionThreeActivity", Log.getStackTraceString(e));
                    }

                    if (failureDialog != null) {
                        failureDialog.show();
                    }
                }
                else {
                    if (consoleView != null) {
                        consoleView.getText().append(message);
                        consoleView.requestFocus();
                        consoleView.setSelection(consoleView.getText().length());
                    }
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Handles the laser-off worker's messages after the user declines the 40 cm prompt.
     */
    static class AbortResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.obj != null) {
                String message = (String) msg.obj;
                // TOKEN_PASS_INITIALIZE and TOKEN_LASER_TURNED_OFF are both ignored, so an abort
                // whose laser-off command succeeds writes no result file and shows only the abort
                // toast.
                if ("TOKEN_PASS_INITIALIZE".equals(message)) {
                    // Do nothing.
                }
                else if ("TOKEN_LASER_TURNED_OFF".equals(message)) {
                    // Do nothing.
                }
                else if ("TOKEN_PASS_INTERRUPT".equals(message)) {
                    // Reached only outside formal mode when the laser-off command printed output;
                    // FAIL is written and then the failure dialog is shown.
                    try {
                        AssetUtility.writeTextFile("", "LaserGoldenTestResult.txt", "FAIL");
                    } catch (IOException e) {
                        Log.e("SolutionThreeActivity", Log.getStackTraceString(e));
                    }

                    if (failureDialog != null) {
                        failureDialog.show();
                    }
                }
                else {
                    // Console text from the laser-off worker, such as the echoed command and its
                    // output, is appended below the earlier stage output.
                    if (consoleView != null) {
                        consoleView.getText().append(message);
                        consoleView.requestFocus();
                        consoleView.setSelection(consoleView.getText().length());
                    }
                }
            }
            super.handleMessage(msg);
        }

    }
}
