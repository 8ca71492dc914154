/*
 * Runs a dialog for creating or editing one delivery document and its product rows, shown in a
 * table. setParameter takes the screen controller, department, lock date and an optional existing
 * document; without a document it builds a new one with ID -1 and guards its date against the
 * document lock. Rows come from the product dialog, the filter popup or a CSV import running on a
 * background task. Removed stored rows wait in deletedItems until actionSave writes the header,
 * deletes those rows, inserts or updates the rest, then updates the header again with the total.
 * FXMLLoader calls initialize() first, and setParameter must run before any action handler because
 * each one uses the controller it stores.
 */
package rs.dorvenor.backoffice.controller.document;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.Year;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.controller.trgovina.Barcode;
import rs.dorvenor.master.dal.CsvImport;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.PaymentMethod;
import rs.dorvenor.master.dal.PointOfSale;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.DocumentType;
import rs.dorvenor.master.dal.person.Address;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategory;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.gui.DoubleTableCellFactory;

import tornadofx.control.DateTimePicker;

/**
 * The Class OtpremnicaDetailesController.
 */
public class OtpremnicaDetailesController implements DialogController {
    
    /** The controller. */
    private ScreensController controller;
    
    /** The otpremnica. */
    private Document otpremnica;
    
    /** The modal result. */
    private int modalResult;

    /** The deleted items. */
    private ArrayList<DocumentDetails> deletedItems = new ArrayList<>();

    /** The list. */
    private ListView<DocumentDetails> list;

    /** The person list. */
    private ObservableList<Person> personList = FXCollections.observableArrayList();
    
    /** The department. */
    private Department department;
    
    /** The person. */
    Person person;
    
    /**
     * Last date whose documents are locked; while the lock is active a new document may only take
     * a later date.
     */
    private LocalDate lastDocumentLockDate;
    
    /**
     * Read from the "documentLock.active" setting in setParameter.
     */
    private boolean documentLockIsActive;
    
    /** The root pane. */
    @FXML
    private BorderPane rootPane;

    /** The dtp date. */
    @FXML
    private DateTimePicker dtpDate;

    /** The btn add. */
    @FXML
    private Button btnAdd;

    /** The btn remove. */
    @FXML
    private Button btnRemove;

    /** The table. */
    @FXML
    private TableView<DocumentDetails> table;

    /** The tc code. */
    @FXML
    private TableColumn<DocumentDetails, String> tcCode;

    /** The tc name. */
    @FXML
    private TableColumn<DocumentDetails, String> tcName;

    /** The tc bar code. */
    @FXML
    private TableColumn<DocumentDetails, String> tcBarCode;

    /** The tc cena. */
    @FXML
    private TableColumn<DocumentDetails, Double> tcCena;

    /** The tc quantity. */
    @FXML
    private TableColumn<Object, Double> tcQuantity;

    /** The tf napomena. */
    @FXML
    private TextField tfNapomena;

    /** The tf quantity. */
    @FXML
    private TextField tfQuantity;

    /** The tf filter. */
    @FXML
    private TextField tfFilter;

    /** The tf quantity for table. */
    @FXML
    private TextField tfQuantityForTable;

    /** The gp container. */
    @FXML
    private GridPane gpContainer;

    /** The cb buyer. */
    @FXML
    private ComboBox<Person> cbBuyer;


