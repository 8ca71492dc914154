/*
 * Lists sold articles with quantity, price and value, and prints the list as a Jasper report. The
 * filters are a date range, a point of sale, a product category and a sort order. init loads the
 * points of sale and product categories once; fillData fills the combos, each headed by an "all"
 * entry with ID -1, caps the date pickers at the last open work day and wires every filter to
 * fillTheTable. fillTheTable turns the dates into work day IDs and the selections into
 * comma-separated ID lists plus a SQL ordering expression for SalesOfArticleReportModel.
 */
package rs.dorvenor.backoffice.controller.izvestaji;

import java.sql.Connection;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;

import rs.dorvenor.backoffice.controller.reports.ReportMapModel;
import rs.dorvenor.backoffice.reports.models.SalesOfArticleReportModel;
import rs.dorvenor.backoffice.salesreportnew.reportmodels.JasperStarter;
import rs.dorvenor.enums.SortingValue;
import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.PointOfSale;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.product.ProductCategory;

public class ProdatiArtikliController implements ControlledScreen{

	private ScreensController controller;
	/**
	 * Loaded once in init and not re-read; it fills cbPos and supplies every ID when the
	 * all-points entry is selected.
	 */
	private ArrayList<PointOfSale> posList;
	/**
	 * Loaded once in init; it fills cbProductCategory and supplies every ID when the
	 * all-categories entry is selected.
	 */
	private ObservableList<ProductCategory> productCategoryList;

	private Connection connection;
	
	@FXML
    private BorderPane rootPane;
    
    @FXML private GridPane gridPane;
    
    @FXML private DatePicker dpFrom;
    @FXML private DatePicker dpTo;
    @FXML private ComboBox <PointOfSale> cbPos;
    @FXML private ComboBox <ProductCategory> cbProductCategory;
    @FXML private ComboBox <SortingValue> cbSortBy;
    @FXML private TableView <SalesOfArticleReportModel> tvReportTable;
    @FXML private TableColumn <SalesOfArticleReportModel, String>colBarCode;
    @FXML private TableColumn <SalesOfArticleReportModel, String>colCode;
    @FXML private TableColumn <SalesOfArticleReportModel, String>colArticleName;
    @FXML private TableColumn <SalesOfArticleReportModel, Double>colQuantity;
    @FXML private TableColumn <SalesOfArticleReportModel, Double>colPrice;
    @FXML private TableColumn <SalesOfArticleReportModel, Double>colValue;
    
    public void initialize() {

		
	}
    
	@Override
	public void setScreenParent(ScreensController screenPage) {
		this.controller = screenPage;
	}

	@Override
	public void init() {
		// Program kinds 4, 0 and 6 switch to the trade stylesheet.
		if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6){
        	rootPane.getStylesheets().clear();
        	rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
		
		this.connection = controller.getSettings().getConnection();
		posList = PointOfSale.getPosList(controller.getObject(),connection);
		productCategoryList = ProductCategory.getObeservableList(connection);
		// Both lists must be loaded before this call, because fillData reads them to fill the
		// combos.
		fillData();
		
	}

	@Override
	public void setParameter(Object parameter) {
		colBarCode.setCellValueFactory(new PropertyValueFactory<SalesOfArticleReportModel, String>("barcode"));
		colCode.setCellValueFactory(new PropertyValueFactory<SalesOfArticleReportModel, String>("code"));
		colArticleName.setCellValueFactory(new PropertyValueFactory<SalesOfArticleReportModel, String>("articleName"));
		colQuantity.setCellValueFactory(new PropertyValueFactory<SalesOfArticleReportModel, Double>("quantity"));
		colPrice.setCellValueFactory(new PropertyValueFactory<SalesOfArticleReportModel, Double>("price"));
		colValue.setCellValueFactory(new PropertyValueFactory<SalesOfArticleReportModel, Double>("value"));
		
		 // Widths follow the table width: at 1000 px the name column gets 450 and each of the
		 // other five gets 100, which leaves 50 px unclaimed.
		 colBarCode.prefWidthProperty().bind(tvReportTable.widthProperty().multiply(0.1)); colCode.prefWidthProperty().bind(tvReportTable.widthProperty().multiply(0.1));
		 colArticleName.prefWidthProperty().bind(tvReportTable.widthProperty().multiply(0.45)); colQuantity.prefWidthProperty().bind(tvReportTable.widthProperty().multiply(0.1));
		 colPrice.prefWidthProperty().bind(tvReportTable.widthProperty().multiply(0.1)); colValue.prefWidthProperty().bind(tvReportTable.widthProperty().multiply(0.1));

	}

