/*
 * Back-office screen that lists product groups with a filter box, plus actions that open the group
 * dialog to add or edit, open the group-product dialog, or delete the selected group. Every
 * change, including each keystroke in the filter, calls loadGroupList. That method clears the
 * table, installs the column and row factories again and asks Group.getList for groups matching
 * the trimmed filter text. setScreenParent must run before init or any action, since all of them
 * use the ScreensController.
 */
package rs.dorvenor.master.controller.backoffice;

import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Group;

public class GroupController implements ControlledScreen {

    private ScreensController controller = null;
    @FXML
    private BorderPane rootPane;
    @FXML
    private TextField tfFilter;
    @FXML
    private TableView<Group> tableGrupe;
    @FXML
    private TableColumn<Group, String> columnName;
    @FXML
    private TableColumn<Group, Boolean> columnActive;


    @Override
    public void setScreenParent(ScreensController screenPage) {
        this.controller = screenPage;
    }

    @Override
    public void init() {

        // Program types 6, 4 and 0 swap in the trade stylesheets; others keep the FXML styling.
        if(controller.getVrstaPrograma() == 6 || controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma()==0) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/backofficeTrgovina.css");
        }

        loadGroupList();

    }

    @Override
    public void setParameter(Object parameter) {

    }

    @Override
    public Object getParameter() {
        return null;
    }

    /**
     * FXMLLoader calls this before setScreenParent. The listener only fires on later text changes,
     * by which time the controller is set.
     */
    public void initialize() {
        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Filtering is done by the query, not in memory, so every keystroke runs a new
                // query.
                loadGroupList();
            }
        });
    }

    @FXML
    public void groupNew(ActionEvent event){
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("controller", controller);
        // A null "group" entry tells the dialog to create a new group.
        hm.put("group", null);

        controller.showModalDialog("Izbor grupe", ScreensController.DIALOG_GROUP, hm, rootPane.getScene().getWindow());
        loadGroupList();
    }

    @FXML
    public void groupDelete(ActionEvent event) {

        // With no selection nothing is deleted and the list is just reloaded, with no alert.
        if(tableGrupe.getSelectionModel().getSelectedItem()!=null){
            tableGrupe.getSelectionModel().getSelectedItem().delete(controller);
        }
        loadGroupList();
    }

    @FXML
    private void addProduct(){
        if (tableGrupe.getSelectionModel().getSelectedItem() != null) {
            HashMap<String, Object> hm = new HashMap<>();
            hm.put("controller", controller);
            // The group-product dialog reads the group under "selectedGroup", not "group".
            hm.put("selectedGroup", tableGrupe.getSelectionModel().getSelectedItem());
            controller.showModalDialog("Izbor grupe", ScreensController.DIALOG_GROUP_PRODUCT, hm, rootPane.getScene().getWindow());

            loadGroupList();
        } else {
            controller.alert("Obavestenje", "Morate odabrati grupu za azuriranje artikala, iz tabele", rootPane.getScene().getWindow());
        }
    }

    @FXML
    public void groupEdit(ActionEvent event) {
        if (tableGrupe.getSelectionModel().getSelectedItem() != null) {

            HashMap<String, Object> hm = new HashMap<>();
            hm.put("controller", controller);
            hm.put("group", tableGrupe.getSelectionModel().getSelectedItem());
            controller.showModalDialog("Izbor grupe", ScreensController.DIALOG_GROUP, hm, rootPane.getScene().getWindow());

            loadGroupList();
        } else {
            controller.alert("Obavestenje", "Morate odabrati grupu za izmenu, iz tabele", rootPane.getScene().getWindow());
        }
    }

    private void loadGroupList(){
        // The table is emptied first; setItems at the end then puts in a fresh query result.
        tableGrupe.getItems().clear();

        // The factories are installed again on every reload, with the same result each time.
        columnName.setCellValueFactory(new PropertyValueFactory<>("Name"));
        columnActive.setCellValueFactory(new PropertyValueFactory<>("Active"));

        columnActive.setCellFactory(column -> {
            return new TableCell<Group, Boolean>() {
                @Override
                protected void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);

                    // Shows "Da" for active and "Ne" for inactive; empty rows get blank text.
                    if (!empty) {
                        if (!item)
                            setText("Ne");
                        else
                            setText("Da");
                    } else {
                        setText("");
                    }
                }
            };
        });



        final PseudoClass subgroupPseudoClass = PseudoClass.getPseudoClass("my-condition");

        // podgrupe dobijaju posebnu pseudo klasu
        tableGrupe.setRowFactory(tv -> new TableRow<Group>() {

            @Override
            public void updateItem(Group item, boolean empty) {
                super.updateItem(item, empty);
                // The class is on only for a non-empty row whose group has a parent ID other than
                // 0. Empty rows always clear it, so reused rows do not keep the subgroup style.
                pseudoClassStateChanged(subgroupPseudoClass,
                        (!empty) && (item.getParentGroupID()!=0));
            }
        });

        // The filter is trimmed, so leading or trailing spaces do not change the query.
        tableGrupe.setItems(Group.getList(tfFilter.getText().trim(), controller));
    }



}
