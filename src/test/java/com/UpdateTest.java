/*
 * Drives the updater end to end on a sample folder tree that is rebuilt before each test. startFx
 * makes the temp folder once and points user.home and user.dir into it; laySample wipes and relays
 * the tree. Each test then either opens the update window in this JVM through start or runs a main
 * class in a child JVM through runChild. Afterwards it polls the window's controls with waitFor or
 * waitForEnd and checks the installed files, the backup folder and the database schema read back
 * with the sqlite3 tool.
 */
package com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvefen.client.db.CMDTest;
import com.solvefen.client.util.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the updater on the sample that stubs/lay lays, under user.home and user.dir as stubs/start sets them.
 */
public class UpdateTest {
	/**
	 * The root of the temp tree, with the install and package folders below it; all three are
	 * fixed once for the whole class, since the system properties set from them are global.
	 */
	static Path sample;
	static Path install;
	static Path pkg;
	Stage stage;
	boolean changedOffFxThread;

	@BeforeAll
	static void startFx() throws Exception {
		sample = Files.createTempDirectory("sample");
		install = sample.resolve("install");
		pkg = sample.resolve("package");
		System.setProperty("user.home", sample.resolve("home").toString());
		System.setProperty("user.dir", pkg.toString());
		// Without this, closing the last stage would shut the FX runtime down, and later tests
		// could not open theirs; Platform.startup may run only once per JVM, so it sits in
		// @BeforeAll.
		Platform.setImplicitExit(false);
		Platform.startup(() -> {
		});
	}

	@BeforeEach
	void laySample() throws Exception {
		// This removes the temp folder itself as well; the lay script gets its path and must make
		// it again.
		Common.deleteRecursively(sample.toFile());
		assertEquals(0, exec(new ProcessBuilder("bash", System.getProperty("basedir") + "/stubs/lay", sample.toString())));
	}

	static int exec(ProcessBuilder builder) throws Exception {
		// The log sits beside the sample folder, not in it, so laySample's delete keeps it, and
		// every run appends to it.
		File log = new File(sample.getParent().toFile(), sample.getFileName() + ".log");
		Process process = builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
		// A process still running after 60 seconds is killed; the second waitFor then returns its
		// non-zero exit code, which fails the callers' assertEquals(0, ...).
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		return process.waitFor();
	}

	static String read(String file) throws Exception {
		return new String(Files.readAllBytes(sample.resolve(file)), StandardCharsets.UTF_8);
	}

