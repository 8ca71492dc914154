/*
 * Shows the line items of one document in a table that cannot be edited. Each line shows its
 * product's name, the lines can be filtered by product name or short name, and the document's
 * total value is shown. setParameter receives the ScreensController and the document, then loads
 * the detail rows for the document's ID. It then wraps those rows for filtering and sorting and
 * computes the total. FXML calls initialize before setParameter to wire the columns, and the name
 * cells rely on controller, which setParameter sets before any rows are added.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.util.HashMap;

import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.product.Product;

public class DetaljiPorudzbenicePregledTrgovinaController implements DialogController
{
    private ScreensController controller;
    private int modalResult;
    private Document selectedDocument;

    @FXML private BorderPane rootPane;
    @FXML private TableView<DocumentDetails> tableDocument;
    @FXML private TableColumn<DocumentDetails, Long> columnProduct;
    @FXML private TableColumn <Object, Double> columnQuantity;
    @FXML private TableColumn <Object, Double> columnPrice;
    @FXML private TableColumn <Object, Double> columnValue;
    @FXML private TableColumn <Object, String> columnBarcode;
    @FXML private TextField tfFilter;
    @FXML private Label lblValue;

    @FXML
    private void initialize()
    {
        // Bound to the "ProductID" getter, so the column holds the ID and the cell factory below
        // turns it into a name.
        columnProduct.setCellValueFactory(new PropertyValueFactory<>("ProductID"));
        // Shows the product name instead of its ID
        columnProduct.setCellFactory(column -> {
            return new TableCell<DocumentDetails, Long>() {
                @Override
                protected void updateItem(Long item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item != null && !empty) {
                        // The product is looked up by ID each time a cell is drawn.
                        this.setText(Product.getByID(item, controller).getName());
                    } else {
                        this.setText("");
                    }
                }
            };
        });
        columnQuantity.setCellValueFactory(new PropertyValueFactory<>("Quantity"));
        columnPrice.setCellValueFactory(new PropertyValueFactory<>("PriceWithDiscount"));
        columnValue.setCellValueFactory(new PropertyValueFactory<>("Value"));
        columnBarcode.setCellValueFactory(new PropertyValueFactory<>("Barcode"));
    }

    @Override
    public void setParameter(HashMap<String, Object> parameter)
    {
        controller = (ScreensController) parameter.get("controller");
        // Read from the keys "controller" and "selectedDocument"; the document must be non-null,
        // because its ID is used to load the rows.
        selectedDocument = (Document) parameter.get("selectedDocument");

        // Program types that use the store stylesheet
        if (
                controller.getVrstaPrograma() == 4 ||
                controller.getVrstaPrograma() == 0 ||
                controller.getVrstaPrograma() == 6
                ) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        tableDocument.setItems(DocumentDetails.getObeservableList(selectedDocument.getDocumentID(), controller.getSettings().getConnection()));
        // filter wraps whatever the table holds, so it has to run after the rows are set;
        // fillLabelValue then sums over the sorted view, which still holds every row because the
        // filter text is still empty.
        filter();
        fillLabelValue();
    }

    @Override
    public HashMap<String, Object> getParameter() {
        return null;
    }

    @Override
    public int getModalResult() {
        return modalResult;
    }

    @Override
    public void setModalResult(int modalResult) {
        this.modalResult = modalResult;
    }

    @FXML
    private void actionClose()
    {
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    private void fillLabelValue()
    {
        double sum = 0;
        for (DocumentDetails documentDetails : tableDocument.getItems())
        {
            // Example: lines of 2 × 150.0 and 1 × 49.99 give 349.99. The total is computed once,
            // when the dialog opens, and does not change when the filter changes.
            sum += documentDetails.getQuantity() * documentDetails.getPriceWithDiscount();
        }

        // The sum goes through Settings.round with 2 and is shown after a tab.
        lblValue.setText("\t" + String.valueOf(Settings.round(sum, 2)));
    }

    private void filter()
    {
        // Starts with a predicate that accepts every row.
        FilteredList<DocumentDetails> filteredData = new FilteredList<>(tableDocument.getItems(), p -> true);

        tfFilter.textProperty().addListener((observable, oldValue, newValue) ->
        {
            filteredData.setPredicate(detail ->
            {
                // Null or empty filter text shows all rows again.
                if (newValue == null || newValue.isEmpty())
                {
                    return true;
                }

                String lowerCaseFilter = newValue.toLowerCase();
                // On each keystroke the product is looked up for each row. A row stays if its
                // short name or its name contains the text, ignoring case; for example, "ea" keeps
                // a product named "Tea". Rows where neither name matches are hidden.
                Product product = Product.getByID(detail.getProductID(), controller);

                if (product.getShortName() != null && product.getShortName().toLowerCase().contains(lowerCaseFilter))
                {
                    return true;
                } else if (product.getName() != null && product.getName().toLowerCase().contains(lowerCaseFilter))
                {
                    return true;
                }
                return false;
            });
        });

        SortedList<DocumentDetails> sortedData = new SortedList<>(filteredData);
        // Binding the SortedList to the table's comparator lets column-header sorting reorder the
        // filtered view, since the table cannot sort the FilteredList itself.
        sortedData.comparatorProperty().bind(tableDocument.comparatorProperty());
        tableDocument.setItems(sortedData);
    }
}
