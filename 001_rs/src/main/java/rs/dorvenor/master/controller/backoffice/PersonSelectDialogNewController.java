/*
 * Lets the user pick a person from a table narrowed by two check boxes, add a note, and return the
 * choice through the caller's parameter map. initialize installs column factories, several of
 * which fetch data from the database per cell through controller. setParameter must therefore
 * assign controller before the first loadPersonTable or any rendering. loadPersonTable rebuilds
 * the rows after setParameter, whenever either box changes, and after a new person is saved.
 * confirm, also reached by a double click, writes "person" and "nefiskalnaOtpremnica" and stores
 * the note on the controller's active bill; cancel writes only the flag.
 */
package rs.dorvenor.master.controller.backoffice;

import java.util.HashMap;

import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.person.Contact;
import rs.dorvenor.master.dal.person.ContactType;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategory;

public class PersonSelectDialogNewController implements DialogController {

    private ScreensController controller;
    private int modalResult;
    private HashMap<String, Object> parameters;

    @FXML
    private BorderPane rootPane;

    @FXML
    private TextField tfFilter;

    @FXML
    private TextArea taNote;

    @FXML
    private TableView<Person> tablePerson;

    @FXML
    private TableColumn<Person, String> tcName;

    @FXML
    private TableColumn<Person, String> tcPIB;

    @FXML
    private TableColumn<Person, String> tcAddress;

    @FXML
    private TableColumn<Person, String> tcPhoneNumber;

    @FXML
    private TableColumn<Person, String> tcMobileNumber;

    @FXML
    private TableColumn<Person, Long> tcFizickoLice;

    @FXML
    private CheckBox cbKupci;

    @FXML
    private CheckBox cbFizickaLica;

