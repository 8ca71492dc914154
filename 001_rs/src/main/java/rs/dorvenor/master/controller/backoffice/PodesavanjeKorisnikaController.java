/*
 * Backs a modal dialog that either creates a user or edits the one passed under "user". The dialog
 * covers name, card code, password and the active flag. It also shows three checkbox trees: points
 * of sale grouped by object, roles, and POS menu entries. setParameter must run first, because it
 * takes the ScreensController and connection from the parameter map and fills every tree. Picking
 * another user in cbUsers refills the role and menu trees from that user's grants. commit writes
 * through the admin connection from ChangeConnection, stores the resulting user back under "user",
 * sets the OK result and closes the stage.
 */
package rs.dorvenor.master.controller.backoffice;

import java.sql.Connection;
import java.sql.Date;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.IdCard;
import rs.dorvenor.master.dal.PointOfSale;
import rs.dorvenor.master.dal.PosMenu;
import rs.dorvenor.master.dal.Role;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.User;
import rs.dorvenor.renameconnection.ChangeConnection;

public class PodesavanjeKorisnikaController implements DialogController {

    private ScreensController controller;
    private Connection connection;
    private HashMap<String, Object> parameter;
    /**
     * Starts as cancel, so any close that skips commit reports cancel to the caller.
     */
    private int modalResult = ScreensController.MODAL_RESULT_CANCEL;
    /**
     * user is the user being edited, or the one commit creates. selectedUser is a different user
     * picked in cbUsers, whose roles and menus serve as a template.
     */
    private User user, selectedUser;
    private ObservableList<User> userList = FXCollections.observableArrayList();
    @FXML
    private BorderPane rootPane;
    @FXML
    private TreeView<PointOfSale> treeDepartment;
    @FXML
    private TreeView<PosMenu> treePosmenu;
    @FXML
    private TreeView<Role> treeRole;
    @FXML
    private Label lblUser;
    @FXML
    private TextField tfName, tfCardCode, tfPassword, tfLoginPassword;
    @FXML
    private CheckBox cbActive, cbTraining;
    @FXML
    private ComboBox<User> cbUsers;

    /**
     * These flat lists mirror the tree items, so commit can read every checkbox state without
     * walking the trees. The menu list holds both groups and their children.
     */
    private List<CheckBoxTreeItem<PosMenu>> listCheckBoxPosMenu;
    private List<CheckBoxTreeItem<Role>> listCheckBoxRole;
    private List<CheckBoxTreeItem<PointOfSale>> listCheckBoxPointOfSale;
    /**
     * Holds the menu grants read for the shown user, plus EXIT. insertDeleteUserPosMenu compares
     * it with the current selection to skip writing when nothing changed.
     */
    private ObservableList<PosMenu> listPosMenuID;
    private List<PointOfSale> posListFromDb;
    /**
     * listRoleID holds the roles the shown user already has. listRole holds every role offered in
     * the tree.
     */
    private List<Role> listRoleID, listRole;
    private TreeItem<PointOfSale> treeRootPos;
    /**
     * Read from the "tmaster.light" setting. When it is true, roles come from the light list and
     * menus are limited to fixed PosMenuID sets.
     */
    private boolean tMasterLight;