    /* (non-Javadoc)
     * @see rs.dorvenor.master.DialogController#setParameter(java.util.HashMap)
     */
    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        // The map must hold "controller", since the setting lookup two lines below uses it at
        // once.
        controller = (ScreensController) parameter.get("controller");
        department = (Department) parameter.get("department");
        lastDocumentLockDate = (LocalDate) parameter.get("lastDocumentLockDate");
        
        
        // Boolean.parseBoolean is true only for "true" in any letter case; a missing or other
        // value leaves the lock off.
        documentLockIsActive = Boolean.parseBoolean(controller.getSettings().getActualByName("documentLock.active"));
        // With no "otpremnica" entry the cast yields null and getDate() throws
        // NullPointerException, so the catch below is the new-document path.
        try {
            otpremnica = (Document) parameter.get("otpremnica");
            dtpDate.setDateTimeValue(Settings.LocalDateTimefromDate(otpremnica.getDate()));
            tfNapomena.setText( otpremnica.getNote());
            
        } catch (NullPointerException e) {
            // ID -1 marks the header as not yet stored; actionSave tests getDocumentID() > 0 to
            // choose update or insert.
            otpremnica = new Document();
            otpremnica.setDocumentID(new Long(-1));
            
            dtpDate.setValue(Settings.fromDate(new Date()));
            
            // Added only for new documents, and it needs a non-null lock date while the lock is
            // active. Example: lock date 10th, user picks 8th, so the value becomes the 11th and a
            // warning shows; setting the value fires this listener again, and the 11th passes.
            dtpDate.valueProperty().addListener((observable, oldDate, newDate) -> {                
                if ( documentLockIsActive && (newDate.isEqual(lastDocumentLockDate) || newDate.isBefore(lastDocumentLockDate))) {
                    dtpDate.setValue(lastDocumentLockDate.plusDays(1));
                    controller.alert("Upozorenje","Ne možete izabrati datum za koji su zaključani dokumenti ", rootPane.getScene().getWindow());
                }
            });
            
            
            
            tfNapomena.setText("");
        }
        // Default quantity offered for the next row entered through tfQuantity.
        tfQuantity.setText("1.00");
        // For a new document this loads the rows stored under ID -1.
        loadTable();


        // Every edit of the filter text rebuilds the result list; populateFilterList also clears
        // the grid, and the new list is placed at column 0, row 0.
        tfFilter.textProperty().addListener((observable, oldValue, newValue) -> {
            
            if (gpContainer.getChildren().size() > 1) {
                gpContainer.getChildren().remove(1);
            }
            gpContainer.add(populateFilterList(newValue), 0, 0);

        });

