/*
 * Backs a JavaFX back-office screen that shows the persons of one category in a filterable table.
 * From that table the user can create, edit, delete and recategorize persons, export them to an
 * .xlsx file and bulk-insert them from a semicolon-separated CSV. setParameter stores the category
 * name in personCategory, which loadPersonsList, the dialog titles and the export all read, so it
 * must run before any button handler. init and loadPersonsList reach the database through
 * controller, so setScreenParent must come first. The new, delete, update and category-change
 * handlers each finish by calling loadPersonsList, which swaps in a fresh personsList and rebinds
 * the table.
 */
package rs.dorvenor.master.controller.backoffice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.person.Loyality;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategory;
import rs.dorvenor.master.dal.person.PersonCategoryEnum;

@SuppressWarnings("Duplicates")
public class PersonsController implements ControlledScreen {

    /**
     * Set by setScreenParent and used for the database connection, dialogs and alerts; it is null
     * until then.
     */
    private ScreensController controller;
    /**
     * Rows shown in tvPerson. loadPersonsList replaces this reference rather than editing it, and
     * the export iterates whichever list is current, so the file holds the filtered rows the user
     * sees.
     */
    private ObservableList<Person> personsList = FXCollections.observableArrayList();
    /**
     * Replaced by the database list in init, then gets one entry appended in setParameter.
     */
    private ObservableList<PersonCategory> personCategoryList = FXCollections.observableArrayList();
    /**
     * Kept in step with the table selection by the listener registered in initialize; it is null
     * when no row is selected, which personDelete and personUpdate check first.
     */
    private Person selectedPerson;
    /**
     * Category name taken from the enum in setParameter. It is compared with "Firma" to pick buyer
     * or supplier texts and resolved again in loadPersonsList; it is null until setParameter runs.
     */
    private String personCategory;

    //@formatter:off
    @FXML private BorderPane rootPane;
    /**
     * Receives the category name in setParameter.
     */
    @FXML private Label title;
    /**
     * Every text change reloads the table from the database using this text as the filter.
     */
    @FXML private TextField tfFilter;

    @FXML private TableView<Person> tvPerson;
    @FXML private TableColumn<Person, String> tcName;
    @FXML private TableColumn<Person, String> tcPib;
    @FXML private TableColumn<Person, String> tcAddress;
    @FXML private TableColumn<Person, String> tcCity;
    @FXML private TableColumn<Person, String> tcCategory;
    /**
     * Hidden by loadPersonsList when the category is a supplier column.
     */
    @FXML private Button btnCategoryChange;
    /**
     * Width set to a fifth of the scene width in setParameter.
     */
    @FXML private VBox vBox;
    //@formatter:on

