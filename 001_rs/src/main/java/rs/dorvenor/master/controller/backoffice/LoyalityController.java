/*
 * Runs a JavaFX back-office screen that lists Loyality rows in a table and lets the user filter,
 * create, edit, delete and export them. setScreenParent must run before init and setParameter,
 * because both use the ScreensController it stores. setParameter fills the group filter combo,
 * selects the company radio button and does the first loadPersonsList call. After that, the radio
 * buttons, the group combo and every add, edit or delete action call loadPersonsList again. The
 * text filter then narrows whatever that call put into the table, and selectedPerson follows the
 * table selection for the edit and delete actions.
 */
package rs.dorvenor.master.controller.backoffice;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.person.Contact;
import rs.dorvenor.master.dal.person.ContactType;
import rs.dorvenor.master.dal.person.Loyality;
import rs.dorvenor.master.dal.person.LoyaltyGroup;
import rs.dorvenor.master.dal.person.LoyaltyLimit;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategoryEnum;
import rs.dorvenor.master.dal.person.PersonType;

/**
 * FXML Controller class
 *
 */
public class LoyalityController implements ControlledScreen{
    /**
     * Stored by setScreenParent; init, the row loaders, the dialogs and the database calls all
     * read it, so it must be set first.
     */
    ScreensController controller;
    ObservableList<Loyality> loyalityList = FXCollections.observableArrayList();
    /**
     * Replaced in init with the list read through the settings connection.
     */
    ObservableList<ContactType> contactTypeList = FXCollections.observableArrayList();
    /**
     * Person behind the selected table row, reloaded by ID in the selection listener; null when no
     * row is selected, which personDelete and personCommit check before acting.
     */
    Person selectedPerson;
    /**
     * Read from the "personCategory" key of the map passed to setParameter.
     */
    PersonCategoryEnum pce;
    /**
     * Holds the ComboBox most recently built by the tcLoyaltyGroup cell factory; each cell request
     * overwrites it.
     */
    ComboBox<LoyaltyGroup> combo;

