/*
 * Runs one update pass off the JavaFX thread. It disables the sj and gb buttons, runs
 * ClientSystem.work on the stored root, then re-enables both on the FX thread, whether the pass
 * finishes or throws.
 */
package com;

import com.solvefen.client.ClientSystem;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;

public class ButtonThread extends Thread {
	Parent root;

	/**
	 * Must be called before start, because run and enableButtons look the buttons up in this root.
	 */
	public void setRoot(Parent root) {
		this.root = root;
	}

	public void enableButtons() {
		Button sj = (Button) root.lookup("#sj");
		Button gb = (Button) root.lookup("#gb");
		sj.setDisable(false);
		gb.setDisable(false);
	}

	public void disableButtons(Parent root) {
		Button sj = (Button) root.lookup("#sj");
		Button gb = (Button) root.lookup("#gb");
		sj.setDisable(true);
		gb.setDisable(true);
	}

	public void run() {
		Platform.runLater(() -> {
			disableButtons(root);
		});
		ClientSystem cs = new ClientSystem();
		try {
			cs.work(root);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Platform.runLater(this::enableButtons);
		}
	}
}
