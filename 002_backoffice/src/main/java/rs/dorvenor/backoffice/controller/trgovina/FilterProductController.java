/*
 * Collects product filter choices in a dialog and writes them back into the caller's parameter map
 * as comma-terminated ID strings plus flag values. setParameter loads each list from the database.
 * Checking the first object in fillComboBoxObject fires the listeners registered in initialize,
 * which fill and reveal departments and then points of sale in a cascade, so initialize must
 * already have run. Several lists begin with a sentinel entry whose ID is -1, checked by default.
 * showProductAction reads every choice, stores the results in the same map that setParameter
 * received, sets MODAL_RESULT_OK and closes the window.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.TilePane;
import javafx.stage.Stage;

import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.PropertySheet;

import rs.dorvenor.backoffice.gui.CustomPropertyEditorFactory;
import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.PointOfSale;
import rs.dorvenor.master.dal.SviArtikli;
import rs.dorvenor.master.dal.Vat;
import rs.dorvenor.master.dal.product.AditionalField;
import rs.dorvenor.master.dal.product.AditionalFieldDetails;
import rs.dorvenor.master.dal.product.ProductCategory;
import rs.dorvenor.master.dal.product.ProductType;

public class FilterProductController implements DialogController {

    private ScreensController controller;
    private int modalResult;

    /**
     * Same map reference passed to setParameter; showProductAction puts its results into it, so
     * the caller sees them through its own reference.
     */
    private HashMap<String, Object> parameters;

    /**
     * One tree item per field group, filled by fillCheckTreevView.
     */
    private ObservableList<CheckBoxTreeItem<Object>> aditionalFieldList = FXCollections.observableArrayList();
    /**
     * Leaf tree items, one per field detail; showProductAction reads the check state only from
     * this list.
     */
    private ObservableList<CheckBoxTreeItem<Object>> aditionalFieldDetailsList = FXCollections.observableArrayList();

    @FXML
    private BorderPane rootPane;
    @FXML
    private TilePane tilePane;
    @FXML
    private CheckComboBox<rs.dorvenor.master.dal.Object> cbObject;
    @FXML
    private CheckComboBox<Department> cbDepartment;
    @FXML
    private CheckComboBox<PointOfSale> cbPointOfSale;
    @FXML
    private CheckComboBox<ProductType> cbProductType;
    @FXML
    private CheckComboBox<ProductCategory> cbProductCategory;
    @FXML
    private CheckComboBox<Vat> cbVat;
    @FXML
    private TreeView<Object> ctvAditionalField;
    @FXML
    private ComboBox<SviArtikli> cbIsWeight;
    @FXML
    private ComboBox<SviArtikli> cbMeasurable;
    @FXML
    private ComboBox<SviArtikli> cbDiscountAllowed;
    @FXML
    private CheckBox cbActive;

    @FXML
    public void initialize() {
        // On every change of object checks, the department list is rebuilt from the checked
        // objects. With no object checked, departments are hidden instead, which also keeps
        // fillComboBoxDepartment from running with an empty ID string.
        cbObject.getCheckModel().getCheckedItems().addListener(new ListChangeListener<rs.dorvenor.master.dal.Object>() {
            @Override
            public void onChanged(Change<? extends rs.dorvenor.master.dal.Object> c) {
                if(cbObject.getCheckModel().getCheckedItems().isEmpty()){
                    cbDepartment.setVisible(false);
                }
                else {
                    cbDepartment.setVisible(true);
                    fillComboBoxDepartment();
                }
            }
        });

        // Same pattern one level down: the checked departments drive the point-of-sale list.
        cbDepartment.getCheckModel().getCheckedItems().addListener(new ListChangeListener<Department>() {
            @Override
            public void onChanged(Change<? extends Department> c) {
                if(cbDepartment.getCheckModel().getCheckedItems().isEmpty()){
                    cbPointOfSale.setVisible(false);
                }
                else {
                    cbPointOfSale.setVisible(true);
                    fillComboBoxPointOfSale();
                }
            }
        });
    }

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        this.parameters = parameter;
        this.controller = (ScreensController) parameter.get("controller");

        if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6){
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        // Both are hidden before filling; the check made in fillComboBoxObject fires the listeners
        // that show them again when objects and departments exist.
        cbDepartment.setVisible(false);
        cbPointOfSale.setVisible(false);

        // The object list is filled first because its default check starts the department and
        // point-of-sale cascade.
        fillComboBoxObject();
        fillComboBox();
        fillComboBoxProductType();
        fillComboBoxProductCategory();
        fillComboBoxVat();
        fillCheckTreevView();
    }

    @Override
    public HashMap<String, Object> getParameter() {
        return null;
    }

    @Override
    public int getModalResult() {
        return modalResult;
    }

    @Override
    public void setModalResult(int modalResult) {
        this.modalResult = modalResult;
    }

    private void fillComboBoxObject()
    {
        PropertySheet propertySheet = new PropertySheet();
        CustomPropertyEditorFactory customPropertyEditorFactory = new CustomPropertyEditorFactory();
        customPropertyEditorFactory.setContriller(controller);
        propertySheet.setPropertyEditorFactory(customPropertyEditorFactory);

        ObservableList<rs.dorvenor.master.dal.Object> list = rs.dorvenor.master.dal.Object.getList(controller.getSettings().getConnection());

        for (rs.dorvenor.master.dal.Object object : list) {
            cbObject.getItems().add(object);
        }

        // Checking index 0 is what fires the object listener; with an empty object list,
        // departments and points of sale stay hidden.
        if(cbObject.getItems().size() > 0){
            cbObject.getCheckModel().check(0);
        }
    }

    private void fillComboBoxDepartment()
    {
        // Cleared first because the object listener calls this again on every change of object
        // checks.
        cbDepartment.getItems().clear();

        PropertySheet propertySheet = new PropertySheet();
        CustomPropertyEditorFactory customPropertyEditorFactory = new CustomPropertyEditorFactory();
        customPropertyEditorFactory.setContriller(controller);
        propertySheet.setPropertyEditorFactory(customPropertyEditorFactory);

        // Builds "id1,id2," and trims the final comma, so objects 3 and 7 give "3,7," and then
        // "3,7". This method is reached only with at least one checked object, so the substring
        // end is never negative.
        String ids = "";
        for(rs.dorvenor.master.dal.Object object : cbObject.getCheckModel().getCheckedItems()){
            ids = ids + object.getObjectID() +",";
        }

        ObservableList<Department> list = Department.getListByObjects(ids.substring(0, ids.length() - 1), controller.getSettings().getConnection());

        for(Department department : list){
            cbDepartment.getItems().add(department);
        }

        // Checking the first department fires the department listener, which fills the points of
        // sale.
        if(cbDepartment.getItems().size() > 0){
            cbDepartment.getCheckModel().check(0);
        }
    }

    private void fillComboBoxPointOfSale() {
        // Empties the list because this runs again on each change of department checks.
        cbPointOfSale.getItems().removeAll(cbPointOfSale.getItems());

        PropertySheet propertySheet = new PropertySheet();
        CustomPropertyEditorFactory customPropertyEditorFactory = new CustomPropertyEditorFactory();
        customPropertyEditorFactory.setContriller(controller);
        propertySheet.setPropertyEditorFactory(customPropertyEditorFactory);

        String ids = "";
        for(Department department : cbDepartment.getCheckModel().getCheckedItems()){
            ids = ids + department.getDepartmentID() + ",";
        }

        // The sentinel with ID -1, named for all points of sale, always sits at index 0.
        PointOfSale posOfSale = new PointOfSale();
        posOfSale.setPointOfSaleID(-1);
        posOfSale.setName("Sva prodajna mesta");
        cbPointOfSale.getItems().add(posOfSale);

        // Any checked department leaves at least "n," in the string, so the length test guards the
        // trailing-comma trim. Only then is index 0, the sentinel, checked.
        if(ids.length() > 1){
            ObservableList<PointOfSale> list = PointOfSale.getPOSListByDeparments(ids.substring(0, ids.length() - 1), controller.getSettings().getConnection());

            for(PointOfSale pointOfSale : list){
                cbPointOfSale.getItems().add(pointOfSale);
            }

            if(cbPointOfSale.getItems().size() > 0){
                cbPointOfSale.getCheckModel().check(0);
            }
        }
    }

    private void fillComboBoxProductType()
    {
        PropertySheet propertySheet = new PropertySheet();
        CustomPropertyEditorFactory customPropertyEditorFactory = new CustomPropertyEditorFactory();
        customPropertyEditorFactory.setContriller(controller);
        propertySheet.setPropertyEditorFactory(customPropertyEditorFactory);

        ObservableList<ProductType> list = ProductType.getList(controller.getSettings().getConnection());

        // The -1 sentinel for all types goes first so check(0) selects it; because it is added
        // unconditionally, the size test below always passes.
        ProductType pType = new ProductType();
        pType.setProductTypeID(-1);
        pType.setName("Svi tipovi");
        cbProductType.getItems().add(pType);

        for (ProductType productType : list) {
            cbProductType.getItems().add(productType);
        }

        if(cbProductType.getItems().size() > 0){
            cbProductType.getCheckModel().check(0);
        }
    }

    private void fillComboBoxProductCategory() {
        PropertySheet propertySheet = new PropertySheet();
        CustomPropertyEditorFactory customPropertyEditorFactory = new CustomPropertyEditorFactory();
        customPropertyEditorFactory.setContriller(controller);
        propertySheet.setPropertyEditorFactory(customPropertyEditorFactory);

        ObservableList<ProductCategory> list = ProductCategory.getObeservableList(controller.getSettings().getConnection());

        // Same -1 sentinel pattern, here built through the two-argument constructor.
        ProductCategory pCategory = new ProductCategory(-1, "Sve kategorije");
        cbProductCategory.getItems().add(pCategory);

        for (ProductCategory productCategory : list) {
            cbProductCategory.getItems().add(productCategory);
        }

        if(cbProductCategory.getItems().size() > 0){
            cbProductCategory.getCheckModel().check(0);
        }
    }

    private void fillComboBoxVat() {
        PropertySheet propertySheet = new PropertySheet();
        CustomPropertyEditorFactory customPropertyEditorFactory = new CustomPropertyEditorFactory();
        customPropertyEditorFactory.setContriller(controller);
        propertySheet.setPropertyEditorFactory(customPropertyEditorFactory);

        // The -1 sentinel for all rates is added before the database list, so check(0) below
        // selects it.
        Vat vatSvi = new Vat();
        vatSvi.setVatID(-1);
        vatSvi.setName("Svi porezi");
        cbVat.getItems().add(vatSvi);

        ObservableList<Vat> list = Vat.getObeservableList(controller.getSettings().getConnection());

        for (Vat vat : list)
        {
            cbVat.getItems().add(vat);
        }

        if(cbVat.getItems().size() > 0){
            cbVat.getCheckModel().check(0);
        }
    }

    private void fillCheckTreevView() {
        // The root holds a new AditionalField that serves only as a label. Every item starts
        // selected, so by default all details count as selected.
        CheckBoxTreeItem<Object> rootItem = new CheckBoxTreeItem<>();
        AditionalField aditionalField = new AditionalField();
        aditionalField.setName("Selektuj grupe");
        rootItem.setValue(aditionalField);
        rootItem.setSelected(true);
        rootItem.setExpanded(true);

        // Cells show the toString of whatever value the item holds, either a field or a detail.
        ctvAditionalField.setCellFactory(treeView -> new CheckBoxTreeCell<Object>(){
            @Override
            public void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null) {
                    setText(item.toString());
                }
            }
        });

        for(AditionalField field : AditionalField.getList(controller.getSettings().getConnection()))
        {
            CheckBoxTreeItem<Object> fieldItem = new CheckBoxTreeItem<>();
            fieldItem.setValue(field);
            fieldItem.setSelected(true);
            rootItem.getChildren().add(fieldItem);
            aditionalFieldList.add(fieldItem);

            // Details are fetched per field, so the database is queried once for the field list
            // plus once per field.
            for(AditionalFieldDetails aditionalFieldDetails : AditionalFieldDetails.getListByAditionalFieldID(field.getAditionalFieldID(), controller.getSettings().getConnection()))
            {
                CheckBoxTreeItem<Object> detailItem = new CheckBoxTreeItem<>();
                detailItem.setValue(aditionalFieldDetails);
                detailItem.setSelected(true);
                fieldItem.getChildren().add(detailItem);
                aditionalFieldDetailsList.add(detailItem);
            }
        }

        ctvAditionalField.setRoot(rootItem);
        ctvAditionalField.setShowRoot(true);
    }

    @FXML
    private void subGroupAction() {
        // Removes every node from the tile pane.
        tilePane.getChildren().clear();
    }

    @FXML
    private void showProductAction()
    {
        // Copies each detail's tree check state onto the detail object itself, and the later loops
        // filter on that flag; unchecked details stay in the list with the flag false.
        List<AditionalFieldDetails> selectedFieldDetails = new ArrayList<>();

        for(CheckBoxTreeItem<Object> detailItem : aditionalFieldDetailsList)
        {
            if (detailItem.isSelected()){
                ((AditionalFieldDetails) detailItem.getValue()).setSelected(true);
            } else {
                ((AditionalFieldDetails) detailItem.getValue()).setSelected(false);
            }

            selectedFieldDetails.add((AditionalFieldDetails) detailItem.getValue());
        }

        // Prints the names of the selected details to standard output; this has no effect on the
        // stored parameters.
        for(AditionalFieldDetails aditionalFieldDetails : selectedFieldDetails)
        {
            if(aditionalFieldDetails.isSelected())
            {
                System.out.println(aditionalFieldDetails.getName());
            }
        }

        // Each ID string keeps its trailing comma, so departments 2 and 5 give "2,5,", and a box
        // with nothing checked gives "". A checked sentinel contributes "-1,".
        String departmentIDS = "";
        for(Department department : cbDepartment.getCheckModel().getCheckedItems()) {
            departmentIDS = departmentIDS + department.getDepartmentID() + ",";
        }

        String pointOfSaleIDS = "";
        for (PointOfSale pointOfSale : cbPointOfSale.getCheckModel().getCheckedItems()){
            pointOfSaleIDS = pointOfSaleIDS + pointOfSale.getPointOfSaleID() + ",";
        }

        String productTypeIDS = "";
        for(ProductType productType : cbProductType.getCheckModel().getCheckedItems()){
            productTypeIDS = productTypeIDS + productType.getProductTypeID() + ",";
        }

        String productCategoryIDS = "";
        for(ProductCategory productCategory : cbProductCategory.getCheckModel().getCheckedItems()){
            productCategoryIDS = productCategoryIDS + productCategory.getProductCategoryID() + ",";
        }

        String aditionalFiledIDS = "";
        String aditionalFiledDetailsIDS = "";
        // Only details whose flag was set true above contribute to the detail ID string.
        for(AditionalFieldDetails aditionalFieldDetails : selectedFieldDetails){
            if(aditionalFieldDetails.isSelected()){
                // The ID is taken from the detail object itself.
                aditionalFiledDetailsIDS = aditionalFiledDetailsIDS + aditionalFieldDetails.getAditionalFieldDetailsID() + ",";
            }
        }

        String vatIDS = "";
        for(Vat vat : cbVat.getCheckModel().getCheckedItems()){
            vatIDS = vatIDS + vat.getVatID() + ",";
        }

        // These keys land in the shared map, where the caller reads them after the dialog closes.
        parameters.put("departmentIDS", departmentIDS);
        parameters.put("pointOfSaleIDS", pointOfSaleIDS);
        parameters.put("productTypeIDS", productTypeIDS);
        parameters.put("productCategoryIDS", productCategoryIDS);
        parameters.put("aditionalFiledIDS", aditionalFiledIDS);
        parameters.put("aditionalFiledDetailsIDS", aditionalFiledDetailsIDS);
        parameters.put("vatIDS", vatIDS);
        parameters.put("active", cbActive.isSelected());
        // Each of the three combos stores the string ID of its selected entry: "-1", "0" or "1".
        parameters.put("popustDozvoljen", cbDiscountAllowed.getSelectionModel().getSelectedItem().getId());
        parameters.put("merljiv", cbMeasurable.getSelectionModel().getSelectedItem().getId());
        parameters.put("tezinski", cbIsWeight.getSelectionModel().getSelectedItem().getId());

        // The OK result is set before closing so a caller reading getModalResult sees
        // MODAL_RESULT_OK.
        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    /**
     * Builds three choice objects (all, no and yes, with IDs "-1", "0" and "1") and adds the same
     * three instances to each of the three combos. selectFirst makes the "-1" entry the default in
     * each.
     */
    private void fillComboBox()
    {
        SviArtikli sviArtikli = new SviArtikli();
        sviArtikli.setId("-1");
        sviArtikli.setName("SviArtikli");

        SviArtikli ne = new SviArtikli();
        ne.setId("0");
        ne.setName("Ne");

        SviArtikli da = new SviArtikli();
        da.setId("1");
        da.setName("Da");

        cbIsWeight.getItems().addAll(sviArtikli, ne, da);
        cbMeasurable.getItems().addAll(sviArtikli, ne, da);
        cbDiscountAllowed.getItems().addAll(sviArtikli, ne, da);

        cbIsWeight.getSelectionModel().selectFirst();
        cbMeasurable.getSelectionModel().selectFirst();
        cbDiscountAllowed.getSelectionModel().selectFirst();
    }
}
