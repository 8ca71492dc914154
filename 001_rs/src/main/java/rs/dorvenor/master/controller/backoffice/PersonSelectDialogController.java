/*
 * Lets the user pick a person for the current bill by table row, by loyalty card number or by gift
 * card code, and reports the choice back through the caller's parameter map. initialize sets up
 * the columns; setParameter then reads controller, bill and the "OTP" key, loads the table and
 * wires the keyboard handlers, so it must run after FXML loading and before any interaction. The
 * rows flow from data through a FilteredList and a SortedList, and populateTable and filter
 * rebuild that chain. confirm, printNefiskalnaStampa, mouseClick and cancel write "person" and
 * "nefiskalnaOtpremnica" into the shared map, set modalResult and close the stage. Whether "OTP"
 * is present decides if Enter confirms or prints the non-fiscal note.
 */
package rs.dorvenor.master.controller.backoffice;

import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.person.GiftCard;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategory;

public class PersonSelectDialogController implements DialogController {

    /**
     * Starts as cancel, so a window closed without any handler running reports cancel to the
     * caller.
     */
    int modalResult = ScreensController.MODAL_RESULT_CANCEL;
    /**
     * The caller's own map, kept so results written here reach the caller; getParameter returns
     * this same object.
     */
    HashMap<String, Object> parameters;
    ScreensController controller;
    Person person;
    /**
     * Set by the card number lookup; when non-null it takes priority over the table selection in
     * both confirm and printNefiskalnaStampa.
     */
    Person selectedHiddenLoyality;
    String personCategory;
    /**
     * Loaded once in setParameter, then searched on every Enter in tfCardNumber.
     */
    ObservableList<Person> listLoyalityPersonWithCard;
    /**
     * The single backing list: populateTable refills it in place, and filter wraps it so the table
     * shows it through filtered and sorted views.
     */
    ObservableList<Person> data = FXCollections.observableArrayList();
    /**
     * Written by the gift-card Enter handler and read by confirm to accept or reject a typed code.
     */
    boolean postoji;
    Bill bill;

    @FXML
    BorderPane rootPane;

    @FXML
    TableView<Person> table;

    @FXML
    TableColumn<Person, String> tcAddress;

    @FXML
    TableColumn<Person, String> tcPhoneNumber;

    @FXML
    TableColumn<Person, String> tcPIB;

    @FXML
    TableColumn<Person, String> tcMB;

    @FXML
    TableColumn<Person, String> tcCity;

    @FXML
    TableColumn<Person, String> tcZip;

    @FXML
    TableColumn<Person, String> tcEmail;

    @FXML
    TableColumn<Person, Double> tcDiscount;

    @FXML
    TableColumn<Person, Long> tcName;

    @FXML
    TextField tfFilter;
    /**
     * Kept so filter can detach the listener bound to the previous FilteredList before adding a
     * new one; otherwise every reload would leave another listener updating a list the table no
     * longer shows.
     */
    private ChangeListener<String> filterListener;

    @FXML
    PasswordField tfCardNumber;

    @FXML
    PasswordField tfGiftCardCode;

    @FXML
    Button btnNewPerson;

    @FXML
    Button btnNewGiftCard;

    @FXML
    Button btnNonFiscal;

    @FXML
    RadioButton rbFizicka;

    @FXML
    RadioButton rbKupci;

    /**
     * Runs at FXML load, before setParameter, so controller is still null here; the cell factories
     * read it only later, when cells render.
     */
    public void initialize() {

        // The column's value is the PersonID; the cell factory below turns it into display text.
        tcName.setCellValueFactory(new PropertyValueFactory<>("PersonID"));
        tcName.setCellFactory((TableColumn<Person, Long> col) -> {
            TableCell<Person, Long> cell = new TableCell<Person, Long>() {
                @Override
                protected void updateItem(Long item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item != null && !empty) {
                        // Does one Person.getById lookup on every cell update; a name of "" falls
                        // back to getFirstLastName().
                        Person person = Person.getById(item, controller);
                        this.setText((!person.getName().equals("") ? person.getName() : person.getFirstLastName()));
                    } else {
                        this.setText(null);
                    }
                }
            };
            return cell;
        });