    /**
     * @see ControlledScreen#setScreenParent(ScreensController)
     */
    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    /*
     * @see ControlledScreen#init()
     */
    @Override
    public void init() {
        // Needs controller already set, otherwise this throws a NullPointerException.
        this.personCategoryList = PersonCategory.getList(controller.getSettings().getConnection());
        // Each keystroke triggers a full database reload, with the new field text read by
        // loadPersonsList through tfFilter.getText().
        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                loadPersonsList();
            }
        });

        // Program types 4, 0 and 6 get the two store stylesheets. The clear runs first so
        // stylesheets attached by the FXML do not mix with them.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0
                || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

    }

    /*
     * @see ControlledScreen#setParameter(Object)
     */
    @Override
    public void setParameter(Object parameter) {
        // The parameter must be a HashMap whose "personCategory" key maps to a PersonCategoryEnum.
        // Anything else fails here with a ClassCastException, or with a NullPointerException on
        // the next line if the key is absent.
        HashMap<String, PersonCategoryEnum> mapa = (HashMap<String, PersonCategoryEnum>) parameter;
        PersonCategoryEnum pce = mapa.get("personCategory");
        personCategory = pce.getName();
        System.out.println(pce.getName());
        title.setText(personCategory);
        // Adds an entry built from the enum's ID, name and buyer/supplier flags to the list loaded
        // in init.
        personCategoryList.add(new PersonCategory(pce.getPersonCategoryId(), pce.getName(), pce.isBuyerCol(),
                pce.isSupplierCol()));
        // The table is first filled here rather than in init, because the category is only known
        // now.
        this.loadPersonsList();

        // Example: a scene 1280 wide gives 1280 * 20 / 100 = 256. The root must already be
        // attached to a scene, or getScene() returns null.
        vBox.setPrefWidth(controller.getRoot().getScene().getWidth() * 20 / 100);
    }

    /*
     * @see ControlledScreen#getParameter()
     */
    @Override
    public Object getParameter() {
        return null;
    }

    public void initialize() {

        // PropertyValueFactory resolves these names against Person's getters by reflection; a name
        // with no matching getter gives empty cells instead of an error.
        tcName.setCellValueFactory(new PropertyValueFactory<Person, String>("Name"));
        tcPib.setCellValueFactory(new PropertyValueFactory<Person, String>("PIB"));
        tcAddress.setCellValueFactory(new PropertyValueFactory<Person, String>("Address"));
        tcCity.setCellValueFactory(new PropertyValueFactory<Person, String>("City"));
        // Shows the category's name instead of its ID. Each cell fetches the PersonCategory from
        // the database by the row's ID and wraps that bean's Name property in a JavaBean string
        // adapter.
        tcCategory.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Person, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<Person, String> param) {
                try {
                    return (ObservableValue<String>) JavaBeanStringPropertyBuilder.create()
                            .bean(PersonCategory.getByID(param.getValue().getPersonCategoryID(),
                                    controller.getSettings().getConnection())).name("Name").build();
                } catch (NoSuchMethodException | NullPointerException e) {
                    // Reached when the category lookup yields no bean or it has no Name accessor;
                    // the cell is then left empty.
                    return null;
                }
            }
        });

        tvPerson.getSelectionModel()
                .selectedItemProperty()
                .addListener((observable, oldValue, newValue) -> selectedPerson = newValue);

    }

    @FXML
    public void personNew(ActionEvent event) {
        // The null selectedPerson tells the dialog to create a person rather than edit one.
        HashMap<String, Object> hm = new HashMap<String, Object>();
        hm.put("controller", controller);
        hm.put("selectedPerson", null);
        hm.put("personCategory", personCategory);
        String title = personCategory.equals("Firma") ? "Izbor kategorije kupca" : "Kreiranje novog dobavljača";

        // The "Firma" category first opens a category-selection dialog; every other category goes
        // straight to the add-person dialog.
        if (personCategory.equals("Firma")) {
            controller.showModalDialog(title, ScreensController.SCREEN_BACKOFFICE_PERSONS_NEW_CATEGORY_SELECT, hm,
                    (Stage) ((Node) event.getSource()).getScene().getWindow());
        } else {
            controller.showModalDialog(title, ScreensController.DIALOG_ADD_PERSON, hm,
                    (Stage) ((Node) event.getSource()).getScene().getWindow());
        }
        // Reloads after the dialog call returns, so a newly saved person shows up in the table.
        this.loadPersonsList();
    }

    @FXML
    public void personDelete(ActionEvent event) {
        // Without a selection, only a warning is shown and nothing is deleted.
        if (this.selectedPerson == null) {
            String message = personCategory.equals("Firma") ? "Izaberite kupca koga želite da obrisete"
                    : "Izaberite dobavljača koga želite da obrisete";
            controller.alert("Upozorenje", message, rootPane.getScene().getWindow());
            return;
        }
        // Deletes by the selected row's ID, then reloads so the removed row disappears.
        this.selectedPerson.delete(selectedPerson.getPersonID(), controller.getSettings().getConnection());
        this.loadPersonsList();
    }

    @FXML
    public void personUpdate(ActionEvent event) {
        if (this.selectedPerson == null) {
            String message = personCategory.equals("Firma") ? "Izaberite kupca koga želite da izmenite"
                    : "Izaberite dobavljača koga želite da izmenite";
            controller.alert("Upozorenje", message, rootPane.getScene().getWindow());
            return;
        }
        // sourceButton is passed along so the dialog can reach the node that opened it.
        HashMap<String, Object> hm = new HashMap<String, Object>();
        hm.put("controller", controller);
        hm.put("personCategory", this.personCategory);
        hm.put("selectedPerson", this.selectedPerson);
        hm.put("sourceButton", event.getSource());
        // Dialog depends on the selected person's category
        switch (selectedPerson.getPersonCategoryID()) {
            // Only categories 2, 3, 4 and 7 open a dialog. Any other category ID opens nothing,
            // but the list is still reloaded below.
            case 2:
                controller.showModalDialog("Izmena Loyalitija", ScreensController.DIALOG_ADD_LOYALITY, hm,
                        (Stage) ((Node) event.getSource()).getScene().getWindow());
                break;
            case 3:
                controller.showModalDialog("Izmena Loyalitija", ScreensController.DIALOG_ADD_PERSON, hm,
                        (Stage) ((Node) event.getSource()).getScene().getWindow());
                break;
            case 4:
                controller.showModalDialog("Izmena komitenta", ScreensController.DIALOG_ADD_PERSON_BUYER, hm,
                        (Stage) ((Node) event.getSource()).getScene().getWindow());
                break;
            case 7:
                controller.showModalDialog("Izmena Gotovinskog kupca",
                        ScreensController.DIALOG_ADD_PERSON_CASHBUYER, hm,
                        (Stage) ((Node) event.getSource()).getScene().getWindow());
                break;
        }

        this.loadPersonsList();
    }

    @FXML
    private void changeCategory(ActionEvent event) {
        // Reads the table selection directly, which matches the selectedPerson field kept by the
        // listener.
        Person person = tvPerson.getSelectionModel().getSelectedItem();
        if (person != null) {
            // Category 2 is rejected with a warning and no dialog opens.
            if (person.getPersonCategoryID() == 2) {
                String message = "Kupac kategorije loyality se ne može menjati";
                controller.alert("Upozorenje", message, rootPane.getScene().getWindow());
            } else {
                HashMap<String, Object> hm = new HashMap<String, Object>();
                hm.put("controller", controller);
                hm.put("person", person);
                controller.showModalDialog("Izmena Gotovinskog kupca", ScreensController.DIALOG_CHANGE_PERSON_CATEGORY,
                        hm, (Stage) ((Node) event.getSource()).getScene().getWindow());
            }
        } else {
            String message = "Izaberite kupca kome želite da izmenite kategoriju";
            controller.alert("Upozorenje", message, rootPane.getScene().getWindow());
        }
        // Runs on all three branches, including after a warning.
        this.loadPersonsList();
    }

    @FXML
    private void getExcel() {
        // Progress window shown while the report is built. The task hides it on the FX thread, and
        // both completion handlers hide it again, which is harmless once it is hidden.
        Stage taskUpdateStage = controller.getSettings()
                .getInfoStage("Kreiranje izveštaja u toku.", rootPane.getScene().getWindow());
        // writeToExcel runs on a separate thread and reads personsList from there.
        Task<Void> creatingReport = new Task<Void>() {

            @Override
            protected Void call() throws Exception {
                writeToExcel();
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        taskUpdateStage.hide();

                    }
                });
                return null;
            }
        };
        // The handlers are attached after start. This still works because the Task posts its state
        // changes to the FX thread, which is busy running this method until it returns.
        new Thread(creatingReport).start();
        creatingReport.setOnSucceeded(event -> {
            taskUpdateStage.hide();
            controller.alert("Obaveštenje", "Uspešno ste kreirali izveštaj.",
                    rootPane.getScene().getWindow());
        });

        // An IOException in writeToExcel is rethrown as a RuntimeException, which fails the task
        // and lands here.
        creatingReport.setOnFailed(event -> {
            taskUpdateStage.hide();
            controller.alert("Greška!", "Došlo je do greške prilikom izdavanja izveštaja.",
                    rootPane.getScene().getWindow());
        });

    }

    @FXML
    private void actionCsvImport() {
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        nf.setGroupingUsed(false);

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Import prijemnice");
        // Only .csv files are offered in the chooser.
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().add(extFilter);
        File file = fileChooser.showOpenDialog(rootPane.getScene().getWindow());

        // If the dialog is cancelled, file is null and nothing happens.
        if (file != null) {
            Stage taskUpdateStage = controller.getSettings()
                    .getInfoStage("Učitavanje detalja u toku.", rootPane.getScene().getWindow());
            ArrayList<String> unexistedProducts = new ArrayList<String>();

            Task<Void> loadingCsvTask = new Task<Void>() {

                @Override
                protected Void call() throws Exception {
                    String line = "";
                    String[] colNames = null;
                    // -1 marks a column whose header was not found.
                    int colPersonTypeID = -1;
                    int colPersonCategoryID = -1;
                    int colPersonVatTypeID = -1;
                    int colName = -1;
                    int colPIB = -1;
                    int colAddress = -1;
                    int colCity = -1;
                    int colZIP = -1;
                    int colMB = -1;
                    int colMail = -1;
                    int colPhone = -1;
                    int colFirstName = -1;
                    int colLastName = -1;
                    int counterRow = 0;

                    try {
                        BufferedReader bf = new BufferedReader(
                                new InputStreamReader(new FileInputStream(file), "UTF-8"));

                        // Fields are split on ';' with no quote handling. String.split drops
                        // trailing empty fields, so a row ending in ";;" is shorter than the
                        // header and its last indices can be out of range.
                        while ((line = bf.readLine()) != null) {
                            colNames = line.split(";");
                            // The first line is the header. Names are matched after trimming and
                            // lowercasing, so " Name ;PIB;City" gives colName=0, colPIB=1,
                            // colCity=2. A repeated name keeps the last index.
                            if (counterRow == 0) {
                                for (int i = 0; i < colNames.length; i++) {
                                    if (colNames[i].trim().toLowerCase().equals("type")) {
                                        colPersonTypeID = i;
                                    }
                                    if (colNames[i].trim().toLowerCase().equals("category")) {
                                        colPersonCategoryID = i;
                                    }
                                    if (colNames[i].trim().toLowerCase().equals("vat")) {
                                        colPersonVatTypeID = i;
                                    }
                                    if (colNames[i].trim().toLowerCase().equals("name")) {
                                        colName = i;
                                    }
                                    if (colNames[i].trim().toLowerCase().equals("pib")) {
                                        colPIB = i;
                                    }
                                    if (colNames[i].trim().toLowerCase().equals("address")) {
                                        colAddress = i;
                                    }
                                    if (colNames[i].trim().toLowerCase().equals("city")) {
                                        colCity = i;
                                    }
                                    if (colNames[i].trim().toLowerCase().equals("zip")) {
                                        colZIP = i;
                                    }
                                    if (colNames[i].trim().toLowerCase().equals("mb")) {
                                        colMB = i;
                                    }
                                    if (colNames[i].trim().toLowerCase().equals("mail")) {
                                        colMail = i;
                                    }
                                    if (colNames[i].trim().toLowerCase().equals("phone")) {
                                        colPhone = i;
                                    }
                                    if (colNames[i].trim().toLowerCase().equals("firstname")) {
                                        colFirstName = i;
                                    }
                                    if (colNames[i].trim().toLowerCase().equals("lastname")) {
                                        colLastName = i;
                                    }
                                }

                            } else {

                                // Each data row becomes one Person that is inserted immediately.
                                Person person = new Person();

                                // A missing type column (index -1) or a non-numeric value throws
                                // here and falls back to type 2.
                                try{
                                    person.setPersonTypeID(Integer.parseInt(colNames[colPersonTypeID]));
                                }catch(Exception e){
                                    person.setPersonTypeID(2);
                                }
                                // Category, vat, name, pib, address, city, zip and mb are
                                // required. A missing one leaves its index at -1, the array access
                                // throws, and the task fails while rows already inserted stay in
                                // the database.
                                person.setPersonCategoryID(Integer.parseInt(colNames[colPersonCategoryID]));
                                person.setPersonVatTypeID(Integer.parseInt(colNames[colPersonVatTypeID]));
                                person.setSysUserAddID(1L);
                                person.setName(colNames[colName]);
                                person.setPIB(colNames[colPIB]);
                                person.setAddress(colNames[colAddress]);
                                person.setCity(colNames[colCity]);
                                person.setZIP(colNames[colZIP]);
                                // First name, last name, mail and phone are optional and default
                                // to an empty string.
                                try{
                                    person.setFirstName(colNames[colFirstName]);
                                }catch(Exception e){
                                    person.setFirstName("");
                                }
                                try{
                                    person.setLastName(colNames[colLastName]);
                                }catch(Exception e){
                                    person.setLastName("");
                                }
                                person.setMB(colNames[colMB]);
                                try{
                                    person.seteMail(colNames[colMail]);
                                }catch(Exception e){
                                    person.seteMail("");
                                }
                                try{
                                    person.setPhone(colNames[colPhone]);
                                }catch(Exception e){
                                    person.setPhone("");
                                }
                                person.setNote("");
                                // Every imported person gets the same defaults: system user 1,
                                // empty note, offer price -1, active.
                                person.setBuyerOfferPriceID(-1L);
                                person.setActive(true);
                                person.insert(controller.getUser(), controller.getSettings().getConnection());
                                // Only type 1 persons also get a loyalty record and a financial
                                // discount, both applied after the insert.
                                if(person.getPersonTypeID() == 1){
                                Loyality.addLoyaliti(person, controller);
                                Loyality.doLoyalitFinancialDiscount(person, controller);}
                            }
                            // Counted after every line, so only the very first line is treated as
                            // the header.
                            counterRow++;
                        }
                        // Reached only when all rows succeed.
                        bf.close();
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    } catch (FileNotFoundException e2) {
                        e2.printStackTrace();
                    } catch (IOException e3) {
                        e3.printStackTrace();
                    }
                    return null;
                }

            };

            // On success the progress window closes and the table reloads to show the imported
            // persons.
            loadingCsvTask.setOnSucceeded(event -> {
                        taskUpdateStage.hide();
                        loadPersonsList();
                        if (unexistedProducts.size() > 0) {
                            controller.alert("Nepostojeći PIB", unexistedProducts.toString(),
                                    rootPane.getScene().getWindow());
                        }
                    }
            );

            // Runtime errors during the import, such as a bad number or a missing required column,
            // end up here.
            loadingCsvTask.setOnFailed(event -> {
                taskUpdateStage.hide();
                controller.alert("Obaveštenje", "Neuspešno učitavanje iz csv fajla",
                        rootPane.getScene().getWindow());
            });
            // Prints the exception that made the task fail.
            loadingCsvTask.exceptionProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue != null) {
                    newValue.printStackTrace();
                }
            });

            // Started after every handler is attached.
            new Thread(loadingCsvTask).start();


        }
    }

    private void writeToExcel() {
        // The title sets the sheet name, the folder and the file name. Example: "Lista kupaca"
        // becomes folder getJasperToPDF()+"Lista_kupaca", holding "Lista_kupaca.xlsx". The folder
        // name is appended directly, so the configured path must end with a separator.
        String xlsxTitle = personCategory.equals("Firma") ? "Lista kupaca" : "Lista dobavljaca";
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet(xlsxTitle);
        // The header takes row 0, and data starts at row 1.
        XSSFRow header = sheet.createRow(0);
        header.createCell(0).setCellValue("Naziv");
        header.createCell(1).setCellValue("PIB");
        header.createCell(2).setCellValue("Adresa");
        header.createCell(3).setCellValue("Grad");
        header.createCell(4).setCellValue("Postanski broj");
        header.createCell(5).setCellValue("Matični broj");
        header.createCell(6).setCellValue("Ime kontakt osobe");
        header.createCell(7).setCellValue("Prezime kontakt osobe");

        // POI widths are in 1/256 of a character: 4100 is about 16 characters and 9600 about 37.
        sheet.setColumnWidth(0, 4100);
        sheet.setColumnWidth(1, 4100);
        sheet.setColumnWidth(2, 9600);
        sheet.setColumnWidth(3, 4100);
        sheet.setColumnWidth(4, 4100);
        sheet.setColumnWidth(5, 4100);
        sheet.setColumnWidth(6, 4100);
        sheet.setColumnWidth(7, 4100);

        int index = 1;

        // Writes one row per person in the current, already filtered, list.
        for (Person person : personsList) {
            XSSFRow row = sheet.createRow(index);
            row.createCell(0).setCellValue(person.getName());
            row.createCell(1).setCellValue(person.getPIB());
            row.createCell(2).setCellValue(person.getAddress());
            row.createCell(3).setCellValue(person.getCity());
            row.createCell(4).setCellValue(person.getZIP());
            row.createCell(5).setCellValue(person.getMB());
            row.createCell(6).setCellValue(person.getFirstName());
            row.createCell(7).setCellValue(person.getLastName());
            index++;
        }

        try {
            File theDir = new File(controller.getSettings().getJasperToPDF() + xlsxTitle.replace(" ", "_"));
            // mkdir creates only the last folder, so the configured parent path must already
            // exist.
            if (!theDir.exists()) {
                try {
                    theDir.mkdir();
                } catch (SecurityException se) {
                    se.printStackTrace();
                }
            }
            // Overwrites an existing report of the same name.
            FileOutputStream fileOutputStream = new FileOutputStream(theDir + File.separator
                    + xlsxTitle.replace(" ", "_").concat(".xlsx"));
            wb.write(fileOutputStream);
            wb.close();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown so the background task fails and the error alert is shown.
            throw new RuntimeException(e);
        }

    }

    private void loadPersonsList() {

        // Resolves the category name stored by setParameter back to its enum to read the buyer and
        // supplier flags.
        PersonCategoryEnum pce = PersonCategoryEnum.getByName(personCategory);
        // Buyer categories load persons of categories 2, 4 and 7 that match the filter text. If an
        // enum had both flags, the supplier branch below would replace this list.
        if (pce.isBuyerCol()) {
            int compPersonCategory = PersonCategory.getByName("Firma", controller.getSettings().getConnection())
                    .getPersonCategoryID();
            int companyInter = PersonCategory.getByName("Interna-firma", controller.getSettings().getConnection())
                    .getPersonCategoryID();
            // Buyers are loaded from categories 2, 4 and 7
            this.personsList = Person
                    .getAllPersonsList(true, tfFilter.getText(), "2,4,7", controller.getSettings().getConnection());
        }
        // Supplier categories hide the category-change button and load only persons of their own
        // category ID.
        if (pce.isSupplierCol()) {
            btnCategoryChange.setVisible(false);
            int supplierCategory = PersonCategory.getByName("Dobavljač", controller.getSettings().getConnection())
                    .getPersonCategoryID();
            this.personsList = Person.getList(true, tfFilter.getText(), String.valueOf(pce.getPersonCategoryId()),
                    controller.getSettings().getConnection());
        }

        // Binds the table to the new list object; rows and selection come from this list.
        tvPerson.setItems(this.personsList);
    }

}
