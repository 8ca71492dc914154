/*
 * Drives a dialog that creates or edits a pair of linked documents, otpremnica and prijemnica,
 * which carry the same product lines. FXML runs initialize first to bind the table columns, and
 * then setParameter loads an existing otpremnica or starts two blank documents with id -1. It also
 * wires the keyboard flow: typing in the filter lists matching products, picking one adds it to
 * the table with its computed stock prefilled as the quantity, and ENTER in a quantity field
 * writes that value to the selected row. actionSave writes both headers, inserting and linking
 * them on the first save, and then applies the queued deletions, updates and inserts to both
 * documents' lines.
 */
package rs.dorvenor.backoffice.controller.document;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Year;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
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
import rs.dorvenor.master.dal.WarehouseCentral;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.DocumentRelationship;
import rs.dorvenor.master.dal.document.DocumentType;
import rs.dorvenor.master.dal.person.Address;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.gui.DoubleTableCellFactory;

import tornadofx.control.DateTimePicker;

public class InternaOtpremnicaDetailesWarehouseController implements DialogController {

    private ScreensController controller;
    /**
     * The document edited in the table. An id of -1 marks one not yet stored, and actionSave
     * branches on getDocumentID() > 0.
     */
    private Document otpremnica;//interna
    /**
     * The paired document. It stays null when an existing otpremnica is opened, until actionSave
     * loads it through DocumentRelationship.getChildID. When starting fresh it is created blank
     * with id -1.
     */
    private Document prijemnica;//interna
    /**
     * Set to MODAL_RESULT_OK by actionSave or MODAL_RESULT_CANCEL by actionClose, and read by the
     * caller after the window closes.
     */
    private int modalResult;
    /**
     * Stored lines removed from the table. They are deleted from the database only when actionSave
     * runs, so closing without saving keeps them.
     */
    private ArrayList<DocumentDetails> deletedItems = new ArrayList<>();
    /**
     * The most recent filter popup list. It is null until the first keystroke in tfFilter, which
     * the DOWN-key handler checks before moving focus.
     */
    private ListView<DocumentDetails> list;
    private ObservableList<Department> departmentList = FXCollections.observableArrayList();
    private ObservableList<WarehouseCentral> warehouseList = FXCollections.observableArrayList();
    /**
     * Line items of an existing otpremnica. loadTable hands this exact list to the table, so table
     * edits change it directly.
     */
    private ObservableList<DocumentDetails> otpremnicaList;
    /**
     * The product line picked most recently from the filter list. Both pick handlers assign it
     * before pricing it and adding it to the table.
     */
    DocumentDetails psd;

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        // controller must be assigned first, because every later step and the barcode cell factory
        // from initialize read it.
        controller = (ScreensController) parameter.get("controller");
        // When no "otpremnica" entry is passed, otpremnica is null and getDate() throws
        // NullPointerException. That lands in the catch below, which sets up a new pair.
        try {
            otpremnica = (Document) parameter.get("otpremnica");
            dtpDate.setValue(Settings.fromDate(otpremnica.getDate()));
            tfNapomena.setText(otpremnica.getNote());
            // Runs before loadWarehouseComboBox fills cbSkladiste, so the warehouse argument is
            // whatever that combo holds at this point.
            otpremnicaList = DocumentDetails.getFilteredListWarehouse("", otpremnica, cbSkladiste.getSelectionModel().getSelectedItem(), controller);
            loadTable();
        } catch (NullPointerException npe) {
            // New-document path: both documents get id -1, so actionSave takes its insert branch
            // and fills type, number, dates and ids itself.
            otpremnica = new Document();
            otpremnica.setDocumentID(new Long(-1));
            dtpDate.setValue(Settings.fromDate(new Date()));
            tfNapomena.setText("");
            prijemnica = new Document();
            prijemnica.setDocumentID(new Long(-1));
            dtpDate.setValue(Settings.fromDate(new Date()));
            tfNapomena.setText("");
        }

        // Every keystroke rebuilds the popup list. populateFilterList clears gpContainer itself,
        // so afterwards the grid holds only the newest list at cell 0,0.
        tfFilter.textProperty().addListener((observable, oldValue, newValue) -> {
            if (gpContainer.getChildren().size() > 1) {
                gpContainer.getChildren().remove(1);
            }
            gpContainer.add(populateFilterList(newValue), 0, 0);
        });

