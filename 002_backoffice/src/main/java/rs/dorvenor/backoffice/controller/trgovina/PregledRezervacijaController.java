/*
 * Drives a JavaFX screen for reviewing reservation documents. It loads them for a chosen date
 * range and status into a table that can be sorted and searched by text. setScreenParent must
 * supply the ScreensController before init runs, because every database lookup, dialog and user
 * reference goes through it. initialize only wires the columns and handlers, and init then fills
 * the controls and does the first load. Every later reload goes through loadTableData, which
 * replaces the table items and then has filter wrap them in filtered and sorted views. The action
 * handlers open modal dialogs, delete or print a reservation, or merge the selected reservations
 * into one new order document.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.RelationshipType;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.DocumentRelationship;
import rs.dorvenor.master.dal.document.DocumentStatus;
import rs.dorvenor.master.dal.document.DocumentType;
import rs.dorvenor.master.dal.document.Faktura;
import rs.dorvenor.master.dal.person.Person;

public class PregledRezervacijaController implements ControlledScreen {

    /**
     * Shared gateway for the connection, settings, current user, point of sale and dialogs; it
     * stays null until setScreenParent is called.
     */
    private ScreensController controller;

    @FXML
    private BorderPane rootPane;
    @FXML
    private TableView<Document> tableDocument;
    @FXML
    private TableColumn<Document, Date> columnDateOff;
    @FXML
    private TableColumn<Document, Date> columnDateCreated;
    @FXML
    private TableColumn<Document, String> columnNumber;
    @FXML
    private TableColumn<Document, String> columnNote;
    @FXML
    private TableColumn<Document, String> columnNote2;
    @FXML
    private TableColumn<Document, String> columnOrder;
    @FXML
    private TableColumn<Document, Double> columnValue;
    @FXML
    private TableColumn<Document, Long> columnPerson;
    @FXML
    private TableColumn<Document,  Long> columnStatus;
    @FXML
    private DatePicker dpFrom, dpTo;
    @FXML
    private ComboBox<String> cbReservationType;
    @FXML
    private VBox actionPanel;
    @FXML
    private TextField tfFilter;

    /**
     * Kept so filter can detach the listener it attached on the previous reload before attaching
     * one bound to the new FilteredList; otherwise typing would also drive predicates on lists the
     * table no longer shows.
     */
    private ChangeListener<String> filterListener;

    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    /**
     * The FXML loader calls this after injecting the fields, possibly before setScreenParent, so
     * nothing here touches controller directly; the person column uses it only later, when cells
     * render.
     */
    public void initialize() {
        columnNumber.setCellValueFactory(new PropertyValueFactory<>("Number"));
        columnDateOff.setCellValueFactory(new PropertyValueFactory<>("DeliveryDate"));
        // Both date columns render with the pattern dd.MM.yyyy, and empty or null cells are
        // cleared so reused cells do not keep an old date.
        columnDateOff.setCellFactory(column -> new TableCell<Document, Date>() {
            @Override
            protected void updateItem(Date item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setText("");
                } else {
                    setText(new SimpleDateFormat("dd.MM.yyyy").format(item));
                }
            }
        });
        columnDateCreated.setCellValueFactory(new PropertyValueFactory<>("sysDTCreated"));
        columnDateCreated.setCellFactory(column -> new TableCell<Document, Date>() {
            @Override
            protected void updateItem(Date item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setText("");
                } else {
                    setText(new SimpleDateFormat("dd.MM.yyyy").format(item));
                }
            }
        });
        columnPerson.setCellValueFactory(new PropertyValueFactory<>("personID"));
        columnPerson.setCellFactory(column -> new TableCell<Document, Long>() {
            @Override
            protected void updateItem(Long item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setText("");
                } else {
                    // Runs a person lookup each time a cell is updated; it shows the person's name
                    // when that is non-empty, otherwise the first and last name.
                    Person person = Person.getById(item, controller);
                    setText(!person.getName().equals("") ? person.getName() : person.getFirstLastName());
                }
            }
        });
        columnValue.setCellValueFactory(new PropertyValueFactory<>("SumWithDiscount"));
        columnNote.setCellValueFactory(new PropertyValueFactory<>("Note"));
        columnNote2.setCellValueFactory(new PropertyValueFactory<>("Note2"));

        // The date pickers and the status combo all map the selection to loadTableData flags the
        // same way: "Aktivne" gives (false, false, false), "Realizovane" sets the second flag and
        // "Istekle" sets the third, so changing either date reloads with the current status.
        dpFrom.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (cbReservationType.getSelectionModel().getSelectedItem().equals("Aktivne")) {
                    loadTableData(false, false, false);
                } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Realizovane")) {
                    loadTableData(false, true, false);
                } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Istekle")) {
                    loadTableData(false, false, true);
                }
            }
        });

        dpTo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (cbReservationType.getSelectionModel().getSelectedItem().equals("Aktivne")) {
                    loadTableData(false, false, false);
                } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Realizovane")) {
                    loadTableData(false, true, false);
                } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Istekle")) {
                    loadTableData(false, false, true);
                }
            }
        });

        cbReservationType.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (cbReservationType.getSelectionModel().getSelectedItem().equals("Aktivne")) {
                    loadTableData(false, false, false);
                } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Realizovane")) {
                    loadTableData(false, true, false);
                } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Istekle")) {
                    loadTableData(false, false, true);
                }
            }
        });

        columnStatus.setCellValueFactory(new PropertyValueFactory<>("statusName"));
        columnOrder.setCellValueFactory(new PropertyValueFactory<>("order"));
    }

    /**
     * Must run after setScreenParent; calling it twice would append the three status items to the
     * combo a second time.
     */
    public void init() {
        //utvrdjivamo i postavljamo tip aktivne scene
        if (controller.getVrstaPrograma() == 4 ||
                controller.getVrstaPrograma() == 0
                || controller.getVrstaPrograma() == 6) {
            // Only the program type values 4, 0 and 6 swap in this stylesheet; other values keep
            // whatever the FXML loaded.
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
        //utvrdjivamo i postavljamo velicinu dugmica desne komandne table
        actionPanel.setPrefWidth(rootPane.getPrefWidth() / 5);

        // The range starts at the date of the earliest active reservation and ends today, so the
        // first load covers every active reservation up to today.
        dpFrom.setValue(Settings.fromDate(Document.getDateFromFirstActiveReservation(controller)));
        dpTo.setValue(LocalDate.now());

        cbReservationType.getItems().addAll("Aktivne", "Realizovane", "Istekle");
        // Selecting the first item, "Aktivne", keeps the combo consistent with the (false, false,
        // false) load done at the end of init.
        cbReservationType.getSelectionModel().selectFirst();

        // Multiple selection is what actionOrder merges; the single-item actions use
        // getSelectedItem, which yields one of the selected rows.
        tableDocument.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        loadTableData(false, false, false);
    }

    /**
     * Flags pass straight to the query together with the picker dates; filter must follow setItems
     * so the new list gets wrapped and the search field listener is rebound to it.
     */
    private void loadTableData(boolean sve, boolean realized, boolean timeout) {
        tableDocument.setItems(Document.getReservationObservableList(sve, realized, timeout, dpFrom.getValue(), dpTo.getValue(), controller));
        if (tableDocument.getItems().isEmpty())
            tableDocument.setPlaceholder(new Label("Tabela je prazna"));

        filter();
    }

    /**
     * Required by the screen contract; this screen takes no parameter and returns none.
     */
    public void setParameter(Object parameter) {
    }

    public Object getParameter() {
        return null;
    }

    /**
     * A null selectedDocument tells the shared details dialog to create a new reservation; because
     * the dialog is modal, the reload below runs only after it closes, so saved changes appear.
     */
    @FXML
    private void actionNew() {
        HashMap<String, Object> hm = new HashMap<String, Object>();
        hm.put("controller", controller);
        hm.put("selectedDocument", null);

        controller.showModalDialog("Prijemnica - Detalji",
                ScreensController.SCREEN_BACKOFFICE_DOC_DETALJI_REZERVACIJE_TRGOVINA,
                hm, rootPane.getScene().getWindow());

        if (cbReservationType.getSelectionModel().getSelectedItem().equals("Aktivne")) {
            loadTableData(false, false, false);
        } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Realizovane")) {
            loadTableData(false, true, false);
        } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Istekle")) {
            loadTableData(false, false, true);
        }
    }

    @FXML
    private void actionEdit() {
        // Editing is refused both when nothing is selected and when the selected reservation is
        // already realized; both cases fall through to the same notice.
        if (tableDocument.getSelectionModel().getSelectedItem() != null &&
                !tableDocument.getSelectionModel().getSelectedItem().isRealized()) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("controller", controller);
            hm.put("selectedDocument", tableDocument.getSelectionModel().getSelectedItem());

            controller.showModalDialog("Rezervacija - Detalji",
                    ScreensController.SCREEN_BACKOFFICE_DOC_DETALJI_REZERVACIJE_TRGOVINA,
                    hm, rootPane.getScene().getWindow());

            if (cbReservationType.getSelectionModel().getSelectedItem().equals("Aktivne")) {
                loadTableData(false, false, false);
            } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Realizovane")) {
                loadTableData(false, true, false);
            } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Istekle")) {
                loadTableData(false, false, true);
            }
        } else {
            controller.alert("Obavestenje", "Odaberite rezervaciju iz tabele koju želite da izmenite. Rezervacija koja je realizovana ne može se menjati.", rootPane.getScene().getWindow());
        }
    }

    @FXML
    private void actionDelete() {
        // The same guard as editing: realized reservations cannot be deleted.
        if (tableDocument.getSelectionModel().getSelectedItem() != null &&
                !tableDocument.getSelectionModel().getSelectedItem().isRealized()) {
            int brisanje = controller.yesNoDialog("Brisanje", "Da li ste sigurni da želite da obrišete rezervaciju?", rootPane
                    .getScene().getWindow());

            if (brisanje == ScreensController.MODAL_RESULT_YES) {
                try {
                    Document document = tableDocument.getSelectionModel().getSelectedItem();
                    // Detail rows are removed first, then the relationship when
                    // getRelationShipType returns 7, and the document last, so no details or
                    // relationship row is left pointing at a deleted document.
                    DocumentDetails.deleteDetailes(document, controller.getSettings().getConnection());

                    if (document.getRelationShipType(controller) == 7) {
                        document.deleteDocumentRelationShipProfaktura(controller);
                    }

                    document.delete(controller);
                } catch (SQLException e) {
                    e.printStackTrace();
                    controller.alert("Greska", "Doslo je do greske prilikom brisanja rezervacije.", rootPane.getScene().getWindow());
                }

                if (cbReservationType.getSelectionModel().getSelectedItem().equals("Sve")) {
                    loadTableData(true, false, false);
                } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Aktivne")) {
                    loadTableData(false, false, false);
                } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Realizovane")) {
                    loadTableData(false, true, false);
                } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Istekle")) {
                    loadTableData(false, false, true);
                }
            }
        } else {
            controller.alert("Obavestenje", "Odaberite rezervaciju iz tabele koju želite da obrišete. Rezervacija koja je realizovana ne može se obrisati.", rootPane.getScene().getWindow());
        }
    }

    @FXML
    private void actionView() {
        // Unlike edit and delete, viewing is allowed for realized reservations too; the read-only
        // dialog is a different screen constant.
        if (tableDocument.getSelectionModel().getSelectedItem() != null) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("controller", controller);
            hm.put("selectedDocument", tableDocument.getSelectionModel().getSelectedItem());

            controller.showModalDialog("Rezervacija - Detalji Pregled",
                    ScreensController.SCREEN_BACKOFFICE_DOC_DETALJI_REZERVACIJE_PREGLED_TRGOVINA,
                    hm, rootPane.getScene().getWindow());

            if (cbReservationType.getSelectionModel().getSelectedItem().equals("Sve")) {
                loadTableData(true, false, false);
            } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Aktivne")) {
                loadTableData(false, false, false);
            } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Realizovane")) {
                loadTableData(false, true, false);
            } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Istekle")) {
                loadTableData(false, false, true);
            }
        } else {
            controller.alert("Obavestenje", "Odaberite rezervaciju iz tabele koju želite da izmenite. Rezervacija koja je realizovana ne može se menjati.", rootPane.getScene().getWindow());
        }
    }

    @FXML
    private void actionPrint() {
        // Does nothing when no row is selected; otherwise it wraps the reservation in a Faktura
        // only so it can print it.
        if (tableDocument.getSelectionModel().getSelectedItem() != null) {
            Faktura f = new Faktura();
            f.setDocument(tableDocument.getSelectionModel().getSelectedItem());
            f.printRezervacija(controller, rootPane.getScene().getWindow());
        }
    }

    @FXML
    private void actionOrder() {
        // The early return guarantees at least one selected reservation, which the note trimming
        // further down relies on.
        if (tableDocument.getSelectionModel().getSelectedItems().isEmpty()) {
            return;
        }
        ObservableList<DocumentDetails> orderList = FXCollections.observableArrayList();
        ObservableList<DocumentDetails> newList = FXCollections.observableArrayList();
        String note = "Rezervacije broj: ";

        // All detail lines of all selected reservations are gathered into orderList, and each
        // number is appended to the note followed by ", ".
        for (Document document : tableDocument.getSelectionModel().getSelectedItems()) {
            orderList.addAll(DocumentDetails.getObeservableList(document.getDocumentID(), controller.getSettings().getConnection()));
            note += document.getNumber() + ", ";
        }

        // Builds the new order header with document type code "POR", status "U izradi", the
        // current point of sale and user, today's dates and year, and person 0; the number comes
        // from the next free number for that type and point of sale.
        Document order = new Document();
        order.setSysDTCreated(new Date());
        order.setNumber(Document.getNextNumber(DocumentType.getByCode("POR", controller.getSettings().getConnection()).getDocumentTypeID(), controller.getPointOfSale().getPointOfSaleID(), controller));
        order.setDocumentStatusID(DocumentStatus.getStatusByName(controller, "U izradi").getDocumentStatusID());
        order.setDocumentTypeID(DocumentType.getByCode("POR", controller.getSettings().getConnection()).getDocumentTypeID());
        order.setSysUserAddID(controller.getUser().getUserID());
        order.setDate(new Date());
        order.setDeliveryDate(new Date());
        order.setYear(Calendar.getInstance().get(Calendar.YEAR));
        order.setPointOfSaleID(controller.getPointOfSale().getPointOfSaleID());
        order.setPersonID(0) ;

        //sabiramo stavke rezervacije

        double sum = 0;

        // The total is the sum of quantity times discounted price over all gathered lines, e.g. 2
        // × 150 + 1 × 80 = 380, and is stored as both sum and sum with discount.
        for (DocumentDetails documentDetails : orderList) {
            sum += documentDetails.getQuantity()*documentDetails.getPriceWithDiscount();
        }

        // Drops the trailing ", ", so reservations 12 and 15 give "Rezervacije broj: 12, 15".
        order.setNote(note.substring(0, note.length()-2));
        order.setSum(sum);
        order.setSumWithDiscount(sum);
        // The header must be inserted before the lines, because the returned id becomes each
        // line's documentID and each relationship's child id.
        long id = order.insert(controller);

        // Merges lines with the same product and exactly equal discounted price by adding their
        // quantities into the first kept line. For example, quantity 2 and quantity 3 of product 5
        // at 100 become one line of 5, while a different price stays a separate line. The total
        // computed above is unaffected.
        for (DocumentDetails documentDetails : orderList) {
            boolean ubaci = true;
            for (DocumentDetails ddDetails : newList) {
                if (ddDetails.getProductID() == documentDetails.getProductID() && ddDetails.getPriceWithDiscount() == documentDetails.getPriceWithDiscount()) {
                    ddDetails.setQuantity(ddDetails.getQuantity()+documentDetails.getQuantity());
                    ubaci = false;
                }
            }

            if (ubaci) {
                newList.add(documentDetails);
            }
        }

        // The merged lines are the detail objects loaded from the reservations; an id of -1, a new
        // creation time and user, and the order's documentID turn each into a new closed row of
        // the order rather than an update of the reservation row.
        for (DocumentDetails documentDetails : newList) {
            documentDetails.setClosed(true);
            documentDetails.setDocumentDetailsID(-1);
            documentDetails.setSysDTCreated(new Date());
            documentDetails.setSysUserAddID(controller.getUser().getUserID());
            documentDetails.setDocumentID(id);
            documentDetails.insert(controller.getSettings().getConnection());
        }

        // Links every selected reservation as parent to the new order as child through the
        // "Rezervacija - Porudzbenica" relationship type, one row per reservation.
        for (Document document : tableDocument.getSelectionModel().getSelectedItems()) {
            DocumentRelationship documentRelationship = new DocumentRelationship();
            documentRelationship.setActive(true);
            documentRelationship.setDocumentChildID(id);
            documentRelationship.setDocumentParentID(document.getDocumentID());
            documentRelationship.setRelationshipTypeID(RelationshipType.getByName(controller, "Rezervacija - Porudzbenica").getRelationshipTypeID());
            documentRelationship.setSysDTCreated(new Date());
            documentRelationship.setSysUserAddID(controller.getUser().getUserID());
            documentRelationship.insert(controller.getSettings().getConnection());
        }

        // The reload lets the table reflect any change in the reservations' status after the order
        // is created.
        if (cbReservationType.getSelectionModel().getSelectedItem().equals("Aktivne")) {
            loadTableData(false, false, false);
        } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Realizovane")) {
            loadTableData(false, true, false);
        } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Istekle")) {
            loadTableData(false, false, true);
        }
    }

    /**
     * Metoda koja filtrira podatke i prikazuje iste u tabeli.
     */
    private void filter() {

        // Wraps whatever list loadTableData just set; the predicate that accepts everything shows
        // all rows until the search text changes.
        FilteredList<Document> filteredData = new FilteredList<>(tableDocument.getItems(), p -> true);
        if (filterListener != null) {
            tfFilter.textProperty().removeListener(filterListener);
        }
        filterListener = (observable, oldValue, newValue) -> {

            filteredData.setPredicate(document -> {
                // An empty or cleared search text shows every row again.
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }

                String lowerCaseFilter = newValue.toLowerCase();

                // The document number is compared with the lowercased text as it is, while the
                // person's name, first and last name, and note are lowercased first. A person
                // lookup runs for each row on every change of the text.
                if (String.valueOf(document.getNumber()) != null && String.valueOf(document.getNumber()).contains(lowerCaseFilter)) {
                    return true;
                }

                Person person = Person.getById(document.getPersonID(), controller);

                if (String.valueOf(person.getName()) != null && String.valueOf(person.getName()).toLowerCase().contains(lowerCaseFilter)) {
                    return true;
                } else if (String.valueOf(person.getFirstLastName()) != null && String.valueOf(person.getFirstLastName().toLowerCase()).contains(lowerCaseFilter)) {
                    return true;
                } else if (document.getNote() != null && document.getNote().toLowerCase().contains(lowerCaseFilter)) {
                    return true;
                }
                return false;
            });
        };
        tfFilter.textProperty().addListener(filterListener);

        // Sorting happens on a SortedList bound to the table's comparator, so clicking column
        // headers still sorts after the items are replaced by the filtered view.
        SortedList<Document> sortedData = new SortedList<>(filteredData);
        sortedData.comparatorProperty().bind(tableDocument.comparatorProperty());
        tableDocument.setItems(sortedData);
    }
}
