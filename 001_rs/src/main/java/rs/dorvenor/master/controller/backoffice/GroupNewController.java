/*
 * Runs a dialog that creates a new product group and links it to chosen points of sale.
 * setParameter must run first: it stores the controller, fills the parent combo with a "Sve grupe"
 * placeholder (ID -1) followed by the existing groups, and builds a two-level checkbox tree of
 * objects and their points of sale. commit walks that tree for checked leaves, creates one group
 * row, and then inserts one link row per checked point of sale at a computed sort position. The
 * combo action switches between the group and subgroup position fields, and commit reads whichever
 * one matches the selected parent.
 */
package rs.dorvenor.master.controller.backoffice;

import java.util.ArrayList;
import java.util.HashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Group;
import rs.dorvenor.master.dal.PointOfSale;
import rs.dorvenor.master.dal.product.GroupPointOfSale;
import rs.dorvenor.master.gui.PointOfSaleCheckBoxCell;

public class GroupNewController implements DialogController{
    ScreensController controller;
    HashMap <String,Object> parameter;
    ObservableList <Group> groupList  = FXCollections.observableArrayList();
    ObservableList<GroupPointOfSale>listSortForPOS=FXCollections.observableArrayList();
    ObservableList<GroupPointOfSale>listSortForPOSParent=FXCollections.observableArrayList();
    ObservableList <PointOfSale> groupPOSList = FXCollections.observableArrayList();
    ObservableList <PointOfSale> selectedIdList = FXCollections.observableArrayList();
    /**
     * Root of the object/point-of-sale tree; setParameter replaces it, and commit and checkAll
     * walk only its two levels below the root.
     */
    TreeItem<PointOfSale> treeRootD = new TreeItem();
    /**
     * Only cancel writes this field; getModalResult does not read it.
     */
    int modalResult;
    @FXML
    private BorderPane rootPane;
    @FXML
    private TextField tfImeGrupe;
    @FXML
    private ComboBox<Group> cbBrojRoditeljskeGrupe;
    @FXML
    private ColorPicker  cpBojaGrupe;
    @FXML
    private TextField tfPozicijaGrupe;
    @FXML 
    private TextField tfPozicijaPodgrupe;
    @FXML
    private TreeView<PointOfSale>treeDepartment;
    
    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        this.parameter = parameter;
        controller = (ScreensController) parameter.get("controller");
        groupList = Group.getGroupList(controller);
        groupPOSList = PointOfSale.getPOSGroupTableList(controller.getSettings().getConnection());
        // The placeholder is added first and preselected, so the dialog opens ready to create a
        // top-level group.
        Group startGroup = new Group(-1,"Sve grupe");
        cbBrojRoditeljskeGrupe.getItems().add(startGroup);
        for (Group group : groupList) {
            cbBrojRoditeljskeGrupe.getItems().add(group);
          
        }
        cbBrojRoditeljskeGrupe.getSelectionModel().select(startGroup);
        
