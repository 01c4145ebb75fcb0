/*
 * Picks a device label in onCreate, then starts a background thread that reads the system property
 * ro.config.idcode through getprop. The thread passes the label and that id code to
 * launchSolution. launchSolution fills a Bundle with a destination directory, a source asset
 * directory and two integer dimensions, starts the matching solution activity, and finishes this
 * one. deviceIdCode, deviceModel and isFormal are static, so other classes can read them after
 * this activity ends.
 */
package com.teltario.atd.reset;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class MainActivity extends Activity {
	/**
	 * launchSolution and onCreate refer to these labels by index, so reordering the array changes
	 * which settings each device gets.
	 */
	private static final String[] deviceNames = {
			"Libra (ZE552KL)",        "Leo (ZE520KL)",          "Taurus (ZS570KL)",       "Scorpio (ZC551KL)",
			"Aquarius (ZS550KL/ZS550ML)",      "Mercury (ZU680KL)",      "Siva (ZS571KL)",         "Hades (ZE553KL)",
			"Zeus (ZS551KL)",         "Superior (V520KL)",      "Kirin (ZS630KL)"
	};

	/**
	 * Written by the loader thread with the CommandExecutor result: getprop's stdout on exit 0,
	 * otherwise its stderr, or "" on failure.
	 */
	public static String deviceIdCode;
	public static String deviceModel;

	private class IdCodeLoader extends Thread {
		private Context context;
		private String deviceName;

		public IdCodeLoader(Context context, String deviceName) {
			this.context = context;
			this.deviceName = deviceName;
		}

		/**
		 * Synchronized on the loader instance. launchSolution runs only after getprop returns. If
		 * closing the process streams throws, the exception reaches run and is logged there, and
		 * no activity is launched.
		 */
		public synchronized void readIdCode() throws IOException {
			String[] command = {"/system/bin/getprop", "ro.config.idcode"};
			MainActivity.deviceIdCode = CommandExecutor.execute(command, null, null);
			launchSolution(deviceName, MainActivity.deviceIdCode);
		}

		@Override
		public void run() {
			super.run();

			try {
				readIdCode();
			} catch (IOException e) {
				Log.e("MainActivity", Log.getStackTraceString(e));
			}
		}
	}

	/**
	 * Holds only the most recently started loader.
	 */
	private IdCodeLoader loaderThread = null;
	private void startIdCodeLoader(String deviceName) {
		loaderThread = new IdCodeLoader(getBaseContext(), deviceName);
		loaderThread.start();
	}

	/**
	 * Chooses settings by exact label match. For example, deviceNames[2] gives golden/taurus with
	 * dimensions 5 and 5 and starts SolutionTwoActivity. An empty name, or one that matches no
	 * branch, only finishes this activity.
	 */
	private void launchSolution(String deviceName, String idcode) {
		if (!deviceName.isEmpty()) {
			Intent intentSolution = null;
			Bundle bundleSolution = null;

			if (deviceNames[0].equals(deviceName)) { // Libra
				bundleSolution = new Bundle();
				bundleSolution.putString("KEY_GOLDEN_SAMPLE_DST_DIR_PATH", "/mnt/sdcard");
				bundleSolution.putString("KEY_GOLDEN_SAMPLE_SRC_DIR_PATH", "golden/libra");
				bundleSolution.putInt("KEY_GOLDEN_SAMPLE_A_DIMENSION", 5);
				bundleSolution.putInt("KEY_GOLDEN_SAMPLE_B_DIMENSION", 3);
				intentSolution = new Intent(getApplicationContext(), SolutionOneActivity.class);
			}

			else if (deviceNames[1].equals(deviceName)) { // Leo
				bundleSolution = new Bundle();
				bundleSolution.putString("KEY_GOLDEN_SAMPLE_DST_DIR_PATH", "/mnt/sdcard");
				bundleSolution.putString("KEY_GOLDEN_SAMPLE_SRC_DIR_PATH", "golden/leo");
				bundleSolution.putInt("KEY_GOLDEN_SAMPLE_A_DIMENSION", 5);
				bundleSolution.putInt("KEY_GOLDEN_SAMPLE_B_DIMENSION", 3);
				intentSolution = new Intent(getApplicationContext(), SolutionOneActivity.class);
			} else if (deviceNames[2].equals(deviceName)) { // Taurus
				bundleSolution = new Bundle();
				bundleSolution.putString("KEY_GOLDEN_SAMPLE_DST_DIR_PATH", "/mnt/sdcard");
				bundleSolution.putString("KEY_GOLDEN_SAMPLE_SRC_DIR_PATH", "golden/taurus");
				bundleSolution.putInt("KEY_GOLDEN_SAMPLE_A_DIMENSION", 5);
				bundleSolution.putInt("KEY_GOLDEN_SAMPLE_B_DIMENSION", 5);
				intentSolution = new Intent(getApplicationContext(), SolutionTwoActivity.class);
			} else if (deviceNames[3].equals(deviceName)) { // Scorpio
				bundleSolution = new Bundle();
				bundleSolution.putString("KEY_GOLDEN_SAMPLE_DST_DIR_PATH", "/mnt/sdcard");
				bundleSolution.putString("KEY_GOLDEN_SAMPLE_SRC_DIR_PATH", "golden/scorpio");
				bundleSolution.putInt("KEY_GOLDEN_SAMPLE_A_DIMENSION", 11);
				bundleSolution.putInt("KEY_GOLDEN_SAMPLE_B_DIMENSION", 5);
				intentSolution = new Intent(getApplicationContext(), SolutionOneActivity.class);
			} else if (deviceNames[4].equals(deviceName)) { // Aquarius
				bundleSolution = new Bundle();
				bundleSolution.putString("KEY_GOLDEN_SAMPLE_DST_DIR_PATH", "/mnt/sdcard");
				bundleSolution.putString("KEY_GOLDEN_SAMPLE_SRC_DIR_PATH", "golden/aquarius");
				bundleSolution.putInt("KEY_GOLDEN_SAMPLE_A_DIMENSION", 9);
				bundleSolution.putInt("KEY_GOLDEN_SAMPLE_B_DIMENSION", 7);
				intentSolution = new Intent(getApplicationContext(), SolutionOneActivity.class);
			} else if (deviceNames[5].equals(deviceName)) { // Mercury
				bundleSolution = new Bundle();
				bundleSolution.putString("KEY_GOLDEN_SAMPLE_DST_DIR_PATH", "/mnt/sdcard");
				bundleSolution.putString("KEY_GOLDEN_SAMPLE_SRC_DIR_PATH", "golden/mercury");
				bundleSolution.putInt("KEY_GOLDEN_SAMPLE_A_DIMENSION", 5);
				bundleSolution.putInt("KEY_GOLDEN_SAMPLE_B_DIMENSION", 3);
				intentSolution = new Intent(getApplicationContext(), SolutionOneActivity.class);
			} else if (deviceNames[6].equals(deviceName)) { // Siva
				bundleSolution = new Bundle();
				bundleSolution.putString("KEY_GOLDEN_SAMPLE_DST_DIR_PATH", "/mnt/sdcard");
				bundleSolution.putString("KEY_GOLDEN_SAMPLE_SRC_DIR_PATH", "golden/siva");
				bundleSolution.putInt("KEY_GOLDEN_SAMPLE_A_DIMENSION", 16);
				bundleSolution.putInt("KEY_GOLDEN_SAMPLE_B_DIMENSION", 9);
				intentSolution = new Intent(getApplicationContext(), SolutionOneActivity.class);
			} else if (deviceNames[7].equals(deviceName)) { // Hades
				bundleSolution = new Bundle();
				bundleSolution.putString("KEY_GOLDEN_SAMPLE_DST_DIR_PATH", "/mnt/sdcard");
				bundleSolution.putString("KEY_GOLDEN_SAMPLE_SRC_DIR_PATH", "golden/hades");
				bundleSolution.putInt("KEY_GOLDEN_SAMPLE_A_DIMENSION", 11);
				bundleSolution.putInt("KEY_GOLDEN_SAMPLE_B_DIMENSION", 6);
				intentSolution = new Intent(getApplicationContext(), SolutionOneActivity.class);
			} else if (deviceNames[8].equals(deviceName)) { // Zeus
				bundleSolution = new Bundle();
				// trim removes whitespace such as getprop's trailing newline, so "2B\n" selects
				// golden/zeus/2b. An empty id code, which is what a failed command gives, selects
				// 2a.
				if ("2B".equals(idcode.trim())) {
					bundleSolution.putString("KEY_GOLDEN_SAMPLE_DST_DIR_PATH", "/mnt/sdcard");
					bundleSolution.putString("KEY_GOLDEN_SAMPLE_SRC_DIR_PATH", "golden/zeus/2b");
				} else { // any other idcode uses the 2A samples
					bundleSolution.putString("KEY_GOLDEN_SAMPLE_DST_DIR_PATH", "/mnt/sdcard");
					bundleSolution.putString("KEY_GOLDEN_SAMPLE_SRC_DIR_PATH", "golden/zeus/2a");
				}
				bundleSolution.putInt("KEY_GOLDEN_SAMPLE_A_DIMENSION", 10);
				bundleSolution.putInt("KEY_GOLDEN_SAMPLE_B_DIMENSION", 9);
				intentSolution = new Intent(getApplicationContext(), SolutionOneActivity.class);
			} else if (deviceNames[9].equals(deviceName)) { // Superior
				bundleSolution = new Bundle();
				bundleSolution.putString("KEY_GOLDEN_SAMPLE_DST_DIR_PATH", "/mnt/sdcard");
				bundleSolution.putString("KEY_GOLDEN_SAMPLE_SRC_DIR_PATH", "golden/superior");
				bundleSolution.putInt("KEY_GOLDEN_SAMPLE_A_DIMENSION", 10);
				bundleSolution.putInt("KEY_GOLDEN_SAMPLE_B_DIMENSION", 9);
				intentSolution = new Intent(getApplicationContext(), SolutionOneActivity.class);
			} else if (deviceNames[10].equals(deviceName)) { // Kirin
				bundleSolution = new Bundle();
				// This is the only branch with a destination outside /mnt/sdcard, and the only one
				// that starts SolutionThreeActivity.
				bundleSolution.putString("KEY_GOLDEN_SAMPLE_DST_DIR_PATH", "/data/vendor/camera");
				bundleSolution.putString("KEY_GOLDEN_SAMPLE_SRC_DIR_PATH", "golden/kirin");
				bundleSolution.putInt("KEY_GOLDEN_SAMPLE_A_DIMENSION", 5);
				bundleSolution.putInt("KEY_GOLDEN_SAMPLE_B_DIMENSION", 3);
				intentSolution = new Intent(getApplicationContext(), SolutionThreeActivity.class);
			}

			else {
				// Returning here skips putExtras and startActivity, because no intent was built
				// for an unknown name.
				finish();
				return;
			}

			intentSolution.putExtras(bundleSolution);
			startActivity(intentSolution);
		}

		// Closes this activity whether or not a solution was started.
		finish();
	}

	public static final String FORMAL = "formal";
	public static final String ALL_PASS = "allpass";
	public static boolean isFormal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The switch value is the constant FORMAL, so the FORMAL case runs and isFormal is set to
		// false. A value of ALL_PASS would set it to true.
		switch (FORMAL){
			case ALL_PASS:
				isFormal = true;
				break;
			case FORMAL:
				isFormal = false;
				break;
			default:
				isFormal = false;
				break;
		}
		// The literal "kirin" selects deviceNames[10]. The default case leaves deviceModel with
		// its previous value.
		switch("kirin"){
			case "libra":
				deviceModel = deviceNames[0];
				break;
			case "leo":
				deviceModel = deviceNames[1];
				break;
			case "taurus":
				deviceModel = deviceNames[2];
				break;
			case "scorpio":
				deviceModel = deviceNames[3];
				break;
			case "aquarius":
				deviceModel = deviceNames[4];
				break;
			case "mercury":
				deviceModel = deviceNames[5];
				break;
			case "siva":
				deviceModel = deviceNames[6];
				break;
			case "hades":
				deviceModel = deviceNames[7];
				break;
			case "zeus":
				deviceModel = deviceNames[8];
				break;
			case "superior":
				deviceModel = deviceNames[9];
				break;
			case "kirin":
				deviceModel = deviceNames[10];
				break;
			default:
				break;
		}

		// Runs last because the thread passes deviceModel on to launchSolution, so it must be set
		// first.
		startIdCodeLoader(deviceModel);
	}
}
