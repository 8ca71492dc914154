/*
 * Loads a product into a form, lets the user edit its data, barcodes and additional-field values,
 * and writes everything back in one database transaction. setParameter must run before any
 * handler, because it sets controller, product and the lists behind the combo boxes and tables.
 * The barcode and field handlers change only the in-memory lists barcodes, deletedBarcodes and
 * fields, and nothing reaches the database until save. save inserts or updates the product, adds a
 * department link for a new product, then writes barcodes, field values and price, commits, and
 * hands the product back to the caller under "product".
 */
package rs.dorvenor.backoffice.controller.products;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.controller.trgovina.Barcode;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.PriceList;
import rs.dorvenor.master.dal.PriceListDetailes;
import rs.dorvenor.master.dal.Unit;
import rs.dorvenor.master.dal.Vat;
import rs.dorvenor.master.dal.product.AditionalField;
import rs.dorvenor.master.dal.product.AditionalFieldDetailsProduct;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.dal.product.ProductCategory;
import rs.dorvenor.master.dal.product.ProductDepartment;
import rs.dorvenor.master.dal.product.ProductType;
import rs.dorvenor.master.tablemodels.AditionalFieldTableModel;

/**
 * Dialog that creates a product or edits the one passed under "selectedProduct" (absent or null:
 * a new product), for DIALOG_BACKOFFICE_ADD_PRODUCT and DIALOG_BACKOFFICE_ADD_PRODUCT_NEW. Its
 * barcodes are added and changed through BarcodeNewInsertController, the values of its additional
 * fields chosen through AditionalFieldsSelectController. A new product is offered in the session's
 * department; a price entered here goes into the object's active regular price list, except when the dialog is opened from a receipt
 * ("fromInvoice"), whose calculation sets the price. Closes with MODAL_RESULT_OK once saved.
 */
public class ProductNewDialogController implements DialogController {

    public static final String DIALOG_BARCODE = "rs/dorvenor/backoffice/fxml/BarcodeNewInsertController.fxml";
    public static final String DIALOG_ADITIONAL_FIELD_VALUE = "rs/dorvenor/backoffice/fxml/AditionalFieldsSelectController.fxml";

    private ScreensController controller;
    private HashMap<String, Object> parameters;
    /**
     * Stays MODAL_RESULT_CANCEL unless save completes, so closing the window any other way reports
     * a cancel to the caller.
     */
    private int modalResult = ScreensController.MODAL_RESULT_CANCEL;
    /**
     * Not null after setParameter: either a fresh Product for a new entry or the caller's object,
     * which save changes through its setters.
     */
    private Product product;
    /**
     * Barcodes shown in the table. Entries with BarCodeID 0 or less are not stored yet, so save
     * inserts them and updates the rest.
     */
    private ObservableList<Barcode> barcodes = FXCollections.observableArrayList();
    /**
     * Stored barcodes removed in this dialog. save deletes them before it writes the remaining
     * list.
     */
    private ArrayList<Barcode> deletedBarcodes = new ArrayList<>();
    /**
     * One row per additional field. A detail ID above 0 in a row means a value is chosen for the
     * product.
     */
    private ObservableList<AditionalFieldTableModel> fields = FXCollections.observableArrayList();

