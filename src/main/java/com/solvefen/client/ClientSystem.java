/*
 * Drives one update in a fixed order: check versions, lock, back up, update files, update the
 * database, then clear the backup. It runs on the caller's thread and posts status text and
 * progress to the FX thread. Phase and error text are kept in static fields that setText reads.
 * The static block resolves APP_DIR from a profile file when the class loads.
 */
package com.solvefen.client;

import com.Update;
import com.solvefen.client.db.DBSqlExecute;
import com.solvefen.client.file.SystemBackup;
import com.solvefen.client.file.SystemLock;
import com.solvefen.client.file.SystemUpdate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

public class ClientSystem {
	static public String JAVA_HOME = System.getProperty("java.home");
	static public String USER_HOME = System.getProperty("user.home");
	static public String USER_DIR = System.getProperty("user.dir");
	/**
	 * Set from the first line of the profile file in the static block.
	 */
	static public String APP_DIR;
	static public String PROFILE_FILE_PATH;
	static public String JAVA_IO_TMPDIR;
	final static public String PROFILE_DIR = ".csi";
	final static public String PROFILE_FILE = "vstApp.txt";
	SystemBackup sb = new SystemBackup();
	SystemUpdate su = new SystemUpdate();
	DBSqlExecute db = new DBSqlExecute();
	public Label zt;
	/**
	 * Phase read by setText: 1 to 5 while working, 99 on success.
	 */
	public static int step;
	/**
	 * When this is non-empty, it overrides the phase text. work resets it at the start of each
	 * pass.
	 */
	public static String message = "";

	static {
		PROFILE_FILE_PATH = USER_HOME + "/" + PROFILE_DIR + "/" + PROFILE_FILE;
		initInstallDir();
	}

	/**
	 * Looks under the user's home directory first, then at the root of C:. For example, a home of
	 * /home/x gives /home/x/.csi/vstApp.txt. The file is decoded as GB2312 and split on the
	 * platform line separator.
	 */
	public static void initInstallDir() {
		File file = new File(PROFILE_FILE_PATH);
		if (!file.exists()) {
			PROFILE_FILE_PATH = "C:/" + PROFILE_DIR + "/" + PROFILE_FILE;
			file = new File(PROFILE_FILE_PATH);
			if (!file.exists()) {
				throw new ClientException("文件[" + file.getName() + "]不存在！");
			}
		}

		try {
			FileInputStream fis = new FileInputStream(file);
			byte[] bytes = new byte[fis.available()];
			fis.read(bytes);
			fis.close();
			String lines = new String(bytes, "GB2312");
			System.out.println(lines);
			String[] linesArray = lines.split(System.getProperty("line.separator"));
			if (linesArray.length == 0) {
				throw new ClientException("文件vstApp.txt内容为空！");
			}
			// the first line holds the installation directory
			if (linesArray.length > 0) {
				ClientSystem.APP_DIR = linesArray[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Thrown from the static initializer, this makes class loading fail with
			// ExceptionInInitializerError.
			throw new ClientException(e.getMessage());
		}

	}

	// terminates the running application before it is updated
	void closeApp() {

		try {
			// Lists running processes, reads the output as GBK, and force-kills the named
			// executable for each line that mentions it. Any error is ignored.
			String[] cmd = { "tasklist" };
			Process proc = Runtime.getRuntime().exec(cmd);
			BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream(), "GBK"));
			String line = in.readLine();
			while (line != null) {
				if (line.indexOf("机关事业养老单机版.exe") != -1) {
					Runtime.getRuntime().exec("Taskkill /F /IM 机关事业养老单机版.exe").waitFor();
				}
				line = in.readLine();
			}
			in.close();

		} catch (Exception ex) {
		}
	}

	/**
	 * Only a packaged update number greater than the installed one passes. For example, installed
	 * 1.0.5 against package 1.0.7 compares 5 with 7 and passes, while 1.0.7 against 1.0.7 throws.
	 */
	void check(Parent root) {
		Update.initVersion(root);
		int installVersion = Update.installSystemInfo.getUpdateNumber();
		int updateVersion = Update.updateSystemInfo.getUpdateNumber();
		if (installVersion > updateVersion) {
			throw new ClientException("请下载最新更新包");
		} else if (installVersion == updateVersion) {
			throw new ClientException("当前版本与更新包版本相同，不需要更新");
		}
	}

	/**
	 * Runs later on the FX thread and reads step and message at that time, not when it was posted,
	 * so a queued call may show a later phase.
	 */
	public void setText() {
		if (message.length() > 0) {
			zt.setText(message);
			return;
		}
		if (step == 1) {
			zt.setText("更新前检查");
			return;
		}
		if (step == 2) {
			zt.setText("备份");
			return;
		}
		if (step == 3) {
			zt.setText("更新");
			return;
		}
		if (step == 4) {
			zt.setText("数据库更新");
			return;
		}
		if (step == 5) {
			zt.setText("清除备份目录");
			return;
		}
		if (step == 99) {
			zt.setText("升级成功");
			return;
		}
	}

	/**
	 * Progress moves 0.1, 0.3, 0.6, 0.7, 0.9, then 1 as each phase ends. The sleeps give the user
	 * time to see each status.
	 */
	public void work(Parent root) {
		ProgressBar jdt = (ProgressBar) root.lookup("#jdt");
		zt = (Label) root.lookup("#zt");

		message = "";
		SystemLock sl = new SystemLock();
		try {
			step = 1;
			Platform.runLater(this::setText);
			Thread.sleep(1500);
			closeApp();
			check(root);
			sl.tryLock();
			Platform.runLater(() -> jdt.setProgress(0.1));
			Thread.sleep(500);
			step = 2;
			Platform.runLater(this::setText);
			sb.work();
			Platform.runLater(() -> jdt.setProgress(0.3));
			Thread.sleep(500);
			step = 3;
			Platform.runLater(this::setText);
			su.work();
			Platform.runLater(() -> jdt.setProgress(0.6));
			Thread.sleep(500);
			step = 4;
			Platform.runLater(this::setText);
			db.work();
			Platform.runLater(() -> jdt.setProgress(0.7));
			System.out.println(db.getSqlExecuteMessage());
			Thread.sleep(500);
			step = 5;
			Platform.runLater(this::setText);
			sb.clear();
			Platform.runLater(() -> jdt.setProgress(0.9));
			step = 99;
			Platform.runLater(this::setText);
			Platform.runLater(() -> jdt.setProgress(1));
			Thread.sleep(800);
			// System.exit ends the process, so on success the finally block here and
			// ButtonThread's re-enable are never reached.
			System.exit(0);
		} catch (Exception e) {
			System.out.println(1);
			// Falls back to toString when the exception has no message, so the label never shows
			// an empty error.
			message = e.getMessage() == null ? e.toString() : e.getMessage();
			Platform.runLater(this::setText);
			// files were already changed, so roll back from the backup
			if (step > 2) {
				sb.restore();
			}
			System.out.println(2);
			e.printStackTrace();
		} finally {
			sl.unlock();
		}

	}
}
