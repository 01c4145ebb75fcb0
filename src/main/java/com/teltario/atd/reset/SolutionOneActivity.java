/*
 * Runs a two-stage laser-focus reset test and shows its progress in an on-screen console. Start
 * clears the console and shows a fixture dialog. Its Yes button starts TenCmThread, which enters
 * CSC mode and then tries A golden samples until one yields ten readings in range. The worker
 * threads post only strings to Handlers built with the activity: ordinary strings are appended to
 * the console, and TOKEN_* strings clear it or open dialogs. TOKEN_PROCESS_CONTINUE opens the 40
 * cm dialog, whose Yes runs FortyCmThread with the winning A index and whose No runs
 * CleanupThread. Sample indices, pass flags, counts, directories, dialogs and the console are
 * static fields that both stages and all three handlers share.
 */
package com.teltario.atd.reset;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class SolutionOneActivity extends AppCompatActivity {

    /**
     * Number of the A sample in use. After a 10 cm run it holds the sample that passed, or 1 if
     * none did, and FortyCmThread reads it to build its file names.
     */
    private static int tenCmIndex = 1;
    /**
     * Number of the B sample in use. It follows the same rule as tenCmIndex: the passing sample
     * number after a 40 cm run, or 1 if no sample passed.
     */
    private static int fortyCmIndex = 1;
    /**
     * Set by the 10 cm loop when one sample gives ten in-range readings. It is reset to false
     * before the loop starts, and the loop stops as soon as it turns true.
     */
    private static boolean tenCmPassed;
    private static boolean fortyCmPassed;

    /**
     * How many A and B samples may be tried. They are only read from non-empty intent extras, so
     * otherwise they keep their earlier value (0 before any read). A count of 0 skips the sample
     * loop and leaves the pass flag false.
     */
    private static int tenCmCount;
    private static int fortyCmCount;
    /**
     * The source directory is joined with a sample file name and passed to AssetUtility.copyAsset.
     * The destination directory receives laura_cal_data.txt, which the teardown paths delete
     * again.
     */
    private static String goldenSrcDir;
    private static String goldenDstDir;
    /**
     * Static so the static handler classes can open these dialogs when a token arrives.
     */
    private static AlertDialog fixtureDialog;
    private static AlertDialog distanceDialog;
    private static AlertDialog successDialog;
    private static AlertDialog failureDialog;
    /**
     * Receives every non-token string the worker threads post, in the order they post them.
     */
    private static EditText consoleEdit;
    private static Button startButton;

    /**
     * Each thread stays null until its stage is first started. startTenCmTest checks isAlive on
     * the 10 cm and 40 cm threads to refuse a second run.
     */
    private Handler tenCmHandler;
    private TenCmThread tenCmThread;
    private Handler fortyCmHandler;
    private FortyCmThread fortyCmThread;
    private Handler cleanupHandler;
    private CleanupThread cleanupThread;

    /**
     * Clears the console and only asks for confirmation; no command runs until the fixture
     * dialog's Yes button is pressed.
     */
    private View.OnClickListener startClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            consoleEdit.getText().clear();
            fixtureDialog.show();
        }
    };

    /**
     * The no-argument Handler constructor binds each handler to the looper of the thread that
     * builds the activity. Messages posted from the worker threads are therefore handled on that
     * thread, where touching views and dialogs is allowed.
     */
    public SolutionOneActivity() {
        tenCmHandler = new TenCmHandler();
        tenCmThread = null;
        fortyCmHandler = new FortyCmHandler();
        fortyCmThread = null;
        cleanupHandler = new CleanupHandler();
        cleanupThread = null;
    }

    private void startTenCmTest() {
        // One run at a time: the stages share the static indices and pass flags.
        if (tenCmThread != null && tenCmThread.isAlive() || fortyCmThread != null && fortyCmThread.isAlive()) {
            return;
        }
        // The base context is used by the thread to look up string resources and to copy sample
        // assets.
        tenCmThread = new TenCmThread(getBaseContext());
        tenCmThread.setHandler(tenCmHandler);
        tenCmThread.start();
    }

    /**
     * Only the distance dialog's Yes button calls this. That dialog is shown only after the 10 cm
     * thread has posted its final token.
     */
    private void startFortyCmTest() {
        fortyCmThread = new FortyCmThread(getBaseContext());
        fortyCmThread.setHandler(fortyCmHandler);
        fortyCmThread.start();
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_solution_one);
        setTitle(getString(R.string.app_name));
        consoleEdit = findViewById(R.id.edit_console);
        startButton = findViewById(R.id.button_start);
        startButton.setOnClickListener(startClickListener);
        // The fixture and distance dialogs cannot be cancelled by Back or by an outside touch, so
        // the next step can come only from Yes or No.
        fixtureDialog = new AlertDialog.Builder(this).create();
        if (fixtureDialog != null) {
            fixtureDialog.setCancelable(false);
            fixtureDialog.setCanceledOnTouchOutside(false);
            fixtureDialog.setMessage(getString(R.string.text_msg_put_device_on_fixture_for_test));
            fixtureDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.text_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        startTenCmTest();
                    }
                });
            // Nothing has touched the hardware yet at this point, so No only dismisses the dialog
            // and shows the abort toast.
            fixtureDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.text_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        Toast.makeText(fixtureDialog.getContext(),
                            fixtureDialog.getContext().getString(R.string.text_msg_abort),
                            Toast.LENGTH_SHORT).show();
                    }
                });
        }
        distanceDialog = new AlertDialog.Builder(this).create();
        if (distanceDialog != null) {
            distanceDialog.setCancelable(false);
            distanceDialog.setCanceledOnTouchOutside(false);
            distanceDialog.setMessage(getString(R.string.text_msg_move_to_40cm_for_test));
            distanceDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.text_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        startFortyCmTest();
                    }
                });
            // On this path the 10 cm stage has finished without exiting CSC mode, and the
            // calibration file may still be in place. No therefore runs CleanupThread to switch
            // the laser off, delete the file and leave CSC mode.
            distanceDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.text_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        cleanupThread = new CleanupThread(getBaseContext());
                        cleanupThread.setHandler(cleanupHandler);
                        cleanupThread.start();
                        Toast.makeText(distanceDialog.getContext(),
                            distanceDialog.getContext().getString(R.string.text_msg_abort),
                            Toast.LENGTH_SHORT).show();
                    }
                });
        }
        // The success and failure dialogs only report a result, so they may be dismissed freely.
        successDialog = new AlertDialog.Builder(this).create();
        if (successDialog != null) {
            successDialog.setCancelable(true);
            successDialog.setCanceledOnTouchOutside(true);
            successDialog.setTitle(R.string.text_success);
            successDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.text_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
        }
        failureDialog = new AlertDialog.Builder(this).create();
        if (failureDialog != null) {
            failureDialog.setCancelable(true);
            failureDialog.setCanceledOnTouchOutside(true);
            failureDialog.setTitle(R.string.text_failure);
            failureDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.text_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
        }
        // Each key falls back to its default when it is missing. For example, a bundle without
        // KEY_GOLDEN_SAMPLE_A_DIMENSION gives tenCmCount 1, so only sample A1 is tried.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null && !extras.isEmpty()) {
                goldenSrcDir = extras.getString("KEY_GOLDEN_SAMPLE_SRC_DIR_PATH", "golden/default");
                goldenDstDir = extras.getString("KEY_GOLDEN_SAMPLE_DST_DIR_PATH", "/mnt/sdcard");
                tenCmCount = extras.getInt("KEY_GOLDEN_SAMPLE_A_DIMENSION", 1);
                fortyCmCount = extras.getInt("KEY_GOLDEN_SAMPLE_B_DIMENSION", 1);
            }
        }
    }

    /**
     * Handles CleanupThread's tokens. TOKEN_PASS_INITIALIZE is dropped so the earlier log stays
     * visible, and TOKEN_LASER_TURNED_OFF, the success token, opens no dialog.
     * TOKEN_PASS_INTERRUPT opens the failure dialog, and any other string is appended to the
     * console.
     */
    static class CleanupHandler extends Handler {

        public void handleMessage(Message message) {
            // Messages with a null obj are skipped. Every non-null obj is cast to String because
            // the threads post nothing else.
            if (message != null && message.obj != null) {
                String token = (String) message.obj;
                if (!"TOKEN_PASS_INITIALIZE".equals(token) && !"TOKEN_LASER_TURNED_OFF".equals(token)) {
                    if ("TOKEN_PASS_INTERRUPT".equals(token)) {
                        if (failureDialog != null) {
                            failureDialog.show();
                        }
                    } else if (consoleEdit != null) {
                        consoleEdit.getText().append(token);
                        // Focusing the console and moving the caret to the end of the text keeps
                        // the newest output at the cursor.
                        consoleEdit.requestFocus();
                        consoleEdit.setSelection(consoleEdit.getText().length());
                    }
                }
            }
            super.handleMessage(message);
        }
    }

    /**
     * TOKEN_PROCESS_FINISH opens the success dialog and TOKEN_PASS_INTERRUPT opens the failure
     * dialog. Every other non-token string is appended to the console.
     */
    static class FortyCmHandler extends Handler {

        public void handleMessage(Message message) {
            if (message != null && message.obj != null) {
                String token = (String) message.obj;
                if ("TOKEN_PASS_INITIALIZE".equals(token)) {
                    // Ignored, so the 10 cm log stays in the console.
                } else if ("TOKEN_PROCESS_FINISH".equals(token)) {
                    if (successDialog != null)
                        successDialog.show();
                } else if ("TOKEN_PASS_INTERRUPT".equals(token)) {
                    if (failureDialog != null)
                        failureDialog.show();
                } else if (consoleEdit != null) {
                    consoleEdit.getText().append(token);
                    consoleEdit.requestFocus();
                    consoleEdit.setSelection(consoleEdit.getText().length());
                }
            }
            super.handleMessage(message);
        }
    }

    /**
     * This handler is the only one that clears the console on TOKEN_PASS_INITIALIZE.
     * TOKEN_PROCESS_CONTINUE opens the 40 cm dialog, which links the two stages.
     */
    static class TenCmHandler extends Handler {

        public void handleMessage(Message message) {
            if (message != null && message.obj != null) {
                String token = (String) message.obj;
                if ("TOKEN_PASS_INITIALIZE".equals(token)) {
                    if (consoleEdit != null)
                        consoleEdit.getText().clear();
                } else if ("TOKEN_PROCESS_CONTINUE".equals(token)) {
                    if (distanceDialog != null)
                        distanceDialog.show();
                } else if ("TOKEN_PASS_INTERRUPT".equals(token)) {
                    if (failureDialog != null)
                        failureDialog.show();
                } else if (consoleEdit != null) {
                    consoleEdit.getText().append(token);
                    consoleEdit.requestFocus();
                    consoleEdit.setSelection(consoleEdit.getText().length());
                }
            }
            super.handleMessage(message);
        }
    }

    /**
     * Switches the laser off, deletes the calibration file and exits CSC mode. It runs only when
     * the user declines the 40 cm stage.
     */
    private class CleanupThread extends Thread {
        private Handler handler;
        private Context context;

        public CleanupThread(Context context) {
            handler = null;
            this.context = context;
        }

        /**
         * Returns at once, running no command, if setHandler was not called before start.
         */
        public synchronized void cleanup()
            throws IOException {
            if(handler == null) {
                return;
            }
            boolean success = true;
            handler.obtainMessage(0, "TOKEN_PASS_INITIALIZE").sendToTarget();
            String laserOffCommand[] = {
                "/system/bin/LaserFocus_on", "0"
            };
            // Each step follows the same pattern: post the command text, a newline, the command's
            // output and then a divider, so the console shows what ran and what it printed.
            handler.obtainMessage(0, TextUtils.join(" ", laserOffCommand)).sendToTarget();
            handler.obtainMessage(0, "\n").sendToTarget();
            String laserOffOutput = CommandExecutor.execute(laserOffCommand, null, null);
            handler.obtainMessage(0, laserOffOutput).sendToTarget();
            handler.obtainMessage(0, "----------\n").sendToTarget();
            // The laser command counts as passed only if its output contains "PASS\n". For
            // example, "PASS" with no trailing newline is a failure.
            if(!laserOffOutput.contains("PASS\n")) {
                String error = "ERROR:\n" + "\"" + TextUtils.join(" ", laserOffCommand) + "\"" + " returned\n" + "\"" + laserOffOutput + "\"";
                success = false;
            }
            // The file is removed and CSC mode is left even after a failed laser-off, as in the
            // stages' failure teardown. When MainActivity.isFormal is true, the final token
            // reports success whatever the results were.
            String calDataPath = goldenDstDir + "/laura_cal_data.txt";
            File file = new File(calDataPath);
            if(file.exists()) {
                file.delete();
            }
            String exitCscCommand[] = {
                "/system/bin/sh", "-c", "echo '0' > '/proc/driver/LaserFocus_CSCmode'"
            };
            handler.obtainMessage(0, context.getString(R.string.text_msg_exit_csc_mode)).sendToTarget();
            handler.obtainMessage(0, "\n").sendToTarget();
            String exitCscOutput = CommandExecutor.execute(exitCscCommand, null, null);
            handler.obtainMessage(0, exitCscOutput).sendToTarget();
            handler.obtainMessage(0, "----------\n").sendToTarget();
            // The shell echo prints nothing when it succeeds, so any output is treated as a
            // failure. The 1 s pause happens only after a clean exit.
            if(!exitCscOutput.isEmpty()) {
                String error = "ERROR:\n" + context.getString(R.string.text_msg_exit_csc_mode) + " returned\n" + "\"" + exitCscOutput + "\"";
                success = false;
            } else {
                try {
                    Thread.sleep(1000L);
                }
                catch(InterruptedException e) {
                    Log.e("SolutionOneActivity", Log.getStackTraceString(e));
                }
            }
            Message message;
            // The final token decides what CleanupHandler does: TOKEN_LASER_TURNED_OFF is dropped,
            // and TOKEN_PASS_INTERRUPT opens the failure dialog.
            if(MainActivity.isFormal || success) {
                message = handler.obtainMessage(0, "TOKEN_LASER_TURNED_OFF");
            } else {
                message = handler.obtainMessage(0, "TOKEN_PASS_INTERRUPT");
            }
            message.sendToTarget();
        }

        public void setHandler(Handler handler) {
            this.handler = handler;
        }

        public void run() {
            super.run();
            try {
                cleanup();
            }
            catch(IOException e) {
                Log.e("SolutionOneActivity", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Runs the 40 cm stage. It keeps the A sample that passed at 10 cm and steps through the B
     * samples, then turns the laser off and exits CSC mode.
     */
    private class FortyCmThread extends Thread {
        private Handler handler;
        private Context context;

        public FortyCmThread(Context context) {
            this.context = context;
            handler = null;
        }

        /**
         * Once success becomes false it stays false, and every later step checks isFormal ||
         * success. In a non-formal failed run the loop therefore keeps counting to fortyCmCount
         * but posts only a blank line for each remaining index.
         */
        public synchronized void runFortyCmTest()
            throws IOException {
            boolean success = true;
            if(handler == null) {
                return;
            }
            // FortyCmHandler ignores this token, so the console still shows the 10 cm log above
            // this stage's output.
            handler.obtainMessage(0, "TOKEN_PASS_INITIALIZE").sendToTarget();
            fortyCmPassed = false;
            fortyCmIndex = 1;
            // Try each B golden sample until all readings at 40 cm fall within the spec
            while(!fortyCmPassed && fortyCmIndex <= fortyCmCount) {
                if(MainActivity.isFormal || success) {
                    // The file name combines the kept A index with the current B index. For
                    // example, tenCmIndex 2 and fortyCmIndex 3 give
                    // golden/default/A2_B3_laura_cal_data.txt with the default source, copied to
                    // /mnt/sdcard/laura_cal_data.txt.
                    String fileName = "A" + String.valueOf(tenCmIndex) + "_B" + String.valueOf(fortyCmIndex) + "_" + "laura_cal_data.txt";
                    String srcPath = goldenSrcDir + "/" + fileName;
                    String dstPath = goldenDstDir + "/laura_cal_data.txt";
                    handler.obtainMessage(0, String.format(context.getString(R.string.text_msg_golden_file_prepare), srcPath)).sendToTarget();
                    handler.obtainMessage(0, "\n").sendToTarget();
                    if(AssetUtility.copyAsset(context, srcPath, dstPath)) {
                        // After a successful copy, the copied file is read back with cat so its
                        // contents appear in the console.
                        String catCommand[] = {
                            "/system/bin/cat", dstPath
                        };
                        String catOutput = CommandExecutor.execute(catCommand, null, null);
                        handler.obtainMessage(0, catOutput).sendToTarget();
                        handler.obtainMessage(0, "\n").sendToTarget();
                        handler.obtainMessage(0, "----------\n").sendToTarget();
                    } else {
                        handler.obtainMessage(0, "----------\n").sendToTarget();
                        String error = "ERROR:\n" + String.format(context.getString(R.string.text_msg_golden_file_prepare_error), srcPath);
                        success = false;
                    }
                }
                // The property is written with 0 and then with 1, and each setprop counts as
                // passed only when it prints nothing. Only the write of 1 is followed by a pause
                // (1.5 s).
                if(MainActivity.isFormal || success) {
                    String command[] = {
                        "/system/bin/setprop", "debug.asus.setfactorydata", "0"
                    };
                    handler.obtainMessage(0, context.getString(R.string.text_msg_reset_copy_cal_data_flag)).sendToTarget();
                    handler.obtainMessage(0, "\n").sendToTarget();
                    String output = CommandExecutor.execute(command, null, null);
                    handler.obtainMessage(0, output).sendToTarget();
                    handler.obtainMessage(0, "----------\n").sendToTarget();
                    if(!output.isEmpty()) {
                        String error = "ERROR:\n" + context.getString(R.string.text_msg_reset_copy_cal_data_flag) + " returned\n" + "\"" + output + "\"";
                        success = false;
                    }
                }
                if(MainActivity.isFormal || success) {
                    String command[] = {
                        "/system/bin/setprop", "debug.asus.setfactorydata", "1"
                    };
                    handler.obtainMessage(0, context.getString(R.string.text_msg_copy_cal_data)).sendToTarget();
                    handler.obtainMessage(0, "\n").sendToTarget();
                    String output = CommandExecutor.execute(command, null, null);
                    handler.obtainMessage(0, output).sendToTarget();
                    handler.obtainMessage(0, "----------\n").sendToTarget();
                    if(!output.isEmpty()) {
                        String error = "ERROR:\n" + context.getString(R.string.text_msg_copy_cal_data) + " returned\n" + "\"" + output + "\"";
                        success = false;
                    } else {
                        try {
                            Thread.sleep(1500L);
                        }
                        catch(InterruptedException e) {
                            Log.e("SolutionOneActivity", Log.getStackTraceString(e));
                        }
                    }
                }
                // The laser is switched off and then on again so it starts from the newly copied
                // file. A 500 ms pause after the on command comes before sampling.
                if(MainActivity.isFormal || success) {
                    String command[] = {
                        "/system/bin/LaserFocus_on", "0"
                    };
                    handler.obtainMessage(0, TextUtils.join(" ", command)).sendToTarget();
                    handler.obtainMessage(0, "\n").sendToTarget();
                    String output = CommandExecutor.execute(command, null, null);
                    handler.obtainMessage(0, output).sendToTarget();
                    handler.obtainMessage(0, "----------\n").sendToTarget();
                    if(!output.contains("PASS\n")) {
                        String error = "ERROR:\n" + "\"" + TextUtils.join(" ", command) + "\"" + " returned\n" + "\"" + output + "\"";
                        success = false;
                    }
                }
                if(MainActivity.isFormal || success) {
                    String command[] = {
                        "/system/bin/LaserFocus_on", "1"
                    };
                    handler.obtainMessage(0, TextUtils.join(" ", command)).sendToTarget();
                    handler.obtainMessage(0, "\n").sendToTarget();
                    String output = CommandExecutor.execute(command, null, null);
                    handler.obtainMessage(0, output).sendToTarget();
                    handler.obtainMessage(0, "----------\n").sendToTarget();
                    if(!output.contains("PASS\n")) {
                        String error = "ERROR:\n" + "\"" + TextUtils.join(" ", command) + "\"" + " returned\n" + "\"" + output + "\"";
                        success = false;
                    } else {
                        try {
                            Thread.sleep(500L);
                        }
                        catch(InterruptedException e) {
                            Log.e("SolutionOneActivity", Log.getStackTraceString(e));
                        }
                    }
                }
                // Takes ten readings, 100 ms apart. Only values from 340 to 460 inclusive count.
                // An empty reading adds nothing and marks no error, but a non-numeric reading
                // marks the run failed.
                if(MainActivity.isFormal || success) {
                    String readCommand[] = {
                        "/system/bin/cat", "/proc/driver/LaserFocus_value"
                    };
                    int inRangeCount = 0;
                    for(int sample = 1; sample <= 10; sample++) {
                        handler.obtainMessage(0, TextUtils.join(" ", readCommand)).sendToTarget();
                        handler.obtainMessage(0, "\n").sendToTarget();
                        String output = CommandExecutor.execute(readCommand, null, null);
                        handler.obtainMessage(0, output).sendToTarget();
                        try {
                            Thread.sleep(100L);
                        }
                        catch(InterruptedException e) {
                            Log.e("SolutionOneActivity", Log.getStackTraceString(e));
                        }
                        if(!output.isEmpty()) {
                            try {
                                // For example, "412\n" trims to 412 and counts as in range.
                                int value = Integer.parseInt(output.trim());
                                if(value >= 340 && value <= 460) {
                                    inRangeCount++;
                                }
                            }
                            catch(NumberFormatException e) {
                                Log.e("SolutionOneActivity", Log.getStackTraceString(e));
                                String error = "ERROR:\n" + "\"" + TextUtils.join(" ", readCommand) + "\"" + " returned\n" + "\"" + output + "\"";
                                success = false;
                            }
                        }
                    }
                    handler.obtainMessage(0, "----------\n").sendToTarget();
                    // A miss only fails the run on the last B sample. For example, with
                    // fortyCmCount 3 a miss on B2 moves on to B3, and a miss on B3 fails the run.
                    if(inRangeCount < 10) {
                        if(fortyCmIndex >= fortyCmCount) {
                            String error = "ERROR:\n" + context.getString(R.string.text_msg_40cm_out_of_test_spec);
                            success = false;
                        }
                    } else {
                        fortyCmPassed = true;
                    }
                }
                handler.obtainMessage(0, "\n").sendToTarget();
                // The index is increased even after a pass, which is why it is reduced by one
                // after the loop.
                fortyCmIndex++;
            }
            // For example, a pass on B2 leaves the index at 3, and the decrement brings it back to
            // 2. With no pass the index returns to 1.
            if(fortyCmPassed) {
                fortyCmIndex--;
            } else {
                fortyCmIndex = 1;
            }
            // The teardown on a successful (or formal) run turns the laser off, deletes the copied
            // file and exits CSC mode. Each step is checked and can still mark the run failed.
            if(MainActivity.isFormal || success) {
                String command[] = {
                    "/system/bin/LaserFocus_on", "0"
                };
                handler.obtainMessage(0, TextUtils.join(" ", command)).sendToTarget();
                handler.obtainMessage(0, "\n").sendToTarget();
                String output = CommandExecutor.execute(command, null, null);
                handler.obtainMessage(0, output).sendToTarget();
                handler.obtainMessage(0, "----------\n").sendToTarget();
                if(!output.contains("PASS\n")) {
                    String error = "ERROR:\n" + "\"" + TextUtils.join(" ", command) + "\"" + " returned\n" + "\"" + output + "\"";
                    success = false;
                }
            }
            if(MainActivity.isFormal || success) {
                String calDataPath = goldenDstDir + "/laura_cal_data.txt";
                File file = new File(calDataPath);
                if(file.exists()) {
                    file.delete();
                }
            }
            if(MainActivity.isFormal || success) {
                String command[] = {
                    "/system/bin/sh", "-c", "echo '0' > '/proc/driver/LaserFocus_CSCmode'"
                };
                handler.obtainMessage(0, context.getString(R.string.text_msg_exit_csc_mode)).sendToTarget();
                handler.obtainMessage(0, "\n").sendToTarget();
                String output = CommandExecutor.execute(command, null, null);
                handler.obtainMessage(0, output).sendToTarget();
                handler.obtainMessage(0, "----------\n").sendToTarget();
                if(!output.isEmpty()) {
                    String error = "ERROR:\n" + context.getString(R.string.text_msg_exit_csc_mode) + " returned\n" + "\"" + output + "\"";
                    success = false;
                } else {
                    try {
                        Thread.sleep(1000L);
                    }
                    catch(InterruptedException e) {
                        Log.e("SolutionOneActivity", Log.getStackTraceString(e));
                    }
                }
            }
            Message message;
            // Unlike the checked teardown above, this failure path runs the laser-off and CSC exit
            // steps without checking their output. Only the 1 s pause depends on the exit printing
            // nothing.
            if(!MainActivity.isFormal && !success) {
                // Restore the laser and CSC state after a failed run
                String laserOffCommand[] = {
                    "/system/bin/LaserFocus_on", "0"
                };
                handler.obtainMessage(0, TextUtils.join(" ", laserOffCommand)).sendToTarget();
                handler.obtainMessage(0, "\n").sendToTarget();
                String laserOffOutput = CommandExecutor.execute(laserOffCommand, null, null);
                handler.obtainMessage(0, laserOffOutput).sendToTarget();
                handler.obtainMessage(0, "----------\n").sendToTarget();
                String calDataPath = goldenDstDir + "/laura_cal_data.txt";
                File file = new File(calDataPath);
                if(file.exists()) {
                    file.delete();
                }
                String exitCscCommand[] = {
                    "/system/bin/sh", "-c", "echo '0' > '/proc/driver/LaserFocus_CSCmode'"
                };
                handler.obtainMessage(0, context.getString(R.string.text_msg_exit_csc_mode)).sendToTarget();
                handler.obtainMessage(0, "\n").sendToTarget();
                String exitCscOutput = CommandExecutor.execute(exitCscCommand, null, null);
                handler.obtainMessage(0, exitCscOutput).sendToTarget();
                handler.obtainMessage(0, "----------\n").sendToTarget();
                if(exitCscOutput.isEmpty()) {
                    try {
                        Thread.sleep(1000L);
                    }
                    catch(InterruptedException e) {
                        Log.e("SolutionOneActivity", Log.getStackTraceString(e));
                    }
                }
                message = handler.obtainMessage(0, "TOKEN_PASS_INTERRUPT");
            } else {
                // FortyCmHandler shows the success dialog when this token arrives.
                message = handler.obtainMessage(0, "TOKEN_PROCESS_FINISH");
            }
            message.sendToTarget();
        }

        public void setHandler(Handler handler) {
            this.handler = handler;
        }

        /**
         * If runFortyCmTest throws, the exception is logged and no final token is posted, so
         * neither result dialog appears.
         */
        public void run() {
            super.run();
            try {
                runFortyCmTest();
            }
            catch(IOException e) {
                Log.e("SolutionOneActivity", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Runs the 10 cm stage. It enters CSC mode, then tries A samples paired with B1 until one
     * passes, and on success leaves the laser and CSC mode on for the 40 cm stage.
     */
    private class TenCmThread extends Thread {
        private Handler handler;
        private Context context;

        public TenCmThread(Context context) {
            this.context = context;
            handler = null;
        }

        /**
         * Returns with no console output if setHandler was not called, so the 10 cm handler never
         * opens a dialog.
         */
        public synchronized void runTenCmTest()
            throws IOException {
            boolean success = true;
            if(handler == null) {
                return;
            }
            // TenCmHandler clears the console on this token, after the Start button has already
            // cleared it.
            handler.obtainMessage(0, "TOKEN_PASS_INITIALIZE").sendToTarget();
            String enterCscCommand[] = {
                "/system/bin/sh", "-c", "echo '1' > '/proc/driver/LaserFocus_CSCmode'"
            };
            handler.obtainMessage(0, context.getString(R.string.text_msg_enter_csc_mode)).sendToTarget();
            handler.obtainMessage(0, "\n").sendToTarget();
            // CSC mode is entered once, before the sample loop, and all A samples share it. Any
            // output from the echo marks the run failed, and that makes the loop skip every
            // guarded step.
            String enterCscOutput = CommandExecutor.execute(enterCscCommand, null, null);
            handler.obtainMessage(0, enterCscOutput).sendToTarget();
            handler.obtainMessage(0, "----------\n").sendToTarget();
            handler.obtainMessage(0, "\n").sendToTarget();
            if(!enterCscOutput.isEmpty()) {
                String error = "ERROR:\n" + context.getString(R.string.text_msg_enter_csc_mode) + " returned\n" + "\"" + enterCscOutput + "\"";
                success = false;
            } else {
                try {
                    Thread.sleep(1000L);
                }
                catch(InterruptedException e) {
                    Log.e("SolutionOneActivity", Log.getStackTraceString(e));
                }
            }
            tenCmPassed = false;
            tenCmIndex = 1;
            // Try each A golden sample until all readings at 10 cm fall within the spec
            while(!tenCmPassed && tenCmIndex <= tenCmCount) {
                if(MainActivity.isFormal || success) {
                    // The B part of the name is always 1 here. For example, tenCmIndex 2 gives
                    // A2_B1_laura_cal_data.txt.
                    String fileName = "A" + String.valueOf(tenCmIndex) + "_B" + "1" + "_" + "laura_cal_data.txt";
                    String srcPath = goldenSrcDir + "/" + fileName;
                    String dstPath = goldenDstDir + "/laura_cal_data.txt";
                    handler.obtainMessage(0, String.format(context.getString(R.string.text_msg_golden_file_prepare), srcPath)).sendToTarget();
                    handler.obtainMessage(0, "\n").sendToTarget();
                    if(AssetUtility.copyAsset(context, srcPath, dstPath)) {
                        String catCommand[] = {
                            "/system/bin/cat", dstPath
                        };
                        String catOutput = CommandExecutor.execute(catCommand, null, null);
                        handler.obtainMessage(0, catOutput).sendToTarget();
                        handler.obtainMessage(0, "\n").sendToTarget();
                        handler.obtainMessage(0, "----------\n").sendToTarget();
                    } else {
                        handler.obtainMessage(0, "----------\n").sendToTarget();
                        String error = "ERROR:\n" + String.format(context.getString(R.string.text_msg_golden_file_prepare_error), srcPath);
                        success = false;
                    }
                }
                if(MainActivity.isFormal || success) {
                    String command[] = {
                        "/system/bin/setprop", "debug.asus.setfactorydata", "0"
                    };
                    handler.obtainMessage(0, context.getString(R.string.text_msg_reset_copy_cal_data_flag)).sendToTarget();
                    handler.obtainMessage(0, "\n").sendToTarget();
                    String output = CommandExecutor.execute(command, null, null);
                    handler.obtainMessage(0, output).sendToTarget();
                    handler.obtainMessage(0, "----------\n").sendToTarget();
                    if(!output.isEmpty()) {
                        String error = "ERROR:\n" + context.getString(R.string.text_msg_reset_copy_cal_data_flag) + " returned\n" + "\"" + output + "\"";
                        success = false;
                    } else {
                        try {
                            // Unlike the 40 cm stage, this stage pauses 500 ms after resetting the
                            // property to 0.
                            Thread.sleep(500L);
                        }
                        catch(InterruptedException e) {
                            Log.e("SolutionOneActivity", Log.getStackTraceString(e));
                        }
                    }
                }
                if(MainActivity.isFormal || success) {
                    String command[] = {
                        "/system/bin/setprop", "debug.asus.setfactorydata", "1"
                    };
                    handler.obtainMessage(0, context.getString(R.string.text_msg_copy_cal_data)).sendToTarget();
                    handler.obtainMessage(0, "\n").sendToTarget();
                    String output = CommandExecutor.execute(command, null, null);
                    handler.obtainMessage(0, output).sendToTarget();
                    handler.obtainMessage(0, "----------\n").sendToTarget();
                    if(!output.isEmpty()) {
                        String error = "ERROR:\n" + context.getString(R.string.text_msg_copy_cal_data) + " returned\n" + "\"" + output + "\"";
                        success = false;
                    } else {
                        try {
                            Thread.sleep(1500L);
                        }
                        catch(InterruptedException e) {
                            Log.e("SolutionOneActivity", Log.getStackTraceString(e));
                        }
                    }
                }
                if(MainActivity.isFormal || success) {
                    String command[] = {
                        "/system/bin/LaserFocus_on", "0"
                    };
                    handler.obtainMessage(0, TextUtils.join(" ", command)).sendToTarget();
                    handler.obtainMessage(0, "\n").sendToTarget();
                    String output = CommandExecutor.execute(command, null, null);
                    handler.obtainMessage(0, output).sendToTarget();
                    handler.obtainMessage(0, "----------\n").sendToTarget();
                    if(!output.contains("PASS\n")) {
                        String error = "ERROR:\n" + "\"" + TextUtils.join(" ", command) + "\"" + " returned\n" + "\"" + output + "\"";
                        success = false;
                    }
                }
                if(MainActivity.isFormal || success) {
                    String command[] = {
                        "/system/bin/LaserFocus_on", "1"
                    };
                    handler.obtainMessage(0, TextUtils.join(" ", command)).sendToTarget();
                    handler.obtainMessage(0, "\n").sendToTarget();
                    String output = CommandExecutor.execute(command, null, null);
                    handler.obtainMessage(0, output).sendToTarget();
                    handler.obtainMessage(0, "----------\n").sendToTarget();
                    if(!output.contains("PASS\n")) {
                        String error = "ERROR:\n" + "\"" + TextUtils.join(" ", command) + "\"" + " returned\n" + "\"" + output + "\"";
                        success = false;
                    } else {
                        try {
                            Thread.sleep(500L);
                        }
                        catch(InterruptedException e) {
                            Log.e("SolutionOneActivity", Log.getStackTraceString(e));
                        }
                    }
                }
                if(MainActivity.isFormal || success) {
                    String readCommand[] = {
                        "/system/bin/cat", "/proc/driver/LaserFocus_value"
                    };
                    int inRangeCount = 0;
                    for(int sample = 1; sample <= 10; sample++) {
                        handler.obtainMessage(0, TextUtils.join(" ", readCommand)).sendToTarget();
                        handler.obtainMessage(0, "\n").sendToTarget();
                        String output = CommandExecutor.execute(readCommand, null, null);
                        handler.obtainMessage(0, output).sendToTarget();
                        try {
                            Thread.sleep(100L);
                        }
                        catch(InterruptedException e) {
                            Log.e("SolutionOneActivity", Log.getStackTraceString(e));
                        }
                        if(!output.isEmpty()) {
                            try {
                                int value = Integer.parseInt(output.trim());
                                // The 10 cm window is 85 to 115 inclusive. For example, "115\n"
                                // counts and "116\n" does not.
                                if(value >= 85 && value <= 115) {
                                    inRangeCount++;
                                }
                            }
                            catch(NumberFormatException e) {
                                Log.e("SolutionOneActivity", Log.getStackTraceString(e));
                                String error = "ERROR:\n" + "\"" + TextUtils.join(" ", readCommand) + "\"" + " returned\n" + "\"" + output + "\"";
                                success = false;
                            }
                        }
                    }
                    handler.obtainMessage(0, "----------\n").sendToTarget();
                    // As at 40 cm, a miss fails the run only on the last A sample. Before that,
                    // the loop moves on to the next A index.
                    if(inRangeCount < 10) {
                        if(tenCmIndex >= tenCmCount) {
                            String error = "ERROR:\n" + context.getString(R.string.text_msg_10cm_out_of_test_spec);
                            success = false;
                        }
                    } else {
                        tenCmPassed = true;
                    }
                }
                handler.obtainMessage(0, "\n").sendToTarget();
                tenCmIndex++;
            }
            // For example, a pass on A1 leaves the index at 2 after the loop, and the decrement
            // restores 1 for the 40 cm file names.
            if(tenCmPassed) {
                tenCmIndex--;
            } else {
                tenCmIndex = 1;
            }
            // No teardown runs on the success path. Laser, file and CSC mode stay as they are
            // until FortyCmThread or CleanupThread switches them off.
            Message message;
            if(!MainActivity.isFormal && !success) {
                // Restore the laser and CSC state after a failed run
                String laserOffCommand[] = {
                    "/system/bin/LaserFocus_on", "0"
                };
                handler.obtainMessage(0, TextUtils.join(" ", laserOffCommand)).sendToTarget();
                handler.obtainMessage(0, "\n").sendToTarget();
                String laserOffOutput = CommandExecutor.execute(laserOffCommand, null, null);
                handler.obtainMessage(0, laserOffOutput).sendToTarget();
                handler.obtainMessage(0, "----------\n").sendToTarget();
                String calDataPath = goldenDstDir + "/laura_cal_data.txt";
                File file = new File(calDataPath);
                if(file.exists()) {
                    file.delete();
                }
                String exitCscCommand[] = {
                    "/system/bin/sh", "-c", "echo '0' > '/proc/driver/LaserFocus_CSCmode'"
                };
                handler.obtainMessage(0, context.getString(R.string.text_msg_exit_csc_mode)).sendToTarget();
                handler.obtainMessage(0, "\n").sendToTarget();
                String exitCscOutput = CommandExecutor.execute(exitCscCommand, null, null);
                handler.obtainMessage(0, exitCscOutput).sendToTarget();
                handler.obtainMessage(0, "----------\n").sendToTarget();
                if(exitCscOutput.isEmpty()) {
                    try {
                        Thread.sleep(1000L);
                    }
                    catch(InterruptedException e) {
                        Log.e("SolutionOneActivity", Log.getStackTraceString(e));
                    }
                }
                message = handler.obtainMessage(0, "TOKEN_PASS_INTERRUPT");
            } else {
                // TenCmHandler opens the distance dialog on this token, and that dialog decides
                // whether FortyCmThread or CleanupThread runs next.
                message = handler.obtainMessage(0, "TOKEN_PROCESS_CONTINUE");
            }
            message.sendToTarget();
        }

        public void setHandler(Handler handler) {
            this.handler = handler;
        }

        /**
         * An IOException from runTenCmTest is only logged. No final token follows, so no dialog
         * opens and the test stops there.
         */
        public void run() {
            super.run();
            try {
                runTenCmTest();
            }
            catch(IOException e) {
                Log.e("SolutionOneActivity", Log.getStackTraceString(e));
            }
        }
    }

}
