/*
 * Modal dialog for creating or editing one product group: its name, active flag, parent group,
 * color and picture. setParameter must run first; it reads the controller and the optional group,
 * fills the fields and builds the parent choices. confirm writes the form either into the passed
 * group, saved with updateGroup, or into a new Group, saved with createNewGroup. In both cases it
 * passes any picture file chosen in imageAction, marks the result OK and closes. getParameter
 * returns nothing, so the caller reloads its own list afterwards.
 */
package rs.dorvenor.master.controller.backoffice;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Group;

public class GroupDialogController implements DialogController {

    int modalResult = ScreensController.MODAL_RESULT_CANCEL;
    private ScreensController controller;
    private Group group;
    /**
     * Set by imageAction. When no file was picked it stays null, and confirm then sets no new
     * picture on the group.
     */
    private File picture;

    @FXML
    private BorderPane rootPane;
    @FXML
    private TextField tfGroupName;
    @FXML
    private CheckBox cbActive;
    @FXML
    private ComboBox<Group> cbParentGroup;
    @FXML
    private ColorPicker cpGroupColor;
    @FXML
    private ImageView imageView;


    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        controller = (ScreensController) parameter.get("controller");
        // Null means confirm creates a new group.
        group = (Group) parameter.get("group");

        fillGroup();
        fillGroupComboBox();
    }

    @Override
    public HashMap<String, Object> getParameter() {
        return null;
    }

    @FXML
    private void cancel(ActionEvent actionEvent) {
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage)((Node)actionEvent.getSource()).getScene().getWindow()).close();;
    }

    @FXML
    private void confirm(ActionEvent actionEvent) {


        // The passed group object is edited in place, so the caller's instance already holds the
        // new values before the save.
        if(group!=null){
            // Names are stored upper-cased and trimmed, so " drinks " becomes "DRINKS".
            group.setName(tfGroupName.getText().toUpperCase().trim());
            group.setActive(cbActive.isSelected());
            // Needs a selected parent; fillGroupComboBox always selects one, and the "no parent"
            // entry yields ID -1.
            group.setParentGroupID(cbParentGroup.getSelectionModel().getSelectedItem().getGroupID());
            group.setSysDTEdit(new Date());
            group.setSysUserEditID(controller.getUser().getUserID());
            // The color's hashCode is printed as eight hex digits and the first six are kept, so a
            // hash of 0x1A2B3C4D gives "#1A2B3C". "%08x" always gives eight digits, even for
            // negative ints, so substring(0,6) never runs short.
            group.setColor(("#" + String.format("%08x", cpGroupColor.getValue().hashCode()).substring(0,6)).toUpperCase());

            if(picture!= null){
                group.setPicture(new Image(picture.toURI().toString()));
            }

            group.updateGroup(controller, picture);
        } else {
            group = new Group();
            group.setName(tfGroupName.getText().toUpperCase().trim());
            group.setActive(cbActive.isSelected());
            group.setParentGroupID(cbParentGroup.getSelectionModel().getSelectedItem().getGroupID());
            // A new group gets the creation date and adding user, where an edited one gets the
            // edit date and editing user.
            group.setSysDTCreated(new Date());
            group.setSysUserAddID(controller.getUser().getUserID());
            group.setColor(("#" + String.format("%08x", cpGroupColor.getValue().hashCode()).substring(0,6)).toUpperCase());

            if(picture!= null){
                group.setPicture(new Image(picture.toURI().toString()));
            }
            group.createNewGroup(controller, picture);
        }

        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) ((Node)actionEvent.getSource()).getScene().getWindow()).close();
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
    private void imageAction() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Import prijemnice");
        // The first filter shows every file regardless of extension; PNG and JPG narrow the list.
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("All Images", "*.*"),
                new FileChooser.ExtensionFilter("PNG", "*.png"),
                new FileChooser.ExtensionFilter("JPG", "*.jpg"));

        // Null when the chooser is closed without a choice, which also drops any earlier pick.
        picture = fileChooser.showOpenDialog(rootPane.getScene().getWindow());

        if(picture !=null){
            imageView.setImage(new Image(picture.toURI().toString()));
            imageView.setPreserveRatio(true);
        } else {
            System.out.println("nema slike");
        }
    }

    private void fillGroup(){
        if(group != null){
            tfGroupName.setText(group.getName().trim());
            cbActive.setSelected(group.isActive());
            // The stored color string is parsed back by Color.valueOf, so it must be in a form
            // that method accepts, such as "#1A2B3C".
            cpGroupColor.setValue(Color.valueOf(group.getColor()));
            imageView.setImage(group.getPicture());
            imageView.setPreserveRatio(true);
        } else {
            // A new group starts with an empty name and the active flag unchecked; the color
            // picker keeps its default.
            tfGroupName.setText("");
            cbActive.setSelected(false);
        }
    }

    private void fillGroupComboBox(){
        // Placeholder entry with ID -1 at index 0 that stands for no parent.
        Group parentGroup = new Group(-1, "Bez nadredjene grupe");
        cbParentGroup.getItems().add(parentGroup);

        for(Group g: Group.getList("", controller)){
            if(group != null){
                // The edited group is left out so it cannot be chosen as its own parent.
                if(group.getGroupID() != g.getGroupID()){
                    cbParentGroup.getItems().add(g);
                }
            } else {
                cbParentGroup.getItems().add(g);
            }
        }

        if(group != null){
            // Select the combo entry whose group ID matches the stored parent ID; a top-level
            // group (parent 0) keeps the "no parent" entry at index 0.
            cbParentGroup.getSelectionModel().select(0);
            for(Group g: cbParentGroup.getItems()){
                if(g.getGroupID() == group.getParentGroupID()){
                    cbParentGroup.getSelectionModel().select(g);
                    break;
                }
            }
        } else {
            // A new group starts with the "no parent" entry selected.
            cbParentGroup.getSelectionModel().select(0);
        }
    }
}
