package com.teltario.atd.reset;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class CommandExecutor {

	// Returns the command's stdout on exit status 0, otherwise its stderr; "" on failure.
	public static String execute(String[] command, String[] env, File dir) throws IOException {
		String stdout = "";
		String stderr = "";
		String output = "";

		Process process = null;
		InputStream inputStream = null;
		InputStream errorStream = null;
		try {
			process = Runtime.getRuntime().exec(command, env, dir);

			int exitStatus;
			inputStream = process.getInputStream();
			errorStream = process.getErrorStream();

			// Both streams are read to their end before the wait, so output larger than the pipe
			// cannot block the command.
			if (inputStream != null) {
				int len = 0;
				byte[] buffer = new byte[1024];

				while ((len = inputStream.read(buffer)) > 0) {
					stdout += new String(buffer, 0, len, Charset.forName("UTF-8"));
				}
			}

			if (errorStream != null) {
				int len = 0;
				byte[] buffer = new byte[1024];

				while ((len = errorStream.read(buffer)) > 0) {
					stderr += new String(buffer, 0, len, Charset.forName("UTF-8"));
				}
			}

			exitStatus = process.waitFor();
			output = (exitStatus == 0)? stdout : stderr;
		} catch (Exception e) {
			Log.e("Executer", Log.getStackTraceString(e));
		} finally {
			if (process != null) {
				process.destroy();
			}

			// Failures while closing are not caught here and leave the method as IOException.
			if (errorStream != null) {
				errorStream.close();
			}

			if (inputStream != null) {
				inputStream.close();
			}
		}

		return output;
	}
}
