/*
 * Detects whether the application is running by holding an exclusive lock on its profile file.
 * tryLock opens and locks the file, and unlock releases the lock and then closes the stream.
 */
package com.solvefen.client.file;

import com.solvefen.client.ClientException;
import com.solvefen.client.ClientSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

public class SystemLock {
	private FileOutputStream fos; 
	private FileLock fileLock;

	/**
	 * 检查文件是否存在
	 * 
	 * @throws IOException
	 */
	public boolean checkFile(String fileName) throws IOException {
		File file = new File(fileName); // 创建文件对象
		if (file.exists()) { // 文件存在的时候
			return true;
		}
		return false;
	}

	/**
	 * 尝试独占文件锁
	 * 
	 * @throws IOException
	 */
	public void tryLock() throws IOException {
		try {
			// Append mode keeps the profile file's contents intact when it is opened.
			fos = new FileOutputStream(ClientSystem.PROFILE_FILE_PATH,true); 
			fileLock = fos.getChannel().tryLock();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Exceptions from opening or locking are only printed. They leave fileLock null, and that
		// null lock is reported as the application being in use. tryLock also returns null when
		// another program holds the lock.
		if (fileLock == null || !fileLock.isValid()) {
			throw new ClientException("应用程序正在使用中，不能进行升级，请关闭后重试！");
		}
	}


	/**
	 * 释放文件锁
	 */
	public void unlock(){
		try {
			if (fileLock != null) {
				fileLock.close();
				fileLock = null;
			}
			if (fos != null) {
				fos.close();
				fos = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	public FileLock getFileLock() {
		return fileLock;
	}

	public FileOutputStream getFos() {
		return fos;
	}


}
