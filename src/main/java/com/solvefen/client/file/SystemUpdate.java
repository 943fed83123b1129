/*
 * Copies the contents of the update package's files folder into the application directory, and
 * turns every failure, including a missing folder, into a ClientException.
 */
package com.solvefen.client.file;

import com.solvefen.client.ClientException;
import com.solvefen.client.ClientSystem;
import com.solvefen.client.util.Common;

import java.io.File;

/**
 * 复制系统需要替换的文件
 */
public class SystemUpdate {

	/**
	 * 升级
	 */
	public void work() {
		try {
			String from = ClientSystem.USER_DIR + "/files";
			String to = ClientSystem.APP_DIR;
			File fromFile = new File(from);
			if (!fromFile.exists()) {
				throw new ClientException("更新包缺少文件夹");
			}
			Common.copyDirSub(from, to);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ClientException(e.getMessage());
		}
	}
}
