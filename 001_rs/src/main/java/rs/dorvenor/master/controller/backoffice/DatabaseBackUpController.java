/*
 * Dumps the configured MySQL database into a new timestamped folder by running mysqldump through
 * cmd.exe. export() passes the report folder from settings to makeBackUp, which opens a folder
 * chooser only when given null. doBackupToDir then creates the timestamped subfolder, and backup()
 * runs the dump and reports success from the process exit code.
 */
package rs.dorvenor.master.controller.backoffice;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.scene.layout.BorderPane;
import javafx.stage.DirectoryChooser;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;

public class DatabaseBackUpController implements ControlledScreen {

	ScreensController controller;
	private static final Logger LOGGER = Logger.getLogger("global");

	@FXML
	private BorderPane reportPane;
	@FXML
	private BorderPane rootPane;

	@Override
	public void setScreenParent(ScreensController screenPage) {
		controller = screenPage;
	}

	@Override
	public void setParameter(Object parameter) {
	}

	@Override
	public Object getParameter() {
		return null;
	}

	@Override
	public void init() {

		// Only program kind 4 switches to the trgovina stylesheets on this screen.
		if (controller.getVrstaPrograma() == 4) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/reportsTrgovina.css");
		}

	}

	@FXML
	private void export() {
		makeBackUp(new File(controller.getSettings().getJasperToPDF()));

	}

	/**
	 * This method and backup() are both synchronized, so two calls on this controller never run
	 * the dump at the same time. It returns false if the chooser is cancelled or if doBackupToDir
	 * throws; the exception is printed, not rethrown.
	 */
	public synchronized boolean makeBackUp(File dir) {
		boolean[] success = { false };
		if (dir == null) {
			DirectoryChooser chooser = new DirectoryChooser();
			chooser.setTitle("JavaFX BackUp");
			File defaultDirectory = new File("C:/TMaster");
			chooser.setInitialDirectory(defaultDirectory);
			File selectedDirectory = chooser.showDialog(rootPane.getScene().getWindow());
			if (selectedDirectory == null) {
				return false;
			}
			String path = selectedDirectory.getAbsolutePath();
			if (path == null) {
				return false;
			}
			dir = new File(path);
		}


		Date tDate = new Date();
		if (tDate != null) {
			try {
				success[0] = doBackupToDir(dir);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return success[0];
	}

	public boolean doBackupToDir(File dir) throws Exception {
		boolean success = false;
		if ((dir == null)) {
			// A null folder falls back to the fiscal folder from settings.
			dir = new File(controller.getSettings().getFiscalFolder());
		}
		try {
			// The subfolder is named after the current time to the second, so each backup gets its
			// own folder. The exception is two backups started within the same second, where the
			// second one overwrites the first one's backup.sql.
			dir = new File(dir, "" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()));
			dir.mkdirs();
			String buPath = dir.getAbsolutePath();

			success = backup(buPath);
		} catch (Exception e) {
			throw e;
		}
		return success;
	}

	public synchronized boolean backup(String buPath) {
		boolean success;

		// -----------------------------------Backup the DB
		// schema---------------------------------------------------------------
		String savePath = "\"" + buPath + "\\backup.sql\"";

		// used to create a backup database
		String executeCmd = "mysqldump -u" + controller.getSettings().getUsername() + " -p"
				+ controller.getSettings().getPassword() + " " + controller.getSettings().getDatabase() + " -r " + savePath;

		Process p = null;

		try {

			// waitFor blocks the calling thread until mysqldump finishes; when started from
			// export(), that is the FX thread. Only exit code 0 counts as success.
			p = Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", executeCmd });
			int processComplete = p.waitFor();

			if (processComplete == 0) {
				success = true;
			} else {
				LOGGER.info("Neuspesno kreiranje baze. " + savePath);
				success = false;
			}

		} catch (IOException | InterruptedException e1) {
			e1.printStackTrace();
			success = false;
		}

		return success;
	}
}