    public void initialize() {

    }

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        this.parameter = parameter;
        this.controller = (ScreensController) parameter.get("controller");
        connection = controller.getSettings().getConnection();
        // parseBoolean yields false for null or for any text other than "true" in any case.
        tMasterLight = Boolean.parseBoolean(controller.getSettings().getActualByName("tmaster.light"));
        if (this.parameter.get("user") != null) {
            user = (User) this.parameter.get("user");
            tfName.setText(user.getUserName());
            // An empty code field stands for a user without an IdCard. commit relies on this when
            // it decides between insert, update and delete.
            tfCardCode.setText(user.getIdCard() == null ? "" : user.getIdCard().getCode());
            tfPassword.setText(user.getPassword());
            cbActive.setSelected(user.isActive());
            fillRoleTable();
            fillPOSTreeView();
        } else {
            // With no user given, fillPOSTreeView below has no user id to read, so every point of
            // sale starts unchecked.
            fillRoleTableForNewUser();
        }
        fillPOSTreeView();
        fillPosMenuTreeView();
        userList = User.getUserList(connection);
        cbUsers.setItems(userList);
    }

    @Override
    public HashMap<String, Object> getParameter() {
        return parameter;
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
    public void cancel(ActionEvent event) {
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @FXML
    private void commit() {
        connection = ChangeConnection.getConnectionAdmin(controller);
        User u = ((User) parameter.get("user"));
        if (u != null) {
            // After a template user is picked, the edited user's role and menu rows are deleted
            // first and the cached ID lists emptied. The sync steps below then insert every
            // checked entry.
            if (selectedUser != null)
                clearAll();
            // The update is skipped only when name and password are unchanged and both the stored
            // and the checked active flags are false. If either flag is true, the update runs.
            if (!u.getUserName().equals(tfName.getText().trim()) || !u.getPassword().equals(tfPassword.getText().trim())
                    || u.isActive() || cbActive.isSelected()) {
                u.updateUser(connection, tfName.getText().trim(), tfPassword.getText().trim(), cbActive.isSelected(),
                        u.getUserID());
            }
            // Card sync works like this. If the user had no card and the field is filled, a card
            // is inserted. If the user had a card and the code differs, a blank field deletes it
            // and any other text updates it.
            if (this.user.getIdCard() == null && !tfCardCode.getText().isEmpty())
                IdCard.insertUserIdCard(u.getUserID(), tfCardCode.getText().trim(), connection);
            else if (this.user.getIdCard() != null && !u.getIdCard().getCode().equals(tfCardCode.getText().trim())) {
                if (tfCardCode.getText().trim().isEmpty())
                    IdCard.deleteIdCardByUserId(u.getUserID(), connection);
                else
                    IdCard.updateCode(u.getUserID(), tfCardCode.getText().trim(), connection);
            }
            // Points of sale, roles and menus are synced in this order, each against its own
            // database read or cached list.
            insertDeleteUserPointOfSale();
            insetDeleteUserRole();
            insertDeleteUserPosMenu();
        } else {
            // A new user needs name, card code and password. Nothing is written until all three
            // pass.
            if (!validateInput())
                return;
            this.user = new User();
            user.setUserName(tfName.getText().trim());
            user.setPassword(tfPassword.getText().trim());
            user.setActive(cbActive.isSelected());
            user.setSysDTCreated(new Date(Settings.DatefromLocalDateTime(LocalDateTime.now()).getTime()));
            // The generated id returned here keys the card and every grant row. The user and card
            // rows go through the settings connection, and the grant rows go through connection.
            long id = user.newUser(controller.getSettings().getConnection());
            IdCard.insertUserIdCard(id, tfCardCode.getText().trim(), controller.getSettings().getConnection());
            // Every point of sale gets a row, with its checkbox state as the flag. Roles are
            // inserted only when checked. Menus are inserted when checked or indeterminate, so a
            // group with some children checked is granted too.
            for (CheckBoxTreeItem<PointOfSale> pos : listCheckBoxPointOfSale) {
                User.insertUserIntoUserPOS(id, pos.getValue().getPointOfSaleID(), pos.isSelected(), connection);
            }
            for (CheckBoxTreeItem<Role> role : listCheckBoxRole) {
                if (role.isSelected())
                    User.insertUserRole(id, role.getValue().getRoleID(), connection);
            }
            for (CheckBoxTreeItem<PosMenu> posMenu : listCheckBoxPosMenu) {
                if (posMenu.isSelected() || posMenu.isIndeterminate()) {
                    user.insertUserIntoPosMenu(id, posMenu.getValue().getPosMenuID(), connection);
                }
            }
        }
        parameter.put("user", user);
        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) rootPane.getScene().getWindow()).close();
        connection = ChangeConnection.getConnectionUser(controller);
    }

    @FXML
    private void onUserSelected() {
        // Only the role and menu trees are refilled from the picked user. The point-of-sale tree
        // keeps its earlier state.
        selectedUser = cbUsers.getSelectionModel().getSelectedItem();
        fillRoleTable();
        fillPosMenuTreeView();
    }

    /**
     * Role and menu rows of the edited user are removed, and the cached lists are reset to empty.
     * As a result, insetDeleteUserRole inserts each checked role, and the menu comparison in
     * insertDeleteUserPosMenu sees a change.
     */
    private void clearAll() {
        User u = ((User) parameter.get("user"));
        posListFromDb = new ArrayList<PointOfSale>();
        u.deleteUserRoles(u.getUserID(), connection);
        listRoleID = new ArrayList<>();
        u.deleteAllUserPosMenu(u.getUserID(), connection);
        listPosMenuID = FXCollections.observableArrayList();
    }

    /**
     * Checks run in the order name, card code, password. The first empty field shows an alert and
     * stops the rest.
     */
    private boolean validateInput() {
        if (tfName.getText().trim().isEmpty()) {
            controller.alert("Obaveštenje", "Morate uneti ime", rootPane.getScene().getWindow());
            return false;
        }
        if (tfCardCode.getText().trim().isEmpty()) {
            controller.alert("Obaveštenje", "Morate uneti kod kartice", rootPane.getScene().getWindow());
            return false;
        }
        if (tfPassword.getText().trim().isEmpty()) {
            controller.alert("Obaveštenje", "Morate uneti šifru", rootPane.getScene().getWindow());
            return false;
        }
        return true;
    }

    private void fillPOSTreeView() {
        listCheckBoxPointOfSale = new ArrayList<>();
        // With neither a template nor an edited user, u is null. The NullPointerException from
        // u.getUserID() is caught below and leaves an empty assignment list.
        User u = selectedUser != null ? selectedUser : ((User) parameter.get("user"));
        try {
            posListFromDb = User.getPointsOfSaleFromDb(u.getUserID(), connection);
        } catch (NullPointerException e) {
            posListFromDb = new ArrayList<>();
        }
        // Assignments stored as inactive are dropped here, so they never pre-check a box. The
        // contains test below depends on PointOfSale.equals.
        posListFromDb.removeIf(p -> !p.isActive());
        treeDepartment.setCellFactory(
                treeView -> new CheckBoxTreeCell<PointOfSale>() {
                    @Override
                    public void updateItem(PointOfSale item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {
                            setText(item.getName());
                        }
                    }
                });
        treeDepartment.setShowRoot(false);
        treeRootPos = new TreeItem<>();
        // Each object becomes a parent item whose value is a PointOfSale built from the object's
        // ID and name. Only the real points of sale beneath it go into listCheckBoxPointOfSale, so
        // parents are never written to the database.
        for (rs.dorvenor.master.dal.Object o : rs.dorvenor.master.dal.Object.getList(controller.getSettings().getConnection())) {
            CheckBoxTreeItem<PointOfSale> pos = new CheckBoxTreeItem<>();
            pos.setValue(new PointOfSale(o.getObjectID(), o.getName()));
            for (PointOfSale d : PointOfSale.getPosList(o, controller.getSettings().getConnection())) {
                CheckBoxTreeItem<PointOfSale> cbTree = new CheckBoxTreeItem<>();
                cbTree.setValue(d);
                if (posListFromDb.contains(d))
                    cbTree.setSelected(true);
                listCheckBoxPointOfSale.add(cbTree);
                pos.getChildren().add(cbTree);
                pos.setExpanded(true);
            }
            treeRootPos.getChildren().add(pos);
        }
        treeRootPos.setExpanded(false);
        treeDepartment.setRoot(treeRootPos);
    }

    private void insertDeleteUserPointOfSale() {
        List<PointOfSale> currentPOSSelectionList = new ArrayList<>();
        // Rows are read again here, including inactive ones, so points already stored are updated
        // rather than inserted twice.
        posListFromDb = User.getPointsOfSaleFromDb(((User) parameter.get("user")).getUserID(), connection);
        // Each leaf's PointOfSale takes its active and selected flags from its checkbox.
        // updateUserPos and insertUserIntoUserPOS then see the current choice.
        for (CheckBoxTreeItem<PointOfSale> ps : listCheckBoxPointOfSale) {
            if (ps.isSelected()) {
                ps.getValue().setActive(true);
                ps.getValue().setSelected(true);
            } else {
                ps.getValue().setActive(false);
                ps.getValue().setSelected(false);
            }
            currentPOSSelectionList.add(ps.getValue());
        }
        long userId = ((User) parameter.get("user")).getUserID();
        // Suppose the database holds 3 rows and the tree has 5 leaves. The 3 leaves whose IDs
        // match are updated and removed from the list, and the remaining 2 are inserted with their
        // flag. If the database already has at least as many rows as leaves, every leaf is just
        // updated.
        if (posListFromDb.size() < currentPOSSelectionList.size()) {
            Iterator<PointOfSale> it = currentPOSSelectionList.iterator();
            while (it.hasNext()) {
                PointOfSale pointOfSale = it.next();
                for (int i = 0; i < posListFromDb.size(); i++) {
                    if (pointOfSale.getPointOfSaleID() == posListFromDb.get(i).getPointOfSaleID()) {
                        User.updateUserPos(userId, pointOfSale, connection);
                        it.remove();
                    }
                }
            }
            for (PointOfSale pos : currentPOSSelectionList) {
                User.insertUserIntoUserPOS(userId, pos.getPointOfSaleID(), pos.isActive(), connection);
            }
        } else {
            for (PointOfSale pos : currentPOSSelectionList) {
                User.updateUserPos(userId, pos, connection);
            }
        }
    }

    /**
     * The new-user role tree always uses the full role list, ignoring the light setting, with
     * nothing checked. The visible placeholder root checks or unchecks all roles at once.
     */
    private void fillRoleTableForNewUser() {
        listCheckBoxRole = new ArrayList<>();
        CheckBoxTreeItem<Role> roles = new CheckBoxTreeItem<>();
        Role r = new Role();
        r.setName("Izaberite privilegije...");
        roles.setValue(r);
        roles.setExpanded(true);
        treeRole.setCellFactory(
                treeView -> new CheckBoxTreeCell<Role>() {
                    @Override
                    public void updateItem(Role item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {
                            setText(item.getName());
                        }
                    }
                });
        listRole = Role.getRoleList(controller.getSettings().getConnection());
        for (Role role : listRole) {
            CheckBoxTreeItem<Role> cbTree = new CheckBoxTreeItem<>();
            cbTree.setValue(role);
            listCheckBoxRole.add(cbTree);
            roles.getChildren().add(cbTree);
        }
        treeRole.setRoot(roles);
        treeRole.setShowRoot(true);
    }

    private void fillRoleTable() {
        listCheckBoxRole = new ArrayList<>();
        CheckBoxTreeItem<Role> roles = new CheckBoxTreeItem<>();
        Role r = new Role();
        r.setName("Izaberite privilegije...");
        roles.setValue(r);
        roles.setExpanded(true);
        treeRole.setCellFactory(
                treeView -> new CheckBoxTreeCell<Role>() {
                    @Override
                    public void updateItem(Role item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {
                            setText(item.getName());
                        }
                    }
                });
        User u = selectedUser != null ? selectedUser : ((User) parameter.get("user"));
        // The light list is used only here and not for new users, so the tree offered depends on
        // the mode and on whether a user is edited.
        if (tMasterLight) {
            listRole = Role.getRoleLightList(controller.getSettings().getConnection());
        } else {
            listRole = Role.getRoleList(controller.getSettings().getConnection());
        }
        listRoleID = Role.getRoleId(u.getUserID(), controller.getSettings().getConnection());
        for (Role role : listRole) {
            CheckBoxTreeItem<Role> cbTree = new CheckBoxTreeItem<>();
            cbTree.setValue(role);
            listCheckBoxRole.add(cbTree);
            roles.getChildren().add(cbTree);
        }
        // Boxes are checked by Role.equals against the user's stored roles. Roles missing from
        // listRole are never shown.
        for (CheckBoxTreeItem<Role> cbRole : listCheckBoxRole) {
            if (listRoleID.contains(cbRole.getValue()))
                cbRole.setSelected(true);
        }
        treeRole.setRoot(roles);
        treeRole.setShowRoot(true);
    }

    /**
     * When the user has no stored roles, each checked role is inserted. Otherwise the loop walks
     * the stored list for each role. A match deletes the role if it is now unchecked and stops. A
     * checked role that matches no entry is inserted once, and the loop stops. Example: with A
     * stored, checking B inserts B, and A stays unless it is unchecked.
     */
    private void insetDeleteUserRole() {
        for (int i = 0; i < listCheckBoxRole.size(); i++) {
            if (!listRoleID.isEmpty()) {
                for (int j = 0; j < listRoleID.size(); j++) {
                    if (listRoleID.get(j).equals(listCheckBoxRole.get(i).getValue())) {
                        if (!listCheckBoxRole.get(i).isSelected())
                            user.deleteUserRole(((User) parameter.get("user")).getUserID(), listCheckBoxRole.get(i).getValue().getRoleID(),
                                    controller.getSettings().getConnection());
                        break;
                    } else if (listCheckBoxRole.get(i).isSelected()) {
                        boolean exist = false;
                        for (int k = 0; k < listRoleID.size(); k++)
                            if (listRoleID.get(k).equals(listCheckBoxRole.get(i).getValue()))
                                exist = true;
                        if (!exist) {
                            User.insertUserRole(((User) parameter.get("user")).getUserID(), listCheckBoxRole.get(i).getValue().getRoleID(),
                                    controller.getSettings().getConnection());
                            break;
                        }
                    }
                }
            } else {
                if (listCheckBoxRole.get(i).isSelected())
                    User.insertUserRole(((User) parameter.get("user")).getUserID(), listCheckBoxRole.get(i).getValue().getRoleID(),
                            controller.getSettings().getConnection());
            }
        }
    }

    /**
     * Top-level entries are the rows with IsCommand = 0, and each one's children come from
     * ParentPosMenuId. Groups and children all go into the flat list, each group ahead of its
     * children.
     */
    private void fillPosMenuTreeView() {
        listCheckBoxPosMenu = new ArrayList<>();
        String lightGroups = "";
        // In light mode the fixed ID lists are appended to the WHERE clause, once for groups and
        // once for the children query.
        if (tMasterLight) {
            lightGroups = " AND PosMenuID IN(14,19,21,23,81,82)";
        }
        ObservableList<PosMenu> posMenuFullList = PosMenu.getFullList(
                controller.getSettings().getConnection(), " WHERE IsCommand = 0 " + lightGroups);
        CheckBoxTreeItem<PosMenu> pos = new CheckBoxTreeItem<>();
        PosMenu pm = new PosMenu();
        pm.setTitle("Cekiraj meni");
        pos.setValue(pm);
        pos.setExpanded(true);
        treePosmenu.setCellFactory(
                treeView -> new CheckBoxTreeCell<PosMenu>() {
                    @Override
                    public void updateItem(PosMenu item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {
                            setText(item.getTitle());
                        }
                    }
                });
        for (PosMenu menu : posMenuFullList) {
            CheckBoxTreeItem<PosMenu> posMenuGroup = new CheckBoxTreeItem<>();
            String lightSubGroups = "";
            if (tMasterLight) {
                lightSubGroups = " AND PosMenuID IN(24,35,38,48,50,63,82,83,102,114,117)";
            }
            posMenuGroup.setValue(menu);
            pos.getChildren().add(posMenuGroup);
            listCheckBoxPosMenu.add(posMenuGroup);
            ObservableList<PosMenu> posMenuChildrenList = PosMenu.getFullList(
                    controller.getSettings().getConnection(), " WHERE ParentPosMenuId = " + menu.getPosMenuID() + lightSubGroups);
            for (PosMenu posM : posMenuChildrenList) {
                CheckBoxTreeItem<PosMenu> menuItem = new CheckBoxTreeItem<>();
                menuItem.setValue(posM);
                posMenuGroup.getChildren().add(menuItem);
                listCheckBoxPosMenu.add(menuItem);
            }
        }
        User u = selectedUser != null ? selectedUser : ((User) parameter.get("user"));
        if (u != null) {
            listPosMenuID = PosMenu.getFullListID(u.getUserID(), controller.getSettings().getConnection());
            // the EXIT menu is always treated as granted
            PosMenu pMenu = PosMenu.getByPosMenuCode("EXIT", connection);
            if (!listPosMenuID.contains(pMenu))
                listPosMenuID.add(pMenu);
            // CheckBoxTreeItem items are dependent by default. A group set to selected first
            // selects all its children. Each child then gets its own state later in the list,
            // which may leave the group indeterminate.
            for (CheckBoxTreeItem<PosMenu> posMenu : listCheckBoxPosMenu) {
                if (listPosMenuID.contains(posMenu.getValue())) {
                    posMenu.setSelected(true);
                } else
                    posMenu.setSelected(false);
            }
        }
        treePosmenu.setRoot(pos);
        treePosmenu.setShowRoot(true);
    }

    /**
     * Checked and indeterminate items are collected and sorted by PosMenuID. This sorted list is
     * compared with listPosMenuID by list equality, which depends on order and on PosMenu.equals.
     */
    private void insertDeleteUserPosMenu() {
        ObservableList<PosMenu> currentSelection = FXCollections.observableArrayList();
        for (CheckBoxTreeItem<PosMenu> ti : listCheckBoxPosMenu) {
            if (ti.isSelected() | ti.isIndeterminate()) {
                currentSelection.add(ti.getValue());
            }
        }
        currentSelection.sort((pm1, pm2) -> pm1.getPosMenuID() - pm2.getPosMenuID());

        // An equal list means nothing changed, so no rows are touched. Any difference removes all
        // of the user's menu rows and reinserts the current selection.
        if (currentSelection.equals(listPosMenuID))
            return;

        User u = ((User) parameter.get("user"));
        u.deleteAllUserPosMenu(u.getUserID(), connection);
        for (PosMenu pm : currentSelection) {
            u.insertUserIntoPosMenu(u.getUserID(), pm.getPosMenuID(), connection);
        }
    }
}
