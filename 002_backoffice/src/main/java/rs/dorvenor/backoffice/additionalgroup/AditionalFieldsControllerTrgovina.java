/*
 * Runs a master-detail screen for additional fields and their detail entries. Selecting a row in
 * the field table reloads the detail table with entries for that field's ID. Add and update
 * buttons open modal dialogs, passing a parameter map, and then reload both tables. Delete buttons
 * call delete on the selected row with the settings connection. Each load replaces a table's
 * items, and filter or filterDetails wraps them in a FilteredList and SortedList. Those methods
 * swap the text-field listener so only one predicate listener stays registered per table.
 */
package rs.dorvenor.backoffice.additionalgroup;

import java.sql.SQLException;
import java.util.HashMap;

import javafx.beans.value.ObservableValue;
import javafx.beans.value.ChangeListener;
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

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.product.AditionalField;
import rs.dorvenor.master.dal.product.AditionalFieldDetails;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.dal.product.ProductDepartment;

public class AditionalFieldsControllerTrgovina implements ControlledScreen {

	@Override
	public void setScreenParent(ScreensController screenPage) {
		// Must be set before init, which reads program type, root, and settings from it.
		controller = screenPage;
	}

	ScreensController controller;
	@FXML private BorderPane rootPane;
	@FXML private TableView<AditionalField> tableAditionalFields;
	@FXML private TableColumn<AditionalField,Boolean> tcFront;
	@FXML private TableColumn<AditionalField,Boolean> tcBack;
	@FXML private TableColumn<AditionalField,String> tcNameAditionalField;
	@FXML private TableView<AditionalFieldDetails> tableAditionalFieldsDetails;
	@FXML private TableColumn<AditionalFieldDetails,String> tcNameAditionalFieldDetails;
	@FXML private VBox vBox1;
	@FXML private VBox vBox2;
	@FXML private TextField tfFilter;
	/**
	 * Keeps the current filter listener so filter can remove it before registering one bound to
	 * the next list.
	 */
	private ChangeListener<String> filterListener;
	@FXML private TextField tfFilterDetails;
	private ChangeListener<String> filterDetailsListener;
	rs.dorvenor.master.dal.Object sviObjekti = new rs.dorvenor.master.dal.Object(-1,"Svi objekti");
	Department svaOdeljenja = new Department(-1,"Sva odeljenja");
	  
	ObservableList<ProductDepartment> productDepartments;
	ObservableList<Product> products;
	
