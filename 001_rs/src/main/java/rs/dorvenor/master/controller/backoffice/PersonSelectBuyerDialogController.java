/*
 * Lets the user pick a buyer from a filterable, sortable table and hands the choice back through
 * the parameter map the caller passed to setParameter. setParameter must run first: it stores that
 * map and the ScreensController, then loads the rows, and confirm, cancel and newPerson all depend
 * on both. Each load rebuilds the FilteredList and SortedList chain in filter, so the text field
 * always works on the current rows. Confirm writes the selected person with its VAT type refreshed
 * from the database, the note and e-invoice flags and an OK result, then closes the window.
 */
package rs.dorvenor.master.controller.backoffice;

import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategory;

public class PersonSelectBuyerDialogController implements DialogController {

    private ScreensController controller;

    private int modalResult;

    private HashMap<String, Object> parameters;

    /**
     * Rows loaded from the database; each load replaces this list rather than refilling it, so
     * filter must run after every replacement.
     */
    private ObservableList<Person> personsList = FXCollections.observableArrayList();

    @FXML
    private BorderPane rootPane;
    @FXML
    private TextField tfFilter;
    /**
     * Kept so the next filter call can detach the listener bound to the previous FilteredList.
     */
    private ChangeListener<String> filterListener;
    @FXML
    private TableView<Person> tablePerson;
    @FXML
    private TableColumn<Person, String> tcName;
    @FXML
    private TableColumn<Person, String> tcPIB;
    @FXML
    private TableColumn<Person, String> tcAddress;
    @FXML
    private TableColumn<Person, String> tcMB;
    @FXML
    private TableColumn<Person, String> tcMobileNumber;
    @FXML
    private CheckBox checkAddNote;
    @FXML
    private CheckBox checkAddEfaktura;

    public PersonSelectBuyerDialogController() {
    }

