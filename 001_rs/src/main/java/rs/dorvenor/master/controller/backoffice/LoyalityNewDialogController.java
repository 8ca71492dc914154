/*
 * Runs a modal dialog that creates or edits a customer, either a private person or a company,
 * together with its loyalty record, loyalty limit, phone, mobile and email contacts and its links
 * to financial discounts. The FXML loader calls initialize first to wire the table cells and the
 * period listeners. setParameter then reads the opening button, the selected person and the
 * ScreensController, picks which tab stays, and either fills the fields from the stored records or
 * locks the company fields until a PIB lookup in confirmPib. post writes the person, then the
 * loyalty data, limit and contacts, and finally replaces the financial discount links from
 * loyaltyFinancialDiscountList, which the table checkboxes edit. The shared fields period and days
 * carry the chosen period from the checkbox and radio listeners into the saved loyalty and limit
 * rows, and the resulting Person goes back to the caller under the key "person" in the map given
 * to setParameter.
 */
package rs.dorvenor.master.controller.backoffice;

import java.sql.Connection;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.BuyerOfferPrice;
import rs.dorvenor.master.dal.FinancialDiscount;
import rs.dorvenor.master.dal.LoyalitySettings;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.person.Contact;
import rs.dorvenor.master.dal.person.ContactType;
import rs.dorvenor.master.dal.person.Loyality;
import rs.dorvenor.master.dal.person.LoyaltyFinancialDiscount;
import rs.dorvenor.master.dal.person.LoyaltyGroup;
import rs.dorvenor.master.dal.person.LoyaltyLimit;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonType;

/**
 * getModalResult exposes the field set by cancel or post, while getParameter returns null, so the
 * resulting Person travels only through the map passed to setParameter.
 */
public class LoyalityNewDialogController implements DialogController{
    /**
     * Set in setParameter from the "controller" key; it supplies the connection, the user, the
     * settings and the lookups used throughout the dialog.
     */
    ScreensController controller;
    /**
     * Holds ScreensController.MODAL_RESULT_CANCEL after cancel and MODAL_RESULT_OK after post.
     * confirmPib closes the window without touching it, so in that case it keeps its earlier
     * value, which is 0 by default for an int field.
     */
    int modalResult;
    /**
     * This is the caller's own map, kept by reference. post and confirmPib put the resulting
     * Person under "person", so the caller can read it after the dialog closes.
     */
    HashMap<String, Object> parameter;
    /**
     * Null means the dialog creates a new customer. In that case post assigns the freshly built
     * Person here, and phoneText reads this field, so phoneText is only called once it is set.
     */
    Person selectedPerson;
    /**
     * Loaded by fillLoyaltyData when editing, and left null when no limit is stored or when
     * creating. post decides between updating this object and inserting a new limit by whether it
     * is null.
     */
    LoyaltyLimit loyaltyLimit;
    ObservableList<Contact> contactList;
    /**
     * Working set of the loyalty's financial discount links. fillTableFP loads it, the checkboxes
     * in columnAktivan add and remove entries, and doLoyalitFinancialDiscount writes it back in
     * place of the stored links.
     */
    private ObservableList<LoyaltyFinancialDiscount> loyaltyFinancialDiscountList;
    /**
     * The ENTER key handler on tfPIB. It is kept in a field so enableAllFields can remove the same
     * instance once the PIB lookup has found no customer.
     */
    private EventHandler<KeyEvent> handler;
    /**
     * Length in days of the loyalty limit period, 365 unless a stored limit or the radio listener
     * sets it otherwise. post and addLoyaliti use it both as numberOfDates and as the offset from
     * dpDateTo to the limit's dateTo.
     */
    int days;

    @FXML
    private BorderPane rootPane;
    @FXML
    private TabPane tabs;
    @FXML
    private Tab tabAkcijaBodovi, tabAkcijaBrojKupovina, tabLimit, tabPerson, tabCompany;
    @FXML
    private TextField tfName, tfFirstName, tfLastName, tfPhone, tfEmail, tfCode,
            tfAddress, tfZip, tfCity,tfPIB,tfMB,tfPopust, tfBrojBodova, tfVrednostKupovnogBoda,
            tfVrednostProdajnogBoda, tfBrojKupovina, tfTrenutniBrojKupovina,
            tfPopustNaKupovine,tfLimit, tfCurrentLimit, tfNumberOfDays,tfDetailsPrintNumber,
            tfBrojDana, tfCompanyAddress, tfCompanyZip, tfCompanyCity,tfCompanyDiscount,
            tfCompanyEmail,tfCompnyPhone, tfCompanyCardCode, tfCurrencyDays;
    @FXML
    private TextArea taCompanyNote;
    @FXML
    private TextArea taNote;
    @FXML
    private Button btnConfirm,btnConfirmPib;
    @FXML
    private CheckBox cbActive, cbVipLoyaltyPrice, cbActiveLimit, cbAktivanFP, cbGodina, cbMesec, cbNedelja, cbBrojDana;
    @FXML
    private TableView<FinancialDiscount> tableFP;
    @FXML
    private Label lblmessage, title;
    @FXML
    private TableColumn<FinancialDiscount, Long> columnNaziv, columnVrednost, columnPopust;
    @FXML
    private TableColumn<FinancialDiscount, CheckBox> columnAktivan;
    @FXML
    private ComboBox<LoyaltyGroup> cbLoyaltyGroup;
    @FXML
    private ComboBox<BuyerOfferPrice> cbBuyerOfferPriceList;
    @FXML
    private RadioButton rbYear, rbMonth, rbWeek, rbDay;
    @FXML
    private DatePicker dpDateTo;
    @FXML
    private CheckBox cbTaxExampt;
    @FXML
    private TextField tfIznosRacuna;

    /**
     * Holds one of "YEAR", "MONTH", "WEEK" or "DAY" when set by the period checkboxes. When loaded
     * in fillPersonData it holds the stored string, which for a day period already includes the
     * count, such as "DAY15". It stays empty until either happens.
     */
    protected String period="";
    /**
     * The button that opened the dialog. Its text chooses the tab in setParameter, the person type
     * in post, the note source in addLoyaliti, and whether btnConfirm starts disabled.
     */
    private Button pressedButton;

