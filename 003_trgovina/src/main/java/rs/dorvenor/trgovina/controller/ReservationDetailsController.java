/*
 * Shows reservations in a modal dialog and lets the user pick one, or create, edit, view, print
 * and delete reservations. After FXML injection, initialize sets up the column renderers and the
 * handlers. The caller must then call setParameter, which supplies the ScreensController, sets the
 * date range and does the first load. Each load goes through fillDataTable, which fetches a fresh
 * list for the chosen type and range, then filter, which wraps it so the text box and column
 * sorting apply. Picking a reservation stores it in the caller's parameter map under
 * "selectedReservation", marks the result OK and closes the window.
 */
package rs.dorvenor.trgovina.controller;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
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
import rs.dorvenor.master.dal.document.Faktura;
import rs.dorvenor.master.dal.person.Person;

public class ReservationDetailsController implements DialogController {
    private ScreensController controller;
    /**
     * Set to OK only when a reservation is picked by double-click or commit, and to CANCEL by
     * cancel. The caller reads it through getModalResult once the window has closed.
     */
    private int modalResult;
    /**
     * The caller's map. "controller" is read from it, and the picked Document is written back into
     * the same map, so the caller gets the result without a return value.
     */
    private HashMap<String, Object> parameter;
    @FXML private BorderPane rootPane;
    @FXML private TextField tfFiler;
    @FXML private TableView<Document> tableReservation;
    @FXML private TableColumn<Document, Integer> columnNumber;
    @FXML private TableColumn<Document, Date> columnDeliveryDate;
    @FXML private TableColumn<Document, String> columnNote;
    @FXML private TableColumn<Document, String> columnNote2;
    @FXML private TableColumn<Document, String> columnOrder;
    @FXML private TableColumn<Document, Long> columnStatus;
    @FXML private TableColumn<Document, Long> columnPerson;
    @FXML private TableColumn<Document, Long> columnPIB;
    @FXML private ComboBox<String> cbReservationType;
    @FXML private DatePicker dpFrom;
    @FXML private DatePicker dpTo;
    @FXML private TextField tfFilter;
    /**
     * Kept so that filter can detach the previous listener before it attaches one tied to the new
     * FilteredList. Without this, each reload would leave another listener setting predicates on
     * lists the table no longer shows.
     */
    private ChangeListener<String> filterListener;

    /**
     * Runs before setParameter, so controller is still null here. The cell factories below only
     * read it when a cell renders an item, and the table has no items until setParameter loads
     * them.
     */
    @FXML
    public void initialize() {
        // z.b.broj
        columnNumber.setCellValueFactory(new PropertyValueFactory<>("number"));

        // datum isporuke
        columnDeliveryDate.setCellValueFactory(new PropertyValueFactory<>("deliveryDate"));
        // Dates are shown as two-digit day, month and four-digit year joined by dots, then hours,
        // minutes and seconds on a 24-hour clock. A new SimpleDateFormat is built on each cell
        // update.
        columnDeliveryDate.setCellFactory(column -> {
            TableCell<Document, Date> cell = new TableCell<Document, Date>() {
                @Override
                protected void updateItem(Date item, boolean empty) {
                    super.updateItem(item, empty);
                    // Cells are reused while scrolling. An empty or null cell must clear its text,
                    // or it would keep the text of the row it showed before.
                    if (item == null || empty) {
                        setText("");
                    } else {
                        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                        setText(format.format(item));
                    }
                }
            };
            return cell;
        });

        // PIB
        columnPIB.setCellValueFactory(new PropertyValueFactory<>("personID"));
        // The column's value is the person id. Each render looks the person up and shows their PIB
        // instead of the id.
        columnPIB.setCellFactory(column -> {
            TableCell<Document, Long> cell = new TableCell<Document, Long>() {
                @Override
                protected void updateItem(Long item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item == null || empty) {
                        setText("");
                    } else {
                        // One person lookup for each update of a visible cell, made through the
                        // controller set in setParameter.
                        Person person = Person.getById(item, controller);
                        setText(person.getPIB());
                    }
                }
            };
            return cell;
        });

        // note
        columnNote.setCellValueFactory(new PropertyValueFactory<>("note"));

        // note2
        columnNote2.setCellValueFactory(new PropertyValueFactory<>("note2"));

        // status
        columnStatus.setCellValueFactory(new PropertyValueFactory<>("statusName"));

        // order
        columnOrder.setCellValueFactory(new PropertyValueFactory<>("order"));

