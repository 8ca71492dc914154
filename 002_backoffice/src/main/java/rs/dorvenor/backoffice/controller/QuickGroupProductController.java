/*
 * Manages quick groups and the products filed under them. tableGroup lists the groups with their
 * product counts. Selecting a group loads its products into tableProducts, where each product
 * entry is itself a QuickGroup whose parent id is that group's id. A product is picked in a
 * selection dialog by getProductAction, kept in selectedProduct, and attached to the selected
 * group by addQuckGroupProductAction. The group table is filled by setParameter, not init. Every
 * add or delete reloads the affected tables through fillTableGroup and fillProductTableGroup,
 * which query QuickGroup through the controller.
 */
package rs.dorvenor.backoffice.controller;

import java.sql.SQLException;
import java.util.HashMap;

import javafx.beans.value.ObservableValue;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.dal.product.QuickGroup;

public class QuickGroupProductController implements ControlledScreen {

    private ScreensController controller;

    /**
     * Starts as an empty QuickGroup rather than null, so the selection listener can read its count
     * before any group has been chosen.
     */
    private QuickGroup selectedQuickGroup = new QuickGroup();

    /**
     * The product from the last OK result of the selection dialog. It is not cleared after an add,
     * so the same product can be added to another group.
     */
    private Product selectedProduct;

    @FXML
    private BorderPane rootPane;

    @FXML
    private TableView<QuickGroup> tableGroup;
    /**
     * Each row is a QuickGroup product entry that belongs to the group selected in tableGroup.
     */
    @FXML
    private TableView<QuickGroup> tableProducts;

    @FXML
    private TableColumn<QuickGroup, String> columnName;
    @FXML
    private TableColumn<QuickGroup, String> columnProductName;
    @FXML
    private TableColumn<QuickGroup, Integer> columnProductsNumber;

    @FXML
    private TextField tfQuickGroupName;
    @FXML
    private TextField tfQuickGroupProductName;