	@Override
	public Object getParameter() {
		return null;
	}
	
	@FXML
	private void printReport(){
		String path = "rs/dorvenor/backoffice/jasper/salesreportnew/SalesOfArticles.jasper";
		LocalDate dateFrom = this.dpFrom.getValue();
		LocalDate dateTo = this.dpTo.getValue();
		// The report uses the rows already in the table, so it matches the current filters without
		// a new query.
		Map<String, Object> reportResources = ReportMapModel.getReportMap(this.controller);
		reportResources.put("datas", this.tvReportTable.getItems());
		reportResources.put("controller", this.controller);
		reportResources.put("dateFrom", dateFrom);
		reportResources.put("dateTo", dateTo);
		JasperStarter starter = new JasperStarter(reportResources, path, rootPane);
		starter.createReportCollectionDataSource();
	}
	
	private void fillData() {
		
		this.cbPos.getItems().clear();
		// Entry with ID -1 that is never sent as-is: getPointsOfSale replaces it with every ID in
		// posList.
		PointOfSale svaProdajnaMesta = new PointOfSale();
		svaProdajnaMesta.setPointOfSaleID(-1);
		svaProdajnaMesta.setName("Sva prodajna mesta");
		this.cbPos.getItems().add(svaProdajnaMesta);
		
		for(PointOfSale pos:this.posList){
			this.cbPos.getItems().add(pos);
		}
		
		this.cbPos.getSelectionModel().select(svaProdajnaMesta);

		// Both pickers are capped at the start date of the last open work day.
		LocalDate lastWorkDay = Settings.fromDate(WorkDay.getLastOpenWD(controller).getDateFrom());
		
        dpFrom.setDayCellFactory(picker -> new DateCell() {
            @Override
            public void updateItem(LocalDate item, boolean empty) {
                super.updateItem(item, empty);
                
                setDisable(item.isAfter(lastWorkDay));
            }
       });
		
        dpTo.setDayCellFactory(picker -> new DateCell() {
            @Override
            public void updateItem(LocalDate item, boolean empty) {
                super.updateItem(item, empty);
                
                setDisable(item.isAfter(lastWorkDay));
            }
       });
        
        // The combos get their items and default selections before any listener exists, so neither
        // they nor the date values set below trigger fillTheTable.
        fillProductCategoryCombo();
        fillSortByCombo();
        
        dpFrom.setValue(lastWorkDay);
        dpTo.setValue(lastWorkDay);
		// selekt date from and date to value changed
		
		dpFrom.valueProperty().addListener((observable, oldValue, newValue) -> fillTheTable());
		dpTo.valueProperty().addListener((observable, oldValue, newValue) -> fillTheTable());
		cbPos.valueProperty().addListener((observable, oldValue, newValue) -> fillTheTable());
		cbProductCategory.valueProperty().addListener((observable, oldValue, newValue) -> fillTheTable());
		cbSortBy.valueProperty().addListener((observable, oldValue, newValue) -> fillTheTable());
		
		// One explicit load with the defaults: all points of sale, all categories, the first sort
		// value and the last open work day.
		fillTheTable();
		
	}

	private void fillTheTable() {
		// Dates become work day rows, the from date through getFromDbByDate and the to date
		// through getDateToByDate. The query is bounded by their IDs, not by the dates.
		WorkDay wdFrom = WorkDay.getFromDbByDate(this.dpFrom.getValue(),this.connection);
		WorkDay wdTo = WorkDay.getDateToByDate(this.dpTo.getValue(), this.connection);
		long wdFromId = wdFrom.getWorkDayID();
		long wdToId = wdTo.getWorkDayID();
		String pointsOfSale = getPointsOfSale();
		String productCategories = getProductCategories();
		String sortParameter = getSortParameter();
		
		ObservableList<SalesOfArticleReportModel> salesList = SalesOfArticleReportModel.getSaleReportDatas(this.connection, wdFromId, wdToId, pointsOfSale, productCategories, sortParameter);
		
		this.tvReportTable.setItems(salesList);
	}

	/**
	 * Returns the chosen point's ID as text, or all posList IDs joined by commas when the -1 entry
	 * is selected.
	 */
	private String getPointsOfSale() {
		PointOfSale pos = this.cbPos.getSelectionModel().getSelectedItem();

		if (pos.getPointOfSaleID() == -1) {
			return allPosIdsFromDb();
		}

		return posIdAsString(pos);
	}

