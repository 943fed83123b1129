package com.solvefen.client.util;

import com.solvefen.client.file.VsdFileVisitor;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * 文件与配置工具
 */
public class Common {

	/**
	 * Returns null when the file is not there. The file is read as UTF-8.
	 */
	public static Properties getProperties(String path) throws IOException {
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		return properties;
	}

	/**
	 * 删除文件或目录
	 */
	public static void deleteRecursively(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}

	/**
	 * Replaces the target and makes its missing parent folders.
	 */
	public static void copyFile(String from, String to) throws IOException {
		Path target = Paths.get(to);
		Files.createDirectories(target.getParent());
		Files.copy(Paths.get(from), target, StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Copies the folder itself into to, as to/<its name>.
	 */
	public static void copyDir(String from, String to) throws IOException {
		Path source = Paths.get(from);
		copyTree(source, Paths.get(to, source.getFileName().toString()));
	}

	/**
	 * Copies what the folder holds over to, replacing files.
	 */
	public static void copyDirSub(String from, String to) throws IOException {
		copyTree(Paths.get(from), Paths.get(to));
	}

	private static void copyTree(Path from, Path to) throws IOException {
		VsdFileVisitor visitor = new VsdFileVisitor();
		visitor.setRootPath(from);
		Files.walkFileTree(from, visitor);
		Files.createDirectories(to);
		for (Path dir : visitor.getPathListDir()) {
			Files.createDirectories(to.resolve(from.relativize(dir)));
		}
		for (Path file : visitor.getPathListFile()) {
			Files.copy(file, to.resolve(from.relativize(file)), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
