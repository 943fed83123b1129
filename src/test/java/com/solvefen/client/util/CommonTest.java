/*
 * Checks Common's copy helpers and its properties reader against files laid in a fresh JUnit temp
 * folder.
 */
package com.solvefen.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CommonTest {
	@TempDir
	Path dir;

	String read(String file) throws Exception {
		return new String(Files.readAllBytes(dir.resolve(file)), StandardCharsets.UTF_8);
	}

	/**
	 * Parent folders are made first because tests write nested paths such as from/sub/b.txt.
	 */
	void write(String file, String text) throws Exception {
		Files.createDirectories(dir.resolve(file).getParent());
		Files.write(dir.resolve(file), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void copiesKeepTheRules() throws Exception {
		write("from/a.txt", "new a");
		write("from/sub/b.txt", "new b");
		write("to/a.txt", "old a");
		Common.copyDir(dir.resolve("from").toString(), dir.resolve("to").toString());
		assertEquals("new b", read("to/from/sub/b.txt"));
		// copyDirSub merges the contents straight into to, overwriting old a with new a.
		Common.copyDirSub(dir.resolve("from").toString(), dir.resolve("to").toString());
		assertEquals("new a", read("to/a.txt"));
		assertEquals("new b", read("to/sub/b.txt"));
		Common.copyFile(dir.resolve("from/a.txt").toString(), dir.resolve("made/for/it/a.txt").toString());
		assertEquals("new a", read("made/for/it/a.txt"));
	}

	@Test
	void propertiesAreReadAsUtf8OrNullWhenMissing() throws Exception {
		// A non-ASCII value shows that the file is read through a UTF-8 Reader.
		write("version.properties", "version.comment=新增_修正");
		assertEquals("新增_修正", Common.getProperties(dir.resolve("version.properties").toString()).getProperty("version.comment"));
		assertNull(Common.getProperties(dir.resolve("missing.properties").toString()));
	}
}
