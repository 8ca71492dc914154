/*
 * Shows a backoffice screen with two linked tables: additional groups, and the subgroups of
 * whichever group is selected. Each table has its own text filter and sortable columns.
 * setParameter receives the ScreensController, styles the pane and loads the groups. The selection
 * listener registered in initialize then loads subgroups every time the group selection changes.
 * Add and edit actions open modal dialogs, passing the controller and the selected rows in a
 * HashMap, and reload both tables after showModalDialog returns. Subgroup names can also be edited
 * directly in the table, and each committed edit is written to the database straight away.
 */
package rs.dorvenor.backoffice.additionalgroup;

import java.sql.SQLException;
import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.product.AditionalField;
import rs.dorvenor.master.dal.product.AditionalFieldDetails;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.dal.product.ProductDepartment;

public class AditionalFieldsFrontControllerTrgovina implements DialogController {

    /**
     * Set in setParameter; every database call, alert and dialog goes through it, so none of the
     * actions work before setParameter has run.
     */
    ScreensController controller;
    /**
     * Only closeAction sets it, to the cancel value; the caller reads it through getModalResult.
     */
    private int modalResult;
    
    rs.dorvenor.master.dal.Object sviObjekti = new rs.dorvenor.master.dal.Object(-1, "Svi objekti");
    Department svaOdeljenja = new Department(-1, "Sva odeljenja");
    
    ObservableList<ProductDepartment> productDepartments;
    ObservableList<Product> products;

    @FXML private BorderPane rootPane;
    @FXML private TableView<AditionalField> tableAditionalFields;
    @FXML private TableColumn<AditionalField,Boolean> tcFront,tcBack;
    @FXML private TableColumn<AditionalField,String> tcNameAditionalField;
    @FXML private TableView<AditionalFieldDetails> tableAditionalFieldsDetails;
    @FXML private TableColumn<AditionalFieldDetails,String> tcNameAditionalFieldDetails;
    @FXML private VBox vBox1,vBox2;
    @FXML private TextField tfFilter,tfFilterDetails;
    /**
     * Holds the listener currently attached to tfFilter so filter() can detach it before attaching
     * one bound to the new FilteredList; otherwise each reload would leave another listener
     * updating a list no longer shown.
     */
    private ChangeListener<String> filterListener;
    private ChangeListener<String> filterDetailsListener;
    /**
     * Preuzima kontroler iz parametara, postavlja stil i ucitava dodatne grupe.
     */
    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        // Read from the "controller" key; if the key is missing, controller is null and the next
        // line throws a NullPointerException.
        controller = (ScreensController) parameter.get("controller");
        
        // For program kinds 4, 0 and 6 the inherited stylesheets are removed and only the trgovina
        // stylesheet applies.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
        
        // Each side box gets 20% of the main scene width, e.g. a 1200 px scene gives 240 px per
        // box; the width is set once here and does not follow later resizes.
        vBox1.setPrefWidth(controller.getRoot().getScene().getWidth()*20/100);
        vBox2.setPrefWidth(controller.getRoot().getScene().getWidth()*20/100);
        
