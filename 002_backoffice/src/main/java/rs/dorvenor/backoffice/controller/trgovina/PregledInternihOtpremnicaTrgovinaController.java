/*
 * Lists internal dispatch notes of document type code "IO" for the object chosen in the combo box
 * within a date range, and lets the user create, edit, print or delete them. init fills the object
 * list, sets the range from the last open work day's start to today, and loads the table.
 * setParameter reads the document-lock settings and hooks both date pickers so that each change
 * reloads the table. loadDocTable is the only code that fills the table; it reads docType, the
 * selected object and both dates, so docType must be resolved by init or setParameter before it
 * runs. The table's selection listener sets which action buttons are enabled, holding back edit
 * and delete for locked documents while locking is on.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.awt.Toolkit;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import rs.dorvenor.backoffice.controller.document.DocumentLocker;
import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentType;
import rs.dorvenor.master.dal.document.Faktura;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategoryEnum;

public class PregledInternihOtpremnicaTrgovinaController implements ControlledScreen {
    private ScreensController controller;
    /**
     * Resolved from code "IO" in both init and setParameter; its ID filters every loadDocTable
     * query.
     */
    private DocumentType docType;
    private DocumentLocker docLocker;
    /**
     * Date of the most recently locked document, read in setParameter and handed to the dialog for
     * a new document.
     */
    private LocalDate lastDocumentLockDate;
    /**
     * Boolean.parseBoolean gives false for null or any text other than "true" (case ignored), so a
     * missing setting leaves locking off.
     */
    private boolean documentLockIsActive;

    @FXML
    private BorderPane rootPane;
    @FXML
    private VBox vBoxRight;
    @FXML
    private ComboBox<rs.dorvenor.master.dal.Object> cbObject;
    @FXML
    private TableView<Document> documentsTable;
    @FXML
    private TableColumn<Document, Integer> tcDocBroj;
    @FXML
    private TableColumn<Document, Date> tcDocDatum;
    @FXML
    private TableColumn<Document, String> tcDocKomitent;
    @FXML
    private TableColumn<Document, String> tcZakljucan;
    @FXML
    private TableColumn<Document, Double> tcDocVrednost;
    @FXML
    private Button btnEdit, btnPrint, btnDelete;
    @FXML
    private Label lblZakljucaniDokumentiUpozorenje;

    @FXML
    DatePicker dpWorkDayFrom, dpWorkDayTo;

    public void initialize() { 
        cbObject.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<rs.dorvenor.master.dal.Object>() {
           public void changed(ObservableValue<? extends rs.dorvenor.master.dal.Object> observable, rs.dorvenor.master.dal.Object oldValue, rs.dorvenor.master.dal.Object newValue) {
               
           }
        });  

        // PropertyValueFactory finds the Document accessor by the given property name; if the
        // accessor is renamed, the column quietly shows nothing.
        tcDocBroj.setCellValueFactory(new PropertyValueFactory("Number"));
        tcDocDatum.setCellValueFactory(new PropertyValueFactory("Date"));
        // Table cells are reused as rows scroll, so an empty or null cell must clear its text, or
        // it keeps the date from the row it last showed.
        tcDocDatum.setCellFactory(column -> {
            return new TableCell<Document, Date>() {
                @Override
                protected void updateItem(Date item, boolean empty) {
                    super.updateItem(item, empty);
                    
                    if (item == null || empty) {
                        setText(null);
                    } else {
                        setText(Settings.getDateTimeFromatter().format(item));
                    }
                }
            };
        });
        // Loads the Person for each row's person ID each time the cell value is requested, and
        // shows the name only when that person is an internal buyer; any other category returns
        // null and the cell stays blank.
        tcDocKomitent.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures<Document, String>, ObservableValue<String>>() {
                    @Override
                    public ObservableValue<String> call(TableColumn.CellDataFeatures<Document, String> param) {
                        try {
                            Person person = Person.getById(param.getValue().getPersonID(),
                                    controller);                            
                            if (PersonCategoryEnum.INTERNAL_BUYER.getPersonCategoryId()
                                    != person.getPersonCategoryID()) {
                                return null;
                            }
                            return JavaBeanStringPropertyBuilder.create()
                                    .bean(person).name("Name").build();
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                });
        tcDocVrednost.setCellValueFactory(new PropertyValueFactory("SumWithDiscount"));
        // Shows the document's locked flag as the text "DA" when locked and "NE" otherwise.
        tcZakljucan.setCellValueFactory(cellValue -> {      
            
            return new ReadOnlyStringWrapper(cellValue.getValue().isLocked() ? "DA" : "NE");
        });

        // Three cases: with nothing selected all three buttons are off; with locking active and a
        // locked document only print stays on and the warning label appears; in every other case
        // all buttons are on and the warning is hidden.
        documentsTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Document>() {
            public void changed(ObservableValue<? extends Document> observable, Document oldValue, Document newValue) {
                if (newValue == null) {
                    btnDelete.setDisable(true);
                    btnPrint.setDisable(true);
                    btnEdit.setDisable(true);
                }  
                else if (documentLockIsActive && newValue.isLocked()) {
                    btnDelete.setDisable(true);
                    btnPrint.setDisable(false);
                    btnEdit.setDisable(true);
                    lblZakljucaniDokumentiUpozorenje.setVisible(true);
                } 
                else {
                    btnDelete.setDisable(false);
                    btnPrint.setDisable(false);
                    btnEdit.setDisable(false);   
                    lblZakljucaniDokumentiUpozorenje.setVisible(false);
                }
            }
        });        
    }

    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }
    
    public void init() {
        
        // For program kinds 4 and 0 the trade stylesheets replace the current ones; clearing first
        // stops them stacking up when init runs again.
        if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
        
        // The right panel gets at least 12% of the width, e.g. a 1600-pixel scene gives 192;
        // before the pane is attached to a scene, getScene is null and the AWT screen width is
        // used instead.
        if (rootPane.getScene() != null) {
            vBoxRight.setMinWidth(rootPane.getScene().getWidth() * 12 / 100);
        }
        else {
            vBoxRight.setMinWidth(Toolkit.getDefaultToolkit().getScreenSize().getWidth() * 12 / 100);
        }

        docType = DocumentType.getByCode(
                "IO", 
                controller.getSettings().getConnection()
        );

        for (rs.dorvenor.master.dal.Object o 
                : rs.dorvenor.master.dal.Object.getList(
                        controller.getSettings().getConnection())) {
            cbObject.getItems().add(o);
        }
        // loadDocTable reads the selected object, so an empty object list leaves no selection and
        // the table stays empty.
        if (cbObject.getItems().size() > 0) {
            cbObject.getSelectionModel().select(0);
        }
        // The range starts on the first date of the last open work day and ends today.
        dpWorkDayFrom.setValue(Settings.fromDate(
                WorkDay.getLastOpenWD(controller).getDateFrom()));
        dpWorkDayTo.setValue(Settings.fromDate(new Date()));

        loadDocTable();
    }

    public void setParameter(Object parameter) {
        // A new DocumentLocker is built on each call, and the lock date and active flag are
        // refreshed from it and from the settings.
        docLocker = new DocumentLocker(controller);
        lastDocumentLockDate = docLocker.getLastLockedDocumentDate();
        documentLockIsActive = Boolean.parseBoolean(
                controller.getSettings().getActualByName("documentLock.active")
        );
        
        // Every date change reloads the table; if this runs before init, the setValue calls in
        // init also trigger reloads.
        dpWorkDayFrom.valueProperty().addListener((observable, oldDate, newDate) -> {
            loadDocTable();
        });
        dpWorkDayTo.valueProperty().addListener((observable, oldDate, newDate) -> {
            loadDocTable();
        });
        
        docType = DocumentType.getByCode(
                "IO", 
                controller.getSettings().getConnection()
        );
    }

    public Object getParameter() {
        return null;
    }

    @FXML
    private void actionNew(ActionEvent event) {
        // A null "otpremnica" tells the details dialog to create a new document rather than edit
        // one.
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("controller", controller);
        hm.put("otpremnica", null);
        hm.put("lastDocumentLockDate", lastDocumentLockDate);

        int result = controller.showModalDialog("Interna Otpremnica - Detalji",
                ScreensController.SCREEN_BACKOFFICE_DOC_INTERNA_OTPREMNICA_DETAILES,
                hm,
                rootPane.getScene().getWindow()
        );

        // The table is reloaded only when the dialog reports OK, so a cancelled dialog leaves the
        // current rows and selection in place.
        if (result == ScreensController.MODAL_RESULT_OK) {
            loadDocTable();
        }
    }

    @FXML
    private void actionEdit(ActionEvent event) {
        // Passes the selected document to the same details dialog; unlike actionNew, no lock date
        // is put in the map.
        if (documentsTable.getSelectionModel().getSelectedItem() != null) {
            HashMap<String, Object> hm = new HashMap<>();
            hm.put("controller", controller);
            hm.put("otpremnica", documentsTable.getSelectionModel().getSelectedItem());

            int result = controller.showModalDialog("Interna Otpremnica - Detalji",
                    ScreensController.SCREEN_BACKOFFICE_DOC_INTERNA_OTPREMNICA_DETAILES,
                    hm,
                    rootPane.getScene().getWindow());

            if (result == ScreensController.MODAL_RESULT_OK) {
                loadDocTable();
            }
        }
    }

    @FXML
    private void actionDelete() {
        if (documentsTable.getSelectionModel().getSelectedItem() != null) {
            // Calls Document.update with the selected document's ID; an SQLException is only
            // printed, so the user sees no error.
            try {
                Document.update(documentsTable.getSelectionModel().getSelectedItem().getDocumentID(),
                        controller.getSettings().getConnection());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            controller.alert("Obavestenje", "Odaberite dokument iz tabele koji zelite da obrisete",
                    rootPane.getScene().getWindow());
        }
        // The reload runs in every branch, so the table also refreshes after the alert.
        loadDocTable();
    }

    @FXML
    private void actionPrint() {
        // Printing wraps the selected document in a new Faktura and uses its printInterno output.
        if (documentsTable.getSelectionModel().getSelectedItem() != null) {
            Faktura f = new Faktura();
            f.setDocument(documentsTable.getSelectionModel().getSelectedItem());
            f.printInterno(controller, rootPane.getScene().getWindow());
        } else {
            controller.alert("Obavestenje", "Odaberite dokument iz tabele radi stampe",
                    rootPane.getScene().getWindow());
        }
    }

    private void loadDocTable() {
        // Clearing first means that when no object is selected, the early return leaves an empty
        // table rather than stale rows.
        documentsTable.getItems().clear();
        if (cbObject.getSelectionModel().getSelectedItem() == null) {
            return;
        }

        // setItems replaces the table's list with the query result for the type, the object and
        // the two dates converted back to Date.
        documentsTable.setItems(
                Document.getInternaOtpremnicaList(
                        docType.getDocumentTypeID(), 
                        cbObject.getSelectionModel().getSelectedItem().getObjectID(),
                        Settings.fromLocalDate(dpWorkDayFrom.getValue()),
                        Settings.fromLocalDate(dpWorkDayTo.getValue()),
                        controller.getSettings().getConnection()
                )
        );
    }
}
