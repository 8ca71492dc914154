package rs.dorvenor.trgovina.controller;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.List;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;
import javafx.util.Callback;

import org.apache.commons.collections4.ListUtils;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.Log;
import rs.dorvenor.master.dal.Round;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.product.AditionalField;
import rs.dorvenor.master.dal.product.AditionalFieldDetailsProduct;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.dal.product.QuickGroup;
import rs.dorvenor.master.gui.QuickGroupButton;
import rs.dorvenor.master.gui.trgovina.BillSummaryPaneTrgovina;

/**
 * FXML Controller class
 */
public class TrgovinaController implements ControlledScreen {

    private BillSummaryPaneTrgovina summaryPane;
    private ScreensController controller; 
    /**
     * Quick groups split into pages of 18, one inner list per page; brojStrana is the index of the
     * page currently shown.
     */
    private List<List<QuickGroup>> listaListi = FXCollections.observableArrayList();
    private int brojStrana = 0;
       
    @FXML
    private TableView<Product> tableProducts;
    @FXML
    private TableColumn<Product, String> colCode;
    @FXML
    private TableColumn<Product, String> colName;
    @FXML
    private TableColumn<Product, String> colBarcode;
    @FXML
    private TableColumn<Product, String> colPLUcode;

    @FXML
    private TableColumn<Product, Double> colStock;
    @FXML
    private TableColumn<Product, Double> colPrice;
       
    private int billId = 1;
    private int itemId = 0;
    
    private ObservableList<QuickGroup> quickGrroupList = FXCollections.observableArrayList();
    @FXML
    private BorderPane quickButtonPane;
    @FXML
    private BorderPane billSummaryPane;
    @FXML
    private BorderPane borderPaneKeyboard;
    @FXML
    private TextField infoText;
    @FXML
    private TextField tfFilter;
    @FXML
    private GridPane gridPane;      
    @FXML
    private GridPane gridPaneTableSearch;
    @FXML
    private HBox hBoxNewBill;
    @FXML
    private Button numpad0;
    @FXML
    private Button numpad1;
    @FXML
    private Button numpad2;
    @FXML
    private Button numpad3;
    @FXML
    private Button numpad4;
    @FXML
    private Button numpad5;
    @FXML
    private Button numpad6;
    @FXML
    private Button numpad7;
    @FXML
    private Button numpad8;
    @FXML
    private Button numpad9;
    @FXML
    private Button numpadDecimal;
    @FXML
    private Button numpadDel;
    @FXML
    private Button numpadMultiply;
    @FXML
    private Button numpadEnter;
    @FXML
    private Button btnPopust;
    @FXML
    private Button post;
    @FXML
    private Button billButton;
    @FXML
    private Button btnDetaljnaPretraga;

    /**
     * Rebuilds every table column from scratch, so it can run again after settings or additional
     * fields change without leaving duplicate columns.
     */
    private void populateTable() {
        if (tableProducts.getItems()!=null) {
            tableProducts.setItems(null);
        }

        // The FXML columns are cleared and re-added in a fixed order: code, PLU, name, one column
        // per additional field, then stock (optional), barcode, price.
        tableProducts.getColumns().clear();
        colCode.setCellValueFactory(new PropertyValueFactory<>("Code"));
        colCode.setVisible(true);
        colPLUcode.setCellValueFactory(new PropertyValueFactory<>("plucode"));
        colPLUcode.setVisible(controller.getSettings().isKolPlukod());
        colName.setCellValueFactory(new PropertyValueFactory<>("name"));
        tableProducts.getColumns().addAll(colCode, colPLUcode, colName);

        // One extra column is built for each additional field returned for the front view; the
        // loop variable is final because the cell value factory captures it.
        List<AditionalField> listAf = AditionalField.getFrontBack(true, controller.getSettings().getConnection());
        for (final AditionalField af : listAf) {
            TableColumn<Product, String> afColumn = new TableColumn<>( af.getName() );
            afColumn.setResizable(true);
            afColumn.setMaxWidth(400);
            afColumn.setMinWidth(Double.NEGATIVE_INFINITY);
            afColumn.setPrefWidth(-1);
            afColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Product, String>, ObservableValue<String>>() {
                @Override
                public ObservableValue<String> call(TableColumn.CellDataFeatures<Product, String> param) {
                    // A product without details, or without a value for this field, yields null,
                    // which leaves the cell blank.
                    if (param.getValue().getListAditionalFieldDetailsProduct() != null) {
                        for (AditionalFieldDetailsProduct afdp : param.getValue().getListAditionalFieldDetailsProduct()) {
                            if (afdp.getAditionalFieldID() == af.getAditionalFieldID()) {                                
                                return new SimpleStringProperty(afdp.getAditionalFieldDetails().getName());
                            }
                        }
                    }
                    return null;
                }});
            // createCell receives both the new column and the column passed by the factory; for
            // this column the two are the same object.
            afColumn.setCellFactory( column -> {
                return createCell(afColumn, (TableColumn<Product, String>) column);
            });
            afColumn.setStyle( "-fx-alignment: CENTER-LEFT;");
            tableProducts.getColumns().add(afColumn);
        }
        colBarcode.setCellValueFactory(new PropertyValueFactory<>("barcode"));
        colBarcode.setStyle( "-fx-alignment: CENTER;");
        colPrice.setCellValueFactory(new PropertyValueFactory<>("price"));
        colPrice.getStyleClass().add("priceStyle");
        colPrice.setStyle( "-fx-alignment: CENTER-RIGHT;");
        colPrice.setMaxWidth(120);
        colPrice.setMinWidth(60);
        colPrice.setPrefWidth(60);
        // Prices show two decimals through the shared number format; a null item clears the text
        // so reused cells do not keep an old value.
        colPrice.setCellFactory(new Callback< TableColumn<Product, Double>, TableCell<Product, Double>>() {

            @Override
            public TableCell<Product, Double> call(TableColumn<Product, Double> param) {
                TableCell<Product, Double> cell = new TableCell<Product, Double>() {
                
                   @Override
                   protected void updateItem(Double item, boolean empty) {
                       super.updateItem(item, empty);
                       if (item == null) {
                           setText(null);
                       } else {
                           
                           setText(Settings.getNumberFormat(2, true).format(item));
                       }
                   }
                };
                return cell;
            }
        });
        
