/*
 * Shows a table of sold articles handed in by the caller and lets the user print that table.
 * setParameter must run first: it takes the screens controller and the list from the parameter
 * map, may swap the stylesheet, binds the two columns and puts the list into the table. The Print
 * button opens a small dialog stage that is created once, kept in PRINT_DIALOG and reused on later
 * clicks. That dialog's Print button calls print(), which turns the table into an image and sends
 * it to a printer job, using pageLayout once the layout chooser has set it.
 */
package rs.dorvenor.backoffice.controller.izvestaji;

import java.util.HashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.document.ProdatiArtikli;

public class ProdatiArtikliTabelaController implements DialogController {
    private ScreensController controller;
    /**
     * Created on the first print action and reused afterwards, so printer and layout choices made
     * in it persist while this window is open.
     */
    private Stage PRINT_DIALOG;
    /**
     * Stays null until the user changes the layout chooser. While it is null, print() uses the
     * printer job's default page layout.
     */
    private PageLayout pageLayout;
    /**
     * Starts empty and is replaced by the caller's list in setParameter.
     */
    private ObservableList<ProdatiArtikli> prodatiArtikliLista = FXCollections.observableArrayList();

    @FXML
    private BorderPane rootPane;
    @FXML
    private TextField tfFilter;
    @FXML
    private TableView<ProdatiArtikli> tvProdatiArtikli;
    @FXML
    private TableColumn<ProdatiArtikli, String> columnCode;
    @FXML
    private TableColumn<ProdatiArtikli, String> columnBarCode;

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        // Expects the keys "controller" and "prodatiArtikliLista". Without a controller the
        // getVrstaPrograma call below throws a NullPointerException.
        controller = (ScreensController) parameter.get("controller");
        prodatiArtikliLista = (ObservableList<ProdatiArtikli>)parameter.get("prodatiArtikliLista");