        // Runs after otpremnica is set, so an existing document's buyer can be preselected.
        loadBuyerComboBox();
        tfFilter.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent event) {
                // Down arrow moves focus from the filter into the result list and selects its
                // first entry, but only when a list exists and holds items.
                if (event.getCode() == KeyCode.DOWN & list != null) {
                    if (!list.getItems().isEmpty()) {
                        list.requestFocus();
                        list.getSelectionModel().select(0);
                    }
                }
            }
        });
        // Starts each use of the dialog with no rows queued for deletion.
        deletedItems.clear();

        // Keyboard flow for entering quantities: UP and DOWN move the table selection by one row,
        // ENTER writes the typed quantity into the selected row, then resets the field, empties
        // the filter, hides the popup and returns focus to the filter.
        tfQuantity.setOnKeyPressed(keyValue -> {

            switch (keyValue.getCode()) {

                case UP:
                    table.getSelectionModel().select(table.getSelectionModel().getSelectedIndex() - 1);
                    break;
                case DOWN:
                    table.getSelectionModel().select(table.getSelectionModel().getSelectedIndex() + 1);

                    break;
                case ENTER:
                    if (table.getSelectionModel().getSelectedItem() != null) {
                        editQuantity(tfQuantity.getText());
                        tfQuantity.setText("1.00");
                        tfFilter.setText("");
                        tfFilter.requestFocus();
                        gpContainer.setVisible(false);
                        // Consumed so the ENTER press is not handled again by other handlers.
                        keyValue.consume();
                    }
                    break;

                default:
                    break;
            }

        });
        // ENTER on a selected row swaps in tfQuantityForTable, so quantities can be typed while
        // working in the table.
        table.setOnKeyPressed(new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent t) {

                if (t.getCode() == KeyCode.ENTER & table.getSelectionModel().getSelectedItem() != null) {
                    tfQuantity.setVisible(false);
                    tfQuantityForTable.setVisible(true);
                    tfQuantityForTable.requestFocus();
                }
            }
        });
        // ENTER writes the quantity and empties the field, and editQuantity moves the selection
        // on; the arrow keys hand focus back to the table so the next row can be picked.
        tfQuantityForTable.setOnKeyPressed(new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent t) {

                if (t.getCode() == KeyCode.ENTER & table.getSelectionModel().getSelectedItem() != null) {
                    editQuantity(tfQuantityForTable.getText());
                    tfQuantityForTable.setText("");

                }

                if (t.getCode() == KeyCode.UP || t.getCode() == KeyCode.DOWN) {
                    table.requestFocus();
                }
            }
        });

        // For program types 0, 4 and 6 reported by the controller, the pane's stylesheets are
        // replaced by one stylesheet.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
    }

    /* (non-Javadoc)
     * @see rs.dorvenor.master.DialogController#getParameter()
     */
    @Override
    public HashMap<String, Object> getParameter() {
        // The dialog passes no values back; its outcome is only the modal result.
        return null;
    }

    /* (non-Javadoc)
     * @see rs.dorvenor.master.DialogController#getModalResult()
     */
    @Override
    public int getModalResult() {
        // CANCEL after actionClose, OK after a completed actionSave; 0, the int default, if
        // neither ran.
        return modalResult;
    }

    /**
     * Sets the modal result.
     *
     * @param modalResult the new modal result
     */
    public void setModalResult(int modalResult) {
        this.modalResult = modalResult;
    }

    /**
     * Initialize.
     */
    @SuppressWarnings("unchecked")
    public void initialize() {
        // One cell factory instance, used by the quantity column below.
        DoubleTableCellFactory cellFactory = new DoubleTableCellFactory(2, true);
        // PropertyValueFactory reads the value through the row's matching property method or bean
        // getter.
        tcCode.setCellValueFactory(new PropertyValueFactory<>("ProductCode"));
        tcName.setCellValueFactory(new PropertyValueFactory<>("ProductName"));

        // The barcode cell first queries the Barcode object for the row's product and reads its
        // "BarCode" bean property. On any exception it falls back to the row's own "Code"
        // property, and if that also fails the cell gets null and shows empty. The lookup goes to
        // the database each time a cell value is requested.
        tcBarCode.setCellValueFactory(new Callback<CellDataFeatures<DocumentDetails, String>, ObservableValue<String>>() {

            @Override
            public ObservableValue<String> call(CellDataFeatures<DocumentDetails, String> param) {
                try {
                    return JavaBeanStringPropertyBuilder.create().bean(Barcode.getBarCodeObject(param.getValue().getProductID(), controller.getSettings().getConnection())).name("BarCode").build();

                } catch (Exception e) {

                    try {
                        return JavaBeanStringPropertyBuilder.create().bean(param.getValue()).name("Code").build();
                    } catch (Exception ex) {
                        return null;
                    }
                }

            }
        });
        tcCena.setCellValueFactory(new PropertyValueFactory<>("Price"));
        tcQuantity.setCellValueFactory(new PropertyValueFactory<>("Quantity"));
        tcQuantity.setCellFactory(cellFactory);
        // Writes the committed value back into the row; the cast is needed because the column is
        // typed with Object rows.
        tcQuantity.setOnEditCommit(new EventHandler<CellEditEvent<Object, Double>>() {

            @Override
            public void handle(CellEditEvent<Object, Double> t) {
                ((DocumentDetails) t.getTableView().getItems().get(t.getTablePosition().getRow())).setQuantity(t.getNewValue());
            }
        });

    }

    /**
     * Action close.
     *
     * @param event the event
     */
    @FXML
    private void actionClose(ActionEvent event) {
        // Marks the dialog as cancelled; rows removed or edited so far are not saved.
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    /**
     * Action import.
     */
    @FXML
    private void actionImport() {
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        nf.setGroupingUsed(false);

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Import prijemnice");

        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().add(extFilter);

        // Null when the chooser is cancelled, and then nothing happens.
        File file = fileChooser.showOpenDialog(rootPane.getScene().getWindow());

        if (file != null) {

            // task update info stage
            Stage taskUpdateStage = controller.getSettings().getInfoStage("Učitavanje detalja u toku.", rootPane.getScene().getWindow());

            // file load in task
            ArrayList<String> unexistedProducts = new ArrayList<>();
            // Reads the file as UTF-8 with ';' as separator. Row 0 is the header: each cell is
            // trimmed, lowercased and matched against the CsvImport mappings of list 2 named
            // "Kolicina" and "Bar Kod" to find the quantity and barcode columns. Later rows look
            // up a product by barcode and become new rows. If a column is missing its index stays
            // -1, the array access throws, and the task fails.
            Task<Void> loadingCsvTask = new Task<Void>() {
                @Override
                protected Void call() throws Exception {

                    String line = "";
                    String[] colNames = null;
                    int colQuantity = -1;
                    int colBarcode = -1;
                    int counterRow = 0;
                    try {
                        BufferedReader bf = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                        // Reuses the list field as a holder for the imported rows; the success
                        // handler reads them from here, and the filter popup also replaces this
                        // field.
                        list = new ListView<>();

                        while ((line = bf.readLine()) != null) {
                            // Example: "8600000000001;2.5" splits into barcode and quantity cells;
                            // split drops trailing empty cells.
                            colNames = line.split(";");

                            if (counterRow == 0) {
                                for (int i = 0; i < colNames.length; i++) {
                                    // The mapping list is fetched again for each header cell.
                                    for (CsvImport csvImport : CsvImport.getList(controller, 2)) {
                                        if (csvImport.getCsvName().equals("Kolicina") && colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue())) {
                                            colQuantity = i;
                                        }
                                        if (csvImport.getCsvName().equals("Bar Kod") && colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue())) {
                                            colBarcode = i;
                                        }
                                    }

                                }
                            } else {
                                // Unknown barcodes are collected and reported after loading
                                // instead of stopping the import.
                                Product p = Product.getByBarcode(colNames[colBarcode], controller.getSettings().getConnection());
                                if (p != null) {

                                    // Called ahead of p.getPrice() below, whose value becomes the
                                    // row price; its return value is not used.
                                    p.getCurrentPrice(department.getDepartmentID(), controller.getSettings().getConnection());
                                    
                                    DocumentDetails dd = new DocumentDetails();
                                    
                                    // ID -1 marks the row as new, so actionSave inserts it.
                                    dd.setDocumentID(new Long(-1));
                                    dd.setProductID(p.getProductID());
                                    dd.setProductCode(p.getCode());
                                    dd.setProductName(p.getName());
                                    dd.setBarcode(colNames[colBarcode]);
                                    // Quantity is parsed as a decimal number, so a value like
                                    // "2.5" is accepted.
                                    dd.setQuantity(Double.parseDouble(colNames[colQuantity]));
                                    dd.setPrice(p.getPrice());
                                    list.getItems().add(dd);
                                } else {

                                    // The raw barcode text is kept for the alert shown after
                                    // loading.
                                    unexistedProducts.add(colNames[colBarcode]);
                                }

                            }
                            // Only distinguishes the header row from data rows.
                            counterRow++;

                        }
                        bf.close();

                    } catch (UnsupportedEncodingException e) {
                        // Read errors are only printed; the task still ends as succeeded, so the
                        // rows read until then are applied.
                        e.printStackTrace();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    return null;
                }
            };

            // Task handlers run on the JavaFX application thread, so the table may be changed
            // here.
            loadingCsvTask.setOnSucceeded(event -> {
                taskUpdateStage.hide();
                // This replaces every row in the table with the imported ones. Stored rows already
                // present are queued for deletion.
                for (DocumentDetails storedItem : table.getItems()) {
                    // Only rows that already have a stored document ID need a database delete; new
                    // rows are just dropped.
                    if (storedItem.getDocumentID() > 0) {
                        deletedItems.add(storedItem);
                    }
                }
                // The table now shows the imported list object itself.
                table.setItems(list.getItems());
                // Example message: two unknown barcodes give "[123, 456]".
                if (unexistedProducts.size() > 0) {
                    controller.alert("Nepostojeći artikli", unexistedProducts.toString(), rootPane.getScene().getWindow());
                }

            });

            // Reached for runtime errors inside call(), such as a missing column or a quantity
            // like "2,5" that Double.parseDouble rejects; no rows are changed then.
            loadingCsvTask.setOnFailed(event -> {
                taskUpdateStage.hide();
                controller.alert("Obaveštenje", "Neuspešno učitavanje iz csv fajla", rootPane.getScene().getWindow());
            });
            // Prints the cause of a failed load for diagnosis.
            loadingCsvTask.exceptionProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue != null) {
                    newValue.printStackTrace();
                }
            });

            // start loading
            new Thread(loadingCsvTask).start();
        }

    }

    /**
     * New buyer action.
     */
    @FXML
    private void newBuyerAction() {
        // Opens the add-person dialog for the buyer category; on OK the combo box is reloaded,
        // which resets the selection to the placeholder or to the document's own buyer.
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("controller", controller);
        hm.put("personCategory", PersonCategory.BUYER);
        int result = controller.showModalDialog("Dodavanje komitenta", ScreensController.DIALOG_ADD_PERSON, hm, rootPane.getScene().getWindow());
        if (result == ScreensController.MODAL_RESULT_OK) {
            loadBuyerComboBox();
        }

    }

    /**
     * Action save.
     *
     * @param event the event
     */
    @FXML
    public void actionSave(ActionEvent event) {
        
        // Each save needs a work day for the chosen date; without one an alert shows and nothing
        // is written.
        try {
            WorkDay workDay = WorkDay.getFromDbByDate(dtpDate.getValue(), controller.getSettings().getConnection());
            if (workDay == null) {
                controller.alert("Obavestenje", "Ne postoji radni dan za ovaj datum, odaberite drugi datum.", rootPane.getScene().getWindow());
                return;
            }
            
            // in edit mode
            if (otpremnica.getDocumentID() > 0) {
                
                // Edit mode: only note, date, work day, edit time and, when a real buyer is
                // chosen, the buyer change.
                otpremnica.setSysDTEdit(new Date());
                otpremnica.setNote(tfNapomena.getText());
                // The date becomes the work day start plus 20 seconds. Example: a start of
                // 08:00:00 gives 08:00:20.
                otpremnica.setDate(Settings.DatefromLocalDateTime(Settings.LocalDateTimefromDate(workDay.getDateFrom()).plusSeconds(20)));
                otpremnica.setWorkDayID(workDay.getWorkDayID());
                // The placeholder (ID -1) keeps the buyer already stored on the document.
                if (cbBuyer.getSelectionModel().getSelectedItem().getPersonID() != -1) {
                    otpremnica.setPersonID(cbBuyer.getSelectionModel().getSelectedItem().getPersonID());
                }
                // A failure here is a SQLException handled at the end of the try.
                otpremnica.update(controller);
                
            } else {

                // in insert mode   
                otpremnica.setDocumentTypeID(DocumentType.getByCode("OT", controller.getSettings().getConnection()).getDocumentTypeID());
                // Insert mode: status and point of sale are fixed at 1.
                otpremnica.setDocumentStatusID(1);
                otpremnica.setDepartmentID(department.getDepartmentID());
                otpremnica.setPointOfSaleID(1);
                // Must follow setting the type and the point of sale, because the next number is
                // looked up for that pair.
                otpremnica.setNumber(Document.getNextNumber(otpremnica.getDocumentTypeID(), otpremnica.getPointOfSaleID(), controller));
                // The year comes from the system clock, not from the chosen date.
                otpremnica.setYear(Year.now().getValue());
                // Document, delivery and currency dates all get the same value: the work day start
                // plus 20 seconds, or now if the work day has no start.
                otpremnica.setDate(workDay.getDateFrom() == null ? new Date() : Settings.DatefromLocalDateTime(Settings.LocalDateTimefromDate(workDay.getDateFrom()).plusSeconds(20)));
                otpremnica.setDeliveryDate(workDay.getDateFrom() == null ? new Date() : Settings.DatefromLocalDateTime(Settings.LocalDateTimefromDate(workDay.getDateFrom()).plusSeconds(20)));
                otpremnica.setCurrencyDate(workDay.getDateFrom() == null ? new Date() : Settings.DatefromLocalDateTime(Settings.LocalDateTimefromDate(workDay.getDateFrom()).plusSeconds(20)));
                otpremnica.setNote(tfNapomena.getText());
                // The place is the city of the address whose ID controller.getObject() reports.
                otpremnica.setPlace(Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()).getCity());
                otpremnica.setPaymentMethodID(PaymentMethod.getByCode("OTP", controller.getSettings().getConnection()).getPaymentMethodID());
                
                try {
                    // The document is linked to the work day of the chosen date.
                    otpremnica.setWorkDayID(workDay.getWorkDayID());
                    
                } catch (NullPointerException e) {
                    otpremnica.setWorkDayID((long) 1);
                }

                // Creation time and creating user; rows inserted later copy this user ID.
                otpremnica.setSysDTCreated(new Date());
                otpremnica.setSysUserAddID(controller.getUser().getUserID());
                
                // A new document needs a real buyer; returning here leaves the ID at -1, so the
                // next save tries the insert again.
                if (cbBuyer.getSelectionModel().getSelectedItem().getPersonID() == -1) {
                    controller.alert("Obavestenje", "Morate odabrati komitenta", rootPane.getScene().getWindow());
                    return;
                }
                
                otpremnica.setPersonID(cbBuyer.getSelectionModel().getSelectedItem().getPersonID());
                otpremnica.setWorkDayID(workDay.getWorkDayID());

                // The rows saved below take otpremnica.getDocumentID() after this call as their
                // document ID.
                otpremnica.insert(controller);
            }
        } catch (SQLException e1) {
            // On a database error the dialog stays open and the rows and queued deletions are left
            // untouched.
            e1.printStackTrace();
            controller.alert("Obavestenje", "Neuspešno snimanje dokumenta.", rootPane.getScene().getWindow());
            return;
        }
        // delete items
        for (int i = 0; i < deletedItems.size(); i++) {
            // Deletions run before saves, and only rows that were stored earlier are ever queued.
            deletedItems.get(i).delete(controller.getSettings().getConnection());
        }
        // The total is the sum of price times quantity. Example: rows 100 × 1.5 and 50 × 2 give
        // 250.
        double sum = 0;

        // save items
        for (DocumentDetails documentDetails : table.getItems()) {
            sum += documentDetails.getPrice() * documentDetails.getQuantity();

            // in update mode
            if (documentDetails.getDocumentID() > 0) {
                // A stored row is updated in place with its current quantity.
                documentDetails.update(controller);

            } else {
                
                // insert mode
                documentDetails.setDocumentID(otpremnica.getDocumentID());
                documentDetails.setPriceWithDiscount(documentDetails.getPrice());
                documentDetails.setSysDTCreated(new Date());
                documentDetails.setSysUserAddID(otpremnica.getSysUserAddID());
                documentDetails.setUnitID(1);
                documentDetails.setVatID(1);
                // The full product is attached before the row is inserted.
                documentDetails.setProduct(Product.getByID(documentDetails.getProductID(), controller));
                
                documentDetails.insert(controller.getSettings().getConnection());
            }
            
        }
        
        // A second header update stores the total as sum, discounted sum and paid amount alike.
        try {
            
            // update sum
            otpremnica.setSum(sum);
            otpremnica.setSumWithDiscount(sum);
            otpremnica.setPaid(sum);
            otpremnica.update(controller);
            
        } catch (SQLException e) {
            // A failure here is only printed; the dialog still closes with OK.
            e.printStackTrace();
        }
        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) rootPane.getScene().getWindow()).close();

    }

    /**
     * Action add.
     *
     * @param event the event
     */
    @FXML
    public void actionAdd(ActionEvent event) {
        
        // The product dialog gets this map and the chosen product is read back from it under
        // "product".
        HashMap<String, Object> hm = new HashMap<>();
        
        hm.put("controller", controller);
        int mr = controller.showModalDialog("Izbor proizvoda", ScreensController.DIALOG_SELECT_PRODUCT, hm, rootPane.getScene().getWindow());

        if (mr == ScreensController.MODAL_RESULT_OK) {

            Product product = (Product) hm.get("product");
            DocumentDetails psdInTable =null;
            boolean postoji = false;
            // Each product may appear only once; the search stops at the first row with the same
            // product ID.
            for (DocumentDetails documentDetails : table.getItems()) {
                
                if (product.getProductID() == documentDetails.getProductID()) {
                    postoji = true;
                    psdInTable=documentDetails;
                    break;
                }
            }
            
            if (!postoji) {
                // A new row starts at quantity 0 and is selected, scrolled into view and the
                // quantity field focused, so typing a number and pressing ENTER sets it.
                DocumentDetails dd = new DocumentDetails();
                
                dd.setDocumentID(new Long(-1));
                dd.setProductID(product.getProductID());
                dd.setProductCode(product.getCode());
                dd.setProductName(product.getName());
                dd.setBarcode(Barcode.getBarCode(product.getProductID(), controller.getSettings().getConnection()));
                dd.setQuantity(0);
                
                // Loads price and discount for point of sale 1; only the price is copied into the
                // row.
                product.getCurrentPriceAndDiscount(new PointOfSale(1, controller.getSettings().getConnection()), controller.getSettings().getConnection());
                
                dd.setPrice(product.getPrice());
                table.getItems().add(dd);
                table.getSelectionModel().select(dd);
                table.scrollTo(dd);
                tfQuantity.requestFocus();

            }
            
            else {
                // A duplicate is selected instead, so its quantity can be changed.
                table.getSelectionModel().select(psdInTable);
                controller.alert("Artikal je već unet u listu!", "Artikal je već unet u listu!", rootPane.getScene().getWindow());
            }
            
        }
        // Resets the quantity field whether or not a row was added.
        tfQuantity.setText("1.00");

    }

    /**
     * Action remove.
     *
     * @param event the event
     */
    @FXML
    public void actionRemove(ActionEvent event) {
        
        // Does nothing without a selection; a stored row is queued so actionSave deletes it, while
        // a new row only leaves the table.
        if (table.getSelectionModel().getSelectedItem() != null) {
            
            if (table.getSelectionModel().getSelectedItem().getDocumentID() > 0) {
                deletedItems.add(table.getSelectionModel().getSelectedItem());
            }
            
            table.getItems().remove(table.getSelectionModel().getSelectedItem());
        }

    }

    /**
     * Populate filter list.
     *
     * @param filterText the filter text
     * @return the list view
     */
    private ListView<DocumentDetails> populateFilterList(String filterText) {
        // Replaces the list field, which the filter's down-arrow handler and the ENTER handler
        // below both use.
        gpContainer.getChildren().clear();
        list = new ListView<>();
        
        ObservableList<DocumentDetails> listFromDb;
        
        // Searches rows matching the text for this document and department.
        listFromDb = DocumentDetails.getFilteredList(filterText, otpremnica, department, controller);
        
        // An empty result hides the grid but still returns an empty list, which the caller places
        // in the grid.
        if (listFromDb.isEmpty()) {
            
            gpContainer.setVisible(false);
            return list;

        } else {
            list.getItems().addAll(listFromDb);
        }
        gpContainer.setVisible(true);
        // ENTER adds the highlighted row if the table does not already contain it, then selects
        // and focuses it and moves focus to the quantity field; UP on the first entry goes back to
        // the filter.
        list.setOnKeyPressed(new EventHandler<KeyEvent>() {

            // Captured once when the handler is created; it is the same selection model the list
            // keeps.
            MultipleSelectionModel< DocumentDetails> selected=list.getSelectionModel();
            
            @Override
            public void handle(KeyEvent event) {

                DocumentDetails psd = list.getSelectionModel().getSelectedItem();
                if (event.getCode() == KeyCode.ENTER) {
                    
                    if (!table.getItems().contains(psd)) {
                        table.getItems().add(psd);
                    }
                    table.getSelectionModel().select(psd);
                    int index = table.getItems().indexOf(psd);
                    table.getFocusModel().focus(index);
                    tfQuantity.requestFocus();
                    gpContainer.setVisible(false);
                }

                if((event.getCode()==KeyCode.UP)&(selected.getSelectedIndex()==0) ){
                    
                    tfFilter.requestFocus();
                    
                }
               
                
            }
        });
        // A double click adds and selects the row the same way as ENTER, without moving the
        // table's focus model.
        list.setOnMouseClicked(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                DocumentDetails psd = list.getSelectionModel().getSelectedItem();
                if (event.getClickCount() == 2) {
                    
                    if (!table.getItems().contains(psd)) {
                        table.getItems().add(psd);
                    }
                    table.getSelectionModel().select(psd);
                    tfQuantity.requestFocus();
                    gpContainer.setVisible(false);
                }
            }
        });

        return list;
    }

    /**
     * Edits the quantity.
     *
     * @param number the number
     */
    private void editQuantity(String number) {
        
        // Needs a selected row; the callers check for one first. A valid number is stored and the
        // selection moves to the next row, so quantities can be typed row after row.
        try {
            table.getSelectionModel().getSelectedItem().setQuantity(Double.parseDouble(number));
            table.getSelectionModel().select(table.getSelectionModel().getSelectedIndex() + 1);
            
        } catch (NumberFormatException e) {
            // Unparseable text, e.g. "abc" or "2,5", sets the quantity to 0 and keeps the
            // selection on the same row.
            table.getSelectionModel().getSelectedItem().setQuantity(0);
        }
        // Redraws the table so the changed quantity shows.
        table.refresh();

    }

    /**
     * Load buyer combo box.
     */
    private void loadBuyerComboBox() {
        
        // Rebuilds the list with a placeholder of ID -1 first and selected; actionSave treats -1
        // as no buyer chosen.
        cbBuyer.getItems().clear();
        Person person = new Person();
        person.setPersonID((long) -1);
        person.setName("Svi kupci");
        cbBuyer.getItems().add(person);
        cbBuyer.getSelectionModel().select(person);
        // Also replaces the personList field with the loaded buyers.
        personList = Person.getPersonsByersList(controller);
        
        for (Person p : personList) {
            cbBuyer.getItems().add(p);
            
            if (otpremnica != null) {
                
                // Selects the buyer whose ID matches the document's person ID; otherwise the
                // placeholder stays selected.
                if (otpremnica.getPersonID() == p.getPersonID()) {
                    cbBuyer.getSelectionModel().select(p);
                }
                
            }
        }
    }

    /**
     * Load table.
     */
    private void loadTable() {
        
        // Loads the stored rows for the document's ID; unsaved rows exist only in the table until
        // actionSave.
        if (otpremnica != null) {
            
            table.setItems(DocumentDetails.getObeservableList(otpremnica.getDocumentID(), controller.getSettings().getConnection()));
        }
    }
}