    @FXML
    private BorderPane rootPane;
    @FXML
    private TextField tfFilter;
    @FXML
    private TableView<Loyality> tvPerson;
    @FXML
    private TableColumn<Loyality, String> tcName;
    @FXML
    private TableColumn<Loyality, String> tcPIB;
    @FXML
    private TableColumn<Loyality, String> tcMB;
    @FXML
    private TableColumn<Loyality, String> tcAdresa;
    @FXML
    private TableColumn<Loyality, String> tcTelefon;
    @FXML
    private RadioButton rbPerson;
    @FXML
    private RadioButton rbCompany;
    @FXML
    private TableColumn<Loyality, ComboBox<LoyaltyGroup>> tcLoyaltyGroup;
    @FXML
    private ComboBox<LoyaltyGroup> cbLoyaltyGroup;


    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller=screenPage;
    }
    
    @Override
    public void init(){
        contactTypeList =  ContactType.getListSpecific(controller.getSettings().getConnection());

        // The filter works on the table's current items, so each extra character narrows the
        // previous result.
        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // reload the full list when the filter gets shorter, then keep rows with any matching cell
                if ( oldValue != null && (newValue.length() < oldValue.length()) ) {                            
                    loadPersonsList();
                }

                // A row is kept when any column's cell text contains the lowercase filter. For
                // example, a filter of "nov" keeps a row whose name column shows "Novak".
                String value = newValue.toLowerCase();
                ObservableList<Loyality> subentries = FXCollections.observableArrayList();

                // Every column is scanned, hidden ones included, and "" + turns each cell value,
                // null included, into text for contains.
                long count = tvPerson.getColumns().stream().count();
                for(int i = 0 ; i < tvPerson.getItems().size() ; i++){
                for(int j = 0 ; j < count ; j++){
                    String entry = "" + tvPerson.getColumns().get(j).getCellData(i);
                    if(entry.toLowerCase().contains(value)){
                            subentries.add(tvPerson.getItems().get(i));
                            // The break adds a row at most once even when several of its cells
                            // match.
                            break;
                    }
                }        
            }


            // The filtered list replaces the items until the next loadPersonsList call restores
            // the full list.
            tvPerson.setItems(subentries);
            }
        });
        // The stylesheets are swapped only when getVrstaPrograma returns 4 or 0; clearing first
        // makes the two sheets replace the defaults rather than stack on them.
        if(controller.getVrstaPrograma()==4||controller.getVrstaPrograma()==0){
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
    }

    @Override
    public void setParameter(Object parameter) {
        // The parameter must be a HashMap; a missing "personCategory" key leaves pce null.
        HashMap<String,PersonCategoryEnum> mapa = (HashMap<String,PersonCategoryEnum>) parameter;
        pce = mapa.get("personCategory");
        // The order matters: the group combo must hold a selection and rbCompany must be selected
        // before loadPersonsList reads both.
        fillLoyaltyGroupComboBox();
        rbCompany.setSelected(true);
        loadPersonsList();
        // The listener is registered after the initial selection, so that selection does not
        // trigger a second load.
        rbCompany.getToggleGroup().selectedToggleProperty().addListener((ObservableValue<? extends Toggle> observable, Toggle oldToggle, Toggle newToggle) -> {
            // The MB and PIB columns are shown only while rbCompany is selected.
            if(rbCompany.isSelected()){
                tcMB.setVisible(true);
                tcPIB.setVisible(true);
            } else {
                tcMB.setVisible(false);
                tcPIB.setVisible(false);
            }
            loadPersonsList();
        });
    }

    @Override
    public Object getParameter() {
        return null;
    }
    
    public void initialize() {	
        tvPerson.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Loyality>(){
            @Override
            public void changed(ObservableValue<? extends Loyality> observable, Loyality oldValue, Loyality newValue) {                
                // Clearing the selection fires this with a null value, which resets selectedPerson.
                if (tvPerson.getSelectionModel().getSelectedItem() != null) {
                    // The Person is fetched again by the row's person ID instead of being taken
                    // from the row object.
                    selectedPerson = Person.getById(newValue.getPersonID(), controller);
                } else {
                    selectedPerson = null;
                }
            }
        });
        
        // Any action on the group filter combo reloads the table with the chosen group.
        cbLoyaltyGroup.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                loadPersonsList();
            }
        });
    }
    
     @FXML
     public void personNew(ActionEvent event){
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("controller",controller);
        // A null selectedPerson goes to the dialog here, while personCommit passes the chosen
        // person under the same keys.
        hm.put("selectedPerson", null);
        hm.put("sourceButton", event.getSource());
        controller.showModalDialog("Kreiranje novog loyality-ja", ScreensController.DIALOG_ADD_LOYALITY, hm, (Stage)((Node) event.getSource()).getScene().getWindow());
        // Clearing the selection resets selectedPerson through the listener. Clearing the filter
        // afterwards fires the filter listener: the shorter text reloads the list, and "" then
        // matches every row.
        tvPerson.getSelectionModel().clearSelection();        
        loadPersonsList();
        tfFilter.setText("");
    }

    @FXML
    private void personDelete(ActionEvent event){
        if (selectedPerson != null) {
            // Contacts, limits (keyed by the loyalty ID), the loyalty record and finally the
            // person are deleted in that order; selectedPerson.getLoyality() must be non-null
            // here.
            Contact.delete(selectedPerson.getPersonID(), controller.getSettings().getConnection());
            LoyaltyLimit.delete(selectedPerson.getLoyality().getLoyalityID(), controller.getSettings().getConnection());
            Loyality.delete(selectedPerson.getPersonID(), controller.getSettings().getConnection());
            selectedPerson.delete(selectedPerson.getPersonID(), controller.getSettings().getConnection());
        }else{
            controller.alert("Brisanje stalnog kupca", 
                            "Morate odabrati stalnog kupca iz tabele ako zelite da ga obrisete", 
                            rootPane.getScene().getWindow());
        }
        // The table reloads and the filter is cleared in both branches.
        loadPersonsList();
        tfFilter.setText("");
    }

    @FXML
    private void personCommit(ActionEvent event){
        
        if (selectedPerson != null) {    
            HashMap<String, Object> hm = new HashMap<>();
            hm.put("controller",controller);
            hm.put("selectedPerson", selectedPerson);
            hm.put("sourceButton", event.getSource());
            controller.showModalDialog("Kreiranje novog loyality-ja", ScreensController.DIALOG_ADD_LOYALITY, hm, (Stage)((Node) event.getSource()).getScene().getWindow());
            // Clearing the selection sets selectedPerson back to null through the selection
            // listener.
            tvPerson.getSelectionModel().clearSelection();
        } else {
            controller.alert(    
                    "Odabir stalnog kupca", 
                            "Morate odabrati stalnog kupca iz tabele ako zelite izmene", 
                            rootPane.getScene().getWindow());
        } 
        loadPersonsList();
        tfFilter.setText("");
    }

    @FXML
    private void excelAction() {
        onBtnSave();
    }

    /**
     * Exports the rows now in the table to CSV or XLSX, then offers to pick a file and pass it to
     * printFileFromPDF.
     */
    private void onBtnSave() {
        Person person;
        FileChooser fileChooser = new FileChooser();                
        fileChooser.setTitle("Sačuvaj kao...");                
        fileChooser.getExtensionFilters().addAll(
        new FileChooser.ExtensionFilter("EXCEL files (*.xlsx)", "*.XLSX"),             
        new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.CSV"));

        File file = fileChooser.showSaveDialog(rootPane.getScene().getWindow());

        // Cancelling the save dialog returns null and skips the whole export and report step.
        if (file != null && fileChooser.getSelectedExtensionFilter() != null && fileChooser.getSelectedExtensionFilter().getExtensions() != null) {
            List<String> selectedExtension = fileChooser.getSelectedExtensionFilter().getExtensions();
            // extensionLength is the length of ".csv" (4) or ".xlsx" (5). The chosen name is
            // expected to end with it: "report.xlsx" (11 characters) minus 5 gives "report".
            int extensionLength = 0;            
            if (selectedExtension.contains("*.CSV")) {
                extensionLength = 4;
            } 
            if (selectedExtension.contains("*.XLSX")) {
                extensionLength = 5;
            }

            ObservableList<Person> personsList = FXCollections.observableArrayList();
           // Only the rows now in the table are exported, so the export follows the filter, the
           // radio button and the group choice.
           for (Loyality loyality : tvPerson.getItems()) {
                person = Person.getById(loyality.getPersonID(), controller);
                personsList.add(person);
            }
            
           String nameWithoutExt = file.getName().substring(0, file.getName().length() - (extensionLength));
           String pathWithoutExt = file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - (extensionLength));
           // Cuts before the last occurrence of the base name, minus one character for the
           // separator. "C:\out\report" has "report" at index 7, and substring(0, 6) gives
           // "C:\out".
           String pathWithoutName = pathWithoutExt.substring(0, pathWithoutExt.lastIndexOf(nameWithoutExt) - 1);
           
           
            // Each filter writes its own format; both receive only the base name and folder.
            if (selectedExtension.contains("*.CSV")) {
                Person.getPersonToCsv(personsList, nameWithoutExt, pathWithoutName);
            }
            if (selectedExtension.contains("*.XLSX")) {
                Person.getPersonToExcel(controller, personsList, nameWithoutExt, pathWithoutName);
            }
            // The report step runs only when the dialog result equals MODAL_RESULT_YES.
            int pitanje = controller.yesNoDialog("Pitanje", "Da li zelite da prikazete izvestaj? (Do you wanna show report?)", rootPane.getScene().getWindow());
            if (pitanje == ScreensController.MODAL_RESULT_YES) {
                FileChooser fileOpenChooser = new FileChooser();
                fileOpenChooser.setTitle("Open");
                FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("XML files (*.xlsx)", "*.xlsx", "*.xls");
                fileOpenChooser.getExtensionFilters().add(extFilter);
                File userDirectory = new File(pathWithoutName); 
                // The open dialog starts in the export folder and falls back to "c:/" when that
                // folder cannot be read.
                if(!userDirectory.canRead()) {
                    userDirectory = new File("c:/");
                }
                fileOpenChooser.setInitialDirectory(userDirectory);
                File chosenFile = fileOpenChooser.showOpenDialog(null);
              
                 // Whatever the open dialog returns is passed on; cancelling it yields null.
                 controller.printFileFromPDF(chosenFile);
            }                     
        }                
        
        Task<Boolean> task = new Task<Boolean>() {
            @Override
            protected Boolean call() throws Exception {
                return false;
            }
        };  
        // Task.run executes call on the calling thread, which here is the one handling the button
        // action.
        task.run();  
    }  
    
    /**
     * Rebinds every column's cell factory, then rebuilds the items from the database. Each text
     * cell fetches its Person by ID again, so one row costs several getById calls.
     */
    private void loadPersonsList() {        
        tcName.setCellValueFactory((TableColumn.CellDataFeatures<Loyality, String> param) -> {    	           
                try {
                    // When the person's type ID equals that of the type named "Fizičko lice", the
                    // cell binds the bean property "names1"; otherwise it binds "Name".
                    if(param.getValue().getPerson().getPersonTypeID() == PersonType.getByName("Fizičko lice", controller).getPersonTypeID()){
                        return JavaBeanStringPropertyBuilder.create().bean(Person.getById(param.getValue().getPersonID(), controller)).name("names1").build();
                    }else{
                        return JavaBeanStringPropertyBuilder.create().bean(Person.getById(param.getValue().getPersonID(), controller)).name("Name").build();
                    }                      	
                } catch (NoSuchMethodException ex) {
                    // When the bean has no matching getter or setter, the builder throws
                    // NoSuchMethodException, and the cell gets a null value after the stack trace.
                    ex.printStackTrace();
                }
                return null;
        });
        // Each of these columns binds one Person bean property by name in the same way as tcName.
        tcAdresa.setCellValueFactory((TableColumn.CellDataFeatures<Loyality, String> param) -> {    	           
                try {
                    return JavaBeanStringPropertyBuilder.create().bean(Person.getById(param.getValue().getPersonID(), controller)).name("Address").build();                                        	
                } catch (NoSuchMethodException ex) {
                    ex.printStackTrace();
                }
                return null;
        });
        tcPIB.setCellValueFactory((TableColumn.CellDataFeatures<Loyality, String> param) -> {    	           
                try {
                    return JavaBeanStringPropertyBuilder.create().bean(Person.getById(param.getValue().getPersonID(), controller)).name("PIB").build();                                        	
                } catch (NoSuchMethodException ex) {
                    ex.printStackTrace();
                }
                return null;
        });
        tcMB.setCellValueFactory((TableColumn.CellDataFeatures<Loyality, String> param) -> {    	           
                try {
                    return JavaBeanStringPropertyBuilder.create().bean(Person.getById(param.getValue().getPersonID(), controller)).name("MB").build();                                        	
                } catch (NoSuchMethodException ex) {
                    ex.printStackTrace();
                }
                return null;
        });
        tcTelefon.setCellValueFactory((TableColumn.CellDataFeatures<Loyality, String> param) -> {    	           
                try {
                    return JavaBeanStringPropertyBuilder.create().bean(Person.getById(param.getValue().getPersonID(), controller)).name("phone").build();                                        	
                } catch (NoSuchMethodException ex) {
                    ex.printStackTrace();
                }
                return null;
        });

        tcLoyaltyGroup.setCellValueFactory(new PropertyValueFactory<>("LoyaltyGroup"));
        tcLoyaltyGroup.setCellValueFactory((TableColumn.CellDataFeatures<Loyality, ComboBox<LoyaltyGroup>> param) -> {
            // Each cell gets a new ComboBox loaded with all groups, preselecting the one whose ID
            // equals the row's loyalty group ID.
            combo = new ComboBox<>();
            combo.getItems().addAll(LoyaltyGroup.getLoyaltyGroupList(controller));
            for ( LoyaltyGroup loyaltyGroup : combo.getItems() ){
                if(param.getValue().getLoyaltyGroupId() == loyaltyGroup.getLoyaltyGroupId()){
                    combo.getSelectionModel().select(loyaltyGroup);
                }
            }

            // persist the group chosen in the row's combo box
            combo.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<LoyaltyGroup>() {

                // The listener is added after the preselection, so showing a row does not write
                // its group back to the database.
                @Override
                public void changed(ObservableValue<? extends LoyaltyGroup> observable, LoyaltyGroup oldValue, LoyaltyGroup newValue) {
                    // A null selection is ignored; otherwise the row's group ID changes and the
                    // row is saved through the settings connection.
                    if(newValue!=null){
                        param.getValue().setLoyaltyGroupId(newValue.getLoyaltyGroupId());
                        param.getValue().update(controller.getSettings().getConnection());
                    }
                }
            });

            // The combo itself is the cell value, so the column displays an editable control.
            return new SimpleObjectProperty<ComboBox<LoyaltyGroup>>(combo);
        });
        ObservableList<Loyality> loyalities = FXCollections.observableArrayList();

        int personTypeId;

        // The argument passed on is 2 when rbCompany is selected and 1 otherwise.
        if ( rbCompany.isSelected() )
            personTypeId = 2;

        else
            personTypeId = 1;

        // The selected filter group is passed as is, including the "Sve grupe" placeholder with ID
        // -1. Each returned Person is mapped to its Loyality through getByPerson.
        for (Person person : Person.getLoyalityListWithFilter(controller.getSettings().getConnection(), 2, personTypeId, cbLoyaltyGroup.getSelectionModel().getSelectedItem())) {
            Loyality loyality = Loyality.getByPerson(person, controller);
                                                                                                   
            loyalities.add(loyality);
        }
        // The new list replaces the table items; any text in tfFilter is not reapplied here.
        tvPerson.setItems(loyalities);

    }
        
    /**
     * A placeholder group with ID -1 is placed ahead of the real groups and selected, so
     * loadPersonsList always finds a selected group after setParameter.
     */
    private void fillLoyaltyGroupComboBox() {
        LoyaltyGroup loyaltyGroup = new LoyaltyGroup();
        loyaltyGroup.setLoyaltyGroupId((long)-1);
        loyaltyGroup.setName("Sve grupe");
        cbLoyaltyGroup.getItems().add(loyaltyGroup);
        for ( LoyaltyGroup lGroup : LoyaltyGroup.getLoyaltyGroupList(controller) ) {
            cbLoyaltyGroup.getItems().add(lGroup);
        }
        cbLoyaltyGroup.getSelectionModel().selectFirst();
    }     
}