        // For program kinds 4, 0 and 6, every stylesheet is removed and the trade stylesheet is
        // used instead.
        if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6){
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        // Each cell reads the row's "code" and "barCode" bean properties by name.
        columnCode.setCellValueFactory(new PropertyValueFactory<ProdatiArtikli, String>("code"));
        columnBarCode.setCellValueFactory(new PropertyValueFactory<ProdatiArtikli, String>("barCode"));

        // The table gets the caller's observable list itself, so later changes the caller makes to
        // that list show in the table.
        loadTable();
    }

    @Override
    public HashMap<String, Object> getParameter() {
        // No values or modal result are passed back. The window only displays and prints.
        return null;
    }

    @Override
    public int getModalResult() {
        return 0;
    }

    @Override
    public void setModalResult(int modalResult) {

    }

    @FXML
    private void closeAction(){
        ((Stage)rootPane.getScene().getWindow()).close();
    }

    @FXML
    private void printAction(){
        Screen screen = Screen.getPrimary();
        Rectangle2D rect = screen.getVisualBounds();
        BooleanProperty printingProperty = new SimpleBooleanProperty(false);
        printingProperty.set(true);
        // The dialog is built only on the first click. Later clicks show the same stage again.
        if (PRINT_DIALOG == null) {
            PRINT_DIALOG = createPrintDialog(
                    (Stage)rootPane.getScene().getWindow(),
                    true,
                    new Canvas(rect.getWidth()/2 + 50, rect.getHeight()/2 + 300)
            );
        }
        // Fits the window to its 450 by 150 scene before showing it. Modality was already fixed
        // when the stage was built.
        PRINT_DIALOG.sizeToScene();
        PRINT_DIALOG.show();
    }

    /**
     * The node is rendered into a 300 by 300 pixel image, and that image is what gets printed, not
     * the live node.
     */
    public void print(Node node, Printer printer) {
        WritableImage wim = new WritableImage(300,300);
        node.snapshot(null, wim);

        ImageView iv = new ImageView();
        iv.setImage(wim);

        // createPrinterJob returns null when no printer is available. In that case nothing is
        // printed and no error is shown.
        PrinterJob job = PrinterJob.createPrinterJob();

        if (job != null) {
            job.setPrinter(printer);
            // When a layout was chosen, it is rebuilt on the printer passed in, using the stored
            // paper and orientation with equal margins.
            boolean success = pageLayout == null ? job.printPage(iv)
                    : job.printPage(printer.createPageLayout(pageLayout.getPaper(),
                            pageLayout.getPageOrientation(), Printer.MarginType.EQUAL), iv);
            // endJob is called only after the page printed successfully.
            if (success) {
                job.endJob();
            }
        }
    }

    /**
     * Small window with printer and layout choosers and a Print button that prints the given node
     * on the chosen printer.
     */
    class PrintDialog extends Stage {
        /**
         * A modality of true makes the dialog APPLICATION_MODAL, which blocks input to every other
         * window of the application while it is open.
         */
        public PrintDialog(final Stage owner, final boolean modality, final String title,
                           final Node printNode) {
            initOwner(owner);
            Modality m = modality ? Modality.APPLICATION_MODAL : Modality.NONE;
            initModality(m);
            setOpacity(0.9);
            setTitle(title);

            Group root = new Group();
            Scene scene = new Scene(root, 450, 150, Color.WHITE);
            setScene(scene);

            GridPane gridpane = new GridPane();
            gridpane.setPadding(new Insets(5));
            gridpane.setHgap(5);
            gridpane.setVgap(5);
            Label printerLabel = new Label("Printer: ");
            gridpane.add(printerLabel, 0, 1);
            Label layoutLabel = new Label("Layout: ");
            gridpane.add(layoutLabel, 0, 2);

            // The default printer is read once. It is preselected in the chooser, and the layout
            // listener always builds layouts on it.
            final Printer selectedPrinter = Printer.getDefaultPrinter();

            ChoiceBox<Printer> printerChooser = new ChoiceBox(
                    FXCollections.observableArrayList(Printer.getAllPrinters()));

            printerChooser.getSelectionModel().select(selectedPrinter);
            gridpane.add(printerChooser, 1, 1);

            ChoiceBox<String> layoutChooser = new ChoiceBox(
                    FXCollections.observableArrayList("Portait", "Landscape"));

            // The first entry is selected before the listener is attached, so this initial
            // portrait choice does not set pageLayout.
            layoutChooser.getSelectionModel().selectFirst();
            layoutChooser.getSelectionModel().selectedIndexProperty().addListener((ov, old, newval) -> {
                // Index 0 gives portrait and index 1 gives landscape. Both use A0 paper with equal
                // margins.
                switch (newval.intValue()) {
                    case 0:
                        pageLayout = selectedPrinter.createPageLayout(Paper.A0, PageOrientation.PORTRAIT,
                                Printer.MarginType.EQUAL);
                        break;
                    case 1:
                        pageLayout = selectedPrinter.createPageLayout(Paper.A0, PageOrientation.LANDSCAPE,
                                Printer.MarginType.EQUAL);
                        break;
                    default:
                        pageLayout = selectedPrinter.createPageLayout(Paper.A0, PageOrientation.PORTRAIT,
                                Printer.MarginType.EQUAL);
                        break;
                }
            });
            gridpane.add(layoutChooser, 1, 2);

            Button printButton = new Button("Print");
            printButton.setOnAction((ActionEvent event) -> {
            // Prints the node given at construction on whichever printer is selected in the
            // chooser at the moment of the click.
            print(printNode, printerChooser.getSelectionModel().getSelectedItem());
        });
            gridpane.add(printButton, 0, 3);
            GridPane.setHalignment(printButton, HPos.RIGHT);

            root.getChildren().add(gridpane);
        }
    }

    /**
     * Any existing dialog is closed before a new one is made. The new dialog always prints
     * tvProdatiArtikli.
     */
    private Stage createPrintDialog(final Stage parent, final boolean modal, final Canvas node) {
        if (PRINT_DIALOG != null) {
            PRINT_DIALOG.close();
        }
        return new PrintDialog(parent, modal, "Printing Menu", tvProdatiArtikli);
    }

    private void loadTable(){
        tvProdatiArtikli.setItems(prodatiArtikliLista);
    }
}
