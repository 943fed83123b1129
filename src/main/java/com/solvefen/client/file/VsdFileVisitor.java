/*
 * Collects paths during a file tree walk, with every visited file in one list and every directory
 * except the walk's root in another. The root is recognised by comparing path depth with rootPath,
 * which must be set before the walk for it to be left out.
 */
package com.solvefen.client.file;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/*
 * .访问所有文件的访问者实现  
 * 继承SimpleFileVisitor，SimpleFileVisitor的修饰符是open的，因此可以创建子类调用  
 * 它里面的方法。如果使用Files的静态方法visiFileTree将FileVisitor的实例，也就是本类的
 * 实例传进去，程序就会主动回调本类中的方法，一般是在visitFile方法中编写输出到文件操作
 */

public class VsdFileVisitor extends SimpleFileVisitor<Path> {

	private Path rootPath;
	private List<Path> pathListFile = new ArrayList<Path>();
	private List<Path> pathListDir = new ArrayList<Path>();

	public Path getRootPath() {
		return rootPath;
	}

	public void setRootPath(Path rootPath) {
		this.rootPath = Objects.requireNonNull(rootPath);
	}

	@Override
	public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
		// Only the number of name elements is compared, so any directory as deep as rootPath
		// counts as the root. When rootPath is null, every directory, including the root, is
		// added.
		if (rootPath != null && rootPath.getNameCount() == dir.getNameCount()) {
			System.out.println(">>>>: " + dir);
		} else {
			System.out.println(">>>>Dir : " + dir);
			pathListDir.add(dir);
		}
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
		// Files at every depth below the root are recorded, in the order the walk visits them.
		pathListFile.add(file);
		return FileVisitResult.CONTINUE;
	}

	/**
	 * The live list is returned, so changes by the caller affect this visitor's contents.
	 */
	public List<Path> getPathListFile() {
		return pathListFile;
	}

	/**
	 * Replaces the collecting list. Later visits append to the list passed in.
	 */
	public void setPathListFile(List<Path> pathListFile) {
		this.pathListFile = pathListFile;
	}

	public List<Path> getPathListDir() {
		return pathListDir;
	}

	public void setPathListDir(List<Path> pathListDir) {
		this.pathListDir = pathListDir;
	}

}
