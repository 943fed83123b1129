/*
 * Backs up the files an update may replace (the resources folder, the database and the executable)
 * into a folder named after the update number, and copies them back on restore. work fills
 * backupFileList and backupPath. restore uses both, so it only restores anything on the instance
 * where work ran. clear recomputes the path on its own and deletes the whole folder.
 */
package com.solvefen.client.file;

import com.Update;
import com.solvefen.client.ClientException;
import com.solvefen.client.ClientSystem;
import com.solvefen.client.util.Common;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 复制系统需要替换的文件
 * 
 */
public class SystemBackup {
	private String backupPath;
	private List<String> backupFileList = new ArrayList<>();

	/**
	 * Clears an existing backup folder first, so it holds only this run's copies. A copy failure
	 * stops the update before any file is replaced.
	 */
	private void backupFiles() {
		File dirBack = new File(backupPath);
		if (dirBack.exists()) {
			// 首先清空目录
			File[] files = dirBack.listFiles();
			for (File file : files) {
				Common.deleteRecursively(file);
			}
		} else {
			boolean mk_success = dirBack.mkdirs();
			if (!mk_success) {
				throw new ClientException("备份目录[" + dirBack.getPath() + "]创建失败！");
			}
		}

		// 开始备份
		for (String copyFileName : backupFileList) {
			String from = ClientSystem.APP_DIR + "/" + copyFileName;
			String to = backupPath + "/" + copyFileName;
			File file = new File(from);

			try {
				// Entries that are neither a file nor a directory, such as missing ones, are
				// skipped without error.
				if (file.isFile()) {
					Common.copyFile(from, to);
				} else if (file.isDirectory()) {

					Common.copyDir(from, backupPath);
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
				throw new ClientException(ioe.getMessage());
			}
		}

	}

	/**
	 * 备份
	 */
	public void work() {
		backupPath = ClientSystem.APP_DIR + "/backup/bak_" + Update.updateSystemInfo.getUpdateNumber();
		System.out.println("backupPath:" + backupPath);
		// Entries are appended on every call, so calling work twice on one instance lists each
		// entry twice.
		backupFileList.add("resources");
		backupFileList.add("db/newsx.db3");
		backupFileList.add("机关事业养老单机版.exe");
		backupFiles();
	}

	/**
	 * 恢复系统
	 */
	public void restore() {
		System.out.println("恢复：");
		for (String restoreFileName : backupFileList) {
			String from = backupPath + "/" + restoreFileName;// 源
			String to = ClientSystem.APP_DIR + "/" + restoreFileName;// 目标
			File file = new File(from);
			System.out.println("恢复：" + from);
			try {
				if (file.isFile()) {
					Common.copyFile(from, to);
				} else if (file.isDirectory()) {
					// Directories are copied back with the application folder as target, matching
					// the backup folder used as target when backing up.
					Common.copyDir(from, ClientSystem.APP_DIR);
				}
			} catch (IOException ioe) {
				throw new ClientException(ioe.getMessage());
			}
		}
	}

	/**
	 * 删除备份文件
	 */
	public void clear(){
		backupPath = ClientSystem.APP_DIR + "/backup/bak_" + Update.updateSystemInfo.getUpdateNumber();
		Common.deleteRecursively(new File(backupPath));
	}
}