    @FXML
    private BorderPane rootPane;
    @FXML
    private Label lblTitle;
    @FXML
    private TextField tfCode, tfName, tfShortName, tfPrice;
    @FXML
    private ComboBox<Unit> cbUnit;
    @FXML
    private ComboBox<Vat> cbVat;
    @FXML
    private ComboBox<ProductCategory> cbCategory;
    @FXML
    private ComboBox<ProductType> cbType;
    @FXML
    private CheckBox cbActive, cbMeasurable, cbDiscountAllowed;
    @FXML
    private TableView<Barcode> tableBarcode;
    @FXML
    private TableColumn<Barcode, String> colBarcode;
    @FXML
    private TableColumn<Barcode, Boolean> colIsWeight;
    @FXML
    private TableView<AditionalFieldTableModel> tableFields;
    @FXML
    private TableColumn<AditionalFieldTableModel, String> colField, colFieldValue;

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        // The caller's map is kept and reused later to pass the saved product back.
        parameters = parameter;
        controller = (ScreensController) parameter.get("controller");
        product = (Product) parameter.get("selectedProduct");
        // The connection is read once here and serves every lookup below; this method writes
        // nothing.
        Connection connection = controller.getSettings().getConnection();
        // Program types 4, 0 and 6 replace the default styles with the trgovina stylesheet.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
        cbUnit.setItems(Unit.getList(connection));
        cbVat.setItems(Vat.getObeservableList(connection));
        cbCategory.setItems(ProductCategory.getObeservableList(connection));
        cbType.setItems(new ProductType().getObeservableList(true, connection));
        colBarcode.setCellValueFactory(new PropertyValueFactory<>("BarCode"));
        colIsWeight.setCellValueFactory(new PropertyValueFactory<>("IsWeight"));
        colField.setCellValueFactory(new PropertyValueFactory<>("aditionalFieldName"));
        colFieldValue.setCellValueFactory(new PropertyValueFactory<>("aditionalFieldDetailName"));
        tableBarcode.setItems(barcodes);
        tableFields.setItems(fields);
        // Boolean.TRUE.equals treats a missing or non-Boolean value as false. A disabled price
        // field also makes save skip both the price parse and the price-list write.
        if (Boolean.TRUE.equals(parameter.get("fromInvoice"))) {
            tfPrice.setDisable(true);
        }