	@Override
	public void init() {
		// Program types 4, 0 and 6 replace all stylesheets with the trade stylesheet; other values
		// keep the existing ones.
		if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6){
	    	rootPane.getStylesheets().clear();
	    	rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}
		// Each side box gets a fifth of the scene width, e.g. a 1000 px scene gives 200 px; the
		// root must already be in a scene.
		vBox1.setPrefWidth(controller.getRoot().getScene().getWidth()*20/100);
		vBox2.setPrefWidth(controller.getRoot().getScene().getWidth()*20/100);
		loadAditionalFields();
	}

	@Override
	public void setParameter(Object Parameter) {		
	}

	@Override
	public Object getParameter() {
		return null;
	}
	
	public void initialize(){
        tcNameAditionalField.setCellValueFactory(new PropertyValueFactory<AditionalField, String>("Name"));
        tcFront.setCellValueFactory(new PropertyValueFactory<AditionalField, Boolean>("Front"));
        tcFront.setCellFactory(column -> {
        	return new TableCell<AditionalField, Boolean>() {
                @Override
                protected void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);
                    // Rows render the Boolean as "Ne" for false and "Da" for true; empty rows show
                    // blank text.
                    if (!empty) {
                        if(item==false){
                        	setText("Ne");
                        }else{
                        	setText("Da");
                        }
                    	
                    } else {
                        setText("");
                    }
                }
            };
        });
        tcBack.setCellValueFactory(new PropertyValueFactory<AditionalField, Boolean>("Backoffice"));
        tcBack.setCellFactory(column -> {
        	return new TableCell<AditionalField, Boolean>() {
                @Override
                protected void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);
                    // Same rendering as the Front column, applied to the Backoffice property.
                    if (!empty) {
                        if(item==false){
                        	setText("Ne");
                        }else{
                        	setText("Da");
                        }
                    	
                    } else {
                        setText("");
                    }
                }
            };
        });
        tcNameAditionalFieldDetails.setCellValueFactory(new PropertyValueFactory<AditionalFieldDetails, String>("Name"));
        tcNameAditionalFieldDetails.setStyle("-fx-alignment: CENTER-LEFT;");
        // TextFieldTableCell makes detail names editable in place; the commit handler below
        // persists them.
        tcNameAditionalFieldDetails.setCellFactory(TextFieldTableCell.<AditionalFieldDetails>forTableColumn());
        tcNameAditionalFieldDetails.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<AditionalFieldDetails, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<AditionalFieldDetails, String> t) {
                        // The row index points into the table's current, possibly sorted and
                        // filtered, items, so the object edited is the one shown. Its name is set
                        // before update writes it through the settings connection.
                        t.getTableView().getItems().get(
                                t.getTablePosition().getRow())
                                .setName(t.getNewValue());
                        AditionalFieldDetails aditionalFieldDetails = t.getTableView().getItems().get(
                                t.getTablePosition().getRow());
                        aditionalFieldDetails.update(controller.getSettings().getConnection());
                    }
                }
            );		
        // Fires on every selection change, including clearing, so clearing the field selection
        // also empties the detail table.
        tableAditionalFields.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<AditionalField>() {

			@Override
			public void changed(ObservableValue<? extends AditionalField> observable, AditionalField before, AditionalField after) {
				loadAditionalFieldsDetails();
			}
				
		});
	}

	@FXML
	public void actionAdd(ActionEvent event) {
		// The dialog reads the "controller" and "aditionalField" keys; a null field asks for a new
		// record.
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("controller", controller);
		hm.put("aditionalField", null);
		controller.showModalDialog("Otpis - Detalji", ScreensController.SCREEN_BACKOFFICE_SIFRARNICI_ADITIONAL_FIELDS_DIALOG, hm, rootPane.getScene().getWindow());
		// refreshField clears the selection, and refreshFieldDetails then finds none, so after the
		// dialog the detail table ends empty.
		refreshField();	
		refreshFieldDetails();
	}
	
	@FXML
	public void actionUpdate(ActionEvent event) {
		// Without a selected field, an alert is shown and no dialog opens.
		if(tableAditionalFields.getSelectionModel().getSelectedItem() != null){
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("controller", controller);
			hm.put("aditionalField", tableAditionalFields.getSelectionModel().getSelectedItem());
			controller.showModalDialog("Otpis - Detalji", ScreensController.SCREEN_BACKOFFICE_SIFRARNICI_ADITIONAL_FIELDS_DIALOG, hm, rootPane.getScene().getWindow());
			refreshField();	
			refreshFieldDetails();

		}else{
			controller.alert("Obavestenje", "Morate odabrati dodatnu grupu u tabeli, koju zelite da izmenite", rootPane.getScene().getWindow());
		}
	}
	
	@FXML
	public void actionAddDetails(ActionEvent event) {
		if(tableAditionalFields.getSelectionModel().getSelectedItem() != null){
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("controller", controller);
			// A null detail entry plus the selected parent field makes the dialog create a new
			// detail under that field.
			hm.put("aditionalFieldDetails", null);
			hm.put("aditionalField", tableAditionalFields.getSelectionModel().getSelectedItem());
			controller.showModalDialog("Otpis - Detalji", ScreensController.SCREEN_BACKOFFICE_SIFRARNICI_ADITIONAL_FIELDS_SUBGROUP_DIALOG, hm, rootPane.getScene().getWindow());
			refreshField();	
			refreshFieldDetails();
		}else{
			controller.alert("Obavestenje", "Morate odabrati dodatnu grupu u tabeli, kojoj zelite da dodate podgrupu", rootPane.getScene().getWindow());
		}
	}
		
	@FXML
	public void actionUpdateDetails(ActionEvent event) {
		if(tableAditionalFieldsDetails.getSelectionModel().getSelectedItem() != null){
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("controller", controller);
			// The parent field is passed along with the selected detail entry the dialog edits.
			hm.put("aditionalField", tableAditionalFields.getSelectionModel().getSelectedItem());
			hm.put("aditionalFieldDetails", tableAditionalFieldsDetails.getSelectionModel().getSelectedItem());
			controller.showModalDialog("Otpis - Detalji", ScreensController.SCREEN_BACKOFFICE_SIFRARNICI_ADITIONAL_FIELDS_SUBGROUP_DIALOG, hm, rootPane.getScene().getWindow());
			refreshField();
			refreshFieldDetails();
		}else{
			controller.alert("Obavestenje", "Morate odabrati dodatnu podgrupu u tabeli, koju zelite da izmenite", rootPane.getScene().getWindow());
		}
	}
	
	@FXML
	public void actionDelete(ActionEvent event) {
		if(tableAditionalFields.getSelectionModel().getSelectedItem() != null){
			try {
				// On SQLException the alert shows the driver message and the table is not
				// reloaded.
				tableAditionalFields.getSelectionModel().getSelectedItem().delete(controller.getSettings().getConnection());
				refreshField();
			} catch (SQLException e) {
				controller.alert("Obaveštenje", "Neuspešno obrisano polje: " + e.getMessage(), rootPane.getScene().getWindow());
				e.printStackTrace();
			}
		}		
	}
	
	@FXML
	public void actionDeleteDetails(ActionEvent event) {
		if(tableAditionalFieldsDetails.getSelectionModel().getSelectedItem() != null){
			try {
				// Only the detail table is reloaded after a successful delete; the field selection
				// stays, so its remaining details are shown.
				tableAditionalFieldsDetails.getSelectionModel().getSelectedItem().delete(controller.getSettings().getConnection());
				refreshFieldDetails();
			} catch (SQLException e) {
				controller.alert("Obaveštenje", "Neuspešno obrisano polje: " + e.getMessage(), rootPane.getScene().getWindow());
				e.printStackTrace();
			}
		}		
	}
	
	private void loadAditionalFields() {
		// Cleared before new items are set, so the new list starts unfiltered; this text change
		// reaches only the listener of the previous list.
		tfFilter.setText("");
		// A fresh list from the database; filter then wraps it before the table shows it.
		tableAditionalFields.setItems(AditionalField.getList(controller.getSettings().getConnection()));
		filter();
	}

	private void loadAditionalFieldsDetails() {
		tfFilterDetails.setText("");
		try{
			// With no field selected, getSelectedItem() is null and the details table is emptied.
			tableAditionalFieldsDetails.setItems(AditionalFieldDetails.getListByAditionalFieldID(tableAditionalFields.getSelectionModel().getSelectedItem().getAditionalFieldID(),controller.getSettings().getConnection()));
		}catch(NullPointerException e){			
			// Falls back to an empty list so filterDetails always has a list to wrap.
			tableAditionalFieldsDetails.setItems(FXCollections.observableArrayList());
		}
		filterDetails();
	}
	
	private void refreshField() {
		// Clearing the selection triggers the selection listener, which reloads details with
		// nothing selected.
		tableAditionalFields.getSelectionModel().clearSelection();
		loadAditionalFields();
		// refresh redraws the cells for the list that was just set.
		tableAditionalFields.refresh();
	}
	
	private void refreshFieldDetails() {
		tableAditionalFieldsDetails.getSelectionModel().clearSelection();
		loadAditionalFieldsDetails();
		tableAditionalFieldsDetails.refresh();
	}

	private void filter(){
		// 1. Wrap the ObservableList in a FilteredList (initially display all data).
		FilteredList<AditionalField> filteredData = new FilteredList<>(tableAditionalFields.getItems(), p -> true);

		// 2. Set the filter Predicate whenever the filter changes.
		if (filterListener != null) tfFilter.textProperty().removeListener(filterListener);
		// Each text change builds a new predicate for this call's FilteredList only; earlier lists
		// are no longer listened to.
		filterListener = (observable, oldValue, newValue) -> {
		    filteredData.setPredicate(aditionalField -> {
		        // If filter text is empty, display all fields.
		        if (newValue == null || newValue.isEmpty()) {
		            return true;
		        }

		        // Compare the name of every field with filter text.
		        String lowerCaseFilter = newValue.toLowerCase();

		        // Case-insensitive substring match on the name, e.g. the filter "ab" matches
		        // "Tabla".
		        if (aditionalField.getName().toLowerCase().contains(lowerCaseFilter)) {
		            return true; // Filter matches name.
		        } 
		        return false; // Does not match.
		    });
		};
		// Registered after the removal above, so at most one filter listener is attached to the
		// text field.
		tfFilter.textProperty().addListener(filterListener);

		// 3. Wrap the FilteredList in a SortedList. 
		SortedList<AditionalField> sortedData = new SortedList<>(filteredData);
		
		// 4. Bind the SortedList comparator to the TableView comparator.
		sortedData.comparatorProperty().bind(tableAditionalFields.comparatorProperty());
		
		// 5. Add sorted (and filtered) data to the table.
		tableAditionalFields.setItems(sortedData);
	}
	
	
	/**
	 * Same wrapping and listener swap as filter, applied to the detail table and its own text
	 * field.
	 */
	private void filterDetails(){
		// 1. Wrap the ObservableList in a FilteredList (initially display all data).
		FilteredList<AditionalFieldDetails> filteredData = new FilteredList<>(tableAditionalFieldsDetails.getItems(), p -> true);

		// 2. Set the filter Predicate whenever the filter changes.
		if (filterDetailsListener != null) tfFilterDetails.textProperty().removeListener(filterDetailsListener);
		filterDetailsListener = (observable, oldValue, newValue) -> {
		    filteredData.setPredicate(aditionalFieldDetails -> {
		        // If filter text is empty, display all field details.
		        if (newValue == null || newValue.isEmpty()) {
		            return true;
		        }

		        // Compare the name of every field detail with filter text.
		        String lowerCaseFilter = newValue.toLowerCase();

		        // Case-insensitive substring match on the detail name; an empty or null filter
		        // shows every row.
		        if (aditionalFieldDetails.getName().toLowerCase().contains(lowerCaseFilter)) {
		            return true; // Filter matches name.
		        } 
		        return false; // Does not match.
		    });
		};
		// Replaces the listener removed above, keeping a single active listener for the detail
		// filter field.
		tfFilterDetails.textProperty().addListener(filterDetailsListener);

		// 3. Wrap the FilteredList in a SortedList. 
		SortedList<AditionalFieldDetails> sortedData = new SortedList<>(filteredData);
		
		// 4. Bind the SortedList comparator to the TableView comparator.
		sortedData.comparatorProperty().bind(tableAditionalFieldsDetails.comparatorProperty());
		
		// 5. Add sorted (and filtered) data to the table.
		tableAditionalFieldsDetails.setItems(sortedData);
	}
	
}