    /**
     * Runs before setParameter, so controller is null here; the callbacks below read it only when
     * cells are rendered.
     */
    public void initialize() {

        tcName.setCellValueFactory(new PropertyValueFactory<>("Name"));
        tcAddress.setCellValueFactory(new PropertyValueFactory<>("Address"));
        // For each row it looks up the PHONE Contact by person id over the settings connection and
        // exposes its "Contact" bean property. A NoSuchMethodException or NullPointerException
        // yields null, and the cell stays blank.
        tcPhoneNumber.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Person, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<Person, String> param) {
                try {
                    return JavaBeanStringPropertyBuilder.create().bean(Contact.getByPersonAndType(param.getValue().getPersonID(), ContactType.PHONE, controller.getSettings().getConnection())).name("Contact").build();
                } catch (NoSuchMethodException nsme) {
                    return null;
                } catch (NullPointerException e) {
                    return null;
                }
            }
        });
        // Same lookup as the phone column, but for ContactType.MOBILE.
        tcMobileNumber.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Person, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<Person, String> param) {
                try {
                    return JavaBeanStringPropertyBuilder.create().bean(Contact.getByPersonAndType(param.getValue().getPersonID(), ContactType.MOBILE, controller.getSettings().getConnection())).name("Contact").build();
                } catch (NoSuchMethodException nsme) {
                    return null;
                } catch (NullPointerException e) {
                    return null;
                }
            }
        });
        tcFizickoLice.setCellValueFactory(new PropertyValueFactory<>("PersonID"));
        // Maps the PersonID value to getFirstLastName(), with one Person.getById lookup on each
        // cell update.
        tcFizickoLice.setCellFactory((TableColumn<Person, Long> col) -> {
            TableCell<Person, Long> cell = new TableCell<Person, Long>() {
                @Override
                protected void updateItem(Long item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item != null && !empty) {
                        this.setText(Person.getById(item, controller).getFirstLastName());
                    } else {
                        this.setText(null);
                    }
                }
            };
            return cell;
        });

        tcPIB.setCellValueFactory(new PropertyValueFactory<>("PIB"));

        // Toggling either box rebuilds the rows from scratch, because loadPersonTable reads both
        // boxes' current state.
        cbKupci.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                loadPersonTable();
            }
        });

        cbFizickaLica.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                loadPersonTable();
            }
        });
    }

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        // Assigned before loadPersonTable runs, since that method and the cell factories read the
        // connection through controller.
        controller = (ScreensController) parameter.get("controller");
        parameters = parameter;

        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        // punim tabelu sa komitentima
        loadPersonTable();
    }

    @Override
    public HashMap<String, Object> getParameter() {
        // Returns null; the caller gets results only through the map passed to setParameter, which
        // confirm and cancel write into.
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
    private void mouseClick(MouseEvent event) {
        // A double click confirms exactly like the button; single clicks only change the
        // selection.
        if (event.getClickCount() == 2) {
            confirm();
        }
    }

    @FXML
    private void newPerson() {
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("controller", controller);

        int result = ScreensController.MODAL_RESULT_CANCEL;
        // New persons are created with the BUYER category, and the list reloads only on OK so the
        // new entry shows up.
        hm.put("personCategory", PersonCategory.BUYER);
        result = controller.showModalDialog("Dodavanje komitenta", ScreensController.DIALOG_ADD_PERSON, hm, rootPane.getScene().getWindow());
        if (result == ScreensController.MODAL_RESULT_OK) {
            loadPersonTable();
        }
    }

    @FXML
    private void confirm() {
        // Stores the selected row, or null when none is selected. It then writes the trimmed note
        // onto the bill found at getActiveBill() in the controller's bill list, before closing
        // through rootPane.
        modalResult = ScreensController.MODAL_RESULT_OK;
        parameters.put("person", tablePerson.getSelectionModel().getSelectedItem());
        parameters.put("nefiskalnaOtpremnica", false);
        controller.getBillList().get(controller.getActiveBill()).setNapomena(taNote.getText().trim()); // dodam napomenu u fakturu
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @FXML
    private void cancel(ActionEvent actionEvent) {
        // Leaves the active bill and "person" untouched; it only records cancel and a false
        // nefiskalnaOtpremnica.
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        parameters.put("nefiskalnaOtpremnica", false);
        Node source = (Node) actionEvent.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    /**
     * Clears the rows, then refills them from getListByCategory(true, ...), keeping persons whose
     * category matches the checked boxes.
     */
    private void loadPersonTable() {
        tablePerson.getItems().clear();
        ObservableList<Person> lista = Person.getListByCategory(true, controller.getSettings().getConnection());
        for (Person person : lista) {
            // The three conditions exclude one another, so each person is added at most once. Both
            // boxes keep "Firma" or "Kupac", only cbKupci keeps "Firma", only cbFizickaLica keeps
            // "Kupac", and neither checked leaves the table empty. For example, a "Kupac" person
            // with only cbFizickaLica checked is added.
            if (cbKupci.isSelected() && cbFizickaLica.isSelected()) {
                // The category ids are looked up by name through PersonCategory.getByName for
                // every person and every comparison, so each such comparison costs a database
                // lookup.
                if (person.getPersonCategoryID() == PersonCategory.getByName("Firma", controller.getSettings().getConnection()).getPersonCategoryID()
                        || person.getPersonCategoryID() == PersonCategory.getByName("Kupac", controller.getSettings().getConnection()).getPersonCategoryID()) {
                    tablePerson.getItems().add(person);
                }
            }
            if (cbKupci.isSelected() && !cbFizickaLica.isSelected()) {
                if (person.getPersonCategoryID() == PersonCategory.getByName("Firma", controller.getSettings().getConnection()).getPersonCategoryID()) {
                    tablePerson.getItems().add(person);
                }
            }
            if (!cbKupci.isSelected() && cbFizickaLica.isSelected()) {
                if (person.getPersonCategoryID() == PersonCategory.getByName("Kupac", controller.getSettings().getConnection()).getPersonCategoryID()) {
                    tablePerson.getItems().add(person);
                }
            }
        }
    }

}
