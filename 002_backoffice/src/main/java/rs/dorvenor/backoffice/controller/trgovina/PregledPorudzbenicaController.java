/*
 * Drives a JavaFX screen listing order documents between two dates, with a text filter and actions
 * to create, edit, view, print, delete and export the selected order. Each date change, dialog
 * close or delete calls loadTableData, which fetches a fresh list from Document and hands it to
 * filter. filter wraps that list in a FilteredList and then a SortedList before setting it back on
 * the table. The ScreensController passed to setScreenParent must be set before init or any action
 * runs, because every data call and dialog goes through it.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;

import javax.swing.filechooser.FileSystemView;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.DocumentRelationship;
import rs.dorvenor.master.dal.document.Faktura;

public class PregledPorudzbenicaController implements ControlledScreen
{
    /**
     * Set by setScreenParent and used for database access, dialogs, settings and resources, so it
     * is null until then.
     */
    private ScreensController controller;
    	
	@FXML private BorderPane rootPane;
	
	@FXML private TableView<Document> tableDocument;
	@FXML private TableColumn<Document,String> columnNumber;
	@FXML private TableColumn<Document,String> columnNote;
	@FXML private TableColumn<Document,Date> columnDate;
	@FXML private TableColumn<Document,Double> columnValue;
	@FXML private DatePicker dpFrom;
	@FXML private DatePicker dpTo;
	@FXML private TextField tfFilter;
	/**
	 * Kept so filter can detach the listener bound to the previous FilteredList before adding a
	 * new one.
	 */
	private ChangeListener<String> filterListener;
	
	/**
	 * Runs after the FXML fields are injected. It only wires the columns and date pickers and
	 * loads no data, because the controller is not known yet.
	 */
	public void initialize() {
		// PropertyValueFactory finds each value by reflection on Document, so these strings must
		// match its getter or property names.
		columnNumber.setCellValueFactory(new PropertyValueFactory<Document,String>("Number") );
		columnNote.setCellValueFactory(new PropertyValueFactory<Document,String>("Note") );
		columnDate.setCellValueFactory(new PropertyValueFactory<Document,Date>("Date") );
		// Shows the Date as day, month, year and a 24-hour time with seconds. Empty or null cells
		// get blank text so that a reused cell does not keep an old value.
		columnDate.setCellFactory(column -> {
		    return new TableCell<Document, Date>() {
		        @Override
		        protected void updateItem(Date item, boolean empty) {
		            super.updateItem(item, empty);

		            if (item != null && !empty) {
		                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		                setText(dateFormat.format(item));
		            } else {
		                setText("");
		            }
		        }
		    };
		});
		// Shows the discounted total rather than the plain sum.
		columnValue.setCellValueFactory(new PropertyValueFactory<Document,Double>("SumWithDiscount") );			
		
		// Picking either date reloads the table from the database with the current range.
		dpFrom.setOnAction(new EventHandler<ActionEvent>() {
	        @Override
	        public void handle(ActionEvent event) {
	        	loadTableData();
	        }
	    });
		
		dpTo.setOnAction(new EventHandler<ActionEvent>() {
	        @Override
	        public void handle(ActionEvent event) {
	        	loadTableData();
	        }
	    });
	}
    
    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    @Override
    public void init()
    {
    	// Program kinds 4, 0 and 6 replace every stylesheet on the root pane with the store
    	// stylesheet. Other kinds keep the stylesheets they already have.
    	if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6)
		{
 			rootPane.getStylesheets().clear();
	    	rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}
    	
		// Both ends default to today, so the first load shows only today's orders.
		dpFrom.setValue(LocalDate.now());
    	dpTo.setValue(LocalDate.now());
    	loadTableData();
    }
    	
	@Override
	public void setParameter(Object parameter) {}

	@Override
	public Object getParameter() {
		return null;
	}

	private void loadTableData()
    {    	
    	// Replaces the table contents with a new list for the chosen date range.
    	tableDocument.setItems(Document.getOrdersObservableList(dpFrom.getValue(), dpTo.getValue(), controller));
    	// The placeholder is only set when the fetched list is empty. Once set, it stays for later
    	// reloads.
    	if(tableDocument.getItems().isEmpty()) tableDocument.setPlaceholder(new Label("Tabela je prazna"));
    	// Must run after setItems, because filter wraps whatever list the table holds at that
    	// moment.
    	filter();
    }    
    
	private void filter()
	{		
		// Starts with a predicate that lets every row through, so the new list is fully shown
		// until the filter text changes.
		FilteredList<Document> filteredData = new FilteredList<>(tableDocument.getItems(), p -> true);
		
		// The previous listener is removed and replaced on every reload, so only the shown
		// FilteredList is updated.
		if (filterListener != null) tfFilter.textProperty().removeListener(filterListener);
		filterListener = (observable, oldValue, newValue) -> {
		            filteredData.setPredicate(document -> {
		                // Empty or null filter text shows every row.
		                if (newValue == null || newValue.isEmpty()){
		                    return true;
		                }
		                	                
		                String lowerCaseFilter = newValue.toLowerCase();	
		                		                
		                // The number is matched through its string form, so filter "20" matches
		                // number 1205. The note is lowercased before matching, so "ab" matches the
		                // note "TABLA".
		                if (String.valueOf(document.getNumber()) != null && String.valueOf(document.getNumber()).contains(lowerCaseFilter)){
		                	return true; 
		                }
		                else if(document.getNote() !=null && document.getNote().toLowerCase().contains(lowerCaseFilter)) {
		                	return true;
		                }
		                return false; 		                
		            });
		 };
		tfFilter.textProperty().addListener(filterListener);
		
		// Sorting sits above filtering, so filtered rows keep the column sort.
		SortedList<Document> sortedData = new SortedList<>(filteredData);
		// A SortedList cannot be reordered by the table directly. Binding its comparator to the
		// table's comparator makes column-header sorting reorder it.
		sortedData.comparatorProperty().bind(tableDocument.comparatorProperty());
		tableDocument.setItems(sortedData);
	}
    
	@FXML
	    private void actionNew()
	    {
	    	// A null selectedDocument tells the shared order details screen to create a new
	    	// document.
	    	HashMap<String,Object> hm = new HashMap<>();
	    	hm.put("controller", controller);
	    	hm.put("selectedDocument", null);
	    	
	    	controller.showModalDialog("Prijemnica - Detalji", ScreensController.SCREEN_BACKOFFICE_DOC_DETALJI_PORUDZBENICE_TRGOVINA, hm, rootPane.getScene().getWindow());
	    	// Runs after the modal dialog returns, so any saved order appears in the list.
	    	loadTableData();
	    }
	
	@FXML
    private void actionEdit()
    {
		// Only an order that is not yet realized can be edited. For a realized order or no
		// selection, the same prompt is shown.
		if(tableDocument.getSelectionModel().getSelectedItem() != null && tableDocument.getSelectionModel().getSelectedItem().isRealized() == false) {
	    	HashMap<String,Object> hm = new HashMap<>();
	    	hm.put("controller", controller);
	    	hm.put("selectedDocument", tableDocument.getSelectionModel().getSelectedItem());
	    	
	    	controller.showModalDialog("Rezervacija - Detalji", ScreensController.SCREEN_BACKOFFICE_DOC_DETALJI_PORUDZBENICE_TRGOVINA, hm, rootPane.getScene().getWindow());
	    	loadTableData();
    	} else controller.alert("Obavestenje", "Odaberite porudzbenicu iz tabele koju želite da izmenite.", rootPane.getScene().getWindow());
    }

	@FXML
    private void actionShow()
    {
		// Uses the same not-realized check as edit but opens the read-only view screen, and does
		// nothing for other cases.
		if(tableDocument.getSelectionModel().getSelectedItem() != null && tableDocument.getSelectionModel().getSelectedItem().isRealized() == false) {
	    	HashMap<String,Object> hm = new HashMap<>();
	    	hm.put("controller", controller);
	    	hm.put("selectedDocument", tableDocument.getSelectionModel().getSelectedItem());
	    	
	    	controller.showModalDialog("Porudzbenica - Detalji", ScreensController.SCREEN_BACKOFFICE_DOC_DETALJI_PORUDZBENICE_PREGLED_TRGOVINA, hm, rootPane.getScene().getWindow());
	    	loadTableData();
		}
    }
	
	@FXML
	private void actionPrint() {
		if(tableDocument.getSelectionModel().getSelectedItem() != null) {
			// Printing works for any selected order, realized or not.
			Faktura f = new Faktura();
			f.setDocument(tableDocument.getSelectionModel().getSelectedItem());			
			f.printPorudzbenica(controller, rootPane.getScene().getWindow());
    	} 
	}
	
	@FXML
	private void actionDelete() {
		if(tableDocument.getSelectionModel().getSelectedItem() != null) {
			int brisanje = controller.yesNoDialog("Brisanje", "Da li ste sigurni da želite da obrišete porudzbenicu?", rootPane.getScene().getWindow());
			if(brisanje == ScreensController.MODAL_RESULT_YES) {
				try {
					// Removes the relationship rows that have this order as child, then its
					// details, then the document itself. Dependent rows go first.
					DocumentRelationship.deleteByChildID(tableDocument.getSelectionModel().getSelectedItem(), controller);
					DocumentDetails.deleteDetailes(tableDocument.getSelectionModel().getSelectedItem(), controller.getSettings().getConnection());
					tableDocument.getSelectionModel().getSelectedItem().delete(controller);
				} catch (SQLException e) {
					e.printStackTrace();
					controller.alert("Greska", "Doslo je do greske prilikom brisanja porudzbenice.", rootPane.getScene().getWindow());
				}
				loadTableData();
			}
		} else controller.alert("Obavestenje", "Odaberite porudzbenica iz tabele koju želite da obrišete", rootPane.getScene().getWindow());
	}
	
	@FXML
	private void exportExcelAction()
	{
		
		Connection connection = controller.getSettings().getConnection();
		Document document = tableDocument.getSelectionModel().getSelectedItem();
		if(document == null) {
			controller.alert("Obavestenje", "Odaberite porudzbenica iz tabele za koju želite da uradite export", rootPane.getScene().getWindow());
			return;
		}
		// The detail lines are read before the save dialog opens, so they are loaded even if the
		// user then cancels.
		List<DocumentDetails> details = DocumentDetails.getListForOrder(document.getDocumentID(), connection);
		
		FileChooser fileChooser = new FileChooser();
		// The chooser opens in the user's home directory.
		fileChooser.setInitialDirectory(FileSystemView.getFileSystemView().getHomeDirectory().getAbsoluteFile());
        fileChooser.setTitle(controller.getBundle().getString("selectFileForExport"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XLS files (*.xls)", "*.xlsx"));
        File file = fileChooser.showSaveDialog(controller.getRoot().getScene().getWindow());
        // dialog was cancelled
        if(file == null) {
        	return;
        }
        String putanja = file.getPath();
        // Writes the selected order and its lines to the chosen path.
        Document.getPorudzbenicaToExcel(controller, details, putanja, document, rootPane);		
	}
}
