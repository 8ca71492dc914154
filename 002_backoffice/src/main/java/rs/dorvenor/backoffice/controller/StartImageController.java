/*
 * Shows the image named "login" from the Images list, scaled to half the pane's width and height.
 * All work happens in setParameter: the theme choice, the image lookup and the size bindings.
 */
package rs.dorvenor.backoffice.controller;

import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Images;

public class StartImageController implements ControlledScreen {

    private ScreensController controller;

    @FXML
    private BorderPane rootPane;
    @FXML
    private ImageView imageView;

    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    @Override
    public void init() {

    }

    @Override
    public void setParameter(Object parameter) {

        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0
                || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();

            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");

        }

        // If several images are named "login", the last one wins. If none is, the view keeps its
        // current image.
        for (Images images : Images.getImagesList(controller)) {
            if (images.getName().equals("login")) {
                imageView.setImage(new Image(images.getImage()));
            }
        }

        // The bindings follow later resizes. Example: a 1200×800 pane gives a 600×400 fit box.
        imageView.fitWidthProperty().bind(rootPane.widthProperty().divide(2));
        imageView.fitHeightProperty().bind(rootPane.heightProperty().divide(2));
    }

    @Override
    public Object getParameter() {
        return null;
    }

}