        // The stock column is added only when the setting is on, so its position depends on that
        // setting.
        if (controller.getSettings().isKolStanje()) {
            colStock.setCellValueFactory(new PropertyValueFactory<>("Stock"));
            colStock.setStyle( "-fx-alignment: CENTER-RIGHT;");
            colStock.setCellFactory(new Callback< TableColumn<Product, Double>, TableCell<Product, Double>>() {

                @Override
                public TableCell<Product, Double> call(TableColumn<Product, Double> param) {
                    TableCell<Product, Double> cell = new TableCell<Product, Double>() {

                        @Override
                        protected void updateItem(Double item, boolean empty) {
                            super.updateItem(item, empty);
                            if (item == null) {
                                setText(null);
                            } else {

                                setText(Settings.getNumberFormat(2, true).format(item));
                            }
                        }
                    };
                    return cell;
                }
            });
            tableProducts.getColumns().addAll(colStock, colBarcode, colPrice);
        } else {
            tableProducts.getColumns().addAll(colBarcode, colPrice);
        }
        // Drops bill buttons when their count no longer matches the open bills: with one bill left
        // every button goes, otherwise only the last one is removed, so one call closes the gap by
        // at most one button.
        if (!hBoxNewBill.getChildren().isEmpty() && controller.getBillList().size() != hBoxNewBill.getChildren().size()) {
            if (controller.getBillList().size() == 1) {
                hBoxNewBill.getChildren().clear();
            } else {
                hBoxNewBill.getChildren().remove(hBoxNewBill.getChildren().size()-1);
            }
        }
        
    }

    /**
     * Runs only when the table already has items. Each call adds another listener on the filter
     * text, so calling it repeatedly stacks listeners.
     */
    private void loadProductsNew(String filter) {

        if (tableProducts.getItems().isEmpty() == false) {
            FilteredList<Product> filteredData = new FilteredList<>(tableProducts.getItems(), p -> true);

            // add listener for Text
            tfFilter.textProperty().addListener((observable, oldValue, newValue) -> {
                applyFilter(filteredData, observable, oldValue, newValue);
            });
            SortedList<Product> sortedData = new SortedList<>(filteredData);
            // Binding to the table comparator keeps header click sorting working on the filtered
            // view.
            sortedData.comparatorProperty().bind(tableProducts.comparatorProperty());

            tableProducts.setItems(sortedData);
        }
    }

    @FXML
    private void logout() {

        controller.setReservationDocument(null);

        try {
            // Logging out is allowed only when the active bill's first round has no items, or when
            // the user has the storno role; otherwise nothing happens. An empty bill list or round
            // list throws IndexOutOfBoundsException, which is only printed.
            if (controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList().size() == 0 || controller.getUser().hasRole("storno")) {

                //log
                Log.logOut(controller.getUser().getUserID(), controller.getPointOfSale().getPointOfSaleID(), controller.getSettings().getConnection());

                controller.setUser(null);
                // All open bills and their buttons are discarded, and the index used by the bill
                // buttons is reset to 0.
                controller.getBillList().clear();
                hBoxNewBill.getChildren().clear();
                itemId = 0;
                ((RowConstraints)gridPane.getRowConstraints().get(2)).setMinHeight(10);
                ((RowConstraints)gridPane.getRowConstraints().get(7)).setMinHeight(60);

                Toolkit toolkit = Toolkit.getDefaultToolkit();
                int standardWidth = 1920; // Referentna širina ekrana (1080p)
                int standardHeight = 1080; // Referentna visina ekrana
                Dimension screenSize = toolkit.getScreenSize();
                double screenWidth = screenSize.getWidth();
                double screenHeight = screenSize.getHeight();

                // Screen size as a percentage of 1920x1080, for example 1366 wide gives about
                // 71.1%. The values are only printed.
                double widthPercentage = (screenWidth / standardWidth) * 100;
                double heightPercentage = (screenHeight / standardHeight) * 100;

                System.out.println("Širina ekrana je " + widthPercentage + "% standardne rezolucije.");
                System.out.println("Visina ekrana je " + heightPercentage + "% standardne rezolucije.");

                int dpi = toolkit.getScreenResolution(); // DPI (tačaka po inču)
                System.out.println("DPI (tačaka po inču): " + dpi);
                // Scale relative to 96 DPI, so 120 DPI gives 1.25.
                double scale = dpi / 96.0; // Pretpostavka za standardno skaliranje (100%)
                System.out.println("Faktor skaliranja: " + scale+screenSize.getHeight());

                // The alternate login screen is used when the height is 900 or less, or when
                // scaling is anything other than exactly 1; the standard login screen is used only
                // for taller screens at 96 DPI.
                if (!(screenSize.getHeight() > 900.0) || !(scale == 1)) {

                     controller.getScreen(ScreensController.SCREEN_LOGIN_TRGOVINA1, controller.getRoot(),ScreensController.SCREEN_BACKOFFICE);
                } else {
                  controller.getScreen(ScreensController.SCREEN_LOGIN_TRGOVINA, controller.getRoot(),ScreensController.SCREEN_BACKOFFICE);
                }

            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

    }

    /**
     * Switches between search mode and bill mode by inverting the visibility of each pane, so the
     * panes must start in opposite states or they will get out of step.
     */
    @FXML
    private void toggleSearchTable(){

        tableProducts.setItems(null);
        
            gridPaneTableSearch.setVisible(!gridPaneTableSearch.isVisible());
            billSummaryPane.setVisible(!billSummaryPane.isVisible());  
        // With the numeric keypad turned off in settings, the keyboard pane stays hidden in both
        // modes.
        if (controller.getSettings().isNumerikUkljucen() == false) {
            borderPaneKeyboard.setVisible(false);
        } else {
            borderPaneKeyboard.setVisible(!borderPaneKeyboard.isVisible());
        }    
            quickButtonPane.setVisible(!quickButtonPane.isVisible());
            btnDetaljnaPretraga.setVisible(!btnDetaljnaPretraga.isVisible());
            tfFilter.setVisible(!tfFilter.isVisible());
            infoText.setVisible(!infoText.isVisible());

            tfFilter.setText("");
            tfFilter.requestFocus();
        // Keyboard shortcuts on the grid are removed while searching. Posting and discount stay
        // disabled during search, and on return they are enabled only if the active bill's first
        // round has items.
        if (gridPaneTableSearch.isVisible()) {
            gridPane.removeEventHandler(KeyEvent.KEY_PRESSED, eventHandler);
            post.setDisable(true);
            btnPopust.setDisable(true);
        } else {
            if (controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList().isEmpty()) {
                
                post.setDisable(true);
                btnPopust.setDisable(true);
            } else {
                
                post.setDisable(false);
                btnPopust.setDisable(false);

            }
        }

        if (!gridPaneTableSearch.isVisible()) {
            gridPane.requestFocus();
            tableProducts.getSelectionModel().clearSelection();
        }

        // Row spans give the search and summary panes the rows the keypad would otherwise use;
        // with no keypad they extend to 8 and 9 rows.
        if (controller.getSettings().isNumerikUkljucen()) {
            GridPane.setRowSpan(gridPaneTableSearch, 6);
            GridPane.setRowSpan(billSummaryPane, 6);
        } else {
            GridPane.setRowSpan(gridPaneTableSearch, 8);
            GridPane.setRowSpan(billSummaryPane, 9);
            setNumericVisibility(false);
        }
    }   
    
    /**
     * Toggles the keypad, using numpad0 as the indicator of the current state, and leaves search
     * mode if it is active so the bill summary can be seen.
     */
    @FXML
    private void toggleNumeric(){
        setNumericVisibility(!numpad0.isVisible());
        GridPane.setRowSpan(billSummaryPane, numpad0.isVisible() ? 6 : 9);
        if (gridPaneTableSearch.isVisible()) {
            gridPaneTableSearch.setVisible(false);
            borderPaneKeyboard.setVisible(false);
            tfFilter.setVisible(false);
            infoText.setVisible(true);
            billSummaryPane.setVisible(true);
            gridPane.requestFocus();
        }
    }

    private void setNumericVisibility(boolean isVisible) {
        numpad0.setVisible(isVisible);
        numpad1.setVisible(isVisible);
        numpad2.setVisible(isVisible);
        numpad3.setVisible(isVisible);
        numpad4.setVisible(isVisible);
        numpad5.setVisible(isVisible);
        numpad6.setVisible(isVisible);
        numpad7.setVisible(isVisible);
        numpad8.setVisible(isVisible);
        numpad9.setVisible(isVisible);
        numpadDel.setVisible(isVisible);
        numpadEnter.setVisible(isVisible);
        numpadDecimal.setVisible(isVisible);
        numpadMultiply.setVisible(isVisible);
   }
    
    /**
     * filluje quickbuttone
     * @param button
     * @param quickGroup 
     */
    private void fillArticalButton(QuickGroupButton button, QuickGroup quickGroup) {
        button.setVisible(true);
        button.setQuickGroup(quickGroup);
        button.setText(quickGroup.getName());
        if (quickGroup.getProduct() == null) {
            button.getStyleClass().add("quickButtonGroup");
        } else {
            //ukloni 
            button.getStyleClass().removeIf(style-> style.equals("quickButtonGroup"));
            
        }       
    }
    
    
    /**
     * prikazuje grupe
     * @param list 
     */
    private void prikaziGrupe( ObservableList<QuickGroup> list){
                
        for (int i = 0; i < list.size(); i++) {
            popuniDugmeGrupe(i, list.get(i));
        }

    }
    
    /**
     * sakriva dugmad pa prikazuje grupe artikala
     * @param list 
     */
    private void prikaziGrupeArtikala( ObservableList<QuickGroup> list){
        disableQuickButton();
        for (int i = 0; i < list.size(); i++) {
            popuniDugmeGrupe(i, list.get(i));
        }
    }
    
    @FXML
    private void actionBackToGroup(ActionEvent event){
        disableQuickButton();
        quickGrroupList.clear();
        // Reloads the groups and starts again at the first page. An empty group list makes get(0)
        // throw an exception here that is not caught.
        listaListi = ListUtils.partition(QuickGroup.getList(controller), 18);
        brojStrana = 0;
        quickGrroupList.addAll(listaListi.get(brojStrana)); 
        try {
             // The cast comes before the null check, so a source that is not a QuickGroupButton
             // falls to the ClassCastException handler and top-level groups are shown.
             if (((QuickGroupButton)event.getSource()).getQuickGroup().getParentId() != 0 && (QuickGroupButton)event.getSource() != null) {
                 prikaziGrupeArtikala(quickGrroupList);


            } else {
                prikaziGrupe(quickGrroupList);
            }
        } catch (ClassCastException e) {
           prikaziGrupe(quickGrroupList);
        }


    }
    
    @FXML
    public void addNewBill(){
        // Only the last bill in the list decides the flag and the row heights, because each pass
        // overwrites them; a new bill is added only if that last bill has items.
        boolean praznaLista = false;
        for (Bill bill : controller.getBillList()) {
            if (bill.getRoundList().get(0).getItemList().isEmpty() == false) {
                praznaLista = true;
                ((RowConstraints)gridPane.getRowConstraints().get(2)).setMinHeight(40);
                ((RowConstraints)gridPane.getRowConstraints().get(7)).setMinHeight(25);
            }else{
                praznaLista = false;
                ((RowConstraints)gridPane.getRowConstraints().get(2)).setMinHeight(25);
                ((RowConstraints)gridPane.getRowConstraints().get(7)).setMinHeight(40);
            }            
        }
        
        if (praznaLista) {
            

            infoText.setText("");
            summaryPane.setSelectedItemIndex(-1);
            // With at most one bill, the loop runs until billId is greater than 1. When buttons
            // are created for the first time, button 0 represents the existing bill and button 1 a
            // newly created bill, labelled 1 and 2.
            if (controller.getBillList().size() <= 1) {
                billId = 0;
                do {
                    if (billId==0 && controller.getBillList().size()==1) {
                        Button billButton = new Button();
                        billButton.setId(String.valueOf(billId++));
                        billButton.setText(String.valueOf(billId));
                        billButton.setPrefWidth(100);
                        billButton.setMaxHeight(hBoxNewBill.getPrefHeight());
                        billButton.getStyleClass().add("billButton");
                        billButton.getStyleClass().add("borderTopBottomLeftRight");

                        hBoxNewBill.getChildren().add(billButton);

                    } else {
                        Button billButton = new Button();
                        billButton.setId(String.valueOf(billId++));
                        billButton.setText(String.valueOf(billId));
                        billButton.setPrefWidth(100);
                        billButton.setMaxHeight(hBoxNewBill.getPrefHeight());
                        billButton.setFocusTraversable(true);
                        billButton.getStyleClass().add("billButton");
                        billButton.getStyleClass().add("borderTopBottomLeftRight");

                        hBoxNewBill.getChildren().add(billButton);
                        Bill bill = new Bill(controller.getUser());
                        Round round = new Round();
                        bill.getRoundList().add(round);
                        controller.getBillList().add(bill);
                    }
                } while (billId <= 1);

            } else if (controller.getBillList().size() <= 5) {
                // Each new button's id is the number of buttons already present, and its label is
                // id plus one. New bills are added only while there are at most 5, which gives at
                // most 6 bills.
                billId = hBoxNewBill.getChildren().size();
                Button billButton = new Button();
                billButton.setId(String.valueOf(billId++));
                billButton.setText(String.valueOf(billId));
                billButton.setPrefWidth(100);
                billButton.setMaxHeight(hBoxNewBill.getPrefHeight());
                billButton.getStyleClass().add("billButton");
                billButton.getStyleClass().add("borderTopBottomLeftRight");

                hBoxNewBill.getChildren().add(billButton);
                Bill bill = new Bill(controller.getUser());
                Round round = new Round();
                bill.getRoundList().add(round);
                controller.getBillList().add(bill);
            }     
            
            // Handlers are attached again to every button on each call, replacing the previous
            // ones, so that newly added buttons respond as well.
            for (Node button : hBoxNewBill.getChildren()) {
                if (button instanceof Button) {
                    ((Button) button).setOnAction(new EventHandler<ActionEvent>() {//dodajem event handler na dugme racuna
                        @Override
                        public void handle(ActionEvent event) {
                            // id dugmeta je indeks racuna koji postaje aktivan
                            itemId = Integer.parseInt(button.getId());

                            controller.setActiveBill(itemId);

                            summaryPane.setBill(controller.getBillList().get(controller.getActiveBill()), controller);
                            populateLableGuest();
                        }
                    });
                }
            }
        }
    }
    
    @FXML
    private void nextAction(ActionEvent event){
        // Moving to the next page is allowed only when the current page is full (18 groups). Going
        // past the last page throws IndexOutOfBoundsException, which is caught after the list has
        // been cleared and the page number increased, leaving the page empty.
        if (quickGrroupList.size()>= 18) {
            try {
                quickGrroupList.clear();
                brojStrana++;

                quickGrroupList.addAll(listaListi.get(brojStrana));
                disableQuickButton();

                try {
                     if (((QuickGroupButton)event.getSource()).getQuickGroup().getParentId() != 0 && (QuickGroupButton)event.getSource() != null) {
                         prikaziGrupeArtikala(quickGrroupList);
                        } else {
                            prikaziGrupe(quickGrroupList);
                        }
                    } catch (ClassCastException e) {
                        prikaziGrupe(quickGrroupList);
                    }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }
    
    @FXML
    private void backAction(ActionEvent event){
        // Moving back is allowed only when a previous page exists; the page number is decreased
        // before the new page is loaded.
        if (quickGrroupList.size()<= 18 && brojStrana > 0) {

            try {
                quickGrroupList.clear();
                brojStrana--;

                quickGrroupList.addAll(listaListi.get(brojStrana));
                disableQuickButton();
                
                try {
                     if (((QuickGroupButton)event.getSource()).getQuickGroup().getParentId() != 0 && (QuickGroupButton)event.getSource() != null) {
                         prikaziGrupeArtikala(quickGrroupList);
                        } else {
                            prikaziGrupe(quickGrroupList);
                        }
                    } catch (ClassCastException e) {
                        prikaziGrupe(quickGrroupList);
                    }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

}