	/**
	 * Example: posList IDs 3 and 7 build "3,7,", and removing the last character gives "3,7". An
	 * empty posList leaves the builder empty, and removeLastCharFromString then throws
	 * StringIndexOutOfBoundsException.
	 */
	private String allPosIdsFromDb() {
		StringBuilder sb = new StringBuilder();
		int numberOfPointsOfSale = this.posList.size();
		for (int i = 0; i < numberOfPointsOfSale; i++) {
			sb.append(posIdAsString(this.posList.get(i)));
			sb.append(",");
		}
		return removeLastCharFromString(sb.toString());
	}

	private String posIdAsString(PointOfSale pos) {
		return String.valueOf(pos.getPointOfSaleID());
	}

	/**
	 * Adds the SortingValue constants in declaration order. select(0) runs on every pass but
	 * always picks the first constant, which stays as the default.
	 */
	private void fillSortByCombo() {
		SortingValue[] sortValues = SortingValue.values();
		for(SortingValue sv:sortValues){
			this.cbSortBy.getItems().add(sv);
			this.cbSortBy.getSelectionModel().select(0);
		}
	}

	private void fillProductCategoryCombo() {
		this.cbProductCategory.getItems().clear();
		ProductCategory allCategoriesInput = makeAllProductCategoryInput();
		addProductCategoryToCombo(allCategoriesInput);
		addCategoriesFromDb();
		this.cbProductCategory.getSelectionModel().select(allCategoriesInput);
	}

	/**
	 * Builds the "Sve kategorije" entry with ID -1; getProductCategories expands it to every
	 * loaded category ID.
	 */
	private ProductCategory makeAllProductCategoryInput() {
		ProductCategory prodCategory = new ProductCategory();
		prodCategory.setProductCategoryID(-1);
		prodCategory.setName("Sve kategorije");
		prodCategory.setUtrosciPrikaz(true);
		return prodCategory;
	}

	private void addCategoriesFromDb() {
		for(ProductCategory productCategory:this.productCategoryList){
			addProductCategoryToCombo(productCategory);
		}
	}

	private void addProductCategoryToCombo(ProductCategory productCategory) {
		this.cbProductCategory.getItems().add(productCategory);
	}


	private String getProductCategories() {
		ProductCategory productCategory = this.cbProductCategory.getSelectionModel().getSelectedItem();

		if (productCategory.getProductCategoryID() == -1) {
			return allProductCategoriesIdsFromDb();
		}

		return productCategoriesIdAsString(productCategory);
	}
	
	/**
	 * Joins the IDs in the same way as allPosIdsFromDb, but over productCategoryList: IDs 1, 2 and
	 * 5 give "1,2,5".
	 */
	private String allProductCategoriesIdsFromDb() {
		StringBuilder sb = new StringBuilder();
		int numberProductCategories = this.productCategoryList.size();
		for (int i = 0; i < numberProductCategories; i++) {
			sb.append(productCategoriesIdAsString(this.productCategoryList.get(i)));
			sb.append(",");
		}
		return removeLastCharFromString(sb.toString());
	}

	private String productCategoriesIdAsString(ProductCategory productCategory) {
		return String.valueOf(productCategory.getProductCategoryID());
	}

	/**
	 * Drops exactly one trailing character, the comma after the last ID; an empty string makes
	 * substring(0, -1) throw.
	 */
	private String removeLastCharFromString(String ids) {
		return ids.substring(0, ids.length()-1);
	}
	
	/**
	 * Maps the selected SortingValue to a SQL ordering expression. Code and barcode are cast to
	 * DECIMAL(20,2) so they sort as numbers, putting "9" before "10" where a text sort would put
	 * "10" first. Any value not listed falls back to ordering by name.
	 */
	public String getSortParameter(){
		
		SortingValue sortValue = cbSortBy.getSelectionModel().getSelectedItem();
		
		switch(sortValue){
		
			case Naziv:return "p.Name";
			case Šifra:return "CAST(p.Code AS DECIMAL(20,2))";
			case Barkod:return "CAST(bCode AS DECIMAL(20,2))";
			case Količina:return "quantity";
			case Cena:return "dd.PriceWithDiscount ";
			default:return "p.Name";
		}
		
		
	}
}
