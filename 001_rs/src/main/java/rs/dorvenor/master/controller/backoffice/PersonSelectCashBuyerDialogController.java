/*
 * Lets the user pick a cash buyer from a filterable, sortable table and returns the choice through
 * the parameter map given to setParameter. setParameter must run first: it stores that map and the
 * ScreensController and loads the rows from the database. Unlike the buyer dialog, confirm
 * requires a selected row and otherwise shows an alert, leaving the window open. Each load
 * rebuilds the FilteredList and SortedList in filter so the text field works on the current rows.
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
import rs.dorvenor.master.dal.person.CashBuyer;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategory;

public class PersonSelectCashBuyerDialogController implements DialogController {

    private ScreensController controller;

    private int modalResult;

    private HashMap<String, Object> parameters;

    private ObservableList<CashBuyer> cashBuyersList = FXCollections.observableArrayList();
    /**
     * Source rows for the table; each load replaces this list, so filter must rerun afterwards.
     */
    private ObservableList<Person> personCashBuyerList =  FXCollections.observableArrayList();

    @FXML
    private BorderPane rootPane;
    @FXML
    private TextField tfFilter;
    /**
     * Held so filter can detach the listener tied to the previous FilteredList.
     */
    private ChangeListener<String> filterListener;
    @FXML
    private TableView<Person> tableCashBuyer;
    @FXML
    private TableColumn<Person, String> tcName;
    @FXML
    private TableColumn<Person, String> tcPIB;
    @FXML
    private TableColumn<Person, String> tcAddress;
    @FXML
    private TableColumn<Person, String> tcMB;
    @FXML
    private CheckBox checkAddNote;

    public PersonSelectCashBuyerDialogController() {
    }

    public void initialize(){
        // Each factory reads the Person property named by its string; this table has no phone
        // column.
        this.tcName.setCellValueFactory(new PropertyValueFactory("Name"));
        this.tcAddress.setCellValueFactory(new PropertyValueFactory("Address"));
        this.tcMB.setCellValueFactory(new PropertyValueFactory("MB"));
        this.tcPIB.setCellValueFactory(new PropertyValueFactory("PIB"));
    }


    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        // The map must carry a ScreensController under "controller", used for styling, loading,
        // dialogs and alerts.
        this.controller = (ScreensController)parameter.get("controller");
        // Results go back only through this map, since getParameter returns null.
        this.parameters = parameter;
        // Program kinds 4, 0 and 6 get the store stylesheet in place of the defaults.
        if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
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
        // A double click goes through confirm, so the same selection check applies.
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

        result = this.controller.showModalDialog("Dodavanje komitenta", ScreensController.DIALOG_ADD_PERSON_CASHBUYER, hm, rootPane.getScene().getWindow());

        if (result == ScreensController.MODAL_RESULT_OK) {
           // Reloaded only on OK, leaving the table unchanged after a cancel.
           this.loadPersonTable();
        }//DialogAddPerson

        if(hm.get("person") != null){
            Person person = (Person)hm.get("person");
            // Setting the name fires the filter listener and narrows the table to matching rows.
            tfFilter.setText(person.getName());
        }
    }

    @FXML
    private void confirm() {
        boolean addNote = false;
        // Without a selection nothing is written to the map and modalResult keeps its previous
        // value.
        if (tableCashBuyer.getSelectionModel().getSelectedItem() != null) {

            if (checkAddNote.isSelected()) {
                addNote = true;
            }

            this.modalResult = ScreensController.MODAL_RESULT_OK;
            this.parameters.put("addNote", addNote);
            this.parameters.put("person", tableCashBuyer.getSelectionModel().getSelectedItem());
            // Cancel writes the same key, so the caller finds it after either button.
            this.parameters.put("nefiskalnaOtpremnica", false);

            Stage stage = (Stage) rootPane.getScene().getWindow();
            stage.close();
        }else{
            controller.alert("Greska kod izbora kupca", "Morate izabrati kupca iz tabele", rootPane.getScene().getWindow());
        }

    }

    @FXML
    private void cancel(ActionEvent actionEvent) {
        // Cancel writes only the result and this flag; person and addNote are left untouched.
        this.modalResult = ScreensController.MODAL_RESULT_CANCEL;
        this.parameters.put("nefiskalnaOtpremnica", false);
        Node source = (Node)  actionEvent.getSource();
        Stage stage  = (Stage) source.getScene().getWindow();
        stage.close();
    }

    private void loadPersonTable(){
        cashBuyersList.clear();
        // Loading needs the controller and its settings connection, so setParameter must have
        // stored them first.
        this.personCashBuyerList = Person.getPersonsForCashbuyersList(controller);
        this.cashBuyersList = CashBuyer.getCashBuyerList(controller.getSettings().getConnection());
        tableCashBuyer.setItems(personCashBuyerList);
        // Rebuilds the filtered and sorted view and reapplies any filter text already typed.
        filter();
    }

    /**
     * Each call replaces the previous tfFilter listener with one acting on the new FilteredList.
     */
    private void filter(){
        //1. wrap the personList in a FilteredList
        FilteredList<Person> filteredData = new FilteredList<>(this.personCashBuyerList, p -> true);
        //2. filter the data when changes happen
        if (filterListener != null) this.tfFilter.textProperty().removeListener(filterListener);
        filterListener = (observable, oldValue, newValue) -> {
            // Case-insensitive substring match over name, MB, PIB and address in that order; a
            // null field throws NullPointerException, which is caught so the next field is
            // checked. For filter "12", a person whose MB contains "12" matches at the second
            // check.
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
                    if(p.getMB().toLowerCase().contains(lowerCaseFilter)){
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
                    // The address decides the result: a non-null address without a match returns
                    // false here.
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
        // Applies the current text to the new FilteredList at once; the SortedList below then
        // follows the table's column sort order.
        filterListener.changed(this.tfFilter.textProperty(), null, this.tfFilter.getText());
        //3. Wrap the FilteredList in SortedList
        SortedList<Person> sortedData = new SortedList<>(filteredData);
        //4. Bind the SortedList comparator to the TableView comparator
        sortedData.comparatorProperty().bind(tableCashBuyer.comparatorProperty());
        //5. Add sorted (and filtered) data to the table
        tableCashBuyer.setItems(sortedData);
    }

}
