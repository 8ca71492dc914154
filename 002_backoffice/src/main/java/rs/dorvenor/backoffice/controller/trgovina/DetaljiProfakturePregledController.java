/*
 * Shows a saved proforma document in a read-only dialog: its lines, number, buyer and both notes,
 * with a total below. setParameter reads the document from the "profaktura" entry, fills the table
 * and fields, computes the total, and then filter wraps the items in a filtered and a sorted list
 * so that text in tfFilter narrows the rows. Typing in the filter matches any row whose product
 * short name, name or last barcode contains the text, ignoring case, and header clicks sort the
 * filtered rows. Closing always returns Cancel.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.util.HashMap;

import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ObservableValue;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.product.Product;

public class DetaljiProfakturePregledController implements DialogController{
	private ScreensController controller;
	private int modalResult;
	private Document selectedDocument;
	private Person selectedPerson;
	
    @FXML private BorderPane rootPane;
    @FXML TextField tfFilter;
    @FXML TextField tfNumber;
    @FXML TextField tfBuyer;
    @FXML private Label lblValue;
    @FXML private TableView<DocumentDetails> tableDocument;
    @FXML private TableColumn<DocumentDetails, String> columnProduct;
    @FXML private TableColumn<Object, Double> columnQuantity;
    @FXML private TableColumn<Object, Double> columnPrice;
    @FXML private TableColumn<Object, Double> columnValue;
    @FXML private TableColumn<DocumentDetails, String> columnBarcode;
    @FXML private TextArea taNote;
    @FXML private TextArea taNote2;
	
	@FXML
    private void initialize(){
		//kolona Proizvod
		columnProduct.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DocumentDetails, String>,ObservableValue<String>>(){
			// Builds an adapter over the ShortName property of the product looked up by ID; if the
			// lookup or the adapter fails, null is returned and the cell stays empty.
			public ObservableValue<String> call(TableColumn.CellDataFeatures<DocumentDetails, String> p) {
				try {
					return JavaBeanStringPropertyBuilder.create().bean(Product.getByID(p.getValue().getProductID(), controller)).name("ShortName").build();
				} catch (NoSuchMethodException | NullPointerException e) {
					return null;
				} 
			}
		});
        //kolona Kolicina
        columnQuantity.setCellValueFactory(new PropertyValueFactory<Object, Double>("Quantity"));
        //kolona Cena
        columnPrice.setCellValueFactory(new PropertyValueFactory<Object, Double>("PriceWithDiscount"));
        //kolona Vrednost
        columnValue.setCellValueFactory(new PropertyValueFactory<Object, Double>("Value"));
        //kolona Barkod
        columnBarcode.setCellValueFactory(new PropertyValueFactory<DocumentDetails, String>("Barcode"));
        // All fields are made read-only, because this dialog only displays a document.
        taNote.setEditable(false);
        taNote2.setEditable(false);
        tfBuyer.setEditable(false);
        tfNumber.setEditable(false);
    }
	
	public void setParameter(HashMap<String, Object> parameter) {
		controller = (ScreensController)parameter.get("controller");
		// Unlike the order dialog, the document comes under the key "profaktura"; if it is null
		// the table stays empty but the filter is still set up.
		selectedDocument = (Document)parameter.get("profaktura");
		if(controller.getVrstaPrograma()==4 || controller.getVrstaPrograma()==0 || controller.getVrstaPrograma()==6){
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}
		if(selectedDocument != null){
			tableDocument.setItems(DocumentDetails.getObeservableList(selectedDocument.getDocumentID(), controller.getSettings().getConnection()));
			taNote.setText(selectedDocument.getNote());
			taNote2.setText(selectedDocument.getNote2());
			selectedPerson = Person.getById(selectedDocument.getPersonID(), controller);
			tfNumber.setText(String.valueOf(selectedDocument.getNumber()));
			// Person type 1 shows first and last name, and every other type shows getName.
			if(selectedPerson.getPersonTypeID()==1){
				tfBuyer.setText(selectedPerson.getFirstLastName());
			}else{
				tfBuyer.setText(selectedPerson.getName());
			}
			// The total is computed from the plain items before filter swaps them for a sorted
			// list, and the filter never changes it.
			fillLabelValue();
		}
		filter();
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
	
	//UI metode
	
	@FXML
	private void actionClose(){
		// No action here saves anything, so Cancel is the only result this dialog sets.
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		((Stage)rootPane.getScene().getWindow()).close();
	}
	
	private void fillLabelValue() {
		double sum = 0;
		for (DocumentDetails documentDetails : tableDocument.getItems()) {
			sum += documentDetails.getQuantity() * documentDetails.getPriceWithDiscount();
		}
		lblValue.setText("\t" + String.valueOf(Settings.round(sum, 2)));
	}
	
	// Filter
	private void filter(){
		// Wraps the table's current items; the predicate p -> true shows every row until something
		// is typed.
		FilteredList<DocumentDetails> filteredData = new FilteredList<>(tableDocument.getItems(), p -> true);
 		tfFilter.textProperty().addListener((observable, oldValue, newValue) -> {
             // Each change of the filter text sets a new predicate, so the visible rows always
             // match the latest text.
             filteredData.setPredicate(detail -> {
                 // Ukoliko nema filter texta prikaži sve proizvode
                 if (newValue == null || newValue.isEmpty()) {
                     return true;
                 }
                 String lowerCaseFilter = newValue.toLowerCase();
                 // The product is looked up again for every row on each keystroke.
                 Product product = Product.getByID(detail.getProductID(), controller);
                 // Matching is a case-insensitive substring test: "mle" matches a short name of
                 // "Mleko 1L".
                 if (product.getShortName()!= null && product.getShortName().toLowerCase().contains(lowerCaseFilter)) {
                     return true; 
                 } else if (product.getName() != null && product.getName().toLowerCase().contains(lowerCaseFilter)) {
                     return true;
                 }else if (product.getBarcodeLast() != null && product.getBarcodeLast().toLowerCase().contains(lowerCaseFilter)) {
                     return true;
                 }
                 return false;
             });
         });
         SortedList<DocumentDetails> sortedData = new SortedList<>(filteredData);
         // Binding to the table's comparator makes header-click sorting apply to the filtered
         // rows.
         sortedData.comparatorProperty().bind(tableDocument.comparatorProperty());
         // From here on the table shows the sorted view, which cannot be changed directly, so rows
         // cannot be added to it.
         tableDocument.setItems(sortedData);
	 }
}