    public void initialize() {
        tableGroup.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<QuickGroup>() {
            @Override
            public void changed(ObservableValue<? extends QuickGroup> observable, QuickGroup before, QuickGroup after) {
                if (tableGroup.getSelectionModel().getSelectedItem() != null) {
                    // When the selection is cleared, the previously selected group stays in
                    // selectedQuickGroup.
                    selectedQuickGroup = tableGroup.getSelectionModel().getSelectedItem();
                }

                // The product table is queried only when the group's product count is above zero.
                // Example: a count of 0 empties tableProducts without querying.
                if (selectedQuickGroup.getBrojArtikalaGrupe() > 0) {
                    fillProductTableGroup();
                } else {
                    tableProducts.getItems().clear();
                }
            }
        });
    }

    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    @Override
    public void init() {
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0
                || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();

            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/dialogTrgovina.css");

            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");

            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/treeviewTrgovina.css");

            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");

            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tabpaneTrgovina.css");

        }
        // Sets the product count to 0 on whatever group selectedQuickGroup holds.
        selectedQuickGroup.setBrojArtikalaGrupe(0);
    }

    @Override
    public void setParameter(Object parameter) {
        // The group table is loaded here, so it stays empty until the screen receives a parameter.
        fillTableGroup();
    }

    @Override
    public Object getParameter() {
        return null;
    }

    @FXML
    private void addQuckGroupAction() {
        // A blank or whitespace-only name is refused with an alert. Otherwise the name is stored
        // trimmed, and the field is emptied after the insert.
        if (!tfQuickGroupName.getText().trim().equals("")) {
            QuickGroup quickGroup = new QuickGroup();
            quickGroup.setName(tfQuickGroupName.getText().trim());
            quickGroup.insert(controller);
            tfQuickGroupName.setText("");
            fillTableGroup();
        } else {
            controller.alert("Obavestenje", "Ime grupe ne moze biti prazno", rootPane.getScene().getWindow());
        }
    }

    @FXML
    private void addQuckGroupProductAction() {
        // An entry needs both a selected group, which becomes its parent id, and a chosen product.
        if (tableGroup.getSelectionModel().getSelectedItem() != null) {
            if (selectedProduct == null) {
                controller.alert("Obavestenje", "Morate odabrati artikal", rootPane.getScene().getWindow());
                return;
            }
            QuickGroup quickGroup = new QuickGroup();

            // getProductAction fills the text field with the product's short name, but the user
            // may edit it. The stored name is uppercased and trimmed.
            quickGroup.setName(tfQuickGroupProductName.getText().toUpperCase().trim());
            // selectedProduct is set only by getProductAction; adding before a product has been
            // picked is refused above.
            quickGroup.setProductId(selectedProduct.getProductID());
            quickGroup.setParentId(tableGroup.getSelectionModel().getSelectedItem().getQuickGroupId());

            try {
                quickGroup.insertProduct(controller);
            } catch (SQLException e) {
                // Any SQLException from insertProduct is reported with the same "already in this
                // group" alert. The field is still cleared and the tables reloaded.
                controller.alert("Obavestenje", "Ovaj artikal vec postoji u ovoj grupi artikala", rootPane.getScene().getWindow());
            }

            tfQuickGroupProductName.setText("");
            // fillProductTableGroup reads selectedQuickGroup, which the listener set to this same
            // selected group. fillTableGroup then refreshes the product counts.
            fillProductTableGroup();
            fillTableGroup();

        } else {
            controller.alert("Obavestenje", "Morate odabrati grupu kojoj zelite da dodate artikal", rootPane.getScene().getWindow());
        }

    }

    @FXML
    private void getProductAction() {

        HashMap<String, Object> hm = new HashMap<>();
        hm.put("controller", controller);
        // The dialog returns its choice through this same map under "product". Only an OK result
        // replaces selectedProduct and the field text.
        int mr = controller.showModalDialog("Izbor cenovnika", ScreensController.DIALOG_SELECT_PRODUCT, hm, rootPane.getScene().getWindow());

        if (mr == ScreensController.MODAL_RESULT_OK) {
            selectedProduct = (Product) hm.get("product");
            tfQuickGroupProductName.setText(selectedProduct.getShortName());
        }
    }

    @FXML
    private void deleteQuckGroupAction() {
        if (tableGroup.getSelectionModel().getSelectedItem() != null) {
            // A group that has products asks yes/no first. On yes, its products are deleted before
            // the group itself. A group with no products is deleted directly.
            if (tableGroup.getSelectionModel().getSelectedItem().getBrojArtikalaGrupe() > 0) {
                int result = controller.yesNoDialog("Obavestenje", "Ova grupa ima artikle, koji ce biti automatski obrisani. Da li ste sigurni da zelite da obrisete grupu?", rootPane.getScene().getWindow());

                if (result != ScreensController.MODAL_RESULT_YES) {
                    return;
                }
                tableGroup.getSelectionModel().getSelectedItem().deleteProducts(controller);
                tableGroup.getSelectionModel().getSelectedItem().delete(controller);
            } else {
                tableGroup.getSelectionModel().getSelectedItem().delete(controller);
            }
            // Only the group list is reloaded here.
            fillTableGroup();

        }
    }

    @FXML
    private void deleteQuckGroupProductAction() {
        if (tableProducts.getSelectionModel().getSelectedItem() != null) {
            // A product entry is a quickgroup row of its own, so it is deleted by its id.
            tableProducts.getSelectionModel().getSelectedItem().delete(controller);
            // The product list is reloaded first, then the group table so the counts reflect the
            // removed entry.
            fillProductTableGroup();
            fillTableGroup();
        }
    }

    /**
     * Reinstalls the cell value factories and replaces the group list with
     * QuickGroup.getTableList.
     */
    private void fillTableGroup() {

        columnName.setCellValueFactory(new PropertyValueFactory<QuickGroup, String>("name"));
        columnProductsNumber.setCellValueFactory(new PropertyValueFactory<QuickGroup, Integer>("brojArtikalaGrupe"));

        tableGroup.setItems(QuickGroup.getTableList(controller));

    }

    private void fillProductTableGroup() {

        columnProductName.setCellValueFactory(new PropertyValueFactory<QuickGroup, String>("name"));

        // Loads the entries whose parent is selectedQuickGroup's id.
        tableProducts.setItems(QuickGroup.getProductList(controller, selectedQuickGroup.getQuickGroupId()));

    }

}