    public void initialize(){
        // Each factory reads the Person property named by its string, so "phone" fills the mobile
        // column from the phone property.
        this.tcName.setCellValueFactory(new PropertyValueFactory("Name"));
        this.tcAddress.setCellValueFactory(new PropertyValueFactory("Address"));
        this.tcMB.setCellValueFactory(new PropertyValueFactory("MB"));
        this.tcMobileNumber.setCellValueFactory(new PropertyValueFactory("phone"));
        this.tcPIB.setCellValueFactory(new PropertyValueFactory("PIB"));
        // With the box hidden the user cannot tick it, so confirm writes addEFaktura as false.
        checkAddEfaktura.setVisible(false);

    }


    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        // The map must carry a ScreensController under "controller"; it is needed here and by
        // every later database call and dialog.
        this.controller = (ScreensController)parameter.get("controller");
        // Results travel back only through this map, since getParameter returns null.
        this.parameters = parameter;
        // For program kinds 4, 0 and 6 the default stylesheets are swapped for the store
        // stylesheet.
        if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
        // Runs last because loading needs the controller stored above.
        loadPersonTable();
    }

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

    @FXML
    private void mouseClick(MouseEvent event){
        // A double click acts like the confirm button, including its no-selection branch.
        if(event.getClickCount()==2){
            this.confirm();
        }
    }

    @FXML
    private void newPerson() {
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("controller", this.controller);
        int result = ScreensController.MODAL_RESULT_CANCEL;

        // The add dialog gets the buyer category and its own map, which it may fill with the new
        // person under "person".
        hm.put("personCategory", PersonCategory.BUYER);

        result = this.controller.showModalDialog("Dodavanje komitenta", ScreensController.DIALOG_ADD_PERSON_BUYER, hm, rootPane.getScene().getWindow());

        if (result == ScreensController.MODAL_RESULT_OK) {
           // Reload only on OK, so a cancelled add leaves the table as it was.
           this.loadPersonTable();
        }//DialogAddPerson

        if(hm.get("person") != null){
            Person p = (Person)hm.get("person");
            // Putting the new name in the filter field fires the listener and narrows the table to
            // matching rows.
            tfFilter.setText(p.getName());
        }
    }

    @FXML
    private void confirm() {

        // Both branches report OK; callers tell them apart by a null person and the personEmty
        // key.
        if(tablePerson.getSelectionModel().getSelectedItem() != null){
            boolean note = false;

            if (checkAddNote.isSelected()) {
                note = true;
            }

            this.modalResult = ScreensController.MODAL_RESULT_OK;
            this.parameters.put("person", tablePerson.getSelectionModel().getSelectedItem());
            if (this.parameters.get("person") != null){
                Person person = (Person) this.parameters.get("person");
                // The selected row is re-read by ID and its VAT type copied onto the selected
                // object, so the caller gets the value currently stored in the database.
                Person personDatabse = Person.getById(person.getPersonID(), this.controller);
                person.setPersonVatTypeID(personDatabse.getPersonVatTypeID());
                this.parameters.put("person", person);
            }
            // Cancel writes this key too, so the caller finds it after either button.
            this.parameters.put("nefiskalnaOtpremnica", false);
            this.parameters.put("addNote", note);
            boolean efaktura = false;
            if(checkAddEfaktura.isSelected())
                efaktura = true;
            this.parameters.put("addEFaktura",efaktura);
            Stage stage = (Stage)rootPane.getScene().getWindow();
            stage.close();
        }else{
            boolean efaktura = false;
            if(checkAddEfaktura.isSelected())
                efaktura = true;
            this.parameters.put("addEFaktura",efaktura);
            boolean note = false;

            if (checkAddNote.isSelected()) {
                note = true;
            }

            this.modalResult = ScreensController.MODAL_RESULT_OK;
            // With no row selected the dialog still closes with OK, sending a null person instead
            // of showing an error.
            this.parameters.put("person", null);
            this.parameters.put("nefiskalnaOtpremnica", false);
            this.parameters.put("addNote", note);
            this.parameters.put("personEmty", "personEmty");
            Stage stage = (Stage) rootPane.getScene().getWindow();
            stage.close();
        }

    }

    @FXML
    private void cancel(ActionEvent actionEvent) {
        // Cancel writes only the result and the nefiskalnaOtpremnica flag; person, note and
        // e-invoice keys stay as they were in the map.
        this.modalResult = ScreensController.MODAL_RESULT_CANCEL;
        this.parameters.put("nefiskalnaOtpremnica", false);
        Node source = (Node)  actionEvent.getSource();
        Stage stage  = (Stage) source.getScene().getWindow();
        stage.close();
    }

    private void loadPersonTable(){
        // Clears the old list, which the previous FilteredList still wraps, before the new list
        // replaces it.
        this.personsList.clear();
        this.tablePerson.getItems().clear();
        this.personsList = Person.getPersonsByersList(controller);
        this.tablePerson.setItems(personsList);
        if(!personsList.isEmpty()){
        }
        // Rebuilds the filtered and sorted view around the new list and reapplies any filter text
        // already typed.
        filter();
    }

    /**
     * Every call replaces the previous tfFilter listener with one for the new FilteredList.
     */
    private void filter(){
        //1. wrap the personList in a FilteredList
        FilteredList<Person> filteredData = new FilteredList<>(this.personsList, p -> true);
        //2. filter the data when changes happen
        if (filterListener != null) this.tfFilter.textProperty().removeListener(filterListener);
        // The listener is tied to this call's filteredData, which the SortedList set up below
        // wraps and sorts by the table's column sort order.
        filterListener = (observable, oldValue, newValue) -> {
            // Matching is a case-insensitive substring search over name, last name, first-last
            // name, PIB and address, in that order; a null field throws NullPointerException,
            // which is caught so the next field is tried. For filter "ab", a person named "Abc"
            // matches at the first check.
            filteredData.setPredicate(p -> {
                //if filter text is empty, display all persons
                if(newValue == null || newValue.isEmpty())
                    return true;

                //compare all values with filter text
                String lowerCaseFilter = newValue.toLowerCase();

                try{
                    if(p.getName().toLowerCase().contains(lowerCaseFilter)){
                        return true; //Filter matches
                    }
                }catch (NullPointerException npe){
                }

                try{
                    if(p.getLastName().toLowerCase().contains(lowerCaseFilter)){
                        return true; //Filter matches
                    }
                }catch (NullPointerException npe){
                }
                try{
                    if(p.getFirstLastName().toLowerCase().contains(lowerCaseFilter)){
                        return true; //Filter matches
                    }
                }catch (NullPointerException npe){
                }
                try{
                    if(p.getPIB().toLowerCase().contains(lowerCaseFilter)){
                        return true; //Filter matches
                    }
                }catch (NullPointerException npe){
                }
                try{
                    // The address check decides the result: a non-null address that does not match
                    // returns false here.
                    if(p.getAddress().toLowerCase().contains(lowerCaseFilter)){
                        return true;
                    }else
                        return false;
                }catch (NullPointerException npe){
                }

                // Reached only when the address check throws NullPointerException.
                return false; // This item not matches.
            });
        };
        this.tfFilter.textProperty().addListener(filterListener);
        // Called once by hand so the new FilteredList uses the current text at once, not only
        // after the next edit.
        filterListener.changed(this.tfFilter.textProperty(), null, this.tfFilter.getText());
        //3. Wrap the FilteredList in SortedList
        SortedList<Person> sortedData = new SortedList<>(filteredData);
        //4. Bind the SortedList comparator to the TableView comparator
        sortedData.comparatorProperty().bind(tablePerson.comparatorProperty());
        //5. Add sorted (and filtered) data to the table
        tablePerson.setItems(sortedData);
    }

}
