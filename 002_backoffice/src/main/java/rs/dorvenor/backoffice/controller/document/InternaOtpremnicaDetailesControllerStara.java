/*
 * Drives a JavaFX dialog that creates or edits a document of type "IO" together with its product
 * rows. setParameter must run after FXML injection and initialize(): it takes the screens
 * controller and the optional document from the map, fills the departments and INTERN_BUYER
 * persons, then either presets defaults or copies the header and rows of the existing document.
 * Typing in the filter field builds a suggestion list; picking an item adds it to the table, and
 * quantity and price are then keyed in. actionSave deletes removed rows, inserts or updates the
 * header, then inserts or updates every row. Shared state includes otpremnica (null means new),
 * deletedItems, the current suggestion list and the last picked row.
 */
package rs.dorvenor.backoffice.controller.document;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.controller.trgovina.Barcode;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.DocumentStatus;
import rs.dorvenor.master.dal.document.DocumentType;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategory;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.gui.AutoCompleteComboBoxListener;
import rs.dorvenor.master.gui.DoubleTableCellFactory;

import tornadofx.control.DateTimePicker;

public class InternaOtpremnicaDetailesControllerStara implements DialogController {

    /**
     * Source of the connection, settings, user, alerts and dialogs; every database call here
     * depends on setParameter having set it.
     */
    private ScreensController controller;
    /**
     * Null while the document is new; actionSave then creates and inserts one and keeps it here.
     */
    private Document otpremnica;
    /**
     * Read by the caller after the dialog closes: cancel from actionClose, OK from actionSave,
     * otherwise the int default 0.
     */
    private int modalResult;

    /**
     * Rows taken out of the table that belonged to a saved document; actionSave deletes the ones
     * whose details ID is not -1.
     */
    private ArrayList<DocumentDetails> deletedItems = new ArrayList<>();
    /**
     * Suggestion list rebuilt on each filter change; it stays null until the first change, which
     * the down-arrow handler checks.
     */
    private ListView<DocumentDetails> list;
    /**
     * Row most recently picked from the suggestions by Enter or double-click.
     */
    DocumentDetails psd;

    @FXML
    private BorderPane rootPane;
    @FXML
    private DateTimePicker dtpDate;
    @FXML
    private Button btnRemove;
    @FXML
    private TableView<DocumentDetails> table;
    @FXML
    private TableColumn<DocumentDetails, String> tcCode;
    @FXML
    private TableColumn<DocumentDetails, String> tcName;
    @FXML
    private TableColumn<DocumentDetails, String> tcBarCode;
    @FXML
    private TableColumn<Object, Double> tcQuantity;
    @FXML
    private TableColumn<Object, Double> tcPrice;
    @FXML
    private GridPane gpContainer;
    @FXML
    private TextField tfNumber;
    @FXML
    private TextField tfFilter;
    @FXML
    private TextField tfPrice;
    @FXML
    private TextField tfNapomena;
    @FXML
    private TextField tfQuantity;
    @FXML
    private ComboBox<Department> cbDepartment;
    @FXML
    private ComboBox<Person> cbPerson;

    public InternaOtpremnicaDetailesControllerStara() {
        super();
    }

    /**
     * Reads "controller" and "otpremnica" from the map, restyles the root for some program kinds,
     * loads data, then wires the filter, quantity and price keyboard flow.
     */
    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        controller = (ScreensController) parameter.get("controller");