        // name
        columnPerson.setCellValueFactory(new PropertyValueFactory<>("personID"));
        // Same person id as the PIB column, but it shows the person's name. When that name is an
        // empty string it falls back to first and last name.
        columnPerson.setCellFactory(column -> {
            TableCell<Document, Long> cell = new TableCell<Document, Long>() {
                @Override
                protected void updateItem(Long item, boolean empty) {
                    super.updateItem(item, empty);

                    if (item == null || empty) {
                        setText("");
                    } else {
                        Person person = Person.getById(item, controller);

                        // Only an exact empty string chooses the fallback. A name made only of
                        // spaces is still shown as it is.
                        if (!person.getName().equals("")) {
                            setText(person.getName());
                        } else {
                            setText(person.getFirstLastName());
                        }
                    }
                }
            };
            return cell;
        });

        // The selected text maps to the three flags of fillDataTable: "Sve" gives
        // (true,false,false), "Aktivne" gives (false,false,false), "Realizovane" gives
        // (false,true,false) and "Istekle" gives (false,false,true). Any other text leaves the
        // table as it is. The date pickers and every action that reloads use this same mapping.
        cbReservationType.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (cbReservationType.getSelectionModel().getSelectedItem().equals("Sve")) {
                    fillDataTable(true, false, false);
                } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Aktivne")) {
                    fillDataTable(false, false, false);
                } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Realizovane")) {
                    fillDataTable(false, true, false);
                } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Istekle")) {
                    fillDataTable(false, false, true);
                }
            }
        });

        // dupli klik
        tableReservation.setRowFactory(tv -> {
            // Each row gets its own click handler. row.isEmpty() skips the filler rows below the
            // last reservation.
            TableRow<Document> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // A double-click follows the same rules as commit. A missing selection or a
                // realized reservation gets an alert, and the dialog stays open.
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    if (tableReservation.getSelectionModel().getSelectedItem() == null || tableReservation.getSelectionModel().getSelectedItem().isRealized()) {
                        controller.alert("Obavestenje", "Rezervacija koja je realizovana ne može se učitati.", rootPane.getScene().getWindow());
                        return;
                    }
                    // The choice is written into the caller's own map before the window closes, so
                    // it is there when control goes back to the caller.
                    parameter.put("selectedReservation", tableReservation.getSelectionModel().getSelectedItem());
                    modalResult = ScreensController.MODAL_RESULT_OK;
                    ((Stage) rootPane.getScene().getWindow()).close();
                }
            });
            return row;
        });

        // Changing the start date reloads with the current type, so the new range applies to the
        // query straight away.
        dpFrom.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (cbReservationType.getSelectionModel().getSelectedItem().equals("Sve")) {
                    fillDataTable(true, false, false);
                } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Aktivne")) {
                    fillDataTable(false, false, false);
                } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Realizovane")) {
                    fillDataTable(false, true, false);
                } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Istekle")) {
                    fillDataTable(false, false, true);
                }
            }
        });

        // Same reload for the end date. Both picker values go to fillDataTable on every load.
        dpTo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (cbReservationType.getSelectionModel().getSelectedItem().equals("Sve")) {
                    fillDataTable(true, false, false);
                } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Aktivne")) {
                    fillDataTable(false, false, false);
                } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Realizovane")) {
                    fillDataTable(false, true, false);
                } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Istekle")) {
                    fillDataTable(false, false, true);
                }
            }
        });
    }

    /**
     * This is the second setup step after initialize. It fetches the controller that every lookup,
     * alert, dialog and database call in this class depends on.
     */
    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        this.parameter = parameter;
        controller = (ScreensController) this.parameter.get("controller");
        // For program kinds 4, 0 and 6, the stylesheets from FXML are dropped and replaced by the
        // trgovina backoffice sheet.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() ==6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        // The start date comes from Document.getDateFromFirstActiveReservation, converted by
        // Settings.fromDate. The end date is today.
        dpFrom.setValue(Settings.fromDate(Document.getDateFromFirstActiveReservation(controller)));
        dpTo.setValue(LocalDate.now());
        // "Aktivne" is added first so that selectFirst selects it. That matches the
        // (false,false,false) load just below.
        cbReservationType.getItems().addAll(new String[]{"Aktivne", "Realizovane", "Istekle", "Sve"});
        cbReservationType.getSelectionModel().selectFirst();
        fillDataTable(false, false, false);
    }

    @Override
    public HashMap<String, Object> getParameter() {
        return parameter;
    }

    @Override
    public int getModalResult() {
        return modalResult;
    }

    @Override
    public void setModalResult(int modalResult) {
        this.modalResult = modalResult;
    }

    /**
     * Marks the result CANCEL and closes the window. The map gets no "selectedReservation" entry.
     */
    @FXML
    private void cancel (ActionEvent event) {
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    /**
     * Same checks as the row double-click. Without a selection, or when the reservation is
     * realized, it shows an alert and returns, and modalResult keeps its earlier value.
     */
    @FXML
    private void commit() {
        if (tableReservation.getSelectionModel().getSelectedItem() == null || tableReservation.getSelectionModel().getSelectedItem().isRealized()){
            controller.alert("Obavestenje","Rezervacija koja je realizovana ne može se učitati.",rootPane.getScene().getWindow());
            return;
        }
        parameter.put("selectedReservation",tableReservation.getSelectionModel().getSelectedItem());
        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    /**
     * The flags and both picker dates go to Document.getReservationObservableList. The returned
     * list replaces the items, and filter then wraps it. After this call the table holds a
     * SortedList over a FilteredList, not the raw list.
     */
    private void fillDataTable(boolean sve,boolean realized,boolean timeout){
        tableReservation.setItems(Document.getReservationObservableList(sve,realized,timeout,dpFrom.getValue(), dpTo.getValue(), controller));
        // The placeholder is set only when a load comes back empty. The table shows it only while
        // it has no items.
        if (tableReservation.getItems().isEmpty())
            tableReservation.setPlaceholder(new Label("Tabela je prazna"));
        filter();
    }

    /**
     * Must run right after setItems with the raw list, because it wraps whatever the table holds
     * at that moment. It builds a FilteredList, swaps in a new text listener, and puts a
     * SortedList on top as the table's items.
     */
    private void filter() {
        // Starts with every row visible. The predicate changes only when the listener below reacts
        // to a change in the text box.
        FilteredList<Document> filteredData = new FilteredList<>(tableReservation.getItems(), p -> true);

        if (filterListener != null) tfFilter.textProperty().removeListener(filterListener);
        // Tests in this order: number, note, then the person's PIB, name and first-last name. The
        // match is a case-insensitive substring. For example, typing "Ab" becomes "ab" and matches
        // the note "Kabel". The number is compared as its decimal text, so 1024 matches "02".
        filterListener = (observable, oldValue, newValue) -> {
            filteredData.setPredicate(document -> {
                // Clearing the text box shows every row again.
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }

                String lowerCaseFilter = newValue.toLowerCase();

                if (String.valueOf(document.getNumber()) != null && String.valueOf(document.getNumber()).contains(lowerCaseFilter)) {
                    return true;
                } else if (document.getNote() != null && document.getNote().toLowerCase().contains(lowerCaseFilter)) {
                    return true;
                }

                // The person is looked up only when neither the number nor the note matched. This
                // happens once for each such document on every change of the filter text.
                Person person = Person.getById(document.getPersonID(), controller);
                if (person != null && person.getPIB() != null && person.getPIB().toLowerCase().contains(lowerCaseFilter)) {
                    return true;
                } else if (person != null && person.getName().toLowerCase().contains(lowerCaseFilter)) {
                    return true;
                } else return person != null && person.getFirstLastName().toLowerCase().contains(lowerCaseFilter);
            });
        };
        tfFilter.textProperty().addListener(filterListener);

        SortedList<Document> sortedData = new SortedList<>(filteredData);
        // Binding to the table's comparator makes header clicks sort the filtered view. The list
        // underneath keeps its original order.
        sortedData.comparatorProperty().bind(tableReservation.comparatorProperty());
        tableReservation.setItems(sortedData);
    }

    /**
     * Opens the details screen with a null selectedDocument, then reloads with the current type so
     * that a saved reservation shows up.
     */
    @FXML
    private void actionNew() {
        HashMap<String,Object> hm=new HashMap<>();
        hm.put("controller",controller);
        hm.put("selectedDocument", null);
        controller.showModalDialog("Rezervacija - Detalji", ScreensController.SCREEN_BACKOFFICE_DOC_DETALJI_REZERVACIJE_TRGOVINA,hm, rootPane.getScene().getWindow());
        if (cbReservationType.getSelectionModel().getSelectedItem().equals("Sve")) {
            fillDataTable(true, false, false);
        } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Aktivne")) {
            fillDataTable(false, false, false);
        } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Realizovane")) {
            fillDataTable(false, true, false);
        } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Istekle")) {
            fillDataTable(false, false, true);
        }
    }

    /**
     * A missing selection or a realized reservation only gets an alert. Otherwise the selected
     * document goes to the same details screen, and the table reloads when that screen returns.
     */
    @FXML
    private void actionChange() {
        if (tableReservation.getSelectionModel().getSelectedItem() == null || tableReservation.getSelectionModel().getSelectedItem().isRealized()) {
            controller.alert("Obavestenje", "Odaberite rezervaciju iz tabele koju želite da izmenite. Rezervacija koja je realizovana ne može se menjati.", rootPane.getScene().getWindow());
        } else {
            HashMap<String,Object> hm=new HashMap<>();
            hm.put("controller",controller);
            hm.put("selectedDocument", tableReservation.getSelectionModel().getSelectedItem());
            controller.showModalDialog("Rezervacija - Detalji", ScreensController.SCREEN_BACKOFFICE_DOC_DETALJI_REZERVACIJE_TRGOVINA, hm, rootPane.getScene().getWindow());
            if (cbReservationType.getSelectionModel().getSelectedItem().equals("Sve")) {
                fillDataTable(true, false, false);
            } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Aktivne")) {
                fillDataTable(false, false, false);
            } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Realizovane")) {
                fillDataTable(false, true, false);
            } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Istekle")) {
                fillDataTable(false, false, true);
            }
        }
    }

    /**
     * Needs only a selection, so realized reservations can be opened here. It opens the read-only
     * preview screen and then reloads.
     */
    @FXML
    private void actionView() {
        if (tableReservation.getSelectionModel().getSelectedItem() == null) {
            controller.alert("Obavestenje", "Odaberite rezervaciju iz tabele koju želite da izmenite. Rezervacija koja je realizovana ne može se menjati.", rootPane.getScene().getWindow());
        } else {
            HashMap<String,Object> hm=new HashMap<>();
            hm.put("controller",controller);
            hm.put("selectedDocument", tableReservation.getSelectionModel().getSelectedItem());
            controller.showModalDialog("Rezervacija - Detalji Pregled", ScreensController.SCREEN_BACKOFFICE_DOC_DETALJI_REZERVACIJE_PREGLED_TRGOVINA, hm, rootPane.getScene().getWindow());
            if (cbReservationType.getSelectionModel().getSelectedItem().equals("Sve")) {
                fillDataTable(true, false, false);
            } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Aktivne")) {
                fillDataTable(false, false, false);
            } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Realizovane")) {
                fillDataTable(false, true, false);
            } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Istekle")) {
                fillDataTable(false, false, true);
            }
        }
    }

    /**
     * Does nothing if no row is selected. Otherwise a Faktura is given the document and prints it
     * as a reservation.
     */
    @FXML
    private void actionPrint() {
        if (tableReservation.getSelectionModel().getSelectedItem() != null){
            Faktura f = new Faktura();
            f.setDocument(tableReservation.getSelectionModel().getSelectedItem());
            f.printRezervacija(controller, rootPane.getScene().getWindow());
        }
    }

    /**
     * Realized reservations cannot be deleted. After a yes answer, it removes the detail rows,
     * then the profaktura relation when the relationship type is 7, then the document itself.
     */
    @FXML
    private void actionDelete() {
        if (tableReservation.getSelectionModel().getSelectedItem() == null || tableReservation.getSelectionModel().getSelectedItem().isRealized()) {
            controller.alert("Obavestenje", "Odaberite rezervaciju iz tabele koju želite da obrišete. Rezervacija koja je realizovana ne može se obrisati.", rootPane.getScene().getWindow());
        } else {
            int brisanje= controller.yesNoDialog("Brisanje", "Da li ste sigurni da želite da obrišete rezervaciju?", rootPane.getScene().getWindow());
            if (brisanje== ScreensController.MODAL_RESULT_YES) {
                // If any of these steps throws SQLException, the remaining steps are skipped and
                // an error alert is shown. The table still reloads below.
                try {
                    Document document = tableReservation.getSelectionModel().getSelectedItem();
                    DocumentDetails.deleteDetailes(document, controller.getSettings().getConnection());
                    if (document.getRelationShipType(controller) == 7)
                        document.deleteDocumentRelationShipProfaktura(controller);
                    document.delete(controller);
                } catch (SQLException e) {
                    e.printStackTrace();
                    controller.alert("Greška", "Došlo je do greške prilikom brisanja rezervacije.", rootPane.getScene().getWindow());
                }
                // The reload runs whether the delete worked or not, so the table shows what is
                // actually in storage.
                if (cbReservationType.getSelectionModel().getSelectedItem().equals("Sve")) {
                    fillDataTable(true, false, false);
                } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Aktivne")) {
                    fillDataTable(false, false, false);
                } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Realizovane")) {
                    fillDataTable(false, true, false);
                } else if (cbReservationType.getSelectionModel().getSelectedItem().equals("Istekle")) {
                    fillDataTable(false, false, true);
                }
            }
        }
    }
}
