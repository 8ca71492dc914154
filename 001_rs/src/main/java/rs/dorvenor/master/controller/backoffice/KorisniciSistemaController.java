/*
 * Manages back-office users. It loads objects, their points of sale and their users into combo
 * boxes and a one-column table, and narrows the table by point of sale, active flag and free text.
 * The shared userList holds the users loaded for the current object and is where every filter
 * starts. posChange narrows userList by point of sale, while the text listener narrows whatever
 * the table currently shows. New users and point-of-sale changes go through the USER_SETUP modal
 * dialog, deletion briefly swaps the settings connection to an admin connection, and each
 * successful change reloads through objekatChange.
 */
package rs.dorvenor.master.controller.backoffice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.IdCard;
import rs.dorvenor.master.dal.PointOfSale;
import rs.dorvenor.master.dal.User;
import rs.dorvenor.renameconnection.ChangeConnection;

public class KorisniciSistemaController implements ControlledScreen {

    private ScreensController controller;
/**
 * Users of the single loaded object, minus any user named admin. objekatChange replaces this list,
 * and posChange shows it directly when no point of sale is chosen.
 */
private ObservableList<User> userList = FXCollections.observableArrayList();
/**
 * Set only when exactly one object exists.
 */
private rs.dorvenor.master.dal.Object selectedObject;
    @FXML
    private BorderPane rootPane;
    @FXML
    private ComboBox<rs.dorvenor.master.dal.Object> cbObjekat;
    @FXML
    private Label lblObjekat;
    @FXML
    private ComboBox<PointOfSale> cbPos;
    @FXML
    private TextField tfFilter;
    @FXML
    private CheckBox cbActive;
    @FXML
    private TableView<User> tableUser;
    @FXML
    private TableColumn<User, String> columnNaziv;

    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    @Override
    public void init() {
        // Program types 4, 0 and 6 swap in the two stylesheets. Other types keep the FXML ones.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0
                || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");

        }
        // The column is bound again here, as in initialize. objekatChange then does the first load
        // of objects, points of sale and users.
        columnNaziv.setCellValueFactory(new PropertyValueFactory<>("UserName"));
        objekatChange();

    }

    @Override
    public void setParameter(Object parameter) {

    }

    @Override
    public Object getParameter() {
        return null;
    }

    /**
     * Initializes the controller class.
     */
    public void initialize() {

        columnNaziv.setCellValueFactory(new PropertyValueFactory<>("UserName"));

        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // When the text gets shorter, earlier narrowing may have dropped rows that now
                // match, so the full list is reloaded and the point-of-sale filter reapplied
                // first. When the text grows, only the current rows are filtered. For example,
                // deleting "ana" to "an" reloads, while typing "an" to "ana" only narrows. Only
                // oldValue is checked for null.
                if (oldValue != null
                        && (newValue.length() < oldValue.length())) {
                    objekatChange();
                    posChange();
                }
                //get the text in lowercase
                String value = newValue.toLowerCase();
                //Create a new observable List to store the qualified subentries`
                ObservableList<User> subentries = FXCollections.observableArrayList();
                //Get the total number of columns in the Table View
                long count = tableUser.getColumns().stream().count();
                //Create an outer for loop to loop through the Table View rows
                for (int i = 0; i < tableUser.getItems().size(); i++) {
                    //Create an inner for loop to loop through the columns 
                    for (int j = 0; j < count; j++) {
                        //Get a cell and convert it to a string
                        String entry = "" + tableUser.getColumns().get(j).getCellData(i);
                        // A row is kept if any column's text contains the lowercase input, and the
                        // break adds it at most once. An empty input matches every row.
                        if (entry.toLowerCase().contains(value)) {
                            subentries.add(tableUser.getItems().get(i));
                            break;
                        }
                    }
                }

                // A new list is set, so userList itself is untouched and a later reload can
                // restore the dropped rows.
                tableUser.setItems(subentries);
            }

        });

    }

    @FXML
    private void userNew(ActionEvent event) {

        HashMap<String, Object> hm = new HashMap<>();
        hm.put("controller", controller);
        // Only the controller is passed. On OK the whole screen is reloaded.
        int result = controller.showModalDialog("Novi korisnik", ScreensController.USER_SETUP, hm, rootPane.getScene().getWindow());
        if (result == ScreensController.MODAL_RESULT_OK) {
            objekatChange();
        }
    }

    @FXML
    private void userDelete(ActionEvent event) {

        try {

            /* Get connection adminLoggedIn */
            controller.getSettings().setConnection(ChangeConnection.getConnectionAdmin(controller));

            /*delete all user's roles, pos, id, pos user menu */
            User user = tableUser.getSelectionModel().getSelectedItem();
            // The user's pos menu entries, roles, points of sale and id cards are deleted before
            // the user row, all on the admin connection. With no selection, user is null and this
            // first call throws the NullPointerException handled below.
            user.deleteAllUserPosMenu(user.getUserID(), controller.getSettings().getConnection());
            user.deleteUserRoles(user.getUserID(), controller.getSettings().getConnection());
            user.deleteUserPOS(user.getUserID(), controller.getSettings().getConnection());
            IdCard.deleteIdCardByUserId(user.getUserID(), controller.getSettings().getConnection());
            // Reads the selection again rather than using user. objekatChange then reloads, still
            // on the admin connection, because the finally block restores the user connection only
            // afterwards.
            tableUser.getSelectionModel().getSelectedItem().deleteUser(controller.getSettings().getConnection());

            objekatChange();

        } catch (NullPointerException e) {
            // Only the null case is caught. Other exceptions propagate after the finally block has
            // restored the user connection.
            controller.alert("Obavestenje", "Morate selektovati korisnika iz tabele",
                    controller.getRoot().getScene().getWindow());
        } finally {
            /* Get connection user */
            controller.getSettings().setConnection(ChangeConnection.getConnectionUser(controller));
        }
    }

    @FXML
    private void posChange() {
        ObservableList<User> users = FXCollections.observableArrayList();
        // The placeholder entry with id -1 stands for all points of sale. In that case, or with
        // nothing selected, the whole userList is shown.
        if (cbPos.getSelectionModel() != null &&
                cbPos.getSelectionModel().getSelectedItem() != null && cbPos.getSelectionModel().getSelectedItem().getPointOfSaleID()!=-1) {
            PointOfSale pos = cbPos.getSelectionModel().getSelectedItem();
            for (User u : userList) {
                for (PointOfSale point : u.getPointsOfSale()) {
                    // A user is kept if any of their points of sale is the chosen one with an
                    // active flag equal to the checkbox. For example, a ticked checkbox keeps
                    // users active at that point. The contains check stops a user who lists that
                    // point twice from being added twice.
                    if (point.getPointOfSaleID() == pos.getPointOfSaleID() && point.isActive() == cbActive.isSelected()
                            && !users.contains(u)) {
                        users.add(u);
                    }
                }
            }
        } else {
            // The table then shows the userList instance itself.
            users = userList;
        }
        tableUser.setItems(users);
    }

    @FXML
    private void cbActiveChange() {
        // Reruns the point-of-sale filter so the new active flag applies. The text filter is not
        // reapplied.
        posChange();
    }

    @FXML
    private void userChangePOS(ActionEvent event) {
        if (tableUser.getSelectionModel().getSelectedItem() != null) {

            HashMap<String, Object> hm = new HashMap<>();
            hm.put("controller", controller);
            // Uses the same dialog as userNew, with the current connection and the selected user
            // added to the parameters.
            hm.put("connection", controller.getSettings().getConnection());
            hm.put("user", tableUser.getSelectionModel().getSelectedItem());

            int result = controller.showModalDialog("Promena mesta prodaje korisnika",
                    ScreensController.USER_SETUP,
                    hm, rootPane.getScene().getWindow());
            if (result == ScreensController.MODAL_RESULT_OK) {
                objekatChange();
            }

        } else {
            controller.alert("Obavestenje", "Morate odabrati KORISNIKA ",
                    rootPane.getScene().getWindow());
        }
    }

    @FXML
    private void objekatChange() {
        // Both combos are cleared first, so repeated calls don't stack entries.
        cbObjekat.getItems().clear();
        cbPos.getItems().clear();
        List<PointOfSale> list = new ArrayList<>();
        ObservableList<rs.dorvenor.master.dal.Object> objList = rs.dorvenor.master.dal.Object.getList(controller.getSettings().getConnection());
        // With exactly one object, the object combo is hidden and its name goes into the label.
        // Its points of sale and users are loaded, and the point-of-sale combo starts with the -1
        // placeholder selected.
        if (objList.size() == 1) {
            selectedObject=objList.get(0);
            cbObjekat.setVisible(false);
            lblObjekat.setText(objList.get(0).getName());
            list = PointOfSale.getPosList(objList.get(0), controller.getSettings().getConnection());
            userList = User.getUsersListByObjectId(controller.getSettings().getConnection(), objList.get(0).getObjectID());
            ObservableList<PointOfSale> posList = FXCollections.observableArrayList();
            list.forEach(e -> posList.add(e));
            cbPos.getItems().add(new PointOfSale(-1, "Sva prodajna mesta"));
            cbPos.getItems().addAll(posList);
            cbPos.getSelectionModel().select(0);
        } else {
            // With zero or several objects, only the object combo is filled, behind a -1
            // placeholder. userList is not reloaded here and keeps its previous contents.
            lblObjekat.setVisible(false);
            rs.dorvenor.master.dal.Object sviObjekti = new
            rs.dorvenor.master.dal.Object(-1, "Izaberite objekat");
            cbObjekat.getItems().add(sviObjekti);
            for (rs.dorvenor.master.dal.Object o : objList) {
                cbObjekat.getItems().add(o);
            }
        }
        // Users named admin, in any letter case, are removed in place, so they also leave userList
        // itself.
        userList.removeIf(e -> e.getUserName().equalsIgnoreCase("admin"));
        tableUser.setItems(userList);
    }
}