        treeDepartment.setCellFactory(new Callback<TreeView<PointOfSale>, TreeCell<PointOfSale>>() {
            @Override
            public TreeCell<PointOfSale> call(TreeView<PointOfSale> param) {
                return new PointOfSaleCheckBoxCell(false);
            }
        });
        treeDepartment.setShowRoot(false);
        treeRootD = new TreeItem();
        treeRootD.setValue(new PointOfSale(-1, "Objekti"));
        
        
        // Each object becomes a middle node holding a PointOfSale built from the object's ID and
        // name, and its real points of sale become the checkable leaves beneath it.
        for (rs.dorvenor.master.dal.Object o : rs.dorvenor.master.dal.Object.getList(controller.getSettings().getConnection())) {
            TreeItem<PointOfSale> objekatItem = new TreeItem();
            objekatItem.setValue(new PointOfSale(o.getObjectID(), o.getName()));
            for (PointOfSale pos : PointOfSale.getPosList(o, controller.getSettings().getConnection())) {
                TreeItem<PointOfSale> posItem = new TreeItem();
                posItem.setValue(pos);
                objekatItem.getChildren().add(posItem);
                // Expansion is set inside the inner loop, so an object with no points of sale
                // stays collapsed.
                objekatItem.setExpanded(true);
            }
            treeRootD.getChildren().add(objekatItem);
        }
        treeRootD.setExpanded(true);
        treeDepartment.setRoot(treeRootD );
        // Matches the preselected placeholder, for which only the group position field is
        // editable.
        tfPozicijaPodgrupe.setDisable(true);
       // Program kind 4 swaps in the trgovina stylesheets in place of whatever the FXML loaded.
       if(controller.getVrstaPrograma()==4){
           rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/backofficeTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/dialogTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/tabpaneTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/treeviewTrgovina.css");
        }
    }

    @Override
    public HashMap<String, Object> getParameter() {
        return null;
    }

    @Override
    public int getModalResult() {
       return  0;
    }

    @Override
    public void setModalResult(int modalResult) {
        
    }
    /**
     * Records a cancel result and closes the window that owns the clicked control.
     */
    public void cancel (ActionEvent event){
        modalResult=ScreensController.MODAL_RESULT_CANCEL;
        ((Stage)((Node)event.getSource()).getScene().getWindow()).close();
    }

    public void commit (ActionEvent event){
        // Only leaf items are inspected, and their check state is read from the PointOfSale
        // value's selected flag.
        ArrayList<PointOfSale>izabraniPosovi = new ArrayList<>();
        for (TreeItem<PointOfSale> objekatItem : treeRootD.getChildren()) {
            for (TreeItem<PointOfSale> posItem : objekatItem.getChildren()) {
               if(posItem.getValue().isSelected()){
                   
                   izabraniPosovi.add(posItem.getValue());
               }
            }
        }
        // Gathers the departments of every chosen point of sale, keeping the first occurrence of
        // each department ID.
        ArrayList<Department>odeljenjaZaDodavanje= new ArrayList<>();
        boolean postoji;
        for (PointOfSale pos : izabraniPosovi) {
            for (Department d : pos.getDepartmentList(controller.getSettings().getConnection())) {
                postoji=false;
                for (Department dp : odeljenjaZaDodavanje) {
                    if(dp.getDepartmentID()==d.getDepartmentID()){
                        postoji=true;
                        break;
                    }
                }
                if(!postoji){
                    odeljenjaZaDodavanje.add(d);
                }
            }
        }
        Group group = new Group();
        // The name is stored upper-cased, so "pice" and "Pice" produce the same stored name.
        group.setName(tfImeGrupe.getText().toUpperCase());
        // The group row takes the combo item's ID unchanged, so the placeholder passes -1 here.
        group.setParentGroupID(cbBrojRoditeljskeGrupe.getSelectionModel().getSelectedItem().getGroupID());
        // The typed position must be numeric before the group row is created.
        TextField tfPozicija = cbBrojRoditeljskeGrupe.getSelectionModel().getSelectedItem().getGroupID()==-1 ? tfPozicijaGrupe : tfPozicijaPodgrupe;
        // The check only applies when at least one point of sale is checked and the field is
        // non-empty; on bad input the method returns with the dialog still open and nothing
        // written.
        if(!izabraniPosovi.isEmpty() && !tfPozicija.getText().equals("")){
            try {
                Integer.parseInt(tfPozicija.getText());
            } catch (NumberFormatException e) {
                return;
            }
        }
        // The group row is created even when no point of sale is checked, in which case no link
        // rows follow.
        int groupID = group.createNewGroup(controller, null);
        boolean istiSort;
        int sort = 0;
        for (PointOfSale pos : izabraniPosovi) {
            // Both values are reset for each point of sale, so a position clash at one point of
            // sale does not change the position used at the next.
            sort = 0;
            istiSort=true;
            listSortForPOS=GroupPointOfSale.getListSortForPOS(pos.getPointOfSaleID(), controller.getSettings().getConnection());
            // The "Sve grupe" entry (ID -1) selects the top-level path (parent 0 in the insert);
            // any other chosen group inserts under that group's ID.
            if(cbBrojRoditeljskeGrupe.getSelectionModel().getSelectedItem().getGroupID()==-1){
               if(!tfPozicijaGrupe.getText().equals("")){
                    // Non-numeric text was already rejected before createNewGroup ran.
                    sort=Integer.parseInt(tfPozicijaGrupe.getText());
                    // After the loop, istiSort is false only if an existing sort equals the typed
                    // value.
                    for (GroupPointOfSale gpos : listSortForPOS) {
                        if(sort==gpos.getSort()){
                            istiSort=false;
                            break;
                        } else 
                            istiSort=true;
                    }
                    // Example: typed 3, existing sorts 1, 2, 5 keep sort 3. Typed 2 gives 6, one
                    // past the maximum.
                    if(!istiSort){
                        sort=GroupPointOfSale.getMaxPositionGrupe(pos.getPointOfSaleID(), controller.getSettings().getConnection())+1;
                    }
               }  else
                        sort=GroupPointOfSale.getMaxPositionGrupe(pos.getPointOfSaleID(), controller.getSettings().getConnection());
                 // Top-level link rows are stored with parent 0.
                 GroupPointOfSale.insert(groupID, pos.getPointOfSaleID(), sort, 0, controller.getSettings().getConnection());
            }
            else {
                 // Subgroup path: positions are read and computed within the ID of the
                 // selected combo item, scoped to this point of sale.
                 listSortForPOSParent=GroupPointOfSale.getListSortForPOSParent(pos.getPointOfSaleID(), cbBrojRoditeljskeGrupe.getSelectionModel().getSelectedItem().getGroupID(), controller.getSettings().getConnection());
                 if(!tfPozicijaPodgrupe.getText().equals("")){
                     // Same position rule as the group path, applied to the subgroup field.
                     sort=Integer.parseInt(tfPozicijaPodgrupe.getText());
                     for (GroupPointOfSale gpos : listSortForPOSParent) {
                        if(sort==gpos.getSort()){
                            istiSort=false;
                            break;
                        } else 
                            istiSort=true;
                         }
                      if(!istiSort){
                    // A clash moves the subgroup to one past the highest position among this
                    // parent's subgroups at this point of sale.
                    sort=GroupPointOfSale.getMaxPositionPodgrupe(cbBrojRoditeljskeGrupe.getSelectionModel().getSelectedItem().getGroupID(), pos.getPointOfSaleID(), controller.getSettings().getConnection())+1;
                      }
                 }  else
                         sort=GroupPointOfSale.getMaxPositionPodgrupe(cbBrojRoditeljskeGrupe.getSelectionModel().getSelectedItem().getGroupID(), pos.getPointOfSaleID(), controller.getSettings().getConnection());
                            
                   // Subgroup link rows store the selected group's ID as their parent.
                   GroupPointOfSale.insert(groupID, pos.getPointOfSaleID(), sort, cbBrojRoditeljskeGrupe.getSelectionModel().getSelectedItem().getGroupID(), controller.getSettings().getConnection());
            }
        }
        ((Stage)((Node)event.getSource()).getScene().getWindow()).close();
        
    }
    /**
     * Sets the selected flag on every point-of-sale leaf, leaving the object nodes untouched;
     * commit reads these same flags.
     */
    public void checkAll (ActionEvent event){
        for (TreeItem<PointOfSale> objekatItem : treeRootD.getChildren()) {
            for (TreeItem<PointOfSale> posItem : objekatItem.getChildren()) {
             posItem.getValue().setSelected(true);
            }
        }
      
    }
    
    
    @FXML
    private void cbBrojRoditeljskeGrupeAction(){
        // A real parent group enables only the subgroup position field, and the placeholder
        // enables only the group position field.
        if(  cbBrojRoditeljskeGrupe.getSelectionModel().getSelectedItem().getGroupID()!=-1){
            tfPozicijaGrupe.setDisable(true);
            tfPozicijaPodgrupe.setDisable(false);
        }
        else {
            tfPozicijaGrupe.setDisable(false);
            tfPozicijaPodgrupe.setDisable(true);
        }
       
    }
    
}
