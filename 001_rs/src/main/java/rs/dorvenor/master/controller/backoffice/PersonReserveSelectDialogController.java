/*
 * Lets the user pick a Person from a table. A category combo chooses which list to load, and a
 * text box filters the loaded rows. FXML calls initialize to bind the columns, and setParameter
 * must follow to set the controller, fill the combo and load the table. Every reload goes through
 * fillPersonTable, which re-wraps the rows through filter. The choice is returned in the caller's
 * map under "selectedPerson": confirm stores the selected row, cancel stores null, and
 * actionCreatePerson opens the new-person dialog and then reloads.
 */
package rs.dorvenor.master.controller.backoffice;

import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategory;

public class PersonReserveSelectDialogController implements DialogController{
    /**
     * Starts as cancel, so closing the window without a button reports a cancel.
     */
    private int modalResult = ScreensController.MODAL_RESULT_CANCEL;
    private HashMap<String, Object> parameters;
    private ScreensController controller;

    @FXML private BorderPane rootPane;
    @FXML private TextField tfFilter;
    /**
     * Held so that filter can detach the listener of the previous filtered list before attaching a
     * new one.
     */
    private ChangeListener<String> filterListener;
    @FXML private TableView<Person> tablePerson;
    @FXML private TableColumn<Person, String> columnName;
    @FXML private TableColumn<Person, String> columnSurname;
    @FXML private TableColumn<Person, String> columnCompany;
    @FXML private TableColumn<Person, String> columnPIB;
    @FXML private TableColumn<Person, String> columnAddress;
    @FXML private TableColumn<Person, String> columnPlace;
    @FXML private TableColumn<Person, String> columnPhone;
    @FXML private ComboBox<PersonCategory> cbPersonCategory;