        // Runs last because loading needs the connection from the controller set above.
        loadAditionalFields();
    }

    @Override
    public HashMap<String, Object> getParameter() {
        // The screen hands no values back to its caller through parameters.
        return null;
    }
    /**
     * Povratna vrednost Modalnog Dialoga.
     */
    @Override
    public int getModalResult() {
        return modalResult;
    }

    @Override
    public void setModalResult(int modalResult) {
        this.modalResult=modalResult;
    }
    /**
     * Podesava kolone tabela i osluskivac izbora dodatne grupe.
     */
    @FXML
    public void initialize() {
        // The value is read reflectively through the bean accessor for "Name"; if the accessor is
        // renamed the column shows empty cells instead of failing at compile time.
        tcNameAditionalField.setCellValueFactory(  
            new PropertyValueFactory<AditionalField,String>("Name")
        );
        
        tcFront.setCellValueFactory(  
            new PropertyValueFactory<AditionalField,Boolean>("Front")
        );
        // Filled rows show "Da" for true and "Ne" for false, and empty rows get blank text so
        // reused cells do not keep an old label; a filled row needs a non-null Front value because
        // !item unboxes it.
        tcFront.setCellFactory(column -> {
            return new TableCell<AditionalField,Boolean>() {
                @Override
                protected void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);
                    if(!empty) {
                        if(!item) setText("Ne");
                        else setText("Da");
                    }
                    else setText("");
                }
            };
        });
        
        tcBack.setCellValueFactory(  
            new PropertyValueFactory<AditionalField,Boolean>("Backoffice")
        );
        // Same display rule as the Front column, applied to the Backoffice property.
        tcBack.setCellFactory(column -> {
            return new TableCell<AditionalField,Boolean>() {
                @Override
                protected void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);
                    if(!empty) {
                        if(!item) setText("Ne");
                        else setText("Da");
                    }
                    else setText("");
                }
            };
        });
        
        tcNameAditionalFieldDetails.setCellValueFactory(  
            new PropertyValueFactory<AditionalFieldDetails,String>("Name")
        );
        tcNameAditionalFieldDetails.setStyle( "-fx-alignment: CENTER-LEFT;");
        // TextFieldTableCell lets the user edit the subgroup name in place, and the edit is
        // committed with Enter.
        tcNameAditionalFieldDetails.setCellFactory(TextFieldTableCell.forTableColumn());
        tcNameAditionalFieldDetails.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<AditionalFieldDetails, String>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<AditionalFieldDetails, String> t) {
                // The row index refers to the table's current items, which are the filtered and
                // sorted view, so the item changed is the one the user sees; the following update
                // saves it immediately on the settings' connection.
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setName(t.getNewValue());
                AditionalFieldDetails aditionalFieldDetails = t.getTableView().getItems().get(t.getTablePosition().getRow());
                aditionalFieldDetails.update(controller.getSettings().getConnection());
            }
        });
        
        // Every selection change reloads subgroups, including a cleared selection; this is why
        // refreshField's clearSelection also empties the subgroup table.
        tableAditionalFields.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<AditionalField>() {
            @Override
            public void changed(ObservableValue<? extends AditionalField> observable, AditionalField before, AditionalField after) {
                loadAditionalFieldsDetails();
            }
        });
    }
    /**
     * Ova f-ja sluzi da doda novu dodatnu grupu
     */
    @FXML
    public void actionAdd(ActionEvent event) {
        // A null under "aditionalField" puts the group dialog into create mode, because it builds
        // a new AditionalField when none is given.
        HashMap<String,Object> hm = new HashMap<>();
        hm.put("controller",controller);
        hm.put("aditionalField",null);
        // Both tables are reloaded whatever the modal result is, so a cancelled dialog also
        // triggers a reload.
        controller.showModalDialog("Otpis - Detalji", ScreensController.SCREEN_BACKOFFICE_SIFRARNICI_ADITIONAL_FIELDS_DIALOG, hm, rootPane.getScene().getWindow());
        refreshField();
        refreshFieldDetails();
    }
    /**
     * Ova f-ja sluzi da izmeni odabranu dodatnu grupu
     */
    @FXML
    public void actionUpdate(ActionEvent event) {
        // Editing needs a selected group; without one only an alert is shown.
        if (tableAditionalFields.getSelectionModel().getSelectedItem() != null) {
            HashMap<String,Object> hm = new HashMap<>();
            hm.put("controller",controller);
            hm.put("aditionalField",tableAditionalFields.getSelectionModel().getSelectedItem());
            controller.showModalDialog("Otpis - Detalji", ScreensController.SCREEN_BACKOFFICE_SIFRARNICI_ADITIONAL_FIELDS_DIALOG, hm, rootPane.getScene().getWindow());
            refreshField();
            refreshFieldDetails();
        }
        else controller.alert("Obavestenje", "Morate odabrati dodatnu grupu u tabeli, koju zelite da izmenite", rootPane.getScene().getWindow());
    }
    /**
     * Ova f-ja sluzi da za odabranu dodatnu grupu doda podgrupu
     */
    @FXML 
    public void actionAddDetails(ActionEvent event) {
        if (tableAditionalFields.getSelectionModel().getSelectedItem() != null) {
            HashMap<String,Object> hm = new HashMap<>();
            hm.put("controller",controller);
            // A null subgroup makes the subgroup dialog insert a new row; the selected group is
            // needed for both its label and the new row's group id.
            hm.put("aditionalFieldDetails",null);
            hm.put("aditionalField",tableAditionalFields.getSelectionModel().getSelectedItem());
            controller.showModalDialog("Otpis - Detalji", ScreensController.SCREEN_BACKOFFICE_SIFRARNICI_ADITIONAL_FIELDS_SUBGROUP_DIALOG, hm, rootPane.getScene().getWindow());
            refreshField();
            refreshFieldDetails();
        }
        else controller.alert("Obavestenje", "Morate odabrati dodatnu grupu u tabeli, kojoj zelite da dodate podgrupu", rootPane.getScene().getWindow());
    }
    /**
     * Ova f-ja sluzi da izmeni odabranu podgrupu
     */
    @FXML 
    public void actionUpdateDetails(ActionEvent event) {
        if (tableAditionalFieldsDetails.getSelectionModel().getSelectedItem() != null) {
            HashMap<String,Object> hm = new HashMap<>();
            hm.put("controller",controller);
            // The group is passed as well because the dialog shows its name and copies its id onto
            // the subgroup on save; a subgroup can only be selected while its group is selected,
            // since the subgroup table is emptied otherwise.
            hm.put("aditionalField",tableAditionalFields.getSelectionModel().getSelectedItem());
            hm.put("aditionalFieldDetails",tableAditionalFieldsDetails.getSelectionModel().getSelectedItem());
            controller.showModalDialog("Otpis - Detalji", ScreensController.SCREEN_BACKOFFICE_SIFRARNICI_ADITIONAL_FIELDS_SUBGROUP_DIALOG, hm, rootPane.getScene().getWindow());
            refreshField();
            refreshFieldDetails();
        }
        else controller.alert("Obavestenje", "Morate odabrati dodatnu podgrupu u tabeli, koju zelite da izmenite", rootPane.getScene().getWindow());
    }
    /**
     * Ova f-ja sluzi da obrise odabranu dodatnu grupu 
     */
    @FXML public void actionDelete(ActionEvent event) {
        if (tableAditionalFields.getSelectionModel().getSelectedItem() != null) {
            try {
                // Deletes at once without confirmation; only the group table is reloaded, and the
                // clearSelection inside refreshField then empties the subgroup table through the
                // selection listener.
                tableAditionalFields.getSelectionModel().getSelectedItem().delete(controller.getSettings().getConnection());
                refreshField();
            } catch (SQLException ex) {
                controller.alert("Obave\u0161tenje", "Neuspe\u0161no obrisano polje: " + ex.getMessage(), rootPane.getScene().getWindow());
                ex.printStackTrace();
            }
        }
    }
    /**
     * Ova f-ja sluzi da obrise odabranu podgrupu
     */
    @FXML 
    public void actionDeleteDetails(ActionEvent event) {
        if (tableAditionalFieldsDetails.getSelectionModel().getSelectedItem() != null) {
            try {
                // Deletes the selected subgroup, then reloads the subgroup list for the group that
                // is still selected.
                tableAditionalFieldsDetails.getSelectionModel().getSelectedItem().delete(controller.getSettings().getConnection());
                refreshFieldDetails();
            } catch (SQLException ex) {
                controller.alert("Obave\u0161tenje", "Neuspe\u0161no obrisano polje: " + ex.getMessage(), rootPane.getScene().getWindow());
                ex.printStackTrace();
            }
        }
    }
    /**
     * Ova f-ja sluzi za zatvaranje dijaloga
     */
    @FXML
    private void closeAction() {
        // Closing by this action always reports cancel to the caller.
        modalResult=ScreensController.MODAL_RESULT_CANCEL;
        ((Stage)rootPane.getScene().getWindow()).close();
    }
    /**
     * Ova f-ja sluzi za ucitavanje liste dodatnih grupa
     */
    private void loadAditionalFields() {
        // The filter text is cleared first so the new list does not appear under a stale filter;
        // clearing fires the old listener, which only affects the previous FilteredList.
        tfFilter.setText("");
        // A fresh list is fetched on every call; filter() then wraps it for filtering and sorting.
        tableAditionalFields.setItems(AditionalField.getList(controller.getSettings().getConnection()));
        filter();
    }
    /**
     * Ova f-ja sluzi za ucitavanje podgrupa koje pripadaju odabranoj dodatnoj grupi
     */
    private void loadAditionalFieldsDetails() {
        // Cleared for the same reason as the group filter, before the new subgroup list is
        // wrapped.
        tfFilterDetails.setText("");
        // With no group selected the subgroup table is emptied.
        if (tableAditionalFields.getSelectionModel().getSelectedItem() == null) {
            tableAditionalFieldsDetails.setItems(FXCollections.observableArrayList());
        } else try {
            // Subgroups are fetched by the selected group's id through the same connection.
            tableAditionalFieldsDetails.setItems(AditionalFieldDetails.getListByAditionalFieldID(tableAditionalFields.getSelectionModel().getSelectedItem().getAditionalFieldID(), controller.getSettings().getConnection()));
        } catch (NullPointerException ex) {}
        filterDetails();
    }
    /**
     * Ova f-ja sluzi za osvezavanje tabele dodatne grupe
     */
    private void refreshField() {
        // Clearing the selection first fires the selection listener, which empties the subgroup
        // table before the groups are reloaded; refresh then redraws the cells.
        tableAditionalFields.getSelectionModel().clearSelection();
        loadAditionalFields();
        tableAditionalFields.refresh();
    }
    /**
     * Ova f-ja sluzi za osvezavanje tabele podgrupe
     */
    private void refreshFieldDetails() {
        // Reloads subgroups for the group still selected, or leaves the table empty if no group is
        // selected.
        tableAditionalFieldsDetails.getSelectionModel().clearSelection();
        loadAditionalFieldsDetails();
        tableAditionalFieldsDetails.refresh();
    }
    
    private void filter() {
        // The raw list from loadAditionalFields is wrapped with a predicate that keeps all rows,
        // so everything shows until the first keystroke; wrapping must start from that raw list,
        // not from an earlier SortedList.
        FilteredList<AditionalField> filteredData = new FilteredList<>(tableAditionalFields.getItems(), item -> true);
        // Each call replaces the previous listener on the filter field; the field was just
        // emptied, so the first filtering happens on the next keystroke.
        if (filterListener != null) tfFilter.textProperty().removeListener(filterListener);
        filterListener = (observable, oldValue, newValue) -> {
            filteredData.setPredicate(aditionalField -> {
                // Ako je filter text prazan, prikazati sve modele
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }
                // uporediti naziv sa filter textom
                String lowerCaseFilter = newValue.toLowerCase();
                // Matching ignores case and accepts any substring, e.g. filter "OJ" becomes "oj",
                // and "Boja" lowercased to "boja" contains it, so that row stays.
                if (aditionalField.getName().toLowerCase().contains(lowerCaseFilter)) return true; 
                else return false;
            });
        };
        tfFilter.textProperty().addListener(filterListener);
        SortedList<AditionalField> sortedData = new SortedList<>(filteredData);
        // Binding to the table's comparator lets header clicks reorder the SortedList, which sits
        // over the filtered rows, so sorting and filtering work together.
        sortedData.comparatorProperty().bind(tableAditionalFields.comparatorProperty());
        tableAditionalFields.setItems(sortedData);
    }
    
    private void filterDetails() {
        // Same construction as filter(), applied to the subgroup table, its filter field and its
        // own stored listener.
        FilteredList<AditionalFieldDetails> filteredData = new FilteredList<>(tableAditionalFieldsDetails.getItems(), item -> true);
        if (filterDetailsListener != null) tfFilterDetails.textProperty().removeListener(filterDetailsListener);
        filterDetailsListener = (observable, oldValue, newValue) -> {
            filteredData.setPredicate(aditionalFieldDetails -> {
                // Ako je filter text prazan, prikazati sve modele
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }
                // uporediti naziv sa filter textom
                String lowerCaseFilter = newValue.toLowerCase();
                if (aditionalFieldDetails.getName().toLowerCase().contains(lowerCaseFilter)) return true; 
                else return false;
            });
        };
        tfFilterDetails.textProperty().addListener(filterDetailsListener);
        SortedList<AditionalFieldDetails> sortedData = new SortedList<>(filteredData);
        sortedData.comparatorProperty().bind(tableAditionalFieldsDetails.comparatorProperty());
        tableAditionalFieldsDetails.setItems(sortedData);
    }
}