        // Program kinds 4, 0 and 6 replace the stylesheets; any other value keeps the ones set in
        // the FXML.
        if(controller.getVrstaPrograma()==4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma()==6){
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        // loadData branches on otpremnica, so it has to be assigned first.
        otpremnica = (Document) parameter.get("otpremnica");
        loadData();

        // Each text change places a fresh list in cell 0,0 of gpContainer; populateFilterList
        // clears the grid before building it, so only the newest list remains.
        tfFilter.textProperty().addListener((observable, oldValue, newValue) -> {
            if (gpContainer.getChildren().size() > 1) {
                gpContainer.getChildren().remove(1);
            }
            gpContainer.add(populateFilterList(newValue), 0, 0);

        });

        tfFilter.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                // Down arrow moves focus into the suggestions and selects the first item; nothing
                // happens before the first list exists or when it is empty.
                if ((event.getCode() == KeyCode.DOWN) & (list != null)) {
                    if (!list.getItems().isEmpty()) {
                        list.requestFocus();
                        list.getSelectionModel().select(0);
                    }
                }
            }
        });

        tfFilter.requestFocus();
        // Enter goes on to the price field only while a table row is selected; Tab always does.
        tfQuantity.setOnKeyPressed(keyEvent -> {
            switch (keyEvent.getCode()) {
                case ENTER:
                    if (table.getSelectionModel().getSelectedItem() != null) {
                        tfPrice.requestFocus();
                        keyEvent.consume();
                    }
                    break;
                case UP:
                    // Up and Down parse the text as a double, so the field must hold a number; for
                    // example "2" becomes "3.0" after Up.
                    tfQuantity.setText(String.valueOf(Double.parseDouble(tfQuantity.getText()) + 1));
                    break;
                case DOWN:
                    tfQuantity.setText(String.valueOf(Double.parseDouble(tfQuantity.getText()) - 1));
                    break;
                case TAB:
                    tfPrice.requestFocus();
                    keyEvent.consume();
                    break;
                default:
                    break;
            }
        });

        // Enter commits the entered quantity and price to the selected row, then resets the entry
        // fields and returns to the filter for the next product; without a selected row it does
        // nothing.
        tfPrice.setOnKeyPressed(keyEvent -> {
            switch (keyEvent.getCode()) {
                case ENTER:
                    if (table.getSelectionModel().getSelectedItem() != null) {

                        editPrice(tfPrice.getText());
                        tfQuantity.setText("");
                        tfPrice.setText("");
                        tfFilter.setText("");
                        tfFilter.requestFocus();
                        // Also drops the move to the next row that editPrice made.
                        table.getSelectionModel().clearSelection();
                        keyEvent.consume();

                    }
                    break;
            }
        });

    }

    /**
     * Departments load first because a new document's number depends on the selected department.
     */
    private void loadData() {
        cbPerson.getItems().clear();
        loadDepartment();
        cbPerson.setItems(Person.getListByCategory(PersonCategory.INTERN_BUYER, true, controller.getSettings().getConnection()));
        // The person list is a new item list, so the auto-complete listener is attached again.
        new AutoCompleteComboBoxListener(cbPerson);
        // New document: today's date, the next free number and an empty note. Existing document:
        // person, department, rows, date, number and note come from it.
        if (otpremnica == null) {
            dtpDate.setValue(LocalDate.now());
            // The number is computed from the IO type ID, the department that loadDepartment
            // selected (null when there are none) and today's date.
            tfNumber.setText(String.valueOf(Document.getNextNumber(DocumentType.getByCode("IO", controller.getSettings().getConnection()).getDocumentTypeID(), cbDepartment.getSelectionModel().getSelectedItem(), controller, dtpDate.getValue())));
            tfNapomena.setText("");
        } else {
            Person dobavlac = Person.getById(otpremnica.getPersonID(), controller);
            setDobavljac(dobavlac);
            // Matched by ID; when nothing matches, the first department selected by loadDepartment
            // stays selected.
            for (Department d : cbDepartment.getItems()) {
                if (d.getDepartmentID() == otpremnica.getDepartmentID()) {
                    cbDepartment.getSelectionModel().select(d);
                    break;
                }
            }
            loadTable();
            dtpDate.setValue(Settings.fromDate(otpremnica.getDate()));
            tfNumber.setText(String.valueOf(otpremnica.getNumber()));
            tfNapomena.setText(otpremnica.getNote());
        }
    }

    @Override
    public HashMap<String, Object> getParameter() {
        // Nothing is handed back; callers read only the modal result.
        return null;
    }

    @Override
    public int getModalResult() {
        return this.modalResult;
    }

    @Override
    public void setModalResult(int modalResult) {
        this.modalResult = modalResult;
    }

    /**
     * Called by FXMLLoader after injection and before setParameter, so controller is still null
     * here; the barcode column reads it only when cells are filled later.
     */
    public void initialize() {
        // Both numeric columns share this one cell factory instance.
        DoubleTableCellFactory cellFactory = new DoubleTableCellFactory(2, true);
        tcCode.setCellValueFactory(new PropertyValueFactory<>("ProductCode"));
        tcName.setCellValueFactory(new PropertyValueFactory<>("ProductName"));
        // Each barcode cell looks up a barcode object by product ID through the connection and
        // binds its "BarCode" property; a NoSuchMethodException from the builder returns null,
        // which leaves the cell empty.
        tcBarCode.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DocumentDetails, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<DocumentDetails, String> param) {
                try {
                    return JavaBeanStringPropertyBuilder.create().bean(Barcode.getBarCodeObject(param.getValue().getProductID(), controller.getSettings().getConnection())).name("BarCode").build();
                } catch (NoSuchMethodException e) {
                    return null;
                }
            }
        });
        tcQuantity.setCellValueFactory(new PropertyValueFactory<>("Quantity"));
        tcQuantity.setCellFactory(cellFactory);
        // The edited value is written straight into the row object at the edited row index.
        tcQuantity.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Object, Double>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<Object, Double> t) {
                ((DocumentDetails) t.getTableView().getItems().get(t.getTablePosition().getRow())).setQuantity(t.getNewValue());
            }
        });
        tcPrice.setCellValueFactory(new PropertyValueFactory<>("Price"));
        tcPrice.setCellFactory(cellFactory);
        // Price and price with discount always receive the same value, as on every price path in
        // this dialog.
        tcPrice.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Object, Double>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<Object, Double> t) {
                ((DocumentDetails) t.getTableView().getItems().get(t.getTablePosition().getRow())).setPrice(t.getNewValue());
                ((DocumentDetails) t.getTableView().getItems().get(t.getTablePosition().getRow())).setPriceWithDiscount(t.getNewValue());
            }
        });

    }

    @FXML
    public void actionClose(ActionEvent event) {
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @FXML
    public void actionSave(ActionEvent event) {

        // Without a person nothing is saved, as in the newer dialog.
        if (cbPerson.getSelectionModel().getSelectedIndex() == -1) {
            controller.alert("Obavestenje", "Morate odabrati komitenta", rootPane.getScene().getWindow());
            return;
        }

        // Rows that were never stored (ID -1) have nothing to delete and are skipped.
        for (int i = 0; i < deletedItems.size(); i++) {
            if (deletedItems.get(i).getDocumentDetailsID() != -1) {
                deletedItems.get(i).delete(controller.getSettings().getConnection());
            }
        }

        // Sum of quantity times price, e.g. 2 × 150 + 1 × 50 = 350; it is stored both as the sum
        // and as the sum with discount.
        double sum = 0;
        for (DocumentDetails documentDetails : table.getItems()) {
            sum += documentDetails.getQuantity() * documentDetails.getPrice();
        }
        // Stays 0 when an existing document is updated; only the insert branch replaces it with
        // the new ID.
        long otpremnicaID = 0;
        if (otpremnica != null) {
            // An SQLException from the update is only printed; the rows are still saved and the
            // dialog closes with OK.
            try {
                otpremnica.setDepartmentID(cbDepartment.getSelectionModel().getSelectedItem().getDepartmentID());
                otpremnica.setDate(Settings.DatefromLocalDateTime(dtpDate.getDateTimeValue()));
                otpremnica.setDeliveryDate(Settings.DatefromLocalDateTime(dtpDate.getDateTimeValue()));
                otpremnica.setNote(tfNapomena.getText().trim());
                otpremnica.setSum(sum);
                otpremnica.setSumWithDiscount(sum);
                otpremnica.setSysUserEditID(controller.getUser().getUserID());
                // Integer.parseInt throws NumberFormatException on a non-numeric number, and this
                // catch does not cover it.
                otpremnica.setNumber(Integer.parseInt(tfNumber.getText().trim()));

                // The person is read by selected index; actionSave has checked that one is chosen.
                otpremnica.setPersonID(cbPerson.getItems().get(cbPerson.getSelectionModel().getSelectedIndex()).getPersonID());

                otpremnica.update(controller);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            otpremnica = new Document();
            otpremnica.setDocumentTypeID(DocumentType.getByCode("IO", controller.getSettings().getConnection()).getDocumentTypeID());
            // A new document gets the status looked up by the name "Overen".
            otpremnica.setDocumentStatusID(DocumentStatus.getStatusByName(controller, "Overen").getDocumentStatusID());
            otpremnica.setDepartmentID(cbDepartment.getSelectionModel().getSelectedItem().getDepartmentID());
            otpremnica.setDate(Settings.DatefromLocalDateTime(dtpDate.getDateTimeValue()));
            otpremnica.setDeliveryDate(Settings.DatefromLocalDateTime(dtpDate.getDateTimeValue()));
            otpremnica.setNote(tfNapomena.getText().trim());
            otpremnica.setSum(sum);
            otpremnica.setSumWithDiscount(sum);
            otpremnica.setNumber(Integer.parseInt(tfNumber.getText().trim()));

            otpremnica.setSysUserAddID(controller.getUser().getUserID());

            // The year comes from the system clock, not from the picked date: a document dated 31
            // December and saved on 2 January gets the later year.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            otpremnica.setYear(cal.get(Calendar.YEAR));

            otpremnica.setPersonID(cbPerson.getItems().get(cbPerson.getSelectionModel().getSelectedIndex()).getPersonID());

            // insert returns the new document's ID, which the new rows below receive.
            otpremnicaID = otpremnica.insert(controller);


        }
        // Rows with a details ID are updated; the others are inserted with the product's unit and
        // VAT looked up by product ID.
        for (DocumentDetails documentDetails : table.getItems()) {
            if (documentDetails.getDocumentDetailsID() != -1) {
                documentDetails.setSysUserEditID(controller.getUser().getUserID());
                documentDetails.update(controller);
            } else {
                // Rows picked with Enter while editing already carry the document's ID; a row
                // still at -1 gets otpremnicaID.
                if (documentDetails.getDocumentID() == -1)
                    documentDetails.setDocumentID(otpremnicaID);
                documentDetails.setSysUserAddID(controller.getUser().getUserID());
                documentDetails.setUnitID(Product.getByID(documentDetails.getProductID(), controller).getUnitID());
                documentDetails.setVatID(Product.getByID(documentDetails.getProductID(), controller).getVatID());
                documentDetails.insert(controller.getSettings().getConnection());
            }
        }
        // OK is set only after all the writes above have run.
        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @FXML
    public void actionRemove(ActionEvent event) {
        // Only rows whose document ID is above 0 are queued for deletion; rows not yet linked are
        // simply dropped from the table.
        if (table.getSelectionModel().getSelectedItem() != null) {
            if (table.getSelectionModel().getSelectedItem().getDocumentID() > 0) {
                deletedItems.add(table.getSelectionModel().getSelectedItem());
            }
            table.getItems().remove(table.getSelectionModel().getSelectedItem());
        }
    }

    @FXML
    public void addPerson(ActionEvent event) {
        // Opens the add-person dialog with the INTERN_BUYER category and the window of the clicked
        // control as the owner.
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("controller", controller);
        hm.put("personCategory", PersonCategory.INTERN_BUYER);
        String title = "Kreiranje novog internog dobavljača";
        controller.showModalDialog(title, ScreensController.DIALOG_ADD_PERSON, hm, (Stage) ((Node) event.getSource()).getScene().getWindow());
        // Only the person list is reloaded so a newly added person shows up in the list. The
        // current person selection and the rest of the form are kept.
        Person selected = cbPerson.getSelectionModel().getSelectedItem();
        cbPerson.setItems(Person.getListByCategory(PersonCategory.INTERN_BUYER, true, controller.getSettings().getConnection()));
        new AutoCompleteComboBoxListener(cbPerson);
        // The reloaded list holds new objects, so the previous person is found again by ID rather
        // than by reference.
        if (selected != null) {
            for (Person p : cbPerson.getItems()) {
                if (p.getPersonID() == selected.getPersonID()) {
                    cbPerson.getSelectionModel().select(p);
                    break;
                }
            }
        }
    }

    /**
     * Queries rows matching the filter for this document, removes products already in the table,
     * and shows the grid only when suggestions remain; it returns the list even when it is empty.
     */
    private ListView<DocumentDetails> populateFilterList(String filterText) {
        // Clearing here is what lets the caller's add leave exactly one list in the grid.
        gpContainer.getChildren().clear();

        list = new ListView<>();

        ObservableList<DocumentDetails> listFromDb = DocumentDetails.getFilteredListInternaOtpremnica(filterText, otpremnica, controller);
        //remove products already in the table
        if (!table.getItems().isEmpty()) {
            // Any suggestion whose product code equals that of a table row is removed, so a
            // product can be added once.
            for (DocumentDetails ddTable : table.getItems()) {
                Iterator<DocumentDetails> iter = listFromDb.listIterator();
                while (iter.hasNext()) {
                    DocumentDetails detail = iter.next();
                    if (ddTable.getProductCode().equals(detail.getProductCode())) {
                        iter.remove();
                    }
                }

            }
        }
        // With no suggestions the grid is hidden and the empty list is still returned, which the
        // down-arrow handler then ignores.
        if (listFromDb.isEmpty()) {
            gpContainer.setVisible(false);
            return list;
        }
        list.getItems().addAll(listFromDb);
        gpContainer.setVisible(true);
        list.setOnKeyPressed(new EventHandler<KeyEvent>() {
            // Captured once when the handler is created; it is this list's selection model for its
            // whole life.
            MultipleSelectionModel<DocumentDetails> selected = list.getSelectionModel();

            public void handle(KeyEvent event) {
                if (event.getCode() == KeyCode.ENTER) {
                    // A department whose ID is -1 blocks picking: the user is alerted, the filter
                    // cleared and the suggestions hidden.
                    if (cbDepartment.getSelectionModel().getSelectedItem().getDepartmentID() == -1) {
                        controller.alert("Obavestenje", "Morate odabrati odeljenje", rootPane.getScene().getWindow());
                        tfFilter.setText("");
                        gpContainer.setVisible(false);
                        return;
                    } else {
                        // The pick is linked to the open document if there is one, its price
                        // prefilled, and it is added if absent, then selected and focused so the
                        // Enter in the quantity and price fields acts on it.
                        psd = list.getSelectionModel().getSelectedItem();
                        if (otpremnica != null) {
                            psd.setDocumentID(otpremnica.getDocumentID());
                        }
                        tfPrice.setText(String.valueOf(psd.getPrice()));
                        if (!table.getItems().contains(psd)) {
                            table.getItems().add(psd);
                        }

                        table.getSelectionModel().select(psd);
                        int index = table.getItems().indexOf(psd);
                        table.getFocusModel().focus(index);
                        listFromDb.remove(psd);
                        tfQuantity.requestFocus();
                        gpContainer.setVisible(false);
                        // Clearing the filter fires the text listener, which rebuilds the
                        // suggestions for the empty text.
                        tfFilter.setText("");
                    }
                }
                // Up on the first item hands focus back to the filter field.
                if ((event.getCode() == KeyCode.UP & (selected.getSelectedIndex() == 0))) {
                    tfFilter.requestFocus();
                }
            }
        });
        list.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // A double-click picks like Enter but does not set the document ID, and it writes
                // the prefilled price back to the row's price and price with discount.
                if (event.getClickCount() == 2) {
                    if (cbDepartment.getSelectionModel().getSelectedItem().getDepartmentID() == -1) {
                        controller.alert("Obavestenje", "Morate odabrati odeljenje", rootPane.getScene().getWindow());
                        tfFilter.setText("");
                        gpContainer.setVisible(false);
                    } else {
                        psd = list.getSelectionModel().getSelectedItem();
                        tfPrice.setText(String.valueOf(psd.getPrice()));
                        psd.setPrice(Double.parseDouble(tfPrice.getText().trim()));
                        psd.setPriceWithDiscount(psd.getPrice());

                        if (!table.getItems().contains(psd)) {
                            table.getItems().add(psd);
                        }
                        table.getSelectionModel().select(psd);
                        int index = table.getItems().indexOf(psd);
                        table.getFocusModel().focus(index);
                        tfQuantity.requestFocus();
                        gpContainer.setVisible(false);
                        tfFilter.setText("");
                    }
                }
            }
        });
        return list;
    }

    /**
     * Parses the quantity field and the given price into the selected row, with the price also
     * used as the price with discount, then selects the next row. For "3" and "120.5" the row gets
     * 3.0 and 120.5; if either parse fails, quantity and both prices are set to 0.
     */
    private void editPrice(String number) {
        try {
            table.getSelectionModel().getSelectedItem().setQuantity(Double.parseDouble(tfQuantity.getText().trim()));
            table.getSelectionModel().getSelectedItem().setPrice(Double.parseDouble(number));
            table.getSelectionModel().getSelectedItem().setPriceWithDiscount(Double.parseDouble(number));
            table.getSelectionModel().select(table.getSelectionModel().getSelectedIndex() + 1);
        } catch (NumberFormatException e) {
            table.getSelectionModel().getSelectedItem().setQuantity(0);
            table.getSelectionModel().getSelectedItem().setPrice(0);
            table.getSelectionModel().getSelectedItem().setPriceWithDiscount(0);
        }
        // Redraws the table so the changed quantity and prices show.
        table.refresh();
    }

    /**
     * Replaces the table's items with the stored rows of the open document, found by its ID.
     */
    private void loadTable() {
        table.getItems().clear();
        table.setItems(DocumentDetails.getObeservableList(otpremnica.getDocumentID(), controller.getSettings().getConnection()));
    }

    /**
     * Fills the combo with the departments for controller.getObject() and selects the first, so a
     * department is selected whenever any exist.
     */
    private void loadDepartment() {
        cbDepartment.getItems().clear();
        for (Department d : Department.getList(controller.getObject(), controller.getSettings().getConnection())) {
            cbDepartment.getItems().add(d);
        }
        if (!cbDepartment.getItems().isEmpty()) {
            cbDepartment.getSelectionModel().select(0);
        }
    }

    /**
     * Selects the person whose ID equals the document's person ID; the argument is only checked
     * for null.
     */
    private void setDobavljac(Person dobavlac) {
        if (dobavlac != null) {
            for (Person p : cbPerson.getItems()) {
                if (p.getPersonID() == otpremnica.getPersonID()) {
                    cbPerson.getSelectionModel().select(p);
                    break;
                }
            }
        }
    }


}
