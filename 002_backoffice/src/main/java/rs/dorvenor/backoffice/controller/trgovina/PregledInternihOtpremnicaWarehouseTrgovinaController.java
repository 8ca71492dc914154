/*
 * Lists internal dispatch notes of document type code "IOW" within a date range and lets the user
 * create, edit or print them through the warehouse details dialog. init resolves the type, fills
 * the object combo box, sets the range from the department work-day start for the first object up
 * to today, and loads the table. setParameter hooks both date pickers so that each change reloads
 * the table through loadDocTable, which filters by the object held by the controller, not by the
 * combo box selection. There is no delete action, lock handling or button-state listener here.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;

import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentType;
import rs.dorvenor.master.dal.document.Faktura;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategoryEnum;

public class PregledInternihOtpremnicaWarehouseTrgovinaController implements ControlledScreen {

    ScreensController controller;
    DocumentType docType;
    /**
     * Holds the list from the last loadDocTable call, and the same list is set on the table.
     */
    ObservableList<Document> documentList;
    @FXML
    private BorderPane rootPane;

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
    private TableColumn<Document, Double> tcDocVrednost;
    @FXML
    private TableColumn<Document, String> tcBI;

    @FXML
    DatePicker dpWorkDayFrom, dpWorkDayTo;

    public void initialize() {
        cbObject.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<rs.dorvenor.master.dal.Object>() {
            public void changed(ObservableValue<? extends rs.dorvenor.master.dal.Object> observable, rs.dorvenor.master.dal.Object oldValue, rs.dorvenor.master.dal.Object newValue) {
                
            }
        });  

        // PropertyValueFactory finds the Document accessor by property name; a renamed accessor
        // leaves the column blank.
        tcDocBroj.setCellValueFactory(new PropertyValueFactory("Number"));
        tcDocDatum.setCellValueFactory(new PropertyValueFactory("Date"));
        // Cells are reused, so empty or null cells must clear their text to avoid showing another
        // row's date.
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
        // Loads the Person for each row each time the cell value is requested, and shows the name
        // only for the BUYER category; other categories return null and leave the cell blank.
        tcDocKomitent.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures<Document, String>, ObservableValue<String>>() {
                    @Override
                    public ObservableValue<String> call(TableColumn.CellDataFeatures<Document, String> param) {
                        try {
                            Person person = Person.getById(param.getValue().getPersonID(),
                                    controller);
                            if (PersonCategoryEnum.BUYER.getPersonCategoryId()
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
        // The tcBI column shows the document's FullNumber property.
        tcBI.setCellValueFactory(new PropertyValueFactory("FullNumber"));
        tcDocVrednost.setCellValueFactory(new PropertyValueFactory("SumWithDiscount"));

    }

    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    public void init() {
        
        // For program kinds 4 and 0 the trade stylesheets replace the current ones; clearing first
        // prevents duplicates on repeated init.
        if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
        
        docType = DocumentType.getByCode(
                "IOW",
                controller.getSettings().getConnection()
        );
        
        for (rs.dorvenor.master.dal.Object o 
                : rs.dorvenor.master.dal.Object.getList(
                        controller.getSettings().getConnection())) {
            cbObject.getItems().add(o);
        }
        if (cbObject.getItems().size() > 0) {
            cbObject.getSelectionModel().select(0);
        }        
        // Today's LocalDate is converted to Date and then to LocalDateTime for
        // WorkDay.getDateFromForDep, together with the department ID of the selected object; the
        // returned start is reduced to a LocalDate for the picker.
        dpWorkDayFrom.setValue(WorkDay.getDateFromForDep(
                Settings.LocalDateTimefromDate(Settings.fromLocalDate(LocalDate.now())), 
                controller.getObject().getDepartmentID(
                        cbObject.getSelectionModel().getSelectedItem().getObjectID(), 
                        controller.getSettings().getConnection()
                ), 
                controller.getSettings().getConnection()
        ).toLocalDate());
        // The range ends today.
        dpWorkDayTo.setValue(LocalDate.now());
        
        loadDocTable();
    }
    
    public void setParameter(Object parameter) {
        
        // Every date change reloads the table; if this runs before init, the setValue calls there
        // also trigger reloads.
        dpWorkDayFrom.valueProperty().addListener((observable, oldDate, newDate) -> {
            loadDocTable();
        });
        dpWorkDayTo.valueProperty().addListener((observable, oldDate, newDate) -> {
            loadDocTable();
        });
        
        // Resolves the same "IOW" type as init, so loadDocTable has a type ID whichever of the two
        // runs first.
        docType = DocumentType.getByCode(
                "IOW", 
                controller.getSettings().getConnection()
        );
    }
    
    public Object getParameter() {
        return null;
    }

    @FXML
    private void actionNew(ActionEvent event) {
        // A null "otpremnica" tells the warehouse details dialog to create a new document.
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("controller", controller);
        hm.put("otpremnica", null);

        int result = controller.showModalDialog("Interna Otpremnica - Detalji",
                ScreensController.SCREEN_BACKOFFICE_DOC_INTERNA_OTPREMNICA_DETAILES_SKLADISTE,
                hm,
                rootPane.getScene().getWindow()
        );

        // The table is reloaded only on an OK result, so cancelling keeps the current rows.
        if (result == ScreensController.MODAL_RESULT_OK) {
            loadDocTable();
        }
    }

    @FXML
    private void actionEdit(ActionEvent event) {
        // Opens the same warehouse dialog with the selected document; with nothing selected the
        // action does nothing, without an alert.
        if (documentsTable.getSelectionModel().getSelectedItem() != null) {
            HashMap<String, Object> hm = new HashMap<>();
            hm.put("controller", controller);
            hm.put("otpremnica", documentsTable.getSelectionModel().getSelectedItem());

            int result = controller.showModalDialog("Interna Otpremnica - Detalji",
                    ScreensController.SCREEN_BACKOFFICE_DOC_INTERNA_OTPREMNICA_DETAILES_SKLADISTE,
                    hm,
                    rootPane.getScene().getWindow());

            if (result == ScreensController.MODAL_RESULT_OK) {
                loadDocTable();
            }
        }
    }

    @FXML
    private void actionPrint() {
        // Printing uses Faktura.printInterno on the selected document; with no selection an alert
        // is shown.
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

        documentsTable.getItems().clear();

        // The list is filtered by controller.getObject()'s object ID, so changing the combo box
        // selection does not change which documents are loaded here.
        documentList = Document.getObeservableList(
                docType.getDocumentTypeID(),
                controller.getObject().getObjectID(),
                Settings.fromLocalDate(dpWorkDayFrom.getValue()),
                Settings.fromLocalDate(dpWorkDayTo.getValue()),
                controller.getSettings().getConnection()
        );

        documentsTable.setItems(documentList);
    }
}
