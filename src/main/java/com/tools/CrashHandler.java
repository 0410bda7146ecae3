/*
 * Process-wide singleton that takes over the default uncaught-exception handler in start and
 * remembers the previous one. On a crash, uncaughtException logs the exception and writes a report
 * through saveReport. It then always passes control on: to the previous handler, or, when there
 * was none, it ends the process itself. Failures while writing the report are swallowed, so they
 * never break that hand-off.
 */
package com.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Process;

import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Default handler for uncaught exceptions: logs the crash, writes a report with the app version
 * and device to files/crash/ of the app, then hands the exception to the handler that was in
 * place before (which ends the process).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;

	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	/** Installs this handler as the default uncaught-exception handler. */
	public void start(Context context) {
		// The application context is kept when available, so no activity stays referenced for the
		// life of the process.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext()
				: context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Calling start twice does not make the handler its own predecessor, which would recurse
		// forever on a crash.
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		LogUtils.e("Uncaught exception in thread " + thread.getName(), ex);
		// Catching Throwable ensures that a failed report cannot skip the hand-off below.
		try {
			saveReport(thread, ex);
		} catch (Throwable e) {
			LogUtils.e("Cannot write the crash report", e);
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			// With no previous handler, the process is ended here so the app does not keep running
			// after the exception.
			Process.killProcess(Process.myPid());
			System.exit(1);
		}
	}

	private void saveReport(Thread thread, Throwable ex) throws Exception {
		// No report is written before start has set a context.
		if (context == null) {
			return;
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		pw.println("time: " + time);
		// A failed package lookup only marks the version as unknown, instead of dropping the
		// report.
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			pw.println("version: " + info.versionName + " (" + info.versionCode + ")");
		} catch (Exception e) {
			pw.println("version: unknown");
		}
		pw.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android "
				+ Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
		pw.println("thread: " + thread.getName());
		ex.printStackTrace(pw);
		pw.flush();

		File dir = new File(context.getFilesDir(), "crash");
		if (!dir.exists() && !dir.mkdirs()) {
			return;
		}
		// Names have one-second resolution; FileWriter truncates, so a second crash within the
		// same second replaces the earlier file.
		String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date())
				+ ".log";
		FileWriter writer = new FileWriter(new File(dir, name));
		try {
			writer.write(sw.toString());
		} finally {
			writer.close();
		}
	}
}
