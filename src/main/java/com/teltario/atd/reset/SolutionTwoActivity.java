/*
 * Runs a two-stage laser focus check on the device: a 10 cm stage finds the first golden A sample
 * whose ten distance readings all fall in range, and a 40 cm stage then does the same over B
 * samples paired with that A index. Worker threads run shell commands through CommandExecutor and
 * copy golden files through AssetUtility, and they post each piece of output and a few control
 * tokens to a Handler on the UI thread. The handlers append text to a console and answer the
 * tokens by showing the move, success or failure dialog. The dialogs fix the order of work: Yes on
 * the start dialog runs the 10 cm stage, and its continue token opens the move dialog. That dialog
 * either starts the 40 cm stage or turns the laser off and leaves CSC mode. The stages share state
 * through static fields: the paths and sample counts set in onCreate, and the A index that the 10
 * cm stage leaves for the 40 cm stage.
 */
package com.teltario.atd.reset;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class SolutionTwoActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Control tokens travel in msg.obj, the same way as console text. Each handler compares the
     * string against these tokens and appends anything that matches none of its checks, so a new
     * token must be handled in every handler that can receive it, or it will be printed on the
     * console.
     */
    private static final String TOKEN_PASS_INITIALIZE = "TOKEN_PASS_INITIALIZE";
    private static final String TOKEN_PASS_INTERRUPT = "TOKEN_PASS_INTERRUPT";
    private static final String TOKEN_PROCESS_CONTINUE = "TOKEN_PROCESS_CONTINUE";
    private static final String TOKEN_PROCESS_FINISH = "TOKEN_PROCESS_FINISH";
    private static final String TOKEN_LASER_TURNED_OFF = "TOKEN_LASER_TURNED_OFF";

    /**
     * These are the number of golden samples along each axis, read from the intent extras. The 10
     * cm loop tries A1 up to aDimension, and the 40 cm loop tries B1 up to bDimension.
     */
    private static int aDimension;
    private static int bDimension;
    /**
     * These carry the sample index between the stages. After a passing 10 cm run, aIndex names the
     * passing A sample and the 40 cm stage uses it to build its file names; after a failed run it
     * is reset to 1.
     */
    private static int aIndex = 1;
    private static int bIndex = 1;

    /**
     * The source path is passed as the source to AssetUtility.copyAsset. The destination is the
     * device directory where the copied calibration files are written and later deleted.
     */
    private static String goldenSrcDirPath;
    private static String goldenDstDirPath;

    /**
     * Set when a sample gets all of its readings in range; this ends the sample loop.
     */
    private static boolean aTestDone = false;
    private static boolean bTestDone = false;

    /**
     * These are static so the static handler classes can reach the console and dialogs. onCreate
     * assigns them, so they point at the views of the most recently created activity.
     */
    private static EditText consoleText = null;
    private static Button startButton = null;
    private static AlertDialog startDialog = null;
    private static AlertDialog moveDialog = null;
    private static AlertDialog successDialog = null;
    private static AlertDialog failureDialog = null;

    /**
     * Field initializers build each Handler on the thread that constructs the activity, which is
     * the UI thread. handleMessage therefore runs there and may touch views, while the worker
     * threads only post messages.
     */
    private Handler test10cmHandler = new Test10cmHandler();
    private Test10cmThread test10cmThread = null;
    private Handler test40cmHandler = new Test40cmHandler();
    private Test40cmThread test40cmThread = null;
    private Handler laserOffHandler = new LaserOffHandler();
    private LaserOffThread laserOffThread = null;

    /**
     * Clears the console and then asks the operator to confirm that the device is on the fixture;
     * the test itself starts only from the dialog's Yes button.
     */
    private View.OnClickListener startClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            consoleText.getText().clear();
            startDialog.show();
        }
    };

    /**
     * Started from the move dialog after the 10 cm stage has posted its continue token. Each call
     * builds a fresh thread, because a Thread can be started only once.
     */
    private void start40cmTest() {
        test40cmThread = new Test40cmThread(getBaseContext());
        test40cmThread.setHandler(test40cmHandler);
        test40cmThread.start();
    }

    private void start10cmTest() {
        // One run at a time: the tests share the static indices and done flags.
        if (test10cmThread != null && test10cmThread.isAlive() || test40cmThread != null && test40cmThread.isAlive()) {
            return;
        }
        // The base context is used inside the thread only for string resources and asset copies.
        test10cmThread = new Test10cmThread(getBaseContext());
        test10cmThread.setHandler(test10cmHandler);
        test10cmThread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the four dialogs, wires the start button and copies the run parameters from the
        // intent. The dialogs must exist before any handler message arrives, because the handlers
        // show them through the static fields.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_solution_two);
        setTitle(getString(R.string.app_name));

        consoleText = findViewById(R.id.edit_console);

        startButton = this.findViewById(R.id.button_start);
        startButton.setOnClickListener(startClickListener);

        startDialog = new AlertDialog.Builder(this).create();
        if (startDialog != null) {
            // Neither cancelable nor dismissable by touch, so the operator must answer Yes or No
            // before anything runs.
            startDialog.setCancelable(false);
            startDialog.setCanceledOnTouchOutside(false);
            startDialog.setMessage(getString(R.string.text_msg_put_device_on_fixture_for_test));

            startDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    start10cmTest();
                }
            });

            // No command has run yet at this point, so declining only shows the abort toast.
            startDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.text_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Toast.makeText(startDialog.getContext(), startDialog.getContext().getString(R.string.text_msg_abort), Toast.LENGTH_SHORT).show();
                }
            });
        }

        moveDialog = new AlertDialog.Builder(this).create();
        // Test10cmHandler shows this dialog on the continue token, and it likewise cannot be
        // dismissed without a choice.
        if (moveDialog != null) {
            moveDialog.setCancelable(false);
            moveDialog.setCanceledOnTouchOutside(false);
            moveDialog.setMessage(getString(R.string.text_msg_move_to_40cm_for_test));

            moveDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    start40cmTest();
                }
            });

            // The 10 cm success path leaves CSC mode on, the laser switched on and both
            // calibration files in place. Declining the 40 cm stage therefore hands that cleanup
            // to LaserOffThread before the abort toast is shown.
            moveDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.text_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    laserOffThread = new LaserOffThread(getBaseContext());
                    laserOffThread.setHandler(laserOffHandler);
                    laserOffThread.start();
                    Toast.makeText(moveDialog.getContext(), moveDialog.getContext().getString(R.string.text_msg_abort), Toast.LENGTH_SHORT).show();
                }
            });
        }

        // The success and failure dialogs carry only a title. The details of a failure are the
        // error text that the thread posts to the console just before the interrupt token.
        successDialog = new AlertDialog.Builder(this).create();
        if (successDialog != null) {
            // Both result dialogs can be cancelled or touched away, and their OK button only
            // dismisses them.
            successDialog.setCancelable(true);
            successDialog.setCanceledOnTouchOutside(true);
            successDialog.setTitle(R.string.text_success);

            successDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                @Override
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

            failureDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        // Extras are read only when they are present and non-empty; otherwise the static paths and
        // dimensions keep the values they already hold. Each key missing from a non-empty bundle
        // falls back to the default given.
        Intent intent = this.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && !bundle.isEmpty()) {
                goldenSrcDirPath = bundle.getString("KEY_GOLDEN_SAMPLE_SRC_DIR_PATH", "golden/default");
                goldenDstDirPath = bundle.getString("KEY_GOLDEN_SAMPLE_DST_DIR_PATH", "/mnt/sdcard");
                // Example: with an A dimension of 3 and a B dimension of 2, the 10 cm stage may
                // try A1_B1, A2_B1 and A3_B1. If A2 passes, the 40 cm stage then tries A2_B1 and
                // A2_B2.
                aDimension = bundle.getInt("KEY_GOLDEN_SAMPLE_A_DIMENSION", 1);
                bDimension = bundle.getInt("KEY_GOLDEN_SAMPLE_B_DIMENSION", 1);
            }
        }
    }

    /**
     * Turns messages from Test10cmThread into console text and dialogs on the UI thread. It is
     * static, so it holds no reference to the activity and reaches views only through the static
     * fields.
     */
    static class Test10cmHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            AlertDialog dialog = null;
            String token = null;

            if (msg != null && msg.obj != null) {
                // Every message from the threads carries a String in obj, so the cast holds for
                // them. A message with a null obj changes nothing.
                token = (String) msg.obj;

                if (TOKEN_PASS_INITIALIZE.equals(token)) {
                    if (consoleText != null) {
                        // The initialize token clears the console, so each 10 cm run starts on an
                        // empty log.
                        consoleText.getText().clear();
                    }
                } else if (TOKEN_PROCESS_CONTINUE.equals(token)) {
                    // Sent when the 10 cm stage passed or isFormal is set; the operator now
                    // decides whether to move the device to 40 cm.
                    dialog = moveDialog;
                } else if (TOKEN_PASS_INTERRUPT.equals(token)) {
                    dialog = failureDialog;
                } else {
                    // Plain output is appended, and the cursor moves to the end so the newest text
                    // stays in view.
                    if (consoleText != null) {
                        consoleText.getText().append(token);
                        consoleText.requestFocus();
                        consoleText.setSelection(consoleText.getText().length());
                    }
                }
            }

            // The dialog is shown after the branch, so each message shows at most one dialog.
            if (dialog != null) {
                dialog.show();
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Runs the 10 cm stage off the UI thread, because it spawns shell commands and sleeps for
     * seconds. It reaches the UI only through the handler given to setHandler, which must be set
     * before start, or the run does nothing.
     */
    private class Test10cmThread extends Thread {
        private Handler handler = null;
        private Context context = null;

        public Test10cmThread(Context context) {
            this.context = context;
        }

        /**
         * Results pass from step to step through validity. Each step runs only when validity is
         * true or MainActivity.isFormal is set, and a failing step sets validity false and records
         * its message in error. Once validity is false without isFormal, every later step and
         * sample is skipped, so the loop only counts aIndex up to aDimension and the run ends in
         * the failure branch.
         */
        public synchronized void runTest10cm() throws IOException {
            String[] args = null;
            String message = null;
            String result = null;
            String error = null;
            File file = null;
            String path = null;
            String src = null;
            String dst = null;
            boolean validity = false;
            int inRangeCount = 0;
            int j = 0;
            int times = 0;

            if (handler != null) {
                // Sent first, so the console is cleared before any output of this run reaches it;
                // messages to one handler are delivered in the order they were sent.
                handler.obtainMessage(0, TOKEN_PASS_INITIALIZE).sendToTarget();
                // This is the number of readings per sample; a sample passes only if all of them
                // are in range.
                times = 10;

                // Enters CSC mode by writing 1 to the proc file through the shell. Any output from
                // this command counts as a failure.
                args = new String[] {
                        "/system/bin/sh",
                        "-c",
                        "echo '1' > '/proc/driver/LaserFocus_CSCmode'"
                };

                message = this.context.getString(R.string.text_msg_enter_csc_mode);
                handler.obtainMessage(0, message).sendToTarget();
                handler.obtainMessage(0, "\n").sendToTarget();

                // Each step posts its label, then the command output, then a separator line, which
                // is the console layout every step follows.
                result = CommandExecutor.execute(args, null, null);
                handler.obtainMessage(0, result).sendToTarget();
                handler.obtainMessage(0, "----------\n").sendToTarget();

                handler.obtainMessage(0, "\n").sendToTarget();

                // Empty output means the write succeeded, and the run then waits one second before
                // the golden files are copied.
                if (!result.isEmpty()) {
                    error = "ERROR:\n" + this.context.getString(R.string.text_msg_enter_csc_mode) + " returned\n\"" + result + "\"";
                    validity = false;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.e("SolutionTwoActivity", Log.getStackTraceString(e));
                    }

                    validity = true;
                }

                // Cleared before each run, because the flag is static and a previous passing run
                // leaves it true.
                aTestDone = false;

                // The variety file is copied once per run and is not copied again inside the
                // sample loop. The cat step prints the installed file to the console.
                if (MainActivity.isFormal || validity) {
                    path = "olivia_variety_data.txt";
                    src = goldenSrcDirPath + "/" + path;
                    dst = goldenDstDirPath + "/" + path;
                    // The text_msg_golden_file_prepare resource is used as a format string that
                    // receives the source path.
                    message = String.format(this.context.getString(R.string.text_msg_golden_file_prepare), src);
                    handler.obtainMessage(0, message).sendToTarget();
                    handler.obtainMessage(0, "\n").sendToTarget();

                    // If the copy fails, the cat step is skipped and validity turns false, which
                    // skips every sample step unless isFormal is set.
                    if (AssetUtility.copyAsset(this.context, src, dst)) {
                        args = new String[] {
                                "/system/bin/cat",
                                dst
                        };
                        result = CommandExecutor.execute(args, null, null);
                        handler.obtainMessage(0, result).sendToTarget();
                        handler.obtainMessage(0, "\n").sendToTarget();
                        handler.obtainMessage(0, "----------\n").sendToTarget();
                        validity = true;
                    } else {
                        handler.obtainMessage(0, "----------\n").sendToTarget();
                        error = "ERROR:\n" + String.format(this.context.getString(R.string.text_msg_golden_file_prepare_error), src);
                        validity = false;
                    }
                }

                // Starts from the first A sample on each run, since the static index may still
                // hold the result of the last run.
                aIndex = 1;

                // Try each golden sample until ten readings fall within the range
                while (!aTestDone && aIndex <= aDimension) {
                    if (validity || MainActivity.isFormal) {
                        // The 10 cm stage always uses the B1 file of each A sample and copies it
                        // to the fixed name laura_cal_data.txt, replacing the previous sample's
                        // file. For aIndex 2 the source is
                        // goldenSrcDirPath/A2_B1_laura_cal_data.txt.
                        path = "A" + String.valueOf(aIndex) + "_B" + String.valueOf(1) + "_laura_cal_data.txt";
                        src = goldenSrcDirPath + "/" + path;
                        dst = goldenDstDirPath + "/laura_cal_data.txt";
                        message = String.format(this.context.getString(R.string.text_msg_golden_file_prepare), src);

                        handler.obtainMessage(0, message).sendToTarget();
                        handler.obtainMessage(0, "\n").sendToTarget();

                        if (AssetUtility.copyAsset(this.context, src, dst)) {
                            args = new String[] {
                                    "/system/bin/cat",
                                    dst
                            };

                            result = CommandExecutor.execute(args, null, null);

                            handler.obtainMessage(0, result).sendToTarget();
                            handler.obtainMessage(0, "\n").sendToTarget();
                            handler.obtainMessage(0, "----------\n").sendToTarget();
                            validity = true;
                        } else {
                            handler.obtainMessage(0, "----------\n").sendToTarget();
                            error = "ERROR:\n" + String.format(this.context.getString(R.string.text_msg_golden_file_prepare_error), src);
                            validity = false;
                        }
                    }

                    // Resets the property to 0 before the next step sets it to 1, with a 500 ms
                    // pause between the two writes. Empty setprop output counts as success.
                    if (validity || MainActivity.isFormal) {
                        args = new String[] {
                                "/system/bin/setprop",
                                "debug.asus.setfactorydata",
                                "0"
                        };

                        message = this.context.getString(R.string.text_msg_reset_copy_cal_data_flag);
                        handler.obtainMessage(0, message).sendToTarget();
                        handler.obtainMessage(0, "\n").sendToTarget();

                        result = CommandExecutor.execute(args, null, null);
                        handler.obtainMessage(0, result).sendToTarget();
                        handler.obtainMessage(0, "----------\n").sendToTarget();

                        if (!result.isEmpty()) {
                            error = "ERROR:\n" + this.context.getString(R.string.text_msg_reset_copy_cal_data_flag) + " returned\n\"" + result + "\"";
                            validity = false;
                        } else {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                Log.e("SolutionTwoActivity", Log.getStackTraceString(e));
                            }

                            validity = true;
                        }
                    }

                    // Sets the property to 1 after the reset, then waits 1.5 s before the laser is
                    // switched.
                    if (validity || MainActivity.isFormal) {
                        args = new String[] {
                                "/system/bin/setprop",
                                "debug.asus.setfactorydata",
                                "1"
                        };

                        message = this.context.getString(R.string.text_msg_copy_cal_data);

                        handler.obtainMessage(0, message).sendToTarget();
                        handler.obtainMessage(0, "\n").sendToTarget();

                        result = CommandExecutor.execute(args, null, null);
                        handler.obtainMessage(0, result).sendToTarget();
                        handler.obtainMessage(0, "----------\n").sendToTarget();

                        if (!result.isEmpty()) {
                            error = "ERROR:\n" + this.context.getString(R.string.text_msg_copy_cal_data) + " returned\n\"" + result + "\"";
                            validity = false;
                        } else {
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException e) {
                                Log.e("SolutionTwoActivity", Log.getStackTraceString(e));
                            }

                            validity = true;
                        }
                    }

                    // The laser is switched off and then on again for each sample, after the new
                    // calibration file is in place. Each LaserFocus_on call passes only if its
                    // output contains PASS followed by a newline.
                    if (validity || MainActivity.isFormal) {
                        args = new String[] {
                                "/system/bin/LaserFocus_on",
                                "0"
                        };

                        handler.obtainMessage(0, TextUtils.join(" ", args)).sendToTarget();
                        handler.obtainMessage(0, "\n").sendToTarget();

                        result = CommandExecutor.execute(args, null, null);
                        handler.obtainMessage(0, result).sendToTarget();
                        handler.obtainMessage(0, "----------\n").sendToTarget();

                        if (result.contains("PASS\n")) {
                            validity = true;
                        } else {
                            error = "ERROR:\n\"" + TextUtils.join(" ", args) + "\" returned\n\"" + result + "\"";
                            validity = false;
                        }
                    }

                    // After a passing switch-on, the run pauses half a second before the readings
                    // start.
                    if (validity || MainActivity.isFormal) {
                        args = new String[] {
                                "/system/bin/LaserFocus_on",
                                "1"
                        };

                        handler.obtainMessage(0, TextUtils.join(" ", args)).sendToTarget();
                        handler.obtainMessage(0, "\n").sendToTarget();

                        result = CommandExecutor.execute(args,null,null);
                        handler.obtainMessage(0, result).sendToTarget();
                        handler.obtainMessage(0, "----------\n").sendToTarget();

                        if (result.contains("PASS\n")) {

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                Log.e("SolutionTwoActivity", Log.getStackTraceString(e));
                            }

                            validity = true;
                        } else {
                            error = "ERROR:\n\"" + TextUtils.join(" ", args) + "\" returned\n\"" + result + "\"";
                            validity = false;
                        }
                    }

                    // Reads the driver's value file and counts how many readings fall within 85 to
                    // 115 inclusive.
                    if (validity || MainActivity.isFormal) {
                        args = new String[] {
                                "/system/bin/cat",
                                "/proc/driver/LaserFocus_value"
                        };

                        // j counts attempts. Ten reads with a 100 ms pause each take at least one
                        // second per sample.
                        for (inRangeCount = 0, j = 1; j <= times; j++) {
                            handler.obtainMessage(0, TextUtils.join(" ", args)).sendToTarget();
                            handler.obtainMessage(0, "\n").sendToTarget();

                            result = CommandExecutor.execute(args, null, null);
                            handler.obtainMessage(0, result).sendToTarget();

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                Log.e("SolutionTwoActivity", Log.getStackTraceString(e));
                            }

                            // Empty output is neither counted nor treated as an error, so it only
                            // lowers inRangeCount. Non-numeric output records an error and sets
                            // validity false, but the remaining reads still run.
                            if (!result.isEmpty()) {
                                try {
                                    int num = Integer.parseInt(result.trim());

                                    // The bounds are inclusive: 85 and 115 count, while 84 and 116
                                    // do not. Example: nine readings of 100 and one of 120 give an
                                    // inRangeCount of 9, which is below times, so this sample
                                    // fails.
                                    if (num < 85 || num > 115) {
                                    } else {
                                        inRangeCount++;
                                    }
                                } catch (NumberFormatException e) {
                                    Log.e("SolutionTwoActivity", Log.getStackTraceString(e));
                                    error = "ERROR:\n\"" + TextUtils.join(" ", args) + "\" returned\n\"" + result + "\"";
                                    validity = false;
                                }
                            }
                        }

                        handler.obtainMessage(0, "----------\n").sendToTarget();

                        // A short count on a sample that is not the last one is no error: the loop
                        // moves to the next A sample with validity unchanged. The out-of-spec
                        // error is set only when the last sample also misses.
                        if (inRangeCount < times) {
                            if (aIndex >= aDimension) {
                                error = "ERROR:\n" + this.context.getString(R.string.text_msg_10cm_out_of_test_spec);
                                validity = false;
                            }
                        } else {
                            // The loop ends after this iteration's increment.
                            aTestDone = true;
                        }
                    }

                    handler.obtainMessage(0, "\n").sendToTarget();

                    // aIndex is incremented even after a pass, which is why the pass case
                    // subtracts one below.
                    aIndex++;
                }

                // Undoes the last increment, so aIndex names the passing sample for the 40 cm
                // stage. Example: with aDimension 3, if A2 passes, aIndex is 3 on exit and becomes
                // 2; with no pass it is reset to 1.
                if (aTestDone) {
                    aIndex -= 1;
                } else {
                    aIndex = 1;
                }

                // On the success path, CSC mode, the laser and both copied files stay as they are
                // for the 40 cm stage, and only the continue token is sent.
                if (MainActivity.isFormal || validity) {
                    message = TOKEN_PROCESS_CONTINUE;
                    handler.obtainMessage(0, message).sendToTarget();
                } else {
                    // The failure cleanup turns the laser off, removes both copied files, leaves
                    // CSC mode, then posts the saved error and the interrupt token. The laser-off
                    // result only updates validity, which is not read again, so the cleanup
                    // continues either way.
                    args = new String[] {
                            "/system/bin/LaserFocus_on",
                            "0"
                    };

                    handler.obtainMessage(0, TextUtils.join(" ", args)).sendToTarget();
                    handler.obtainMessage(0, "\n").sendToTarget();

                    result = CommandExecutor.execute(args, null, null);
                    handler.obtainMessage(0, result).sendToTarget();
                    handler.obtainMessage(0, "----------\n").sendToTarget();

                    if (result.contains("PASS\n")) {
                        validity = true;
                    } else {
                        validity = false;
                    }

                    path = "laura_cal_data.txt";
                    // Each copied file is deleted only if it exists.
                    file = new File(goldenDstDirPath + "/" + path);
                    if (file.exists()) {
                        file.delete();
                    }

                    path = "olivia_variety_data.txt";
                    file = new File(goldenDstDirPath + "/" + path);
                    if (file.exists()) {
                        file.delete();
                    }

                    args = new String[] {
                            "/system/bin/sh",
                            "-c",
                            "echo '0' > '/proc/driver/LaserFocus_CSCmode'"
                    };

                    message = this.context.getString(R.string.text_msg_exit_csc_mode);
                    handler.obtainMessage(0, message).sendToTarget();
                    handler.obtainMessage(0, "\n").sendToTarget();

                    result = CommandExecutor.execute(args, null, null);
                    handler.obtainMessage(0, result).sendToTarget();
                    handler.obtainMessage(0, "----------\n").sendToTarget();

                    // Output from the CSC exit is not recorded as an error here, so the earlier
                    // error is still the one shown. When the output is empty, the run waits one
                    // second before reporting.
                    if (!result.isEmpty()) {
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Log.e("SolutionTwoActivity", Log.getStackTraceString(e));
                        }
                    }

                    // The error text goes out before the token, so it is already on the console
                    // when the failure dialog appears.
                    handler.obtainMessage(0, error + "\n").sendToTarget();
                    message = TOKEN_PASS_INTERRUPT;
                    handler.obtainMessage(0, message).sendToTarget();
                }
            }
        }

        /**
         * Must be set before start, because the run checks this field once at its start to decide
         * whether to do anything.
         */
        public void setHandler(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // Thread.run with no Runnable does nothing, so all the work is in runTest10cm. An
            // IOException from a helper call ends the run after logging, and no final token is
            // posted, so no dialog appears for that run.
            super.run();

            try {
                runTest10cm();
            } catch (IOException e) {
                Log.e("SolutionTwoActivity", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Works like Test10cmHandler, but the initialize token leaves the console as it is, so the 10
     * cm log stays above the 40 cm output. The finish token shows the success dialog.
     */
    static class Test40cmHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            AlertDialog dialog = null;
            String token = null;

            if (msg != null && msg.obj != null) {
                token = (String) msg.obj;

                if (TOKEN_PASS_INITIALIZE.equals(token)) {
                    // Nothing to show on initialization
                } else if (TOKEN_PROCESS_FINISH.equals(token)) {
                    dialog = successDialog;
                } else if (TOKEN_PASS_INTERRUPT.equals(token)) {
                    dialog = failureDialog;
                } else {
                    if (consoleText != null) {
                        consoleText.getText().append(token);
                        consoleText.requestFocus();
                        consoleText.setSelection(consoleText.getText().length());
                    }
                }
            }

            if (dialog != null) {
                dialog.show();
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Runs the 40 cm stage. It neither enters CSC mode nor copies the variety file itself, so it
     * relies on the 10 cm success path having left both in place.
     */
    private class Test40cmThread extends Thread {
        private Handler handler = null;
        private Context context = null;

        public Test40cmThread(Context context) {
            this.context = context;
        }

        /**
         * Uses the same validity chain as the 10 cm stage but starts with validity true. On
         * success it does the cleanup itself, running laser off, file removal and CSC exit, each
         * gated by validity, before it sends the finish token.
         */
        public synchronized void runTest40cm() throws IOException {
            String[] args = null;
            String message = null;
            String result = null;
            String error = null;
            File file = null;
            String path = null;
            String src = null;
            String dst = null;
            boolean validity = false;
            int inRangeCount = 0;
            int j = 0;
            int times = 0;

            if (handler != null) {
                handler.obtainMessage(0, TOKEN_PASS_INITIALIZE).sendToTarget();
                // Reset on each run, because the flag and the index are static and keep their
                // values from earlier runs.
                bTestDone = false;
                bIndex = 1;
                validity = true;
                times = 10;

                // Try each golden sample until ten readings fall within the range
                while (!bTestDone && bIndex <= bDimension) {
                    if (MainActivity.isFormal || validity) {
                        // Pairs the A index left by the 10 cm stage with each B index: with aIndex
                        // 2, the tries are A2_B1, A2_B2 and so on up to bDimension.
                        path = "A" + String.valueOf(aIndex) + "_B" + String.valueOf(bIndex) + "_laura_cal_data.txt";
                        src = goldenSrcDirPath + "/" + path;
                        dst = goldenDstDirPath + "/laura_cal_data.txt";
                        message = String.format(this.context.getString(R.string.text_msg_golden_file_prepare), src);

                        handler.obtainMessage(0, message).sendToTarget();
                        handler.obtainMessage(0, "\n").sendToTarget();

                        if (AssetUtility.copyAsset(this.context, src, dst)) {
                            args = new String[] {
                                    "/system/bin/cat",
                                    dst
                            };

                            result = CommandExecutor.execute(args, null, null);

                            handler.obtainMessage(0, result).sendToTarget();
                            handler.obtainMessage(0, "\n").sendToTarget();
                            handler.obtainMessage(0, "----------\n").sendToTarget();
                            validity = true;
                        } else {
                            handler.obtainMessage(0, "----------\n").sendToTarget();
                            error = "ERROR:\n" + String.format(this.context.getString(R.string.text_msg_golden_file_prepare_error), src);
                            validity = false;
                        }
                    }

                    // Unlike the 10 cm stage, no pause follows the reset of the property.
                    if (MainActivity.isFormal || validity) {
                        args = new String[] {
                                "/system/bin/setprop",
                                "debug.asus.setfactorydata",
                                "0"
                        };

                        message = this.context.getString(R.string.text_msg_reset_copy_cal_data_flag);
                        handler.obtainMessage(0, message).sendToTarget();
                        handler.obtainMessage(0, "\n").sendToTarget();

                        result = CommandExecutor.execute(args, null, null);
                        handler.obtainMessage(0, result).sendToTarget();
                        handler.obtainMessage(0, "----------\n").sendToTarget();

                        if (!result.isEmpty()) {
                            error = "ERROR:\n" + this.context.getString(R.string.text_msg_reset_copy_cal_data_flag) + " returned\n\"" + result + "\"";
                            validity = false;
                        } else {
                            validity = true;
                        }
                    }

                    if (MainActivity.isFormal || validity) {
                        args = new String[] {
                                "/system/bin/setprop",
                                "debug.asus.setfactorydata",
                                "1"
                        };

                        message = this.context.getString(R.string.text_msg_copy_cal_data);

                        handler.obtainMessage(0, message).sendToTarget();
                        handler.obtainMessage(0, "\n").sendToTarget();

                        result = CommandExecutor.execute(args, null, null);
                        handler.obtainMessage(0, result).sendToTarget();
                        handler.obtainMessage(0, "----------\n").sendToTarget();

                        if (!result.isEmpty()) {
                            error = "ERROR:\n" + this.context.getString(R.string.text_msg_copy_cal_data) + " returned\n\"" + result + "\"";
                            validity = false;
                        } else {
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException e) {
                                Log.e("SolutionTwoActivity", Log.getStackTraceString(e));
                            }

                            validity = true;
                        }
                    }

                    if (MainActivity.isFormal || validity) {
                        args = new String[] {
                                "/system/bin/LaserFocus_on",
                                "0"
                        };

                        handler.obtainMessage(0, TextUtils.join(" ", args)).sendToTarget();
                        handler.obtainMessage(0, "\n").sendToTarget();

                        result = CommandExecutor.execute(args, null, null);
                        handler.obtainMessage(0, result).sendToTarget();
                        handler.obtainMessage(0, "----------\n").sendToTarget();

                        if (result.contains("PASS\n")) {
                            validity = true;
                        } else {
                            error = "ERROR:\n\"" + TextUtils.join(" ", args) + "\" returned\n\"" + result + "\"";
                            validity = false;
                        }
                    }

                    if (MainActivity.isFormal || validity) {
                        args = new String[] {
                                "/system/bin/LaserFocus_on",
                                "1"
                        };

                        handler.obtainMessage(0, TextUtils.join(" ", args)).sendToTarget();
                        handler.obtainMessage(0, "\n").sendToTarget();

                        result = CommandExecutor.execute(args, null, null);
                        handler.obtainMessage(0, result).sendToTarget();
                        handler.obtainMessage(0, "----------\n").sendToTarget();

                        if (result.contains("PASS\n")) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                Log.e("SolutionTwoActivity", Log.getStackTraceString(e));
                            }

                            validity = true;
                        } else {
                            error = "ERROR:\n\"" + TextUtils.join(" ", args) + "\" returned\n\"" + result + "\"";
                            validity = false;
                        }
                    }

                    // Takes the same ten reads as the 10 cm stage, but the accepted band is 340 to
                    // 460 inclusive.
                    if (MainActivity.isFormal || validity) {
                        args = new String[] {
                                "/system/bin/cat",
                                "/proc/driver/LaserFocus_value"
                        };

                        for (inRangeCount = 0, j = 1; j <= times; j++) {
                            handler.obtainMessage(0, TextUtils.join(" ", args)).sendToTarget();
                            handler.obtainMessage(0, "\n").sendToTarget();

                            result = CommandExecutor.execute(args, null, null);
                            handler.obtainMessage(0, result).sendToTarget();

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                Log.e("SolutionTwoActivity", Log.getStackTraceString(e));
                            }

                            if (!result.isEmpty()) {
                                try {
                                    int num = Integer.parseInt(result.trim());

                                    // Example: readings of 340, 400 and 460 count, while 339 or
                                    // 461 do not, and any one such miss keeps this B sample from
                                    // passing.
                                    if (num < 340 || num > 460) {
                                    } else {
                                        inRangeCount++;
                                    }
                                } catch (NumberFormatException e) {
                                    Log.e("SolutionTwoActivity", Log.getStackTraceString(e));
                                    error = "ERROR:\n\"" + TextUtils.join(" ", args) + "\" returned\n\"" + result + "\"";
                                    validity = false;
                                }
                            }
                        }

                        handler.obtainMessage(0, "----------\n").sendToTarget();

                        // As in the 10 cm stage, only a miss on the last B sample sets the
                        // out-of-spec error; earlier misses move on to the next B sample.
                        if (inRangeCount < times) {
                            if (bIndex >= bDimension) {
                                error = "ERROR:\n" + this.context.getString(R.string.text_msg_40cm_out_of_test_spec);
                                validity = false;
                            }
                        } else {
                            bTestDone = true;
                        }
                    }

                    handler.obtainMessage(0, "\n").sendToTarget();

                    bIndex++;
                }

                // Leaves bIndex at the passing B sample, or at 1 when none passed.
                if (bTestDone) {
                    bIndex -= 1;
                } else {
                    bIndex = 1;
                }

                // The success-path cleanup starts here. Each step runs only if the ones before it
                // passed, so a failure partway through leads to the failure branch, which repeats
                // the laser off, file removal and CSC exit.
                if (MainActivity.isFormal || validity) {
                    args = new String[] {
                            "/system/bin/LaserFocus_on",
                            "0"
                    };

                    handler.obtainMessage(0, TextUtils.join(" ", args)).sendToTarget();
                    handler.obtainMessage(0, "\n").sendToTarget();

                    result = CommandExecutor.execute(args, null, null);
                    handler.obtainMessage(0, result).sendToTarget();
                    handler.obtainMessage(0, "----------\n").sendToTarget();

                    if (result.contains("PASS\n")) {
                        validity = true;
                    } else {
                        error = "ERROR:\n\"" + TextUtils.join(" ", args) + "\" returned\n\"" + result + "\"";
                        validity = false;
                    }
                }

                if (MainActivity.isFormal || validity) {
                    // The copied calibration and variety files are removed once the laser is off.
                    path = "laura_cal_data.txt";
                    file = new File(goldenDstDirPath + "/" + path);
                    if (file.exists()) {
                        file.delete();
                    }

                    path = "olivia_variety_data.txt";
                    file = new File(goldenDstDirPath + "/" + path);
                    if (file.exists()) {
                        file.delete();
                    }
                }

                // Here, unlike in the failure branch, output from the CSC exit counts as an error
                // and blocks the finish token.
                if (MainActivity.isFormal || validity) {
                    args = new String[] {
                            "/system/bin/sh",
                            "-c",
                            "echo '0' > '/proc/driver/LaserFocus_CSCmode'"
                    };

                    message = this.context.getString(R.string.text_msg_exit_csc_mode);
                    handler.obtainMessage(0, message).sendToTarget();
                    handler.obtainMessage(0, "\n").sendToTarget();

                    result = CommandExecutor.execute(args, null, null);
                    handler.obtainMessage(0, result).sendToTarget();
                    handler.obtainMessage(0, "----------\n").sendToTarget();

                    if (!result.isEmpty()) {
                        error = "ERROR:\n" + this.context.getString(R.string.text_msg_exit_csc_mode) + " returned\n\"" + result + "\"";
                        validity = false;
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Log.e("SolutionTwoActivity", Log.getStackTraceString(e));
                        }

                        validity = true;
                    }
                }

                // The finish token opens the success dialog; the failure branch below follows the
                // same cleanup-then-interrupt order as in the 10 cm stage.
                if (MainActivity.isFormal || validity) {
                    message = TOKEN_PROCESS_FINISH;
                    handler.obtainMessage(0, message).sendToTarget();
                } else {
                    args = new String[] {
                            "/system/bin/LaserFocus_on",
                            "0"
                    };

                    handler.obtainMessage(0, TextUtils.join(" ", args)).sendToTarget();
                    handler.obtainMessage(0, "\n").sendToTarget();

                    result = CommandExecutor.execute(args, null, null);
                    handler.obtainMessage(0, result).sendToTarget();
                    handler.obtainMessage(0, "----------\n").sendToTarget();

                    if (result.contains("PASS\n")) {
                        validity = true;
                    } else {
                        validity = false;
                    }

                    path = "laura_cal_data.txt";
                    file = new File(goldenDstDirPath + "/" + path);
                    if (file.exists()) {
                        file.delete();
                    }

                    path = "olivia_variety_data.txt";
                    file = new File(goldenDstDirPath + "/" + path);
                    if (file.exists()) {
                        file.delete();
                    }

                    args = new String[] {
                            "/system/bin/sh",
                            "-c",
                            "echo '0' > '/proc/driver/LaserFocus_CSCmode'"
                    };

                    message = this.context.getString(R.string.text_msg_exit_csc_mode);
                    handler.obtainMessage(0, message).sendToTarget();
                    handler.obtainMessage(0, "\n").sendToTarget();

                    result = CommandExecutor.execute(args, null, null);
                    handler.obtainMessage(0, result).sendToTarget();
                    handler.obtainMessage(0, "----------\n").sendToTarget();

                    if (!result.isEmpty()) {
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Log.e("SolutionTwoActivity", Log.getStackTraceString(e));
                        }
                    }

                    // The error text is posted first, then the token that opens the failure
                    // dialog.
                    handler.obtainMessage(0, error + "\n").sendToTarget();
                    message = TOKEN_PASS_INTERRUPT;
                    handler.obtainMessage(0, message).sendToTarget();
                }
            }
        }

        public void setHandler(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            super.run();

            try {
                runTest40cm();
            } catch (IOException e) {
                Log.e("SolutionTwoActivity", Log.getStackTraceString(e));
            }
        }
    }


    /**
     * Handles the cleanup run that starts when the operator declines the 40 cm stage. Output goes
     * to the console, the laser-off token shows nothing, and only the interrupt token opens a
     * dialog.
     */
    static class LaserOffHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            AlertDialog dialog = null;
            String token = null;

            if (msg != null && msg.obj != null) {
                token = (String) msg.obj;

                if (TOKEN_PASS_INITIALIZE.equals(token)) {
                    // Nothing to show on initialization
                } else if (TOKEN_LASER_TURNED_OFF.equals(token)) {
                    // Nothing to show once the laser is off
                } else if (TOKEN_PASS_INTERRUPT.equals(token)) {
                    dialog = failureDialog;
                } else {
                    if (consoleText != null) {
                        consoleText.getText().append(token);
                        consoleText.requestFocus();
                        consoleText.setSelection(consoleText.getText().length());
                    }
                }
            }

            if (dialog != null) {
                dialog.show();
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Undoes what the 10 cm success path left behind: it turns the laser off, deletes both copied
     * files and writes 0 to the CSC mode file.
     */
    private class LaserOffThread extends Thread {
        private Handler handler = null;
        private Context context = null;

        public LaserOffThread(Context context) {
            this.context = context;
        }

        /**
         * Validity starts true, so the laser-off step runs. Its result and the output of the CSC
         * exit decide between the silent laser-off token and an error message followed by the
         * failure dialog.
         */
        public synchronized void runLaserOff() throws IOException {
            String[] args = null;
            String message = null;
            String result = null;
            String error = null;
            File file = null;
            String path = null;
            boolean validity = false;

            if (handler != null) {
                handler.obtainMessage(0, TOKEN_PASS_INITIALIZE).sendToTarget();
                validity = true;

                if (MainActivity.isFormal || validity) {
                    args = new String[] {
                            "/system/bin/LaserFocus_on",
                            "0"
                    };

                    handler.obtainMessage(0, TextUtils.join(" ", args)).sendToTarget();
                    handler.obtainMessage(0, "\n").sendToTarget();

                    result = CommandExecutor.execute(args, null, null);
                    handler.obtainMessage(0, result).sendToTarget();
                    handler.obtainMessage(0, "----------\n").sendToTarget();

                    // The laser-off step passes only when its output contains PASS followed by a
                    // newline.
                    if (result.contains("PASS\n")) {
                        validity = true;
                    } else {
                        error = "ERROR:\n\"" + TextUtils.join(" ", args) + "\" returned\n\"" + result + "\"";
                        validity = false;
                    }
                }

                // The files are removed and CSC mode is left even after a failed laser-off, as in
                // the tests' failure paths.
                path = "laura_cal_data.txt";
                file = new File(goldenDstDirPath + "/" + path);
                if (file.exists()) {
                    file.delete();
                }

                path = "olivia_variety_data.txt";
                file = new File(goldenDstDirPath + "/" + path);
                if (file.exists()) {
                    file.delete();
                }

                args = new String[] {
                        "/system/bin/sh",
                        "-c",
                        "echo '0' > '/proc/driver/LaserFocus_CSCmode'"
                };

                message = this.context.getString(R.string.text_msg_exit_csc_mode);
                handler.obtainMessage(0, message).sendToTarget();
                handler.obtainMessage(0, "\n").sendToTarget();

                result = CommandExecutor.execute(args, null, null);
                handler.obtainMessage(0, result).sendToTarget();
                handler.obtainMessage(0, "----------\n").sendToTarget();

                // A failed laser-off stays failed when the exit succeeds.
                if (!result.isEmpty()) {
                    error = "ERROR:\n" + this.context.getString(R.string.text_msg_exit_csc_mode) + " returned\n\"" + result + "\"";
                    validity = false;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.e("SolutionTwoActivity", Log.getStackTraceString(e));
                    }
                }

                // With isFormal set, the laser-off token is sent even when a step failed, so no
                // dialog appears.
                if (MainActivity.isFormal || validity) {
                    message = TOKEN_LASER_TURNED_OFF;
                    handler.obtainMessage(0, message).sendToTarget();
                } else {
                    handler.obtainMessage(0, error + "\n").sendToTarget();
                    message = TOKEN_PASS_INTERRUPT;
                    handler.obtainMessage(0, message).sendToTarget();
                }
            }
        }

        public void setHandler(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // Uses the same wrapper as the test threads: an IOException ends the cleanup after
            // logging, without a final token.
            super.run();

            try {
                runLaserOff();
            } catch (IOException e) {
                Log.e("SolutionTwoActivity", Log.getStackTraceString(e));
            }
        }
    }
}