	static void write(String file, String text) throws Exception {
		Files.write(sample.resolve(file), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Tests look for table or column names in this DDL text to tell which SQL scripts took effect.
	 */
	static String schema() throws Exception {
		Process p = new ProcessBuilder("sqlite3", install.resolve("db/newsx.db3").toString(), ".schema").start();
		p.waitFor();
		return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Runs a main class in a child JVM from the package folder, JavaFX on the module path. */
	static int runChild(String mainClass) throws Exception {
		// The four classes come from the base, graphics, controls and fxml modules, so their jar
		// locations joined with the path separator give the child a complete JavaFX module path.
		String modules = Stream.of(Application.class, Button.class, FXMLLoader.class, ObservableValue.class)
				.map(c -> c.getProtectionDomain().getCodeSource().getLocation().getPath())
				.collect(Collectors.joining(File.pathSeparator));
		String classes = Update.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		// The child's working folder is the package folder, so its user.dir matches what startFx
		// sets here; user.home is passed explicitly.
		return exec(new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Duser.home=" + sample.resolve("home"), "--module-path", modules, "--add-modules",
				"javafx.controls,javafx.fxml", "-cp", classes, mainClass).directory(pkg.toFile()));
	}

	/**
	 * Update.start must run on the FX thread; the future hands the shown stage back to the test
	 * thread, failing after 30 seconds, and it is kept for firing window events later.
	 */
	Parent start() throws Exception {
		CompletableFuture<Stage> shown = new CompletableFuture<>();
		Platform.runLater(() -> {
			Stage stage = new Stage();
			new Update().start(stage);
			shown.complete(stage);
		});
		stage = shown.get(30, TimeUnit.SECONDS);
		return stage.getScene().getRoot();
	}

	/** Notes a change that the update pass makes from its own thread. */
	void watch(ObservableValue<?> value) {
		// The |= keeps the flag true once any notification arrives off the FX thread; JUnit makes
		// a new instance per test, so it starts false.
		value.addListener((observable, oldValue, newValue) -> changedOffFxThread |= !Platform.isFxApplicationThread());
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls up to 300 times at 100 ms, so about 30 seconds, and the final assert reports a
		// condition that never held.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Waits until the pass has ended with the status text, both buttons enabled again. */
	static void waitForEnd(Parent root, String status) throws Exception {
		Label zt = (Label) root.lookup("#zt");
		Button sj = (Button) root.lookup("#sj");
		Button gb = (Button) root.lookup("#gb");
		waitFor(() -> status.equals(zt.getText()) && !sj.isDisabled() && !gb.isDisabled());
	}

	@Test
	void startShowsTheUpdateAndRefusesALockedProfile() throws Exception {
		// Holding an exclusive lock on this file for the whole start makes the updater refuse the
		// run, yet it still shows the version texts; after release nothing may have changed and no
		// backup may remain.
		try (FileChannel channel = FileChannel.open(sample.resolve("home/.csi/vstApp.txt"), StandardOpenOption.WRITE);
				FileLock lock = channel.lock()) {
			Parent root = start();
			waitForEnd(root, "应用程序正在使用中，不能进行升级，请关闭后重试！");
			assertEquals("机关事业养老单机版升级程序", stage.getTitle());
			assertEquals("将完成版本 1.0.3 到版本 1.0.5 的升级，内容包括：", ((Label) root.lookup("#xgnsj")).getText());
			assertEquals("1、新增养老金发放记录\n2、修正部分界面显示问题", ((TextArea) root.lookup("#xgn")).getText());
		}
		assertTrue(read("install/resources/config/version.properties").contains("version=1.0.3"));
		assertFalse(Files.exists(install.resolve("backup/bak_5")));
	}

	@Test
	void wholePassClosesTheProgramUpdatesAndExits() throws Exception {
		Path program = sample.resolve("机关事业养老单机版.exe");
		// A copy of sleep under the program's file name stands in for the running application; the
		// child updater must end it within 10 seconds for the pass to go on.
		Files.copy(new File("/bin/sleep").toPath(), program);
		Process running = new ProcessBuilder(program.toString(), "60").start();
		assertEquals(0, runChild("com.Update"));
		assertTrue(running.waitFor(10, TimeUnit.SECONDS));
		assertTrue(read("install/resources/config/version.properties").contains("version=1.0.5"));
		assertEquals(read("package/files/resources/config/app.properties"), read("install/resources/config/app.properties"));
		assertTrue(schema().contains("paid_on"));
		assertFalse(Files.exists(install.resolve("backup/bak_5")));
	}

	@Test
	void refusesTheSameOrAnOlderPackageAndClosingWhileAPassRuns() throws Exception {
		// A package version equal to the installed 1.0.3 must be refused; the close request is
		// fired while the pass still has the button disabled, and the stage must stay open.
		write("package/files/resources/config/version.properties", "version=1.0.3");
		Parent root = start();
		waitFor(() -> root.lookup("#sj").isDisabled());
		// A close that is not refused exits this JVM.
		Platform.runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
		waitForEnd(root, "当前版本与更新包版本相同，不需要更新");
		assertTrue(stage.isShowing());
		// An older package gets a different refusal; the watched label must change only on the FX
		// thread, and no backup folder may be made.
		write("package/files/resources/config/version.properties", "version=1.0.2");
		Label xgnsj = (Label) root.lookup("#xgnsj");
		watch(xgnsj.textProperty());
		Platform.runLater(((Button) root.lookup("#sj"))::fire);
		waitForEnd(root, "请下载最新更新包");
		assertEquals("将完成版本 1.0.3 到版本 1.0.2 的升级，内容包括：", xgnsj.getText());
		assertFalse(changedOffFxThread);
		assertTrue(read("install/resources/config/version.properties").contains("version=1.0.3"));
		assertFalse(Files.exists(install.resolve("backup")));
	}

	@Test
	void failuresAfterTheCopyRestoreTheBackup() throws Exception {
		// The script inserts into a table that does not exist, so the database step fails after
		// the files were copied, and the old version, app.properties and schema must come back.
		write("package/script/db/5.sql", "insert into missing values (1);");
		Parent root = start();
		watch(((ProgressBar) root.lookup("#jdt")).progressProperty());
		waitForEnd(root, "更新数据库失败！");
		assertFalse(changedOffFxThread);
		assertTrue(read("install/resources/config/version.properties").contains("version=1.0.3"));
		assertTrue(read("install/resources/config/app.properties").contains("title=机关事业养老单机版\n"));
		assertFalse(schema().contains("pension"));
		// With the files folder moved away, a second run must stop on the missing folder and leave
		// the version alone.
		Files.move(pkg.resolve("files"), pkg.resolve("files.old"));
		Platform.runLater(((Button) root.lookup("#sj"))::fire);
		waitForEnd(root, "更新包缺少文件夹");
		assertTrue(read("install/resources/config/version.properties").contains("version=1.0.3"));
	}

	@Test
	void dbSqlExecuteRunsOnlyTheScriptsBetweenTheVersions() throws Exception {
		// Both scripts would fail if run, so an exit code of 0 and the new column show that
		// scripts 3 and 6, outside the 1.0.3 to 1.0.5 span, were skipped.
		write("package/script/db/3.sql", "insert into missing values (3);");
		write("package/script/db/6.sql", "insert into missing values (6);");
		assertEquals(0, runChild("com.solvefen.client.db.DBSqlExecute"));
		assertTrue(schema().contains("paid_on"));
	}

	@Test
	void cmdTestPrintsADigestAndJava8() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured as UTF-8, and the finally puts the real stream back even when main
		// throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			CMDTest.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString("UTF-8").startsWith("MD5:"));
		// The check expects a bare \n ending, so it holds only where println writes that
		// separator.
		assertTrue(printed.toString("UTF-8").endsWith("JAVA 8\n"));
	}
}
