/*
 * JavaFX entry point for the updater window. It loads update.fxml, reads the installed and
 * packaged versions into two shared static SystemInfo objects, and shows them. It then starts a
 * ButtonThread update pass right away at launch, and the sj button can start another pass later.
 * The gb button and window close both exit the JVM, except that close is refused while sj is
 * disabled.
 */
package com;

import com.solvefen.client.ClientSystem;
import com.solvefen.client.SystemInfo;
import com.solvefen.client.util.Common;

import java.io.IOException;
import java.util.Properties;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class Update extends Application {
	/**
	 * Filled from the update package's properties. ClientSystem.check compares its update number
	 * with installSystemInfo's.
	 */
	public static SystemInfo updateSystemInfo = new SystemInfo();
	public static SystemInfo installSystemInfo = new SystemInfo();

	/**
	 * Reads from the installation directory that ClientSystem resolved from the profile file. A
	 * null properties result leaves the object's previous values in place.
	 */
	public static void initInstallSystemInfo() throws IOException {
		String configPath = ClientSystem.APP_DIR + "/resources/config/version.properties";
		Properties properties = Common.getProperties(configPath);
		if (properties != null) {
			installSystemInfo.setSoftVersion(properties.getProperty("version"));
		}
	}

	/**
	 * The update package is expected under the process working directory, in
	 * files/resources/config.
	 */
	public static void initUpdateSystemInfo() throws IOException {
		String configPath = ClientSystem.USER_DIR + "/files/resources/config/version.properties";
		Properties properties = Common.getProperties(configPath);
		if (properties != null) {
			updateSystemInfo.setSoftVersion(properties.getProperty("version"));
			updateSystemInfo.setSoftVersionPre(properties.getProperty("version.pre"));
			updateSystemInfo.setSoftVersionComment(properties.getProperty("version.comment"));
		}
	}

	/**
	 * Called at startup and again by ClientSystem.check on every pass, so the versions are re-read
	 * each time. Errors here are only printed, so check then compares whatever update numbers the
	 * two SystemInfo objects already hold.
	 */
	public static void initVersion(Parent root) {
		try {
			Update.initInstallSystemInfo();
			Update.initUpdateSystemInfo();
			Label xgnsj = (Label) root.lookup("#xgnsj");
			String text = "将完成版本 " + Update.installSystemInfo.getSoftVersion() + " 到版本 "
					+ Update.updateSystemInfo.getSoftVersion() + " 的升级，内容包括：";
			// the update pass calls this from its own thread, so the scene is changed on the FX thread
			Platform.runLater(() -> xgnsj.setText(text));
			TextArea xgn = (TextArea) root.lookup("#xgn");
			String comment = Update.updateSystemInfo.getSoftVersionComment();
			// underscores in the version comment mark line breaks
			String lines = comment.replaceAll("\\_", "\n");
			Platform.runLater(() -> xgn.setText(lines));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void start(Stage stage) {
		stage.setTitle("机关事业养老单机版升级程序");
		try {
			Parent root = FXMLLoader.load(getClass().getResource("update.fxml"));
			Scene scene = new Scene(root);
			stage.setScene(scene);
			stage.show();
			stage.setResizable(false);
			stage.setAlwaysOnTop(true);
			stage.centerOnScreen();
			Button sj = (Button) root.lookup("#sj");
			Button gb = (Button) root.lookup("#gb");
			// closing is blocked while an update is running
			stage.setOnCloseRequest((WindowEvent event) -> {
				if (sj.disableProperty().getValue()) {
					event.consume();
				} else {
					System.exit(0);
				}
			});
			// Each press starts a fresh thread, and the pass disables sj while it runs.
			sj.setOnAction((ActionEvent event) -> {
				ButtonThread thread = new ButtonThread();
				thread.setRoot(root);
				thread.start();
			});
			gb.setOnAction((ActionEvent event) -> {
				System.exit(0);
			});
			// Labels are filled first, then a pass starts without waiting for a button press.
			initVersion(root);
			ButtonThread thread = new ButtonThread();
			thread.setRoot(root);
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
	}

	/**
	 * Exits the JVM when JavaFX shuts the application down.
	 */
	@Override
	public void stop() throws Exception {
		System.exit(0);
	}

	public static void main(String[] args) {
		launch(Update.class, args);

	}

}
