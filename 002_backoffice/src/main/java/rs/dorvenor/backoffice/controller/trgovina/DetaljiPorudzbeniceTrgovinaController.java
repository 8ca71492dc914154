/*
 * Runs the dialog that creates or edits an order document of type "POR" for the point of sale's
 * department. The FXML loader calls initialize, which wires the columns and keys, and setParameter
 * must run after it, since it supplies the ScreensController every lookup needs and either loads
 * the saved rows with their current stock or proposes the next document number. The user adds and
 * edits rows through the product combo and the quantity and price fields (actionAdd) or by editing
 * cells, and each change ends in fillLabelValue recomputing the total. actionCommit writes the
 * header and every table row, then closes with an OK result, while actionClose closes with Cancel.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.backoffice.gui.AutoCompleteCBWithoutProducts;
import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.DocumentStatus;
import rs.dorvenor.master.dal.document.DocumentType;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.gui.DoubleTableCellFactory;

public class DetaljiPorudzbeniceTrgovinaController implements DialogController{
	private ScreensController controller;
	private int modalResult;
	private Document selectedDocument;
	private DoubleTableCellFactory cellFactory = new DoubleTableCellFactory(4, true);
	private DoubleTableCellFactory cellFactoryPrice = new DoubleTableCellFactory(2, true);
	/**
	 * Department of the current point of sale, set in setParameter; it picks the date range used
	 * for each row's stock figure.
	 */
	private int departmentID;
	
    @FXML private BorderPane rootPane;
    @FXML private TextField tfNumber;
    @FXML private TextField tfQuantity;
    @FXML private TextField tfPrice;
    @FXML private Label lblValue;
    @FXML private ComboBox<Product> cbProduct;
    @FXML private TableView<DocumentDetails> tableDocument;
    @FXML private TableColumn<DocumentDetails, Long> columnProduct;
    @FXML private TableColumn<Object, Double> columnQuantity;
    @FXML private TableColumn<Object, Double> columnStock;
    @FXML private TableColumn<Object, Double> columnPrice;
    @FXML private TableColumn<Object, Double> columnValue;
    @FXML private TextArea taNote;
	
	@FXML
    private void initialize(){
		//kolona Proizvod
		columnProduct.setCellValueFactory(new PropertyValueFactory<DocumentDetails, Long>("ProductID"));
		// Shows the product name instead of the stored ID by looking the product up on every cell
		// update, so it depends on controller, which setParameter sets before any rows exist.
		columnProduct.setCellFactory(column -> new TableCell<DocumentDetails, Long>() {
            @Override
            protected void updateItem(Long item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setText("");
                } else {
                    setText(Product.getByID(item, controller).getName());
            }}
        });
        //kolona Kolicina
        columnQuantity.setCellValueFactory(new PropertyValueFactory<Object, Double>("Quantity"));
        columnQuantity.setCellFactory(cellFactory);
        columnQuantity.setOnEditCommit((CellEditEvent<Object, Double> cellEditEvent) -> {
			// The edited row is found by its index in the table items; the cast is needed because
			// the column is typed on Object.
			DocumentDetails selectedTablePrij = (DocumentDetails) cellEditEvent.getTableView().getItems().get(cellEditEvent.getTablePosition().getRow());
			selectedTablePrij.setQuantity(cellEditEvent.getNewValue());
			// Value follows the new quantity: for example, quantity 2.5 at price 120.0 gives
			// Settings.round(300.0, 2) = 300.0.
			selectedTablePrij.setValue(Settings.round(selectedTablePrij.getQuantity() * selectedTablePrij.getPriceWithDiscount(),2));
			// The label total is summed from quantity times price over all items, so it stays
			// right whatever order this and the refresh run in.
			fillLabelValue();
			(cellEditEvent.getTableColumn()).getTableView().refresh();
		});
        //kolona Stanje
        columnStock.setCellValueFactory(new PropertyValueFactory<Object, Double>("Costs"));
        //kolona Cena
        columnPrice.setCellValueFactory(new PropertyValueFactory<Object, Double>("PriceWithDiscount"));
        columnPrice.setCellFactory(cellFactoryPrice);
        columnPrice.setOnEditCommit((CellEditEvent<Object, Double> cellEditEvent) -> {
			DocumentDetails selectedTablePrij = (DocumentDetails) cellEditEvent.getTableView().getItems().get(cellEditEvent.getTablePosition().getRow());
			// Only PriceWithDiscount changes here; Price keeps its old value, unlike in actionAdd.
			selectedTablePrij.setPriceWithDiscount(cellEditEvent.getNewValue());
			selectedTablePrij.setValue(Settings.round(selectedTablePrij.getQuantity() * selectedTablePrij.getPriceWithDiscount(),2));
			(cellEditEvent.getTableColumn()).getTableView().refresh();
			fillLabelValue();
		});
        //kolona Vrednost
        columnValue.setCellValueFactory(new PropertyValueFactory<Object, Double>("Value"));
        //svojstvo za obradu entera
        tfQuantity.setOnKeyPressed(new EventHandler<KeyEvent>() {
			// Enter or Tab in the quantity field moves on to the price field, the next step in the
			// keyboard entry flow.
			public void handle(KeyEvent ke) {
				if (ke.getCode().equals(KeyCode.ENTER) || ke.getCode().equals(KeyCode.TAB)) {
					tfPrice.requestFocus();
				}
			}
		});
        tfPrice.setOnKeyPressed(new EventHandler<KeyEvent>() {
			public void handle(KeyEvent ke) {
				// Enter or Tab in the price field finishes the entry by calling actionAdd.
				if (ke.getCode().equals(KeyCode.ENTER) || ke.getCode().equals(KeyCode.TAB)) {
					actionAdd();
				}
			}
		});
        cbProduct.valueProperty().addListener((ObservableValue<? extends Object> ov, Object oldValue, Object newValue) -> {
            // The listener also fires when actionAdd clears the combo, and this check skips that
            // case, so the price field emptied there stays empty.
            if(cbProduct.getSelectionModel().getSelectedItem() != null){
        		// Pre-fills the price with the product's current price, which the user can still
        		// overwrite before adding.
        		tfPrice.setText(String.valueOf(Product.getCurrentPrice(cbProduct.getSelectionModel().getSelectedItem().getProductID(),1L,false,controller.getSettings().getConnection())));
        	}
        });
        tableDocument.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<DocumentDetails>(){
			public void changed(ObservableValue<? extends DocumentDetails> observable, DocumentDetails oldValue, DocumentDetails newValue) {
				// Selecting a row puts focus on quantity, so new quantity and price typed there
				// are applied to that row when Enter in the price field calls actionAdd.
				if(tableDocument.getSelectionModel().getSelectedItem() != null){
					tfQuantity.requestFocus();
				}
			}
        });
	}
	
	/**
	 * Reads the "controller" and "selectedDocument" entries; a null document means a new order is
	 * being made.
	 */
	public void setParameter(HashMap<String, Object> parameter) {
		controller = (ScreensController)parameter.get("controller");
		selectedDocument = (Document)parameter.get("selectedDocument");
		if(controller.getVrstaPrograma()==4 || controller.getVrstaPrograma()==0 || controller.getVrstaPrograma()==6){
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}
		// Needed before any row is loaded, because every stock lookup below uses this department.
		departmentID = Department.getByPOS(controller.getPointOfSale(), controller.getSettings().getConnection()).getDepartmentID();
		// The number is never typed by the user; it is either the saved number or the proposed
		// next one.
		tfNumber.setDisable(true);
		if(selectedDocument != null){
			tfNumber.setText(String.valueOf(selectedDocument.getNumber()));
			// Each saved row gets its stock figure in Costs, which the stock column shows: the
			// product's stock between the department's opening-stock date and the date-to for
			// today.
			for (DocumentDetails ddDetails : DocumentDetails.getObeservableList(selectedDocument.getDocumentID(), controller.getSettings().getConnection())){
				try {
					ddDetails.setCosts(Product.getNewCurrentStock(controller, WorkDay.datumPocetnogStanja(departmentID, new Date(), controller.getSettings().getConnection()), WorkDay.getDateToForDep(Settings.fromDate(new Date()),departmentID,controller.getSettings().getConnection()), ddDetails.getProductID()));
				} catch (SQLException e) {
					e.printStackTrace();
				}
				tableDocument.getItems().add(ddDetails);
			}
			taNote.setText(selectedDocument.getNote());
			fillLabelValue();
		}else{
			// The proposed number for a new document comes from the "POR" type sequence, the same
			// type Commit saves the document as.
			tfNumber.setText(String.valueOf(Document.getNextNumber(DocumentType.getByCode("POR", controller.getSettings().getConnection()).getDocumentTypeID(),controller.getPointOfSale().getPointOfSaleID(),controller)));
		}
		// Autocompletion is attached last, once controller and the department are known.
		new AutoCompleteCBWithoutProducts<Product>(cbProduct,controller,Department.getByPOS(controller.getPointOfSale(), controller.getSettings().getConnection()).getDepartmentID(),ScreensController.FILTER_ALL,tfQuantity);
	}

	public HashMap<String, Object> getParameter() {
		return null;
	}

	public int getModalResult() {
		return modalResult;
	}

	public void setModalResult(int modalResult) {
		this.modalResult = modalResult;
	}
	
	@FXML
	private void actionAdd(){
		//ucitavanje izabranog artikla
		if (cbProduct.getSelectionModel().getSelectedItem() != null){
			// A new row gets DocumentDetailsID -1 and goes only into the table; nothing reaches
			// the database until actionCommit.
			DocumentDetails ddDetails = new DocumentDetails();
			ddDetails.setDocumentDetailsID(-1L);
			ddDetails.setProductID(cbProduct.getSelectionModel().getSelectedItem().getProductID());
			// The quantity and price texts are parsed as doubles, so an empty or non-numeric field
			// throws NumberFormatException and no row is added.
			ddDetails.setQuantity(Double.parseDouble(tfQuantity.getText().trim()));
			//cena se uzima bez rabata, rabat je 0
			ddDetails.setPriceWithDiscount(Double.parseDouble(tfPrice.getText().trim()));
			ddDetails.setDiscount(0.0);
			// With a discount of 0, Price and PriceWithDiscount hold the same value.
			ddDetails.setPrice(ddDetails.getPriceWithDiscount());
			ddDetails.setUnitID(cbProduct.getSelectionModel().getSelectedItem().getUnitID());
			ddDetails.setVatID(cbProduct.getSelectionModel().getSelectedItem().getVatID());
			ddDetails.setSysDTCreated(new Date());
			ddDetails.setSysUserAddID(controller.getUser().getUserID());
			//stanje
			try {
				// Same stock lookup as in setParameter; on failure the row is added without a
				// stock figure.
				ddDetails.setCosts(Product.getNewCurrentStock(controller, WorkDay.datumPocetnogStanja(departmentID, new Date(), controller.getSettings().getConnection()), WorkDay.getDateToForDep(Settings.fromDate(new Date()),departmentID,controller.getSettings().getConnection()), ddDetails.getProductID()));
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// For example, 2 × 150.5 gives a Value of 301.0.
			ddDetails.setValue(ddDetails.getQuantity()*ddDetails.getPriceWithDiscount());
			tableDocument.getItems().add(ddDetails);
		}
		
		// This branch does not depend on the first one: if a product is chosen while a row is
		// selected, the new row is added and the selected row also takes the typed quantity and
		// price.
		if(tableDocument.getSelectionModel().getSelectedItem() != null){
			// The row's Value is recomputed here from the new quantity and price, as in the cell
			// edit handlers.
			if (!tfQuantity.getText().trim().equals(""))
				tableDocument.getSelectionModel().getSelectedItem().setQuantity(Double.parseDouble(tfQuantity.getText().trim()));
			tableDocument.getSelectionModel().getSelectedItem().setPriceWithDiscount(Double.parseDouble(tfPrice.getText().trim()));
			tableDocument.getSelectionModel().getSelectedItem().setPrice(tableDocument.getSelectionModel().getSelectedItem().getPriceWithDiscount());
			tableDocument.getSelectionModel().getSelectedItem().setValue(Settings.round(tableDocument.getSelectionModel().getSelectedItem().getQuantity() * tableDocument.getSelectionModel().getSelectedItem().getPriceWithDiscount(),2));
			// Clearing the selection keeps the next Enter from changing the same row again.
			tableDocument.getSelectionModel().clearSelection();			
		}
		tableDocument.refresh();
		fillLabelValue();
		// All inputs are reset and focus returns to the combo, ready for the next product.
		cbProduct.getSelectionModel().clearSelection();
		tfQuantity.setText("");
		tfPrice.setText("");
		cbProduct.requestFocus();
	}
	
	@FXML
	private void actionRemove(){
		if (tableDocument.getSelectionModel().getSelectedItem()!= null){
			// Removal is by the selected index, so only that one row goes, even if an equal row
			// exists.
			tableDocument.getItems().remove(tableDocument.getSelectionModel().getSelectedIndex());
			tableDocument.refresh();
		}
		fillLabelValue();
	}
	
	@FXML
	private void actionCommit(){
		if(selectedDocument != null){
			//update
			selectedDocument.setSysDTEdit(new Date());
			selectedDocument.setNote(taNote.getText().trim());
			selectedDocument.setSysUserEditID(controller.getUser().getUserID());
			selectedDocument.setPointOfSaleID(controller.getPointOfSale().getPointOfSaleID());
			double sum = 0;
			try {
				// Every saved detail is deleted and all table rows are inserted again, so removed
				// rows disappear and edited ones are written with their new values.
				DocumentDetails.deleteDetailes(selectedDocument,controller.getSettings().getConnection());
				for(DocumentDetails documentDetails : tableDocument.getItems()){
					documentDetails.setDocumentID(selectedDocument.getDocumentID());
					documentDetails.insert(controller.getSettings().getConnection());
					// The sum is not rounded here, unlike the label total.
					sum += (documentDetails.getQuantity() * documentDetails.getPriceWithDiscount());
				}
				selectedDocument.setSum(sum);
				// Sum and SumWithDiscount are equal because rows carry no discount.
				selectedDocument.setSumWithDiscount(sum);
				selectedDocument.update(controller);
			} catch (SQLException e) {
				e.printStackTrace();
				// On failure the user is told the order was not saved, and the return keeps the
				// dialog open with the result unchanged.
				controller.alert("Greška", "Porudžbenica nije sačuvana, pokušajte ponovo", rootPane.getScene().getWindow());
				return;
			}
		}else{
			//insert
			selectedDocument = new Document();
			selectedDocument.setSysDTCreated(new Date());
			selectedDocument.setNote(taNote.getText().trim());
			selectedDocument.setNumber(Integer.parseInt(tfNumber.getText().trim()));
			// A new order starts in status "U izradi", and its year is taken from the current
			// calendar.
			selectedDocument.setDocumentStatusID(DocumentStatus.getStatusByName(controller, "U izradi").getDocumentStatusID());
			selectedDocument.setDocumentTypeID(DocumentType.getByCode("POR", controller.getSettings().getConnection()).getDocumentTypeID());
			selectedDocument.setSysUserAddID(controller.getUser().getUserID());
			selectedDocument.setDate(new Date());
			selectedDocument.setYear(Calendar.getInstance().get(Calendar.YEAR));
			selectedDocument.setPointOfSaleID(controller.getPointOfSale().getPointOfSaleID());
			double sum = 0;
			for(DocumentDetails documentDetails : tableDocument.getItems()){
				sum += (documentDetails.getQuantity() * documentDetails.getPriceWithDiscount());
			}
			selectedDocument.setSum(sum);
			selectedDocument.setSumWithDiscount(sum);
			// The header is inserted first because its returned ID is the DocumentID every row
			// needs.
			long id = selectedDocument.insert(controller);
			for(DocumentDetails documentDetails : tableDocument.getItems()){
				Product p = Product.getByID(documentDetails.getProductID(), controller);
				documentDetails.setProduct(p);
				documentDetails.setDocumentID(id);
				documentDetails.insert(controller.getSettings().getConnection());
			}
		}
		// OK is set only after the save path completes, so the caller can reload when it sees this
		// result.
		modalResult = ScreensController.MODAL_RESULT_OK;
		((Stage)rootPane.getScene().getWindow()).close();
	}
	
	@FXML
	private void actionClose(){
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		((Stage)rootPane.getScene().getWindow()).close();
	}
	
	/**
	 * Totals quantity times price over the items rather than reading Value, and rounds to 2
	 * decimals: rows 2 × 1.50 and 1 × 3.25 give "\t6.25".
	 */
	private void fillLabelValue() {
		double sum = 0;
		for (DocumentDetails documentDetails : tableDocument.getItems()) {
			sum += documentDetails.getQuantity() * documentDetails.getPriceWithDiscount();
		}
		lblValue.setText("\t" + String.valueOf(Settings.round(sum, 2)));
	}
}
