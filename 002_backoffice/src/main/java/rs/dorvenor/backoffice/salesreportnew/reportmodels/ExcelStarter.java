/*
 * Opens a JavaFX save dialog that starts in the user's home directory and takes its title from the
 * controller's resource bundle, then returns the file chosen for an export.
 */
package rs.dorvenor.backoffice.salesreportnew.reportmodels;

import java.io.File;

import javafx.stage.FileChooser;

import javax.swing.filechooser.FileSystemView;

import rs.dorvenor.master.ScreensController;

public class ExcelStarter {
	public static File getFileForExport(ScreensController controller){
		FileChooser fileChooser = new FileChooser();
		fileChooser.setInitialDirectory(
				FileSystemView.getFileSystemView().getHomeDirectory().getAbsoluteFile());
		fileChooser.setTitle(controller.getBundle().getString("selectFileForExport"));
		fileChooser.getExtensionFilters().add(
				new FileChooser.ExtensionFilter("XLS files (*.xls)", "*.xlsx"));
		// Returns null when the user cancels the dialog.
		return fileChooser.showSaveDialog(controller.getRoot().getScene().getWindow());
	}
}
