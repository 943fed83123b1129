/*
 * Upgrades the SQLite database by running one numbered SQL script per version step through
 * sqlite3.exe. work takes the third dotted part of the installed and the update version and runs
 * scripts installed+1 up to update in order. The output of every run is collected in one shared
 * buffer. If "error" appears in it, the update fails.
 */
package com.solvefen.client.db;

import com.Update;
import com.solvefen.client.ClientException;
import com.solvefen.client.ClientSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 执行sql文件
 */
public class DBSqlExecute {
	private String dbdir;
	private String dbname;
	private String sqlFilePath;
	private String sqliteFilePath;
	private String dbFilePath;

	/**
	 * Shared across all execSqlFile calls on this instance and never cleared, so output from
	 * earlier scripts stays in every later check.
	 */
	private StringBuffer sb = new StringBuffer();

	/**
	 * 执行 sql 数据库语句
	 * @param cmd
	 */
	public void execSqlFile(String[] cmd, File dir) {
		BufferedReader br = null;
		try {
			// Error output is merged into standard output here, so the second read loop below
			// normally finds an empty stream.
			Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
			br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			System.out.println(getSqlExecuteMessage());
			
			// Match on "error" in any case anywhere in the accumulated output, so earlier
			// calls' output also counts.
			if(getSqlExecuteMessage().toLowerCase().indexOf("error") != -1){
				throw new ClientException("更新数据库失败！");
			}
		} catch (IOException e) {
			throw new ClientException(e.getMessage());
		}finally{
			if(br != null){
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	
	/**
	 * 升级
	 */
	public void work() {
		// sqlite3.exe newsx.db3
		dbdir = "/db/";
		dbname = "newsx.db3";
		sqliteFilePath = ClientSystem.APP_DIR + dbdir + "sqlite3.exe";
		dbFilePath = "\"" + ClientSystem.APP_DIR + dbdir + dbname + "\"";
		sqlFilePath = ClientSystem.USER_DIR + "/script/db/update.sql";
		
		String installVersionText = Update.installSystemInfo.getSoftVersion();
		String updateVersionText = Update.updateSystemInfo.getSoftVersion();
		String[] versionInstall = installVersionText.split("\\.");
		String[] versionUpdate = updateVersionText.split("\\.");
		int installVersion = 0;
		int updateVersion = 0;
		if (versionInstall != null && versionUpdate != null) {
			// Only the third dot-separated part counts. A version with fewer than three parts
			// throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
			// NumberFormatException.
			installVersion = Integer.parseInt(versionInstall[2].trim());
			updateVersion = Integer.parseInt(versionUpdate[2].trim());
		}

		// Example: install "1.0.3" and update "1.0.5" give i = 3 and 4, which run 4.sql and then
		// 5.sql. If the update number is not higher, the loop does nothing.
		for (int i = installVersion; i < updateVersion; i++) {
			sqlFilePath = ClientSystem.USER_DIR + "/script/db/" + (i + 1) + ".sql";
			// 拼接命令
			String[] cmd = { sqliteFilePath, dbname, ".read '" + sqlFilePath + "'" };
			System.out.println(String.join(" ", cmd));
			File file = new File(sqlFilePath);
			if (file.exists()) {
				execSqlFile(cmd, new File(ClientSystem.APP_DIR+dbdir));
			} else {
				System.out.println("不存在sql脚本，不需要升级！");
			}
		}
	}

	public String getSqlExecuteMessage() {
		return sb.toString();
	}

	public static void main(String[] args) throws IOException {
		// The version info is loaded before work, which reads it.
		new ClientSystem();
		Update.initInstallSystemInfo();
		Update.initUpdateSystemInfo();
		new DBSqlExecute().work();
	}

}