        tcPIB.setCellValueFactory(new PropertyValueFactory<>("PIB"));
        tcAddress.setCellValueFactory(new PropertyValueFactory<>("Address"));
        tcPhoneNumber.setCellValueFactory(new PropertyValueFactory<>("phone"));
        tcEmail.setCellValueFactory(new PropertyValueFactory<>("Mail"));
        tcCity.setCellValueFactory(new PropertyValueFactory<>("City"));
        tcZip.setCellValueFactory(new PropertyValueFactory<>("ZIP"));
        tcDiscount.setCellValueFactory(new PropertyValueFactory<>("Discount"));
        // Discounts are formatted with Settings.getNumberFormat(2, true); a null discount shows
        // empty text.
        tcDiscount.setCellFactory(new Callback<TableColumn<Person, Double>, TableCell<Person, Double>>() {

            public TableCell<Person, Double> call(TableColumn<Person, Double> param) {
                return new TableCell<Person, Double>() {

                    protected void updateItem(Double item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item == null) {
                            this.setText("");
                        } else {
                            this.setText(Settings.getNumberFormat(2, true).format(item));
                        }
                    }

                };
            }
        });
        tcMB.setCellValueFactory(new PropertyValueFactory<>("MB"));
        // Any toggle change in rbFizicka's group reloads the table, switching the person category
        // populateTable fetches.
        rbFizicka.getToggleGroup().selectedToggleProperty().addListener((ObservableValue<? extends Toggle> observableValue, Toggle old_toggle, Toggle new_toggle) -> {
            populateTable();
        });
    }

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        parameters = parameter;
        controller = (ScreensController) parameter.get("controller");
        // Selecting rbKupci can fire the toggle listener and load the table at once; controller is
        // assigned on the line above, so that load already has it.
        rbKupci.setSelected(true);
        bill = (Bill) parameter.get("currentBill");

        listLoyalityPersonWithCard = Person.getPersonForLoyalitiWithCode(controller);
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        personCategory = (String) parameter.get("personCategory");

        for (Object o : parameter.keySet()) {
            System.out.println(o);
        }
        populateTable();

        // Without "OTP", the print button is hidden, disabled and given zero width so it takes no
        // space. With it, the first row is preselected and the print button focused, so it can act
        // straight away.
        if (parameter.get("OTP") == null) {
            btnNonFiscal.setVisible(false);
            btnNonFiscal.setDisable(true);
            btnNonFiscal.setPrefWidth(0);
        } else {
            if (table.getItems().size() > 0) {
                table.getSelectionModel().selectFirst();
            }
            btnNonFiscal.requestFocus();
        }

        if (!controller.getUser().hasRole("gift.card")) {
            tfGiftCardCode.setVisible(false);
            btnNewGiftCard.setVisible(false);
        }

        // Enter is consumed here and routed to confirm or to printNefiskalnaStampa, depending on
        // whether "OTP" was passed.
        tfFilter.setOnKeyPressed(new EventHandler<KeyEvent>() {
            public void handle(KeyEvent event) {
                if (event.getCode().equals(KeyCode.ENTER)) {
                    event.consume();
                    if (parameter.get("OTP") == null) {
                        confirm(null);
                    } else {
                        printNefiskalnaStampa();
                    }
                }
            }
        });

        tfCardNumber.requestFocus();

        tfCardNumber.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode().equals(KeyCode.ENTER)) {
                boolean personFound = false;
                keyEvent.consume();
                // Compares the typed text with every card and never breaks, so when several
                // persons match, the last one in the list wins.
                for (Person p : listLoyalityPersonWithCard) {
                    if (p.getLoyalityCard().equals(tfCardNumber.getText())) {
                        selectedHiddenLoyality = p;
                        personFound = true;
                    }
                }

                // When no card matches, an alert is shown and the dialog stays open for another
                // try.
                if (personFound == true) {
                    if (parameter.get("OTP") == null) {
                        confirm(null);
                    } else {
                        printNefiskalnaStampa();
                    }
                } else {
                    controller.alert("Obaveštenje", "Kupac pod unetom šifrom nije pronadjen", rootPane.getScene().getWindow());
                }
            }
            // Tab and Down are consumed so focus goes to tfFilter or to the table instead of the
            // default traversal target.
            if (keyEvent.getCode().equals(KeyCode.TAB)) {
                keyEvent.consume();
                tfFilter.requestFocus();
            }
            if (keyEvent.getCode().equals(KeyCode.DOWN)) {
                keyEvent.consume();
                table.requestFocus();
            }
        });

        table.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode().equals(KeyCode.ENTER)) {
                keyEvent.consume();
                if (parameter.get("OTP") == null) {
                    confirm(null);
                } else {
                    printNefiskalnaStampa();
                }
            }
        });
        tfGiftCardCode.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode().equals(KeyCode.ENTER)) {
                keyEvent.consume();
                // A bill total with discount of zero or less cancels the whole dialog, exactly as
                // cancel does, since a gift card needs items to pay for.
                if (bill.getSumWithDiscout() <= 0) {
                    controller.alert("Obavestenje", "Pre odabira proklon kartice, morate odabrati artikle koje zelite da kupite sa istom.", rootPane.getScene().getWindow());
                    modalResult = ScreensController.MODAL_RESULT_CANCEL;
                    parameters.put("nefiskalnaOtpremnica", false);
                    Node source = (Node) keyEvent.getSource();
                    Stage stage = (Stage) source.getScene().getWindow();
                    stage.close();
                } else {
                    // Fetches a fresh GiftCard.getList on every Enter. A match stores "giftCard"
                    // in the map and sets postoji true; each non-match before it sets false, and
                    // an empty list leaves postoji unchanged.
                    for (GiftCard gc : GiftCard.getList(controller)) {
                        if (gc.getCode().equals(tfGiftCardCode.getText())) {
                            parameters.put("giftCard", gc);
                            postoji = true;
                            break;
                        } else {
                            postoji = false;
                        }
                    }
                    if (parameter.get("OTP") == null) {
                        confirm(null);
                    } else {
                        printNefiskalnaStampa();
                    }
                }
            }
        });

        if (controller.getUser().hasRole("novi.komitent")) {
            btnNewPerson.setVisible(true);
        } else {
            btnNewPerson.setVisible(false);
        }
    }

    /**
     * Writes nefiskalnaOtpremnica false so the caller always finds a definite value, even on
     * cancel.
     */
    @FXML
    private void cancel(ActionEvent actionEvent) {
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        parameters.put("nefiskalnaOtpremnica", false);
        Node source = (Node) actionEvent.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    /**
     * The person comes from the card lookup first, then the selected row, then a typed gift code;
     * with none of these it returns and the dialog stays open. actionEvent is not read, so key
     * handlers pass null.
     */
    @FXML
    private void confirm(ActionEvent actionEvent) {
        if (selectedHiddenLoyality != null) {
            person = selectedHiddenLoyality;
        } else {
            if (table.getSelectionModel().getSelectedItem() != null) {
                person = table.getSelectionModel().getSelectedItem();
            } else if (!tfGiftCardCode.getText().equals("")) {
                // A code that matched (postoji true) falls through to the OK path below; an
                // unknown code gives an alert and clears the field, and the dialog stays open.
                if (postoji != false) {
                    
                } else {
                    controller.alert("Obavestenje", "Taj kod ne postoji u bazi", rootPane.getScene().getWindow());
                    tfGiftCardCode.setText("");
                    return;
                }
            } else {
                return;
            }
        }

        // The window is reached through rootPane rather than an event source, because key handlers
        // call this method with a null event.
        modalResult = ScreensController.MODAL_RESULT_OK;
        parameters.put("person", person);
        parameters.put("nefiskalnaOtpremnica", false);
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    /**
     * Closes with OK and nefiskalnaOtpremnica true, taking the card-lookup person if set, else the
     * selected row (null when none).
     */
    @FXML
    private void printNefiskalnaStampa() {
        modalResult = ScreensController.MODAL_RESULT_OK;
        parameters.put("nefiskalnaOtpremnica", true);
        parameters.put("person", selectedHiddenLoyality != null ? selectedHiddenLoyality : table.getSelectionModel().getSelectedItem());
        // Putting null makes parameters.get("OTP") return null afterwards in the caller's map.
        parameters.put("OTP", null);
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    /**
     * With rbKupci selected it fetches category 2 and shows the MB and PIB columns; otherwise it
     * fetches category 1 and hides them.
     */
    private void populateTable() {
        data.clear();
        ObservableList<Person> persons = FXCollections.observableArrayList();
        if (rbKupci.isSelected()) {
            tcMB.setVisible(true);
            tcPIB.setVisible(true);
            persons = Person.getPersonForLoyaliti(2, controller);
        } else {
            tcMB.setVisible(false);
            tcPIB.setVisible(false);
            persons = Person.getPersonForLoyaliti(1, controller);
        }
        for (Person person : persons) {
            // Keeps only persons whose code is null or empty; persons with a code never appear in
            // the table.
            if (person.getCode() == null || person.getCode().equals("")) {
                data.add(person);
            }
        }
        // This direct binding is replaced moments later by the sorted view that filter installs.
        table.setItems(data);
        // Each call wraps data again and replaces the previous text listener on tfFilter with
        // one for the new FilteredList.
        filter();
    }

    /**
     * Only a double click closes the dialog, with OK and the selected row, or null when none is
     * selected; the card lookup and gift code are ignored here. A single click just selects.
     */
    @FXML
    private void mouseClick(MouseEvent event) {
        if (event.getClickCount() == 2) {
            modalResult = ScreensController.MODAL_RESULT_OK;
            person = table.getSelectionModel().getSelectedItem();
            parameters.put("person", person);
            parameters.put("nefiskalnaOtpremnica", false);
            ((Stage) ((Node) event.getSource()).getScene().getWindow()).close();
        }
    }

    /**
     * Opens the add dialog with the LOYALTY category and the clicked button as source; the table
     * reloads only when that dialog returns OK.
     */
    @FXML
    private void newPerson(ActionEvent event) {
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("controller", controller);
        hm.put("sourceButton", event.getSource());
        System.out.println(event.getSource().toString());

        int result = ScreensController.MODAL_RESULT_CANCEL;
        hm.put("personCategory", PersonCategory.LOYALTY);
        result = controller.showModalDialog("Dodavanje loyality-ja", ScreensController.DIALOG_ADD_LOYALITY, hm, rootPane.getScene().getWindow());
        if (result == ScreensController.MODAL_RESULT_OK) {
            populateTable();
        }
    }

    /**
     * The result is ignored and nothing reloads; the gift-card Enter handler reads
     * GiftCard.getList afresh each time anyway.
     */
    @FXML
    private void newCardGift() {
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("controller", controller);
        controller.showModalDialog("Dodavanje poklon kartice", ScreensController.DIALOG_ADD_GIFT_CARD, hm, rootPane.getScene().getWindow());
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

    /**
     * An empty or null filter passes every row. Otherwise the text is lowercased and matched as a
     * substring of name, last name, first-last name, PIB or address. For example "MAIN" becomes
     * "main" and matches an address "12 Main St".
     */
    private void filter() {
        // The initial predicate accepts all rows, so the table is full before any text is typed.
        FilteredList<Person> filteredData = new FilteredList<>(data, p -> true);
        if (filterListener != null) tfFilter.textProperty().removeListener(filterListener);
        filterListener = (observable, oldValue, newValue) -> {
            filteredData.setPredicate(p -> {
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }
                String lowerCaseFilter = newValue.toLowerCase();
                try {
                    if (p.getName().toLowerCase().contains(lowerCaseFilter)) {
                        return true;
                    }
                } catch (NullPointerException e) {

                }
                try {
                    if (p.getLastName().toLowerCase().contains(lowerCaseFilter)) {
                        return true;
                    }
                } catch (NullPointerException e) {

                }
                try {
                    if (p.getFirstLastName().toLowerCase().contains(lowerCaseFilter)) {
                        return true;
                    }
                } catch (NullPointerException e) {

                }
                try {
                    if (p.getPIB().toLowerCase().contains(lowerCaseFilter)) {
                        return true;
                    }
                } catch (NullPointerException e) {

                }
                try {
                    if (p.getAddress().toLowerCase().contains(lowerCaseFilter)) {
                        return true;
                    }
                } catch (NullPointerException e) {
                    return false;
                }

                return false;
            });
        };
        tfFilter.textProperty().addListener(filterListener);
        // Running the new listener once with the current text keeps an already typed filter in
        // effect after a reload.
        filterListener.changed(tfFilter.textProperty(), null, tfFilter.getText());

        SortedList<Person> sortedData = new SortedList<>(filteredData);
        // Binding the comparator lets column-header clicks sort through the SortedList, whose
        // items the table cannot reorder directly.
        sortedData.comparatorProperty().bind(table.comparatorProperty());
        table.setItems(sortedData);

    }
}
