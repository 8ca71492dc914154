/*
 * Start screen where the user picks an IP address and then replaces it with the login screen of a
 * new ScreensController built for that address. init fills the combo box from IpAddress and
 * preselects the first entry. commitAction sets the default locale, loads the bundle and swaps the
 * stage's scene. setParameter and getParameter carry nothing.
 */
package rs.dorvenor.master.controller;

import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.IpAddress;

public class IpAddressScreenController implements ControlledScreen {

	private ScreensController controller;

	@FXML
	private BorderPane rootPane;
	@FXML
	private ComboBox<IpAddress> cbIpAddress;

	@Override
	public void setScreenParent(ScreensController screenPage) {
		controller = screenPage;
	}

	@Override
	public void init() {
		// For program kind 5 the two trgovina stylesheets are added on top of the existing ones,
		// not in place of them.
		if(controller.getVrstaPrograma() == 5){
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/dialogTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}

		IpAddress ipAddress = new IpAddress();
		// getList fills the list that getIpAddressList returns, so it has to run first.
		ipAddress.getList();
		cbIpAddress.setItems(ipAddress.getIpAddressList());
		// Preselects only when entries exist. With none, commitAction passes a null selection on
		// to the new ScreensController.
		if(!cbIpAddress.getItems().isEmpty()){
			cbIpAddress.getSelectionModel().select(0);
		}
	}

	@Override
	public void setParameter(Object parameter) {

	}

	@Override
	public Object getParameter() {
		return null;
	}

	@FXML
	private void commitAction() {
		// The default locale is set before getBundle, which uses it to choose the Serbian variant
		// of the locale bundle.
		Locale.setDefault(new Locale("sr"));
		ResourceBundle bundle = ResourceBundle.getBundle("locale");
		ScreensController screensController = new ScreensController(0, cbIpAddress.getSelectionModel().getSelectedItem());

		// The root must be set before getScreen, which receives getRoot() as the place to load the
		// login screen.
		screensController.setRoot(new StackPane());
		screensController.setBundle(bundle);
		screensController.setIpAddress(cbIpAddress.getSelectionModel().getSelectedItem());
		screensController.getScreen(ScreensController.SCREEN_LOGIN_TRGOVINA, screensController.getRoot(), "");
		try {
			// The new root is put in a scene and set on the stage first, because the fullscreen
			// check reaches the stage through getRoot().getScene().getWindow(). ESC is set as the
			// key that leaves fullscreen.
			Scene scene = new Scene(screensController.getRoot());
			((Stage) rootPane.getScene().getWindow()).setFullScreenExitKeyCombination(
					new KeyCodeCombination(KeyCode.ESCAPE,
										   new KeyCombination.Modifier[0]));
			((Stage) rootPane.getScene().getWindow()).setScene(scene);
			if (screensController.getSettings().isFullscreen()) {
				((Stage) screensController.getRoot().getScene().getWindow()).setFullScreen(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