        // Stays empty for a new product, so every field row below starts without a value.
        ObservableList<AditionalFieldDetailsProduct> saved = FXCollections.observableArrayList();
        if (product == null) {
            lblTitle.setText("Novi artikal");
            product = new Product();
            cbActive.setSelected(true);
            cbDiscountAllowed.setSelected(true);
            // selectFirst leaves a combo empty when its list is empty; save then keeps whatever
            // the Product already holds for that field.
            cbUnit.getSelectionModel().selectFirst();
            cbVat.getSelectionModel().selectFirst();
            cbCategory.getSelectionModel().selectFirst();
            cbType.getSelectionModel().selectFirst();
        } else {
            lblTitle.setText("Izmena artikla");
            tfCode.setText(product.getCode());
            tfName.setText(product.getName());
            tfShortName.setText(product.getShortName());
            tfPrice.setText(String.valueOf(product.getPrice()));
            cbActive.setSelected(product.isActive());
            cbMeasurable.setSelected(product.isMeasurable());
            cbDiscountAllowed.setSelected(product.isDiscountAllowed());
            // Matches by ID. When no item matches, the combo keeps no value and save leaves that
            // product field unchanged.
            cbUnit.getItems().stream().filter(u -> u.getUnitID() == product.getUnitID()).findFirst().ifPresent(cbUnit::setValue);
            cbVat.getItems().stream().filter(v -> v.getVatID() == product.getVatID()).findFirst().ifPresent(cbVat::setValue);
            cbCategory.getItems().stream().filter(c -> c.getProductCategoryID() == product.getProductCategoryID()).findFirst()
                    .ifPresent(cbCategory::setValue);
            cbType.getItems().stream().filter(t -> t.getProductTypeID() == product.getProductTypeID()).findFirst().ifPresent(cbType::setValue);
            // The first barcode, then the others (getBarCodes leaves the first out).
            Barcode first = Barcode.getBarCodeObject(product.getProductID(), connection);
            // Without a first barcode the other barcodes are not loaded either.
            if (first != null) {
                barcodes.add(first);
                barcodes.addAll(Barcode.getBarCodes(product, connection));
            }
            saved = AditionalFieldDetailsProduct.getListByProductID(product.getProductID(), connection);
        }
        // One row per additional field, with the product's value where it has one.
        for (AditionalField field : AditionalField.getList(connection)) {
            AditionalFieldTableModel row = new AditionalFieldTableModel();
            row.setAditionalFieldId(field.getAditionalFieldID());
            row.setAditionalFieldName(field.getName());
            row.setAditionalFieldDetailName("");
            // If several saved rows share one field, the last one in the list wins: values A then
            // B for the same field leave B in the row.
            for (AditionalFieldDetailsProduct afdp : saved) {
                if (afdp.getAditionalFieldID() == field.getAditionalFieldID()) {
                    row.setAditionalFieldDetailId(afdp.getAditionalFieldDetailsID());
                    row.setAditionalFieldDetailName(afdp.getAditionalFieldDetails().getName());
                }
            }
            fields.add(row);
        }
    }

    @Override
    public HashMap<String, Object> getParameter() {
        return parameters;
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
    private void barcodeAdd() {
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("controller", controller);
        // The barcode dialog gets the live list. On OK, the new Barcode it leaves under "barcode"
        // is appended here and stays unsaved until save.
        hm.put("bcList", barcodes);
        if (controller.showModalDialog("Novi bar kod", DIALOG_BARCODE, hm, rootPane.getScene().getWindow()) == ScreensController.MODAL_RESULT_OK) {
            barcodes.add((Barcode) hm.get("barcode"));
        }
    }

    @FXML
    private void barcodeEdit() {
        Barcode selected = tableBarcode.getSelectionModel().getSelectedItem();
        if (selected == null) {
            controller.alert("Obaveštenje", "Izaberite bar kod iz tabele", rootPane.getScene().getWindow());
            return;
        }
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("controller", controller);
        hm.put("bcList", barcodes);
        hm.put("selectedBarcode", selected);
        if (controller.showModalDialog("Izmena bar koda", DIALOG_BARCODE, hm, rootPane.getScene().getWindow()) == ScreensController.MODAL_RESULT_OK) {
            // The values are copied into the selected object instead of replacing it. That keeps
            // its BarCodeID, so save updates that row rather than inserting a new one, and refresh
            // redraws the row with the new values.
            Barcode edited = (Barcode) hm.get("barcode");
            selected.setBarCode(edited.getBarCode());
            selected.setIsWeight(edited.getIsWeight());
            tableBarcode.refresh();
        }
    }

    @FXML
    private void barcodeDelete() {
        Barcode selected = tableBarcode.getSelectionModel().getSelectedItem();
        if (selected != null) {
            // Only stored barcodes need a database delete; an unsaved one is simply dropped from
            // the list.
            if (selected.getBarCodeID() > 0) {
                deletedBarcodes.add(selected);
            }
            barcodes.remove(selected);
        }
    }

    @FXML
    private void fieldValue() {
        AditionalFieldTableModel selected = tableFields.getSelectionModel().getSelectedItem();
        if (selected == null) {
            controller.alert("Obaveštenje", "Izaberite dodatno polje iz tabele", rootPane.getScene().getWindow());
            return;
        }
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("controller", controller);
        hm.put("AditionalField", selected);
        hm.put("fields", fields);
        // No result is read back here. save writes whatever detail IDs the rows in fields hold at
        // that time.
        controller.showModalDialog("Vrednost dodatnog polja", DIALOG_ADITIONAL_FIELD_VALUE, hm, rootPane.getScene().getWindow());
    }

    @FXML
    private void save(ActionEvent event) {
        Connection connection = controller.getSettings().getConnection();
        // A blank name stops the save before anything is written.
        if (tfName.getText().trim().isEmpty()) {
            controller.alert("Obaveštenje", "Unesite naziv artikla", rootPane.getScene().getWindow());
            return;
        }
        double price = 0;
        try {
            for (Barcode b : barcodes) {
                // Only new barcodes are checked against the database, because stored ones already
                // own their code. If the check query throws, the error is printed and the save
                // goes on.
                if (b.getBarCodeID() <= 0 && Barcode.barcodeExsists(b.getBarCode(), "", connection)) {
                    controller.alert("Obaveštenje", "Bar kod " + b.getBarCode() + " već postoji u bazi", rootPane.getScene().getWindow());
                    return;
                }
            }
            // A comma is accepted as decimal separator, so "12,50" becomes 12.5. An empty or
            // disabled field leaves price at 0.
            if (!tfPrice.isDisabled() && !tfPrice.getText().trim().isEmpty()) {
                price = Double.parseDouble(tfPrice.getText().trim().replace(',', '.'));
            }
        } catch (NumberFormatException e) {
            controller.alert("Obaveštenje", "Nepravilan format cene", rootPane.getScene().getWindow());
            return;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        product.setCode(tfCode.getText().trim());
        product.setName(tfName.getText().trim());
        // An empty short name falls back to the name: name "Milk 1l" with no short name stores
        // "Milk 1l" in both.
        product.setShortName(tfShortName.getText().trim().isEmpty() ? tfName.getText().trim() : tfShortName.getText().trim());
        product.setActive(cbActive.isSelected());
        if (cbUnit.getValue() != null) {
            product.setUnitID(cbUnit.getValue().getUnitID());
        }
        if (cbVat.getValue() != null) {
            product.setVatID(cbVat.getValue().getVatID());
        }
        if (cbCategory.getValue() != null) {
            product.setProductCategoryID(cbCategory.getValue().getProductCategoryID());
        }
        if (cbType.getValue() != null) {
            product.setProductTypeID(cbType.getValue().getProductTypeID());
        }
        try {
            // With autocommit off, product, department link, barcodes, field values and price form
            // one transaction. Either the commit keeps them all or the rollback below undoes them
            // all.
            connection.setAutoCommit(false);
            // ID 0 means the product is not inserted yet. The department link, barcodes and field
            // values below all take the ID the product holds after this call.
            if (product.getProductID() == 0) {
                product.setMeasurable(cbMeasurable.isSelected());
                product.setDiscountAllowed(cbDiscountAllowed.isSelected());
                product.insert(controller.getUser(), connection);
                // Offered in the session's department, where the product lists look for it.
                Department department = controller.getPointOfSale() == null ? null
                        : Department.getByPOS(controller.getPointOfSale(), connection);
                if (department != null) {
                    ProductDepartment pd = new ProductDepartment();
                    pd.setProductID(product.getProductID());
                    pd.setDepartmentID(department.getDepartmentID());
                    pd.setActive(true);
                    pd.insert(connection);
                }
            } else {
                // For a stored product the two flags go to update as arguments instead of being
                // set on the object.
                product.update(controller.getUser(), cbMeasurable.isSelected(), cbDiscountAllowed.isSelected(), connection);
            }
            for (Barcode b : deletedBarcodes) {
                b.delete(connection);
            }
            for (Barcode b : barcodes) {
                // Removed barcodes are deleted first. Every barcode left in the list is then tied
                // to the product's ID, which for a new product exists only after the insert above.
                b.setProductID(product.getProductID());
                if (b.getBarCodeID() > 0) {
                    b.updateById(controller);
                } else {
                    b.insertNewBarCode(connection);
                }
            }
            // Existing links are read again inside the transaction. Each row with a value either
            // updates its field's stored link or inserts a new one; rows without a value are
            // skipped.
            ObservableList<AditionalFieldDetailsProduct> saved = AditionalFieldDetailsProduct.getListByProductID(product.getProductID(), connection);
            for (AditionalFieldTableModel row : fields) {
                if (row.getAditionalFieldDetailId() <= 0) {
                    continue;
                }
                AditionalFieldDetailsProduct afdp = saved.stream().filter(a -> a.getAditionalFieldID() == row.getAditionalFieldId()).findFirst()
                        .orElse(new AditionalFieldDetailsProduct());
                afdp.setProductID(product.getProductID());
                afdp.setAditionalFieldID(row.getAditionalFieldId());
                afdp.setAditionalFieldDetailsID(row.getAditionalFieldDetailId());
                if (afdp.getAditionalFieldDetailsProductID() > 0) {
                    afdp.update(connection);
                } else {
                    afdp.insert(connection);
                }
            }
            // A price-list row is written only when the typed price differs from the product's
            // current one, so typing 120 over a stored 120 writes nothing. Nothing is written
            // either when no price list is active now for the session's object.
            if (!tfPrice.isDisabled() && price != product.getPrice()) {
                PriceList priceList = PriceList.getActive(LocalDateTime.now(), controller.getObject().getObjectID(), connection);
                if (priceList != null) {
                    PriceListDetailes.insertProductPriceTrgovina(priceList, product.getProductID(), price, connection);
                }
            }
            // Reached only when every step above succeeded; any SQLException from those steps
            // jumps to the rollback instead.
            connection.commit();
        } catch (SQLException e) {
            e.printStackTrace();
            try {
                connection.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            // A new product may already have its ID from insert, but the rollback removed that
            // row. The ID therefore goes back to 0, so the next save inserts again instead of
            // updating a missing row.
            if (product.getProductID() > 0 && parameters.get("selectedProduct") == null) {
                product.setProductID(0);
            }
            controller.alert("Greška prilikom snimanja", e.getMessage(), rootPane.getScene().getWindow());
            return;
        } finally {
            try {
                // Autocommit is restored on every path, because the same settings connection is
                // used by the program's other screens.
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // The caller reads the saved product from its own map under "product".
        parameters.put("product", product);
        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @FXML
    private void cancel(ActionEvent event) {
        // Pending changes in the lists and the product are simply dropped, since only save writes
        // them.
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootPane.getScene().getWindow()).close();
    }
}