    /**
     * Runs before setParameter, so it only binds columns and hooks the combo, which may not load
     * data yet because the controller is still unset.
     */
    public void initialize(){
        columnName.setCellValueFactory(new PropertyValueFactory<Person,String>("FirstName"));
        columnSurname.setCellValueFactory(new PropertyValueFactory<Person,String>("LastName"));
        columnCompany.setCellValueFactory(new PropertyValueFactory<Person,String>("Name"));
        columnPIB.setCellValueFactory(new PropertyValueFactory<Person,String>("PIB"));
        columnAddress.setCellValueFactory(new PropertyValueFactory<Person,String>("Address"));
        columnPlace.setCellValueFactory(new PropertyValueFactory<Person,String>("City"));
        columnPhone.setCellValueFactory(new PropertyValueFactory<Person,String>("Phone"));

        // Each category change reloads the rows from the database and re-applies the current
        // filter text.
        cbPersonCategory.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                fillPersonTable();
            }
        });

    }

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        parameters = parameter;
        controller = (ScreensController) parameter.get("controller");
        // Program types 4, 0 and 6 replace the dialog's stylesheets with the store stylesheet.
        if(controller.getVrstaPrograma()==4 || controller.getVrstaPrograma()==0 || controller.getVrstaPrograma()==6){
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
        // The combo is filled first because fillPersonTable reads its selected category.
        fillPersonCategoryCombo();
        fillPersonTable();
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

    private void fillPersonTable(){
        // Sets the raw list as the table's items so that filter wraps this fresh list rather than
        // the previous sorted view.
        tablePerson.setItems(Person.getPersonListByCategories(controller, cbPersonCategory.getSelectionModel().getSelectedItem()));
        filter();
    }

    @FXML private void cancel(ActionEvent actionEvent){
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        // Clears "selectedPerson" in the shared map so the caller does not see a stale choice.
        parameters.put("selectedPerson", null);
        Node source = (Node)  actionEvent.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    @FXML private void confirm(ActionEvent actionEvent){
        modalResult = ScreensController.MODAL_RESULT_OK;
        // Stores the selected row, which is null when no row is selected; the result is OK either
        // way.
        parameters.put("selectedPerson", tablePerson.getSelectionModel().getSelectedItem());
        ((Stage)rootPane.getScene().getWindow()).close();
     }

    /**
     * Opens the new-person dialog with PersonCategory.BUYER and reloads the table once the call
     * returns, whatever that dialog's result was.
     */
    @FXML private void actionCreatePerson(ActionEvent actionEvent){
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("controller", controller);
        hm.put("personCategory", PersonCategory.BUYER);
        controller.showModalDialog("Dodavanje komitenta", ScreensController.DIALOG_ADD_PERSON, hm, rootPane.getScene().getWindow());
        fillPersonTable();
    }

    private void filter(){
        // Wraps the current items in a FilteredList and then a SortedList bound to the table's
        // comparator, so column sorting works on the filtered rows. Each call replaces the
        // previous tfFilter listener with one for the new filtered list.
        FilteredList<Person> filteredData = new FilteredList<>(tablePerson.getItems(), p -> true);

        // Without removing the old listener, each reload would leave a listener updating a
        // filtered list that is no longer shown.
        if (filterListener != null) tfFilter.textProperty().removeListener(filterListener);
        filterListener = (observable, oldValue, newValue) ->
                filteredData.setPredicate(person -> {
                    // Empty or null filter text shows every row.
                    if (newValue == null || newValue.isEmpty()) {
                        return true;
                    }

                    String lowerCaseFilter = newValue.toLowerCase();

                    // Fields are tested in order and any field containing the lowercase text
                    // accepts the row. A null field throws, and the catch skips to the next field;
                    // for example "ab" matches a row whose name is null but whose address is "Abc
                    // 1".
                    try {
                        if (person.getName().toLowerCase().contains(lowerCaseFilter)) {
                            return true;
                        }
                    } catch (NullPointerException e){}
                    try {
                        if (person.getLastName().toLowerCase().contains(lowerCaseFilter)) {
                            return true;
                        }
                    } catch (NullPointerException e){}
                    try {
                        if (person.getFirstName().toLowerCase().contains(lowerCaseFilter)) {
                            return true;
                        }
                    } catch (NullPointerException e){}
                    try {
                        if (person.getPIB().toLowerCase().contains(lowerCaseFilter)) {
                            return true;
                        }
                    } catch (NullPointerException e){}
                    try {
                        if (person.getAddress().toLowerCase().contains(lowerCaseFilter)) {
                            return true;
                        }
                    } catch (NullPointerException e){}
                    try {
                        if (person.getPhone().toLowerCase().contains(lowerCaseFilter)) {
                            return true;
                        }
                    } catch (NullPointerException e){}
                    try {
                        if (person.getCity().toLowerCase().contains(lowerCaseFilter)) {
                            return true;
                        }
                    } catch (NullPointerException e){}
                    try {
                        if (person.geteMail().toLowerCase().contains(lowerCaseFilter)) {
                            return true;
                        }
                    } catch (NullPointerException e){
                        return false;
                    }

                    return false;
                });
        tfFilter.textProperty().addListener(filterListener);
        // Runs the listener once with the current text so a filter typed before a reload applies
        // to the new rows at once.
        filterListener.changed(tfFilter.textProperty(), null, tfFilter.getText());

        SortedList<Person> sortedData = new SortedList<>(filteredData);
        // Binding to the table's comparator keeps column-header sorting working on the filtered
        // rows.
        sortedData.comparatorProperty().bind(tablePerson.comparatorProperty());
        tablePerson.setItems(sortedData);
    }

    private void fillPersonCategoryCombo(){
        // A pseudo category with ID -1 is placed first and selected by default, and this object is
        // passed as is to getPersonListByCategories.
        cbPersonCategory.getItems().add(new PersonCategory(-1, "Svi kupci", false, false));
        cbPersonCategory.getItems().add(PersonCategory.getByName("Firma", controller.getSettings().getConnection()));
        cbPersonCategory.getItems().add(PersonCategory.getByName("Kupac", controller.getSettings().getConnection()));
        cbPersonCategory.getSelectionModel().selectFirst();
    }
}