    /**
     * Runs before setParameter, so controller is still null here. The cell factories only use it
     * later, when rows are drawn after fillTableFP has set the table items.
     */
    public void initialize(){
        // Each of the three text columns takes financialDiscountiD as its cell value and looks the
        // FinancialDiscount up by that id when the cell is drawn, showing its name, value or
        // discount respectively.
        columnNaziv.setCellValueFactory(new PropertyValueFactory<>("financialDiscountiD"));
        columnNaziv.setCellFactory(column -> {
            return new TableCell<FinancialDiscount, Long>() {
                @Override
                protected void updateItem(Long item, boolean empty) {
                    super.updateItem(item, empty);
                    // Cells are reused while scrolling, so an empty row or a null id must clear
                    // the text. Otherwise a reused cell would keep showing the text of the row it
                    // displayed before.
                    if (item != null && !empty) {
                        FinancialDiscount financialDiscount = FinancialDiscount.getFinancialDiscountById(item, controller);
                        setText(financialDiscount.getName());
                    } else {
                        setText("");
                    }
                }
            };
        });
        columnVrednost.setCellValueFactory(new PropertyValueFactory<>("financialDiscountiD"));
        columnVrednost.setCellFactory(column -> {
            return new TableCell<FinancialDiscount, Long>() {
                @Override
                protected void updateItem(Long item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item != null && !empty) {
                        FinancialDiscount financialDiscount = FinancialDiscount.getFinancialDiscountById(item, controller);
                        setText(String.valueOf(financialDiscount.getValue()));
                    } else {
                        setText("");
                    }
                }
            };
        });
        columnPopust.setCellValueFactory(new PropertyValueFactory<>("financialDiscountiD"));
        columnPopust.setCellFactory(column -> {
            return new TableCell<FinancialDiscount, Long>() {
                @Override
                protected void updateItem(Long item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item != null && !empty) {
                        FinancialDiscount financialDiscount = FinancialDiscount.getFinancialDiscountById(item, controller);
                        setText(String.valueOf(financialDiscount.getDiscount()));
                    } else {
                        setText("");
                    }
                }
            };
        });
        // Builds a new CheckBox on each call, checked when the working list contains the
        // LoyaltyFinancialDiscount looked up for this row's id. contains compares with equals, so
        // the match depends on how LoyaltyFinancialDiscount defines equality.
        columnAktivan.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<FinancialDiscount, CheckBox>, ObservableValue<CheckBox>>() {
            @Override
            public ObservableValue<CheckBox> call(TableColumn.CellDataFeatures<FinancialDiscount, CheckBox> cellData) {
                FinancialDiscount financialDiscount = cellData.getValue();
                CheckBox checkBox = new CheckBox();
                checkBox.selectedProperty().setValue(loyaltyFinancialDiscountList.contains(LoyaltyFinancialDiscount.getFinancialDiscountByID(financialDiscount.getFinancialDiscountiD(),
                        controller)));

                // The listener is attached after the initial value is set. Because of this,
                // drawing an already checked row does not add a second copy of its link to the
                // working list.
                checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val) {
                        if (checkBox.isSelected()) {
                            LoyaltyFinancialDiscount loyaltyFinancialDiscount = new LoyaltyFinancialDiscount();
                            loyaltyFinancialDiscount.setFinancialDiscountID(financialDiscount.getFinancialDiscountiD());
                            // When creating there is no loyalty id yet, so -1 is used here.
                            // doLoyalitFinancialDiscount overwrites the id of every list entry
                            // before inserting it.
                            loyaltyFinancialDiscount.setLoyaltyID( selectedPerson!=null
                                    ? selectedPerson.getLoyalityID()
                                    : -1L);
                            loyaltyFinancialDiscountList.add(loyaltyFinancialDiscount);
                        } else {
                            // Unchecking removes every entry with this row's financial discount
                            // id, not only the first. Iterator.remove keeps the loop from failing
                            // with a ConcurrentModificationException while the list is being
                            // walked.
                            Iterator<LoyaltyFinancialDiscount> i = loyaltyFinancialDiscountList.iterator();
                            while (i.hasNext()) {
                                LoyaltyFinancialDiscount e = i.next();
                                if (e.getFinancialDiscountID() == financialDiscount.getFinancialDiscountiD()) {
                                    i.remove();
                                }
                            }
                        }
                    }
                });

                // The column's values are CheckBox nodes, so the cell shows the box itself,
                // wrapped in a constant property.
                return new SimpleObjectProperty<CheckBox>(checkBox);
            }
        });

        // The four period checkboxes behave like one radio group: checking one clears the other
        // three, sets period and switches tfBrojDana. Unchecking the box that is checked runs none
        // of this, so period keeps its last value. For example, checking cbMesec clears cbGodina,
        // cbNedelja and cbBrojDana, disables tfBrojDana and sets period to "MONTH".
        cbGodina.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if(cbGodina.isSelected()){
                    cbMesec.setSelected(!cbGodina.isSelected());
                    cbNedelja.setSelected(!cbGodina.isSelected());
                    cbBrojDana.setSelected(!cbGodina.isSelected());
                    tfBrojDana.setDisable(cbGodina.isSelected());
                    period="YEAR";
                    System.out.println(period);
                }
            }
        });
        cbMesec.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if(cbMesec.isSelected()){
                    cbGodina.setSelected(!cbMesec.isSelected());
                    cbNedelja.setSelected(!cbMesec.isSelected());
                    cbBrojDana.setSelected(!cbMesec.isSelected());
                    tfBrojDana.setDisable(cbMesec.isSelected());
                    period="MONTH";
                    System.out.println(period);
                }
            }
        });
        cbNedelja.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if(cbNedelja.isSelected()){
                    cbGodina.setSelected(!cbNedelja.isSelected());
                    cbMesec.setSelected(!cbNedelja.isSelected());
                    cbBrojDana.setSelected(!cbNedelja.isSelected());
                    tfBrojDana.setDisable(cbNedelja.isSelected());
                    period="WEEK";
                    System.out.println(period);
                }
            }
        });
        cbBrojDana.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if(cbBrojDana.isSelected()){
                    cbGodina.setSelected(!cbBrojDana.isSelected());
                    cbMesec.setSelected(!cbBrojDana.isSelected());
                    cbNedelja.setSelected(!cbBrojDana.isSelected());
                    // Unlike the other three handlers, this one negates the state, so selecting
                    // the day option enables tfBrojDana for entering the number of days.
                    tfBrojDana.setDisable(!cbBrojDana.isSelected());
                    period="DAY";
                    System.out.println(period);
                }
            }
        });

        // A group change copies that group's default discount into tfPopust only when creating.
        // When editing, the person's stored discount is kept.
        cbLoyaltyGroup.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                if (selectedPerson == null) {
                    tfPopust.setText(String.valueOf(cbLoyaltyGroup.getSelectionModel().getSelectedItem().getDefaultDiscount()));
                }
            }
        });

        // The radio buttons pick the limit period, and sharing a ToggleGroup keeps at most one of
        // them selected.
        final ToggleGroup group = new ToggleGroup();
        rbYear.setToggleGroup(group);
        rbMonth.setToggleGroup(group);
        rbWeek.setToggleGroup(group);
        rbDay.setToggleGroup(group);

        // On each change, days becomes the whole number of days between dpDateTo and the same date
        // moved forward by one year, month or week. TimeUnit.DAYS.convert truncates the
        // millisecond difference. For example, a one-year step into a year of 365 days yields 365.
        group.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            public void changed(ObservableValue<? extends Toggle> ov,
                                Toggle old_toggle, Toggle new_toggle) {
                if (group.getSelectedToggle() != null) {
                    // The option is recognised by the radio button's text, so the labels must read
                    // exactly "Godina", "Mesec", "Nedelja" or "Dan" for days to be computed.
                    RadioButton chk = (RadioButton)new_toggle.getToggleGroup().getSelectedToggle();
                    // The start date is read once per toggle change. Picking another date
                    // afterwards does not recompute days until the selection changes again.
                    Date date1=Settings.fromLocalDate(dpDateTo.getValue());

                    if(chk.getText().equals("Godina")){
                        // For the fixed periods the count field is locked and shows "1".
                        tfNumberOfDays.setDisable(true);
                        tfNumberOfDays.setText("1");
                        Date date2 = Settings.fromLocalDate(dpDateTo.getValue().plusYears(1));
                        long diff = date2.getTime() - date1.getTime();
                        days = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                    }
                    if(chk.getText().equals("Mesec")){
                        tfNumberOfDays.setDisable(true);
                        tfNumberOfDays.setText("1");
                        Date date3 = Settings.fromLocalDate(dpDateTo.getValue().plusMonths(1));
                        long diff = date3.getTime() - date1.getTime();
                        days = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                    }
                    if(chk.getText().equals("Nedelja")){
                        tfNumberOfDays.setDisable(true);
                        tfNumberOfDays.setText("1");
                        Date date4 = Settings.fromLocalDate(dpDateTo.getValue().plusWeeks(1));
                        long diff = date4.getTime() - date1.getTime();
                        days = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                    }
                    // For "Dan" the field is enabled, and a text listener sets days to the number
                    // typed, measured from the start date read at toggle time; typing 10 gives
                    // days 10. The text must parse as a long whenever it changes.
                    if(chk.getText().equals("Dan")){
                        tfNumberOfDays.setDisable(false);
                        tfNumberOfDays.textProperty().addListener(new ChangeListener<String>(){
                            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                                Date date5 = null;
                                if (new_toggle != null) {
                                    date5 = Settings.fromLocalDate(dpDateTo.getValue().plusDays(Long.parseLong(newValue)));
                                }
                            long diff = date5.getTime() - date1.getTime();
                            days = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Needs the keys "sourceButton" and "controller", and also "selectedPerson" when editing. The
     * tab is removed first, then controller is read. After that, either the edit path fills fields
     * from the stored person, limit and group, or the create path locks the company fields and
     * loads defaults. The period, limit and table setup at the end run for both paths.
     */
    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        this.parameter = parameter;
        pressedButton = (Button) parameter.get("sourceButton");
        selectedPerson = (Person) parameter.get("selectedPerson");
        System.out.println(pressedButton.getText());
        taCompanyNote.setWrapText(true);
        taNote.setWrapText(true);
        // The trimmed button text decides which tab stays: "Novi komitent" keeps the person tab,
        // "Izmene" keeps the tab matching the stored type, and "Nova firma" or any other text
        // keeps the company tab.
        switch (pressedButton.getText().trim()){
            case "Novi komitent":
                tabs.getTabs().remove(tabCompany);
                break;
            case "Nova firma":
                tabs.getTabs().remove(tabPerson);
                break;
            case "Izmene":
                // Type 2 is treated here as a company and anything else as a private person,
                // whereas post tests for type 1. "Izmene" needs a selected person.
                if (selectedPerson.getPersonTypeID() == 2) {
                    tabs.getTabs().remove(tabPerson);
                    cbTaxExampt.setSelected(selectedPerson.isTaxExempt());
                }else{
                    tabs.getTabs().remove(tabCompany);
                }
                break;
            default:
                tabs.getTabs().remove(tabPerson);
        }
        controller = (ScreensController) parameter.get("controller");
        // For getVrstaPrograma 4 or 0, the stylesheets loaded with the FXML are dropped. For 4, a
        // replacement sheet is added further down, after the data has been filled in.
        if(controller.getVrstaPrograma()==4 || controller.getVrstaPrograma() == 0){
            rootPane.getStylesheets().clear();
        }
        // A placeholder entry is added first so that it sits at index 0, and fillPersonData
        // selects it when the person has no price list. On the create path it stays the only entry
        // and nothing is selected, so post stores -1 as the price list id.
        BuyerOfferPrice buyerOfferPrice = new BuyerOfferPrice();
        buyerOfferPrice.setName("Svi cenovnici");
        cbBuyerOfferPriceList.getItems().add(buyerOfferPrice);
        cbLoyaltyGroup.setItems(LoyaltyGroup.getLoyaltyGroupList(controller));
        // Editing: the PIB lookup button is locked, and the stored person, limit and group are
        // shown. The group whose id matches the loyalty's group id is selected; if none matches,
        // no group is selected.
        if(selectedPerson!=null){
            btnConfirmPib.setDisable(true);
            title.setText("Loyality izmena");
            contactList = Contact.getListByPerson(selectedPerson, controller.getSettings().getConnection());
            fillPersonData(selectedPerson);
            fillLoyaltyData(selectedPerson.getLoyality().getLoyalityID());
            for (LoyaltyGroup loyaltyGroup : cbLoyaltyGroup.getItems()) {
                if (selectedPerson.getLoyality().getLoyaltyGroupId() == loyaltyGroup.getLoyaltyGroupId()) {
                    cbLoyaltyGroup.getSelectionModel().select(loyaltyGroup);
                }
            }
        }else{
            // Creating: the company fields stay locked until confirmPib runs. The limit value, the
            // point values, the first group with its default discount, and a start date of today
            // are taken as defaults, so group index 0 must exist.
            disableAllFields();
            tfPIB.requestFocus();
            tfCurrentLimit.setText("");
            LoyalitySettings lSettings = new LoyalitySettings();
            tfLimit.setText(lSettings.getActualByName(controller, "loyalty.limit.value"));
            tfVrednostKupovnogBoda.setText(lSettings.getActualByName(controller, "value.loyality.sales.point"));
            tfVrednostProdajnogBoda.setText(lSettings.getActualByName(controller, "value.loyality.buying.point"));
            tfNumberOfDays.setText("");
            cbActiveLimit.setSelected(false);
            cbLoyaltyGroup.getSelectionModel().select(0);
            tfPopust.setText(String.valueOf(cbLoyaltyGroup.getSelectionModel().getSelectedItem().getDefaultDiscount()));
            dpDateTo.setValue(LocalDate.now());
        }
        // A tab is disabled only when its setting reads exactly "false"; any other text leaves it
        // enabled.
        if (controller.getLoyalitySettings().getActualByName(controller, "point.value.round").equals("false")) {
            tabAkcijaBodovi.setDisable(true);
        }
        if (controller.getLoyalitySettings().getActualByName(controller, "bill.number.discount.active").equals("false")) {
            tabAkcijaBrojKupovina.setDisable(true);
        }
        if (controller.getLoyalitySettings().getActualByName(controller, "loyalty.limit").equals("false")) {
            tabLimit.setDisable(true);
        }
        if(controller.getVrstaPrograma() == 4) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/backofficeTrgovina.css");
        }
        // Points and the current purchase count are display-only here; points change through
        // actionDodajPoene.
        tfBrojBodova.setDisable(true);
        tfTrenutniBrojKupovina.setDisable(true);
        // The year option is selected by default. A loaded limit keeps its stored number of days,
        // otherwise days is 365.
        if (dpDateTo.getValue() == null) {
            // The toggle listener fired by selecting rbYear calls dpDateTo.getValue().plusYears,
            // so a date must be in place before rbYear is selected.
            dpDateTo.setValue(LocalDate.now());
        }
        // Selecting rbYear makes the listener compute a year's days and write "1" into
        // tfNumberOfDays. The next two lines then overwrite both values, so a stored limit's count
        // survives.
        rbYear.setSelected(true);
        days = loyaltyLimit != null ? loyaltyLimit.getNumberOfDates() : 365;
        tfNumberOfDays.setText(loyaltyLimit != null ? "" + loyaltyLimit.getNumberOfDates() : "1");
        // After disableAllFields, tfName is disabled, so on the create path pressing ENTER in
        // tfPIB runs confirmPib.
        if (tfName.isDisable()) {
            handler = new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent event) {
                    if (event.getCode() == KeyCode.ENTER) {
                        confirmPib();
                    }
                }
            };
            tfPIB.addEventHandler(KeyEvent.KEY_PRESSED, handler);
        }
        // Runs last because it needs both controller and selectedPerson to load the discount rows
        // and the working list.
        fillTableFP();
    }
    /**
     * The result is not returned here; post and confirmPib put it into the caller's map instead.
     */
    @Override
    public HashMap<String, Object> getParameter() {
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

    /**
     * Adds the bill amount, rounded to a whole number, to the points shown and saves the total
     * with updatePoints. For example, an amount of 123.6 with 10.0 current points stores 134.0.
     * Both parses run before anything is saved, so a non-numeric field leaves points unchanged
     * without any message. Requires selectedPerson.
     */
    @FXML
    private void actionDodajPoene(){
        try{
            double poeni = round(Double.parseDouble(tfIznosRacuna.getText()), 0);
            Loyality loyality = new Loyality();
            loyality.setPoints(poeni + Double.parseDouble(tfBrojBodova.getText()));
            loyality.setLoyalityID(selectedPerson.getLoyality().getLoyalityID());
            loyality.updatePoints(controller.getSettings().getConnection());
            tfIznosRacuna.setText("");
            tfBrojBodova.setText("" + loyality.getPoints());
        }catch (NumberFormatException e){
        }
    }

    /**
     * Splits x by y into the whole part (x - x%y)/y and the remainder fraction (x%y)/y and adds
     * them back together, which amounts to x/y, then rounds to one decimal with Settings.round.
     * For example, x=7 and y=2 give 3 + 0.5 = 3.5.
     */
    private double res(double x, double y){
        return Settings.round(0.0+(x-(x%y))/y+(x%y)/y,1);
    }
    /**
     * Rounds half up to the given number of decimals by scaling with 10 to the power of places,
     * rounding with Math.round and scaling back. For example, 1.25 with one place becomes 12.5,
     * then 13, then 1.3. Negative places are rejected with IllegalArgumentException, and 0 places
     * give whole numbers.
     */
    private double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * The person type is compared with the one named "Fizičko lice": a match fills the person tab,
     * anything else fills the company tab. A null card code is shown as empty text. A missing
     * company phone or email is shown as a single space, which post trims away when saving.
     */
    private void fillPersonData(Person person){
        if (PersonType.getByName("Fizičko lice", controller).getPersonTypeID() == person.getPersonTypeID()) {
            tfFirstName.setText(person.getFirstName());
            tfLastName.setText(person.getLastName());
            tfPhone.setText(person.getPhone());
             tfEmail.setText(person.geteMail());
            if (person.getCode() != null) {
                tfCode.setText(person.getCode());
            } else {
                tfCode.setText("");
            }
            tfAddress.setText(person.getAddress());
            tfZip.setText(person.getZIP());
            tfCity.setText(person.getCity());
            tfPopust.setText("" + person.getDiscount());
            taNote.setText(person.getNote());
        }else{
            tfName.setText(person.getName());
            if (person.getCode() != null) {
                tfCompanyCardCode.setText(person.getCode());
            } else {
                tfCompanyCardCode.setText("");
            }
            tfCompanyAddress.setText(person.getAddress());
            tfPIB.setText(person.getPIB());
            tfMB.setText(person.getMB());
            tfCompanyZip.setText(person.getZIP());
            tfCompanyCity.setText(person.getCity());
            tfCompanyDiscount.setText("" + person.getDiscount());
            tfDetailsPrintNumber.setText(String.valueOf(person.getDetailsPrintNumber()));
            taCompanyNote.setText(person.getNote());
            if (person.getPhone() == null) {
                tfCompnyPhone.setText(" ");
            }
            else{
                tfCompnyPhone.setText(person.getPhone());
            }
            if (person.geteMail() == null) {
                tfCompanyEmail.setText(" ");
            }
            else{
                tfCompanyEmail.setText(person.geteMail());
            }
            tfCurrencyDays.setText(String.valueOf(person.getCurrencyPaymentDays()));
        }
        cbActive.setSelected(person.isActive());
        // Price lists for the current object are appended after the placeholder. select(Object)
        // finds the entry by equals, so the object returned by getOfferPrice must compare equal to
        // one in the list.
        for (BuyerOfferPrice bop : BuyerOfferPrice.getList(controller.getObject().getObjectID(), controller.getSettings().getConnection())) {
            cbBuyerOfferPriceList.getItems().add(bop);
        }
        if (person.getBuyerOfferPriceID() != 0) {
            cbBuyerOfferPriceList.getSelectionModel().select(BuyerOfferPrice.getOfferPrice(person.getBuyerOfferPriceID(), controller.getSettings().getConnection()));
        } else {
            // An id of 0 means no price list, which selects the placeholder at index 0.
            cbBuyerOfferPriceList.getSelectionModel().select(0);
        }

        // The loyalty counters, point values and VIP flag come from the person's loyalty record
        // for both person types.
        tfBrojKupovina.setText("" + person.getLoyality().getNumberEntry());
        tfTrenutniBrojKupovina.setText("" + person.getLoyality().getCurrentNumberEntry());
        tfPopustNaKupovine.setText("" + person.getLoyality().getDiscountEntry());
        cbVipLoyaltyPrice.setSelected(person.getLoyality().isVipLoyaltyPrice());
        tfBrojBodova.setText("" + person.getLoyality().getPoints());
        tfVrednostKupovnogBoda.setText("" + person.getLoyality().getBuyingPointsValue());
        tfVrednostProdajnogBoda.setText("" + person.getLoyality().getSellingPointsValue());
        // Period is YEAR, MONTH, WEEK or DAY followed by the number of days
        period = person.getLoyality().getPeriodDays();
        // Whole-word periods are matched at the end of the string and the day form at the start:
        // "DAY15" checks cbBrojDana and puts "15", the text after the first three letters, into
        // tfBrojDana. setSelected fires no action event, so the checkbox handlers do not run here.
        if (!period.equals("")) {
            cbGodina.setSelected(person.getLoyality().getPeriodDays().endsWith("YEAR"));
            cbMesec.setSelected(person.getLoyality().getPeriodDays().endsWith("MONTH"));
            cbNedelja.setSelected(person.getLoyality().getPeriodDays().endsWith("WEEK"));
            if (person.getLoyality().getPeriodDays().startsWith("DAY")) {
                cbBrojDana.setSelected(true);
                tfBrojDana.setText(person.getLoyality().getPeriodDays().substring(3));
                tfBrojDana.setDisable(!cbBrojDana.isSelected());
            }
        }
    }

    /**
     * The date picker is set to the limit's start, dateTo minus numberOfDates, because post saves
     * dateTo as the picker date plus days. For a 30-day limit, saving without changes gives back
     * the same dateTo. Nothing changes when no limit is stored.
     */
    private void fillLoyaltyData(long loyaltiId){
        loyaltyLimit = LoyaltyLimit.getLoyaltyLimitByLoyaltyID(loyaltiId, controller);

        if (loyaltyLimit != null) {
            tfCurrentLimit.setText("" + loyaltyLimit.getCurrentValue());
            tfLimit.setText("" + loyaltyLimit.getLimitValue());
            tfNumberOfDays.setText("" + loyaltyLimit.getNumberOfDates());
            cbActiveLimit.setSelected(loyaltyLimit.isActive());
            dpDateTo.setValue(Settings.fromDate(loyaltyLimit.getDateTo()).minusDays(loyaltyLimit.getNumberOfDates()));
        }
    }

    /**
     * Marks the dialog as cancelled and closes the window that owns the clicked control; nothing
     * is saved.
     */
    @FXML
    public void cancel(ActionEvent event) {
        modalResult =  ScreensController.MODAL_RESULT_CANCEL;
        ((Stage)((Node)(event.getSource())).getScene().getWindow()).close();
    }

    /**
     * Editing updates the person, its loyalty row, the limit and the three contacts, inserting any
     * of those that do not exist yet. Creating inserts the person, then a loyalty row with its
     * limit, then the phone, mobile and email contacts. Both paths then replace the financial
     * discount links, return the person in the map and close with MODAL_RESULT_OK.
     */
    @FXML
    public void post(ActionEvent event) {
        if(selectedPerson!=null){
            Person.getById(selectedPerson.getPersonID(), controller);
            // The contacts are looked up before any change so that the updates below can reuse
            // their stored ids.
            Contact cPhone = Contact.getByPersonAndType(selectedPerson.getPersonID(), ContactType.PHONE, controller.getSettings().getConnection());
            Contact cMobile = Contact.getByPersonAndType(selectedPerson.getPersonID(), ContactType.MOBILE, controller.getSettings().getConnection());
            Contact cEmail = Contact.getByPersonAndType(selectedPerson.getPersonID(), ContactType.EMAIL, controller.getSettings().getConnection());
            // Type 1 takes the person tab fields, and any other type takes the company tab fields.
            if(selectedPerson.getPersonTypeID()==1){
                selectedPerson.setPhone(tfPhone.getText().trim());
                selectedPerson.setAddress(tfAddress.getText().trim());
                selectedPerson.setFirstName(tfFirstName.getText());
                selectedPerson.setLastName(tfLastName.getText());
                selectedPerson.setActive(cbActive.isSelected());
                selectedPerson.setCode(tfCode.getText());
                selectedPerson.setCity(tfCity.getText());
                selectedPerson.setNote(taNote.getText());
                selectedPerson.seteMail(tfEmail.getText());
                selectedPerson.setZIP(tfZip.getText());
                // Integer.parseInt has no fallback here, so a non-integer print number stops post
                // before the person is saved and the window stays open.
                selectedPerson.setDetailsPrintNumber(Integer.parseInt(tfDetailsPrintNumber.getText().trim()));
                selectedPerson.setPersonID(selectedPerson.getPersonID());
                // Unlike the other numbers, a discount that does not parse is saved as 0.0.
                try{
                    selectedPerson.setDiscount(Double.parseDouble(tfPopust.getText()));
                }catch (NumberFormatException e){
                    selectedPerson.setDiscount(0.0);
                }
            }
            else{
                selectedPerson.setName(tfName.getText().trim());
                selectedPerson.setAddress(tfCompanyAddress.getText().trim());
                selectedPerson.setZIP(tfCompanyZip.getText().trim());
                selectedPerson.setCity(tfCompanyCity.getText().trim());
                selectedPerson.setPIB(tfPIB.getText().trim());
                selectedPerson.setMB(tfMB.getText().trim());
                selectedPerson.setCode(tfCompanyCardCode.getText().trim());
                selectedPerson.setPhone(tfCompnyPhone.getText().trim());
                selectedPerson.setDetailsPrintNumber(Integer.parseInt(tfDetailsPrintNumber.getText().trim()));
                selectedPerson.seteMail(tfCompanyEmail.getText().trim());
                selectedPerson.setNote(taCompanyNote.getText());
                selectedPerson.setTaxExempt(cbTaxExampt.isSelected());
                if (cbBuyerOfferPriceList.getSelectionModel().getSelectedItem().getBuyerOfferPriceID() != null) {
                    selectedPerson.setBuyerOfferPriceID(cbBuyerOfferPriceList.getSelectionModel().getSelectedItem().getBuyerOfferPriceID());
                }
                selectedPerson.setCurrencyPaymentDays(Integer.parseInt(tfCurrencyDays.getText().trim()));
                try{
                    selectedPerson.setDiscount(Double.parseDouble(tfCompanyDiscount.getText()));
                }catch (NumberFormatException e){
                    selectedPerson.setDiscount(0.0);
                }
            }
                // For both types the selected price list id is stored. With nothing selected,
                // getSelectedItem returns null, and the caught NullPointerException stores -1
                // instead.
                try{
                    selectedPerson.setBuyerOfferPriceID(cbBuyerOfferPriceList.getSelectionModel().getSelectedItem().getBuyerOfferPriceID());
                }catch (NullPointerException e){
                    selectedPerson.setBuyerOfferPriceID(-1L);
                }
            // The person is saved before the loyalty row, because the row's card number, discount,
            // active flag and note are copied from it.
            selectedPerson.update(controller.getUser(), controller.getSettings().getConnection());

            Loyality l = new Loyality();
            l.setPersonID(selectedPerson.getPersonID());
            l.setCardNumber(selectedPerson.getCode());
            l.setDiscount(selectedPerson.getDiscount());
            l.setActive(selectedPerson.isActive());
            // These parses run after the person update, so a non-numeric value here leaves the
            // person saved but the loyalty row, limit, contacts and discount links unchanged.
            l.setBuyingPointsValue(Double.parseDouble(tfVrednostKupovnogBoda.getText()));
            l.setSellingPointsValue(Double.parseDouble(tfVrednostProdajnogBoda.getText()));
            l.setNumberEntry(Integer.parseInt(tfBrojKupovina.getText()));
            l.setDiscountEntry(Double.parseDouble(tfPopustNaKupovine.getText()));
            l.setVipLoyaltyPrice(cbVipLoyaltyPrice.isSelected());
            l.setLoyalityID(selectedPerson.getLoyality().getLoyalityID());
            l.setNote(selectedPerson.getNote());
            l.setLoyaltyGroupId(cbLoyaltyGroup.getSelectionModel().getSelectedItem().getLoyaltyGroupId());
            // period may hold "DAY15" from fillPersonData or "DAY" from the checkbox, so the count
            // is rebuilt from tfBrojDana instead of appended. With tfBrojDana "20", both become
            // "DAY20". Other periods are stored as they are.
            l.setPeriodDays(period.contains("DAY") ? "DAY".concat(tfBrojDana.getText().trim()) : period);
            l.update(controller.getSettings().getConnection());

            // If the limit or any of the looked-up contacts is null, a NullPointerException is
            // thrown here. The catch then inserts whichever of them is missing.
            try{
                // A stored limit is updated even when the box is unchecked, which saves it as
                // inactive. The new dateTo is dpDateTo plus days, so with days 365 the end lies
                // 365 days after the picker date and numberOfDates is 365.
                if(cbActiveLimit.isSelected() || loyaltyLimit != null){
                    loyaltyLimit.setLoyaltyId(selectedPerson.getLoyality().getLoyalityID());
                    loyaltyLimit.setLimitValue(Double.parseDouble(tfLimit.getText()));
                    loyaltyLimit.setCurrentValue(loyaltyLimit.getCurrentValue());
                    loyaltyLimit.setDateTo(Settings.fromLocalDate(dpDateTo.getValue().plusDays(days)));
                    loyaltyLimit.setNumberOfDates(days);
                    loyaltyLimit.setActive(cbActiveLimit.isSelected());
                    loyaltyLimit.update(controller);
                }
                cPhone.setContactID(cPhone.getContactID());
                cPhone.setPersonID(selectedPerson.getPersonID());
                cPhone.setContact(phoneText());
                cPhone.setActive(true);
                cPhone.setSysUserAddID(controller.getUser().getUserID());
                cPhone.setContactTypeID(ContactType.PHONE);
                cPhone.update(controller);

                cMobile.setPersonID(selectedPerson.getPersonID());
                // Mobile and phone contacts both take the same phone text.
                cMobile.setContact(phoneText());
                cMobile.setActive(true);
                cMobile.setSysUserAddID(controller.getUser().getUserID());
                cMobile.setContactTypeID(ContactType.MOBILE);
                cMobile.setContactID(cMobile.getContactID());
                cMobile.update(controller);

                cEmail.setPersonID(selectedPerson.getPersonID());
                cEmail.setContact(selectedPerson.geteMail());
                cEmail.setActive(true);
                cEmail.setSysUserAddID(controller.getUser().getUserID());
                cEmail.setContactTypeID(ContactType.EMAIL);
                cEmail.setContactID(cEmail.getContactID());
                cEmail.update(controller);

            }catch(NullPointerException e){
                // A new limit is inserted only when the box is checked and none was stored. When
                // the box is unchecked and no limit is stored, no limit row is written.
                if(cbActiveLimit.isSelected() && loyaltyLimit == null) {
                    LoyaltyLimit loyaltyL = new LoyaltyLimit();
                    loyaltyL.setLoyaltyId(selectedPerson.getLoyality().getLoyalityID());
                    loyaltyL.setDateTo(Settings.fromLocalDate(dpDateTo.getValue().plusDays(days)));
                    loyaltyL.setLimitValue(Double.parseDouble(tfLimit.getText()));
                    loyaltyL.setNumberOfDates(days);
                    loyaltyL.setActive(cbActiveLimit.isSelected());
                    loyaltyL.insert(controller);
                }
                // Each contact type that had no stored row gets a new one holding the current
                // text.
                if (cPhone == null) {
                    Contact cPhone1 = new Contact();
                    cPhone1.setActive(true);
                    cPhone1.setContact(phoneText());
                    cPhone1.setPersonID(selectedPerson.getPersonID());
                    cPhone1.setSysUserAddID(controller.getUser().getUserID());
                    cPhone1.setContactTypeID(ContactType.PHONE);
                    cPhone1.insert(controller);
                }

                if (cMobile == null) {
                    Contact cMobile1 = new Contact();
                    cMobile1.setActive(true);
                    cMobile1.setContact(phoneText());
                    cMobile1.setPersonID(selectedPerson.getPersonID());
                    cMobile1.setSysUserAddID(controller.getUser().getUserID());
                    cMobile1.setContactTypeID(ContactType.MOBILE);
                    cMobile1.insert(controller);
                }

                if (cEmail == null) {
                    Contact cEmail1 = new Contact();
                    cEmail1.setActive(true);
                    cEmail1.setContact(selectedPerson.geteMail());
                    cEmail1.setPersonID(selectedPerson.getPersonID());
                    cEmail1.setSysUserAddID(controller.getUser().getUserID());
                    cEmail1.setContactTypeID(ContactType.EMAIL);
                    cEmail1.insert(controller);
                }
            }
        }else{
            // Creating: the clicked button decides the type, 1 for "Novi komitent" and 2
            // otherwise, and both types get category 2 and VAT type 1.
            selectedPerson = new Person();
            if(pressedButton.getText().equals("Novi komitent")) {
                selectedPerson.setPersonTypeID(1);
                selectedPerson.setPersonCategoryID(2);
                selectedPerson.setPersonVatTypeID(1);
                selectedPerson.setPhone(tfPhone.getText().trim());
                selectedPerson.setAddress(tfAddress.getText().trim());
                selectedPerson.setFirstName(tfFirstName.getText());
                selectedPerson.setLastName(tfLastName.getText());
                // A private person has no company name, so an empty name is stored.
                selectedPerson.setName("");
                selectedPerson.setCity(tfCity.getText());
                selectedPerson.setZIP(tfZip.getText());
                selectedPerson.setActive(true);
                selectedPerson.setSysUserAddID(controller.getUser().getUserID());
                selectedPerson.setCode(tfCode.getText());
                selectedPerson.seteMail(tfEmail.getText());
                selectedPerson.setNote(taNote.getText());
                try{
                    selectedPerson.setDiscount(Double.parseDouble(tfPopust.getText()));
                }catch (NumberFormatException e){
                    selectedPerson.setDiscount(0.0);
                }
                try{
                    selectedPerson.setBuyerOfferPriceID(cbBuyerOfferPriceList.getSelectionModel().getSelectedItem().getBuyerOfferPriceID());
                }catch (NullPointerException e){
                    selectedPerson.setBuyerOfferPriceID(-1L);
                }
            }
            else{
                selectedPerson.setPersonTypeID(2);
                selectedPerson.setPersonCategoryID(2);
                selectedPerson.setPersonVatTypeID(1);
                selectedPerson.setPhone(tfCompnyPhone.getText().trim());
                selectedPerson.setAddress(tfCompanyAddress.getText().trim());
                selectedPerson.setPIB(tfPIB.getText().trim());
                selectedPerson.setMB(tfMB.getText().trim());
                selectedPerson.setName(tfName.getText());
                selectedPerson.setCity(tfCompanyCity.getText());
                selectedPerson.setZIP(tfCompanyZip.getText());
                selectedPerson.setActive(true);
                selectedPerson.setSysUserAddID(controller.getUser().getUserID());
                selectedPerson.setCode(tfCompanyCardCode.getText());
                selectedPerson.seteMail(tfCompanyEmail.getText());
                selectedPerson.setNote(taCompanyNote.getText());
                // Integer.parseInt on the currency days, and below on the print number, has no
                // fallback, so non-integer text stops post before the insert.
                selectedPerson.setCurrencyPaymentDays(Integer.parseInt(tfCurrencyDays.getText().trim()));
                selectedPerson.setTaxExempt(cbTaxExampt.isSelected());
                try{
                    selectedPerson.setDiscount(Double.parseDouble(tfCompanyDiscount.getText()));
                }catch (NumberFormatException e){
                    selectedPerson.setDiscount(0.0);
                }
                try{
                    selectedPerson.setBuyerOfferPriceID(cbBuyerOfferPriceList.getSelectionModel().getSelectedItem().getBuyerOfferPriceID());
                }catch (NullPointerException e){
                    selectedPerson.setBuyerOfferPriceID(-1L);
                }
                selectedPerson.setDetailsPrintNumber(Integer.parseInt(tfDetailsPrintNumber.getText().trim()));
            }
             // addLoyaliti and the contacts read the person's id, so they follow the insert.
             // addLoyaliti also attaches the new loyalty to the person, which
             // doLoyalitFinancialDiscount reads below.
             selectedPerson.insert(controller.getUser(), controller.getSettings().getConnection());

             addLoyaliti(selectedPerson);

                // All three contacts are inserted, even when their text is empty.
                Contact cPhone = new Contact();
                cPhone.setActive(true);
                cPhone.setContact(phoneText());
                cPhone.setPersonID(selectedPerson.getPersonID());
                cPhone.setSysUserAddID(controller.getUser().getUserID());
                cPhone.setContactTypeID(ContactType.PHONE);
                cPhone.insert(controller);

                Contact cMobile = new Contact();
                cMobile.setActive(true);
                cMobile.setContact(phoneText());
                cMobile.setPersonID(selectedPerson.getPersonID());
                cMobile.setSysUserAddID(controller.getUser().getUserID());
                cMobile.setContactTypeID(ContactType.MOBILE);
                cMobile.insert(controller);

                Contact cEmail = new Contact();
                cEmail.setActive(true);
                cEmail.setContact(selectedPerson.geteMail());
                cEmail.setPersonID(selectedPerson.getPersonID());
                cEmail.setSysUserAddID(controller.getUser().getUserID());
                cEmail.setContactTypeID(ContactType.EMAIL);
                cEmail.insert(controller);
        }
        // Runs for both paths once the loyalty exists, because it keys the links by the person's
        // loyalty id.
        doLoyalitFinancialDiscount(selectedPerson);
        // The caller finds the saved person under "person".
        parameter.put("person",selectedPerson);
        modalResult =  ScreensController.MODAL_RESULT_OK;
        ((Stage)((Node)(event.getSource())).getScene().getWindow()).close();
    }

    /**
     * Both paths show every financial discount. Editing starts the working list from the stored
     * links, while creating starts from an empty list.
     */
    private void fillTableFP() {
        if(selectedPerson!=null) {
            tableFP.setItems(FinancialDiscount.getFinancialDiscountsList(controller));
            loyaltyFinancialDiscountList= LoyaltyFinancialDiscount.getListByLoyalty(selectedPerson.getLoyality().getLoyalityID(), controller);
        }else{
            loyaltyFinancialDiscountList=FXCollections.observableArrayList();
            tableFP.setItems(FinancialDiscount.getFinancialDiscountsList(controller));
        }
    }

    /**
     * Looks up the typed PIB. For category 4 or 7, the user is asked whether to move the customer
     * into the loyalty program; yes sets category 2, sets the price list to -1, saves, and adds a
     * loyalty row, limit and discount links, while the dialog stays open. Category 2 is reported
     * as already existing, returned under "person" and the window is closed. Other categories do
     * nothing, and an unknown PIB unlocks the company fields for a new entry.
     */
    @FXML
    private void confirmPib(){
        Connection connection=controller.getSettings().getConnection();
        Person p = Person.getByPIB(tfPIB.getText(), connection);
        if(p != null) {
            String name = p.getName();
            if (p.getPersonCategoryID() == 4 || p.getPersonCategoryID() == 7) {
                // Only the message text depends on the category: "firma." for 4 and "gotovinski
                // kupac." for 7.
                String categoryString = p.getPersonCategoryID() == 4 ? "firma." : "gotovinski kupac.";

                int result = controller.yesNoDialog("Kupac " + name + " postoji u bazi ",
                        "Kupac sa unetim pibom već postoji u bazi i evidentiran je " + categoryString + " Da li želite da omogućite kupcu kupovinu preko Loyaliti programa ", rootPane.getScene().getWindow());
                if(result==ScreensController.MODAL_RESULT_YES){
                    p.setPersonCategoryID(2);
                    p.setBuyerOfferPriceID(-1L);
                    p.update(controller.getUser(), connection);
                    addLoyaliti(p);
                    // Inserts the links currently checked in the table, which start empty on the
                    // create path.
                    doLoyalitFinancialDiscount(p);
                }
            }
            else if(p.getPersonCategoryID()==2){
                controller.alert("Kupac " + name + " postoji u bazi", "Kupac sa unetim pibom već postoji u bazi ", rootPane.getScene().getWindow());
                // modalResult is not set before this close, so it keeps its earlier value.
                parameter.put("person",p);
                ((Stage)btnConfirmPib.getScene().getWindow()).close();
            }
        } else {
            enableAllFields();
        }
    }

    /**
     * Locks the company fields until confirmPib finds no customer with the typed PIB. btnConfirm
     * is locked only for "Nova firma", so "Novi komitent" can save at once from the person tab.
     * Focus goes to tfPIB.
     */
    private void disableAllFields(){
        tfName.setDisable(true);
        tfCompanyAddress.setDisable(true);
        tfCompanyZip.setDisable(true);
        tfCompanyCity.setDisable(true);
        tfCompanyDiscount.setDisable(true);
        tfCompanyEmail.setDisable(true);
        taCompanyNote.setDisable(true);
        tfCompnyPhone.setDisable(true);
        tfCurrencyDays.setDisable(true);
        tfMB.setDisable(true);
        tfDetailsPrintNumber.setDisable(true);
        tfCompanyCardCode.setDisable(true);
        cbTaxExampt.setDisable(true);
        if (pressedButton.getText().trim().equals("Nova firma")) {
            btnConfirm.setDisable(true);
        }
        btnConfirmPib.setDisable(false);
        tfPIB.requestFocus();
    }

    /**
     * Reverses disableAllFields and swaps the buttons: saving becomes allowed, the PIB lookup
     * button is locked, and the ENTER handler is removed so that ENTER in tfPIB no longer repeats
     * the lookup.
     */
    private void enableAllFields(){
        tfName.setDisable(false);
        tfCompanyAddress.setDisable(false);
        tfCompanyZip.setDisable(false);
        tfCompanyCity.setDisable(false);
        tfCompanyDiscount.setDisable(false);
        tfCompanyEmail.setDisable(false);
        taCompanyNote.setDisable(false);
        tfCompnyPhone.setDisable(false);
        tfMB.setDisable(false);
        tfDetailsPrintNumber.setDisable(false);
        tfCompanyCardCode.setDisable(false);
        tfCurrencyDays.setDisable(false);
        lblmessage.setVisible(false);
        cbTaxExampt.setDisable(false);
        btnConfirm.setDisable(false);
        btnConfirmPib.setDisable(true);
        tfPIB.removeEventHandler(KeyEvent.KEY_PRESSED, handler);
    }

    /**
     * Creates the loyalty row for a newly saved or converted person, copying the card number,
     * active flag, discount and audit fields from it, then a limit row for that loyalty. The limit
     * value comes from the "loyalty.limit.value" setting rather than tfLimit, and its end is
     * dpDateTo plus days. A limit row is inserted even when cbActiveLimit is unchecked, and is
     * then stored as inactive.
     */
    private void addLoyaliti(Person selectedPerson) {
        Loyality l = new Loyality();
        l.setPersonID(selectedPerson.getPersonID());
        l.setCardNumber(selectedPerson.getCode());
        l.setActive(selectedPerson.isActive());
        l.setDiscount(selectedPerson.getDiscount());
        l.setSysDTCreated(selectedPerson.getSysDTCreated());
        l.setSysDTEdit(selectedPerson.getSysDTEdit());
        l.setSysUserAddID(selectedPerson.getSysUserAddID());
        l.setSysUserEditID(selectedPerson.getSysUserEditID());
        l.setVipLoyaltyPrice(false);
        // Only "Novi komitent" takes the person tab note; "Nova firma" and the PIB conversion take
        // the company note.
        if (pressedButton.getText().equals("Novi komitent")) {
            l.setNote(taNote.getText().trim());
        } else {
            l.setNote(taCompanyNote.getText().trim());
        }
        l.setLoyaltyGroupId(cbLoyaltyGroup.getSelectionModel().getSelectedItem().getLoyaltyGroupId());
        // With no period chosen, "YEAR" is stored. On the paths that call this method, period
        // comes from the checkboxes, so a day period is plain "DAY" and the count is appended:
        // "DAY" with tfBrojDana "15" gives "DAY15".
        if (period != null && !period.equals("")) {
            l.setPeriodDays(period.contains("DAY") ? period.concat(tfBrojDana.getText().trim()) : period);
        } else {
            l.setPeriodDays("YEAR");
        }
        l.insert(controller);
        // The limit below is keyed by l.getLoyalityID(), which is read after the insert.
        selectedPerson.setLoyality(l);
        LoyaltyLimit loyaltyLimit = new LoyaltyLimit();
        loyaltyLimit.setLoyaltyId(l.getLoyalityID());
        loyaltyLimit.setDateTo(Settings.fromLocalDate(dpDateTo.getValue().plusDays(days)));
        LoyalitySettings lSettings = new LoyalitySettings();
        // The setting text must parse as a double.
        loyaltyLimit.setLimitValue(Double.parseDouble(lSettings.getActualByName(controller, "loyalty.limit.value")));
        loyaltyLimit.setNumberOfDates(days);
        loyaltyLimit.setActive(cbActiveLimit.isSelected());
        loyaltyLimit.insert(controller);
    }

    /**
     * Replaces the links rather than merging them: every stored link for the person's loyalty is
     * deleted, then each working-list entry is inserted with that loyalty id, replacing the -1
     * given while creating. Unchecked rows therefore disappear, and checked rows are written anew.
     */
    private void doLoyalitFinancialDiscount(Person selectedPerson){
        for (LoyaltyFinancialDiscount loyaltyFinancialDiscount : LoyaltyFinancialDiscount.getListByLoyalty(selectedPerson.getLoyality().getLoyalityID(), controller)){
            loyaltyFinancialDiscount.delete(controller);
        }
        for (LoyaltyFinancialDiscount loyaltyFinancialDiscount : loyaltyFinancialDiscountList){
            loyaltyFinancialDiscount.setLoyaltyID(selectedPerson.getLoyality().getLoyalityID());
            loyaltyFinancialDiscount.insert(controller);
        }
    }

    /** The phone of the contacts: a private person's phone field, else the company's. */
    private String phoneText() {
        // Type 1 reads the person tab phone, and any other type reads the company phone.
        // selectedPerson must already be set.
        return selectedPerson.getPersonTypeID()==1 ? tfPhone.getText() : tfCompnyPhone.getText();
    }
}