        loadWarehouseComboBox();
        loadPrijemniDepartmentComboBox();

        cbSkladiste.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<WarehouseCentral>() {

            @Override
            public void changed(ObservableValue<? extends WarehouseCentral> observable, WarehouseCentral oldValue, WarehouseCentral newValue) {
            }
        });

        tfFilter.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                // DOWN hands focus from the filter field to the first popup entry, but only when a
                // list exists and has at least one item.
                if ((event.getCode() == KeyCode.DOWN) & (list != null)) {
                    if (!list.getItems().isEmpty()) {
                        list.requestFocus();
                        list.getSelectionModel().select(0);
                    }
                }
            }
        });

        // Clears any removals left from a previous use of this controller, so only lines removed
        // in this session are deleted on save.
        deletedItems.clear();
        tfFilter.requestFocus();

        //quantity - pick from gpContainer
        tfQuantity.setOnKeyPressed(event -> {
            switch (event.getCode()) {
                case UP:

                    // Arrow keys step the amount by one. For example, text "3.0" becomes "4.0" on
                    // UP and "2.0" on DOWN. The text must parse as a double.
                    tfQuantity.setText(String.valueOf(Double.parseDouble(tfQuantity.getText()) + 1));
                    break;
                case DOWN:
                    tfQuantity.setText(String.valueOf(Double.parseDouble(tfQuantity.getText()) - 1));
                    break;
                case ENTER:

                    // ENTER applies the amount only while a table row is selected. Without a
                    // selection the key does nothing here.
                    if (table.getSelectionModel().getSelectedItem() != null) {

                        editQuantity(tfQuantity.getText());

                        tfQuantity.setText("");
                        tfFilter.setText("");
                        tfFilter.requestFocus();
                        // editQuantity has already moved the selection to the next row. Clearing
                        // it here means the next pick starts with no row selected, and focus
                        // returns to the filter for the next search.
                        table.getSelectionModel().clearSelection();
                        event.consume();
                    }

            }
        });

        //Tabela
        table.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if ((event.getCode() == KeyCode.ENTER) & (table.getSelectionModel().getSelectedItem() != null)) {

                    tfQuantity.setVisible(false);
                    tfQuantityForTable.setVisible(true);
                    tfQuantityForTable.requestFocus();
                }
            }
        });

        //Tabela
        tfQuantityForTable.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if ((event.getCode() == KeyCode.ENTER) & (table.getSelectionModel().getSelectedItem() != null)) {
                    editQuantity(tfQuantityForTable.getText());

                    tfQuantityForTable.setText("");
                }
                // UP or DOWN returns focus to the table so another row can be chosen.
                if (event.getCode() == KeyCode.UP || event.getCode() == KeyCode.DOWN) {
                    table.requestFocus();
                }
            }
        });

        // For program kinds 0, 4 and 6, the default stylesheets are replaced with the trgovina
        // set.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/dialogTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/treeviewTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tabpaneTrgovina.css");
        }
    }

    @Override
    public HashMap<String, Object> getParameter() {
        // The dialog returns no data map. The caller relies on getModalResult and on what
        // actionSave wrote to the database.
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
    private GridPane gpContainer;
    @FXML
    private TextField tfFilter;
    @FXML
    private TextField tfQuantityForTable;
    @FXML
    private TextField tfNapomena;
    @FXML
    private TextField tfQuantity;
    @FXML
    private ComboBox<Department> cbPrijemnoOdeljenje;
    @FXML
    private ComboBox<WarehouseCentral> cbSkladiste;

    /**
     * Called by FXML before setParameter. It only binds the columns; rows appear once loadTable or
     * a pick supplies items.
     */
    public void initialize() {

        DoubleTableCellFactory cellFactory = new DoubleTableCellFactory(2, true);

        tcCode.setCellValueFactory(new PropertyValueFactory<>("ProductCode"));
        tcName.setCellValueFactory(new PropertyValueFactory<>("ProductName"));
        // Each barcode cell queries Barcode.getBarCodeObject with the row's product id and wraps
        // its "BarCode" bean property. This reads controller, which setParameter sets before rows
        // are shown. A NoSuchMethodException leaves the cell empty.
        tcBarCode.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DocumentDetails, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<DocumentDetails, String> param) {
                try {
                    return JavaBeanStringPropertyBuilder.create().bean(Barcode.getBarCodeObject(param.getValue().getProductID(), controller.getSettings().getConnection())).name("BarCode").build();
                } catch (NoSuchMethodException ex) {
                    return null;
                }
            }
        });

        tcQuantity.setCellValueFactory(new PropertyValueFactory<>("Quantity"));
        tcQuantity.setCellFactory(cellFactory);
        // An edited quantity is written back into the DocumentDetails at the edited row index.
        // Nothing is persisted until actionSave.
        tcQuantity.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Object, Double>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<Object, Double> t) {
                ((DocumentDetails) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).setQuantity(t.getNewValue());
            }
        });
    }

    @FXML
    public void actionClose(ActionEvent event) {
        // Cancel only closes the window. Lines removed so far stay in the database, because
        // deletedItems is applied only by actionSave.
        this.modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    /**
     * Header work runs inside the SQLException guard, and an error there aborts with an alert
     * before any line changes. Line changes follow in three passes: deletions, table rows, then
     * prijemnica's rows from the database. The window closes with OK only after all passes finish.
     */
    @FXML
    public void actionSave(ActionEvent event) {

        double sum;
        try {

            // Edit branch: an already stored otpremnica keeps its number and type. Only the sum,
            // note and edit time change, and prijemnica is found through the stored relationship.
            if (otpremnica.getDocumentID() > 0) {
                sum = 0;
                // The sum is quantity times price over all rows. For example, 2 × 150 plus 1 × 40
                // gives 340, and the same value is written as the discounted sum.
                for (DocumentDetails dd : table.getItems()) {
                    sum += dd.getQuantity() * dd.getPrice();
                }

                otpremnica.setSum(sum);
                otpremnica.setSumWithDiscount(sum);
                otpremnica.setSysDTEdit(new Date());
                otpremnica.setNote(tfNapomena.getText());

                otpremnica.setSum(sum);
                otpremnica.setSumWithDiscount(sum);
                otpremnica.update(controller);

                // getChildID uses the link that the insert branch created, with otpremnica as
                // parent, to load the paired prijemnica so it gets the same note and sum.
                prijemnica = Document.getByID(DocumentRelationship.getChildID(otpremnica.getDocumentID(), controller), controller.getSettings().getConnection());
                prijemnica.setNote(tfNapomena.getText());
                prijemnica.setSum(sum);
                prijemnica.setSumWithDiscount(sum);
                prijemnica.update(controller);
            } else {

                // Insert branch: both headers are filled before anything is written. If either
                // validation fails, the method returns without inserting, and a later save starts
                // over.
                otpremnica.setDocumentTypeID(DocumentType.getByCode("IOW", controller.getSettings().getConnection()).getDocumentTypeID());
                otpremnica.setDocumentStatusID(1);
                otpremnica.setPointOfSaleID(controller.getPointOfSale().getPointOfSaleID());
                // The placeholder entry with id -1 that loadWarehouseComboBox adds at the top is
                // refused here, so a real central warehouse must be chosen.
                if (cbSkladiste.getSelectionModel().getSelectedItem().getWarehouseId() == -1) {
                    controller.alert("Obavestenje", "Morate odabrati centralni magacin", rootPane.getScene().getWindow());
                    return;
                }
                otpremnica.setWarehouseID(cbSkladiste.getSelectionModel().getSelectedItem().getWarehouseId());
                // The next number is fetched per document type and point of sale. Each of the two
                // types keeps its own sequence, so the two documents may get different numbers.
                otpremnica.setNumber(Document.getNextNumber(otpremnica.getDocumentTypeID(), otpremnica.getPointOfSaleID(), controller));
                sum = 0;
                for (DocumentDetails dd : table.getItems()) {
                    sum += dd.getQuantity() * dd.getPrice();

                }
                otpremnica.setSum(sum);
                otpremnica.setSumWithDiscount(sum);
                // Year and all three dates come from the clock at save time, not from dtpDate.
                otpremnica.setYear(Year.now().getValue());

                otpremnica.setDate(new Date());
                otpremnica.setDeliveryDate(new Date());
                otpremnica.setCurrencyDate(new Date());
                otpremnica.setNote(tfNapomena.getText());

                // Place is the city of the address of controller.getObject(). Both documents get
                // the same place and work day.
                otpremnica.setPlace(Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()).getCity());
                otpremnica.setWorkDayID(WorkDay.getFromDb(controller.getPointOfSale(), controller.getSettings().getConnection()).getWorkDayID());
                otpremnica.setSysDTCreated(new Date());
                otpremnica.setSysUserAddID(controller.getUser().getUserID());

                prijemnica.setDocumentTypeID(DocumentType.getByCode("IPW", controller.getSettings().getConnection()).getDocumentTypeID());
                prijemnica.setDocumentStatusID(1);
                prijemnica.setPointOfSaleID(controller.getPointOfSale().getPointOfSaleID());
                // The receiving department must be a real one. The placeholder with id -1 is
                // refused, just as the list pick handlers refuse it.
                if (cbPrijemnoOdeljenje.getSelectionModel().getSelectedItem().getDepartmentID() == -1) {
                    controller.alert("Obavestenje", "Morate odabrati odeljenje", rootPane.getScene().getWindow());
                    return;
                }
                prijemnica.setDepartmentID(cbPrijemnoOdeljenje.getSelectionModel().getSelectedItem().getDepartmentID());//cb odabrani objekat
                prijemnica.setNumber(Document.getNextNumber(prijemnica.getDocumentTypeID(), prijemnica.getPointOfSaleID(), controller));

                prijemnica.setSum(sum);
                prijemnica.setSumWithDiscount(sum);
                prijemnica.setYear(Year.now().getValue());

                prijemnica.setDate(new Date());
                prijemnica.setDeliveryDate(new Date());
                prijemnica.setCurrencyDate(new Date());
                prijemnica.setNote(tfNapomena.getText());

                prijemnica.setPlace(Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()).getCity());
                prijemnica.setWorkDayID(WorkDay.getFromDb(controller.getPointOfSale(), controller.getSettings().getConnection()).getWorkDayID());
                prijemnica.setSysDTCreated(new Date());
                prijemnica.setSysUserAddID(controller.getUser().getUserID());

                // The insert order matters, because both generated ids are needed for the
                // relationship row that follows.
                long otp = otpremnica.insert(controller);
                long pri = prijemnica.insert(controller);

                // The link is stored with otpremnica as parent and prijemnica as child. The edit
                // branch relies on this to find prijemnica again through getChildID.
                DocumentRelationship documentRelationship = new DocumentRelationship();
                documentRelationship.setDocumentParentID(otp);
                documentRelationship.setDocumentChildID(pri);
                documentRelationship.setActive(true);
                documentRelationship.setRelationshipTypeID(4);
                documentRelationship.setSysDTCreated(new Date());
                documentRelationship.setSysUserAddID(controller.getUser().getUserID());

                documentRelationship.insert(controller.getSettings().getConnection());
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            controller.alert("Obavestenje", "Greska pri snimanju dokumenta", rootPane.getScene().getWindow());
            return;
        }

        // Each removed line is deleted from otpremnica. prijemnica's lines are then read back from
        // the database and every one with the same product id is deleted too, which keeps both
        // documents' contents matched.
        for (int i = 0; i < deletedItems.size(); i++) {
            deletedItems.get(i).delete(controller.getSettings().getConnection());
            if (prijemnica != null) {
                for (DocumentDetails dd2 : DocumentDetails.getObeservableList(prijemnica.getDocumentID(), controller.getSettings().getConnection())) {
                    if (deletedItems.get(i).getProductID() == dd2.getProductID()) {
                        dd2.delete(controller.getSettings().getConnection());
                    }
                }
            }
        }

        // A positive document id means the row is already stored and is updated. Any other row was
        // added in this session and is inserted below.
        for (DocumentDetails dd : table.getItems()) {
            if (dd.getDocumentID() > 0) {
                dd.update(controller);

                if (prijemnica != null) {
                    // The quantity is mirrored into prijemnica's line for the same product. For
                    // example, changing 5 to 3 updates both documents to 3.
                    for (DocumentDetails dd2 : DocumentDetails.getObeservableList(prijemnica.getDocumentID(), controller.getSettings().getConnection())) {
                        if (dd.getProductID() == dd2.getProductID()) {
                            dd2.setQuantity(dd.getQuantity());
                            dd2.update(controller);
                        }
                    }
                }

            } else {
                // A new row is inserted twice with the same object: first with otpremnica's id,
                // then re-pointed to prijemnica's id. Afterwards it carries prijemnica's id.
                if (otpremnica != null) {
                    dd.setDocumentID(otpremnica.getDocumentID());
                    dd.setPriceWithDiscount(dd.getPrice());
                    dd.setPrice(dd.getPrice());
                    dd.setSysDTCreated(new Date());
                    dd.setSysUserAddID(otpremnica.getSysUserAddID());
                    dd.setUnitID(1);
                    dd.setVatID(1);
                    dd.insert(controller.getSettings().getConnection());
                }
                if (prijemnica != null) {
                    dd.setDocumentID(prijemnica.getDocumentID());
                    dd.setPriceWithDiscount(dd.getPrice());
                    dd.setPrice(dd.getPrice());
                    dd.setSysDTCreated(new Date());
                    dd.setSysUserAddID(prijemnica.getSysUserAddID());
                    dd.setUnitID(1);
                    dd.setVatID(1);
                    dd.insert(controller.getSettings().getConnection());
                }
            }
        }

        // prijemnica's lines are read back from the database and saved again. Lines with a
        // positive document id are updated, and any others are given otpremnica's id and inserted.
        if (prijemnica != null) {
            for (DocumentDetails dd2 : DocumentDetails.getObeservableList(prijemnica.getDocumentID(), controller.getSettings().getConnection())) {
                if (dd2.getDocumentID() > 0) {
                    dd2.update(controller);
                } else {

                    dd2.setDocumentID(otpremnica.getDocumentID());
                    dd2.setPriceWithDiscount(dd2.getPrice());
                    dd2.setPrice(dd2.getPrice());
                    dd2.setSysDTCreated(new Date());
                    dd2.setSysUserAddID(otpremnica.getSysUserAddID());
                    dd2.setUnitID(1);
                    dd2.setVatID(1);
                    dd2.insert(controller.getSettings().getConnection());
                }
            }
        }

        // OK is reported only after both documents and all their lines are written.
        this.modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    /**
     * Removes the selected row from the table. Only rows already in the database are queued for
     * deletion on save; rows added in this session are simply dropped.
     */
    @FXML
    public void actionRemove(ActionEvent event) {

        if (table.getSelectionModel().getSelectedItem() != null) {

            if (table.getSelectionModel().getSelectedItem().getDocumentID() > 0) {
                deletedItems.add(table.getSelectionModel().getSelectedItem());
            }
            table.getItems().remove(table.getSelectionModel().getSelectedItem());

        }
    }

    /**
     * Builds the popup list of products matching filterText for this otpremnica, leaving out
     * products already in the table. It attaches the handlers that add a picked product with its
     * stock as the default quantity and its price in the chosen receiving department.
     */
    private ListView<DocumentDetails> populateFilterList(String filterText) {

        // Emptying the grid here makes the caller's add the only child, so each rebuild fully
        // replaces the previous list.
        gpContainer.getChildren().clear();

        list = new ListView<>();

        ObservableList<DocumentDetails> listFromDb = DocumentDetails.getFilteredListInternaOtpremnica(filterText, otpremnica, controller);

        // Products are matched by product code. For example, if the table holds A1 and the
        // database returns A1 and B2, only B2 is offered, so a product cannot be added twice.
        if (!table.getItems().isEmpty()) {

            for (DocumentDetails ddTable : table.getItems()) {
                Iterator<DocumentDetails> iter = listFromDb.listIterator();

                while (iter.hasNext()) {

                    DocumentDetails dbItem = iter.next();
                    if (ddTable.getProductCode().equals(dbItem.getProductCode())) {
                        iter.remove();
                    }
                }
            }
        }

        // With nothing left to offer, the grid is hidden and an empty list is still returned,
        // because the text listener always adds whatever comes back.
        if (listFromDb.isEmpty()) {
            gpContainer.setVisible(false);
            return list;
        }
        list.getItems().addAll(listFromDb);

        gpContainer.setVisible(true);

        list.setOnKeyPressed(new EventHandler<KeyEvent>() {

            // The selection model is captured once when the handler is created. It belongs to this
            // list, so it stays valid as long as the list is shown.
            MultipleSelectionModel<DocumentDetails> selected = list.getSelectionModel();

            @Override
            public void handle(KeyEvent event) {

                if (event.getCode() == KeyCode.ENTER) {

                    // A receiving department is required before picking, because the price lookup
                    // below uses it. Without one, the filter and popup are cleared.
                    if (cbPrijemnoOdeljenje.getSelectionModel().getSelectedItem().getDepartmentID() == -1) {
                        controller.alert("Obavestenje", "Morate odabrati odeljenje", rootPane.getScene().getWindow());
                        tfFilter.setText("");
                        gpContainer.setVisible(false);
                        return;
                    }
                    psd = list.getSelectionModel().getSelectedItem();

                    // The stock window runs from the opening-balance date of the point of sale's
                    // department, taken relative to the product line's date, up to the end date
                    // for the current work day. The resulting stock prefills tfQuantity as the
                    // default amount.
                    WorkDay wd = WorkDay.getFromDb(controller.getPointOfSale(), controller.getSettings().getConnection());
                    double stock;
                    try {
                        stock = Product.getNewCurrentStock(
                                controller,
                                WorkDay.datumPocetnogStanja(
                                        Department.getByPOS(controller.getPointOfSale(), controller.getSettings().getConnection()).getDepartmentID(),
                                        Settings.DatefromLocalDateTime(psd.getDate()),
                                        controller.getSettings().getConnection()
                                ),
                                WorkDay.getDateToForDep(Settings.fromDate(new Timestamp(wd.getDate().getTime())),
                                        Department.getByPOS(controller.getPointOfSale(), controller.getSettings().getConnection()).getDepartmentID(),
                                        controller.getSettings().getConnection()),
                                (psd.getProductID()));
                        tfQuantity.setText(String.valueOf(stock));
                    } catch (SQLException ex) {
                        // If the stock query fails, the quantity field shows 0 instead of aborting
                        // the pick.
                        tfQuantity.setText(String.valueOf(0));
                    }

                    // The price is the current price in the chosen receiving department, and the
                    // discounted price is set equal to it, so the save sums use this value.
                    psd.setPrice(Product.getCurrentPrice(psd.getProductID(), cbPrijemnoOdeljenje.getSelectionModel().getSelectedItem().getDepartmentID(), false, controller.getSettings().getConnection()));
                    psd.setPriceWithDiscount(psd.getPrice());

                    // The contains check stops a product already in the table from being added
                    // again, even though the list normally excludes such products.
                    if (!table.getItems().contains(psd)) {
                        table.getItems().add(psd);
                    }
                    table.getSelectionModel().select(psd);

                    // Selecting and focusing the new row makes it the target that tfQuantity's
                    // ENTER handler passes to editQuantity.
                    int index = table.getItems().indexOf(psd);
                    table.getFocusModel().focus(index);

                    // The picked product is dropped from the backing list so it is not offered
                    // again before the list is rebuilt.
                    listFromDb.remove(psd);

                    // Only tfQuantity is shown for a fresh pick, so ENTER there follows the pick
                    // flow rather than the table-edit flow.
                    tfQuantityForTable.setVisible(false);
                    tfQuantity.setVisible(true);
                    tfQuantity.requestFocus();

                    gpContainer.setVisible(false);
                    tfFilter.setText("");

                }
                // UP on the first entry moves focus back to the filter field, mirroring DOWN from
                // the filter into the list.
                if ((event.getCode() == KeyCode.UP) & (selected.getSelectedIndex() == 0)) {
                    tfFilter.requestFocus();
                }
            }

        });

        // A double click repeats the ENTER pick steps: department check, stock prefill, pricing,
        // adding and selecting the row, then focus to tfQuantity.
        list.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (event.getClickCount() == 2) {

                    if (cbPrijemnoOdeljenje.getSelectionModel().getSelectedItem().getDepartmentID() == -1) {
                        controller.alert("Obavestenje", "Morate odabrati odeljenje", rootPane.getScene().getWindow());
                        tfFilter.setText("");
                        gpContainer.setVisible(false);
                        return;
                    }

                    psd = list.getSelectionModel().getSelectedItem();

                    WorkDay wd = WorkDay.getFromDb(controller.getPointOfSale(), controller.getSettings().getConnection());
                    double stock;
                    try {
                        stock = Product.getNewCurrentStock(
                                controller,
                                WorkDay.datumPocetnogStanja(
                                        Department.getByPOS(controller.getPointOfSale(), controller.getSettings().getConnection()).getDepartmentID(),
                                        Settings.DatefromLocalDateTime(psd.getDate()),
                                        controller.getSettings().getConnection()
                                ),
                                WorkDay.getDateToForDep(Settings.fromDate(new Timestamp(wd.getDate().getTime())),
                                        Department.getByPOS(controller.getPointOfSale(), controller.getSettings().getConnection()).getDepartmentID(),
                                        controller.getSettings().getConnection()),
                                (psd.getProductID()));
                        tfQuantity.setText(String.valueOf(stock));
                    } catch (SQLException ex) {
                        tfQuantity.setText(String.valueOf(0));
                    }

                    psd.setPrice(Product.getCurrentPrice(psd.getProductID(), cbPrijemnoOdeljenje.getSelectionModel().getSelectedItem().getDepartmentID(), false, controller.getSettings().getConnection()));
                    psd.setPriceWithDiscount(psd.getPrice());

                    if (!table.getItems().contains(psd)) {
                        table.getItems().add(psd);
                    }
                    table.getSelectionModel().select(psd);

                    int index = table.getItems().indexOf(psd);
                    table.getFocusModel().focus(index);

                    tfQuantityForTable.setVisible(false);
                    tfQuantity.setVisible(true);
                    tfQuantity.requestFocus();

                    gpContainer.setVisible(false);
                    tfFilter.setText("");

                }
            }
        });

        return list;
    }

    /**
     * Sets the selected row's quantity from text and moves the selection down one row, so
     * consecutive entries fill consecutive rows. Text that does not parse sets the quantity to 0
     * and leaves the selection where it is, so "abc" gives 0.
     */
    private void editQuantity(String number) {

        try {
            table.getSelectionModel().getSelectedItem().setQuantity(Double.parseDouble(number));
            table.getSelectionModel().select(table.getSelectionModel().getSelectedIndex() + 1);
        } catch (NumberFormatException e) {
            table.getSelectionModel().getSelectedItem().setQuantity(0D);
        }

        // refresh redraws the cells, because the quantity was changed on the model object directly
        // rather than through a cell edit.
        table.refresh();
    }

    /**
     * Fills cbSkladiste with a placeholder at the top, followed by the central warehouses, and
     * preselects the placeholder.
     */
    private void loadWarehouseComboBox() {

        // The placeholder's id of -1 is the "none chosen" value that actionSave refuses for a new
        // otpremnica.
        WarehouseCentral warehouseCentral = new WarehouseCentral();
        warehouseCentral.setName("Sva odeljenja");
        warehouseCentral.setWarehouseId(-1);
        cbSkladiste.getItems().add(warehouseCentral);

        warehouseList = WarehouseCentral.getList(controller);
        for (WarehouseCentral wCentral : warehouseList) {
            cbSkladiste.getItems().add(wCentral);
        }
        // Index 0 is always the placeholder here, so the initial selection is never a real
        // warehouse.
        if (!cbSkladiste.getItems().isEmpty()) {
            cbSkladiste.getSelectionModel().select(0);
        }
    }

    /**
     * Fills cbPrijemnoOdeljenje with a placeholder followed by the departments of
     * controller.getObject(), and preselects the placeholder.
     */
    private void loadPrijemniDepartmentComboBox() {

        // The id of -1 is the value that actionSave and both pick handlers treat as "no department
        // chosen".
        Department department = new Department();
        department.setDepartmentID(-1);
        department.setName("Sva odeljenja");
        cbPrijemnoOdeljenje.getItems().add(department);
        departmentList = Department.getList(controller.getObject(), controller.getSettings().getConnection());
        for (Department depart : departmentList) {
            cbPrijemnoOdeljenje.getItems().add(depart);
            }
        if (!cbPrijemnoOdeljenje.getItems().isEmpty()) {
            cbPrijemnoOdeljenje.getSelectionModel().select(0);
        }
    }

    /**
     * Shows the lines of an existing otpremnica. Only setParameter calls it, on the edit path.
     */
    private void loadTable() {

        table.getItems().clear();
        // setItems makes the table use otpremnicaList itself, so rows added by picks or removed by
        // actionRemove change that same list.
        table.setItems(otpremnicaList);
    }
}
