/*
 * Main screen that lists price lists and opens dialogs to create, edit and delete them. initialize
 * sets up the column factories and a selection listener. setScreenParent must supply the screens
 * controller before init, which styles the screen, sizes the side box and loads the list. Each
 * action fills a HashMap with the controller, a price list type and a selected record, opens a
 * modal screen through showModalDialog, and then reloads the table from PriceList.getNewList. The
 * price list type ID decides the route: 1 is the regular list, 5 is a buyer offer price and 6 is
 * an offer price.
 */
package rs.dorvenor.backoffice.controller.pricelist;

import java.awt.Toolkit;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.BuyerOfferPrice;
import rs.dorvenor.master.dal.OfferPrice;
import rs.dorvenor.master.dal.PriceList;
import rs.dorvenor.master.dal.PriceListType;
import rs.dorvenor.master.dal.Settings;

public class PriceListController implements ControlledScreen {
    /**
     * Set by setScreenParent. Every action and the type column lookup use it.
     */
    private ScreensController controller;
    @FXML
    private BorderPane rootPane;
    @FXML
    private VBox vBox;
    @FXML
    private MenuButton menuButton;
    @FXML
    private MenuItem menuCenovnik, menuAkcija, menuRedovanCenovnik;
    @FXML
    private TableView<PriceList> tablePriceList;
    @FXML
    private TableColumn<PriceList,String> columnName;
    @FXML
    private TableColumn<PriceList, Date> columnDateFrom, columnDateTo;
    @FXML
    private TableColumn<PriceList,Boolean> columnActive;
    @FXML
    private TableColumn<PriceList,String> columnType;
    @FXML
    private Button btnChange,btnSrediCenovnik;

    /**
     * Called by the FXML loader. The type column factory reads controller only when cells are
     * filled, not here.
     */
    public void initialize() {
        columnName.setCellValueFactory(new PropertyValueFactory<PriceList, String>("Title"));
        columnDateFrom.setCellValueFactory(new PropertyValueFactory<PriceList, Date>("DateFrom"));
        // Dates are formatted with the shared Settings formatter. Empty or null cells get no text,
        // so reused cells do not keep an old date.
        columnDateFrom.setCellFactory(column -> {
            return new TableCell<PriceList, Date>() {
                @Override
                protected void updateItem(Date item, boolean empty) {
                    super.updateItem(item, empty);

                    if(item == null || empty) {
                        setText(null);
                    }
                    else {
                        setText(Settings.getDateTimeFromatter().format(item));
                    }
                }
            };
        });
        columnDateTo.setCellValueFactory(new PropertyValueFactory<PriceList, Date>("DateTo"));
        columnDateTo.setCellFactory(column -> {
            return new TableCell<PriceList, Date>() {
                @Override
                protected void updateItem(Date item, boolean empty) {
                    super.updateItem(item, empty);

                    if(item == null || empty) {
                        setText(null);
                    }
                    else {
                        setText(Settings.getDateTimeFromatter().format(item));
                    }
                }
            };
        });
        columnActive.setCellValueFactory(new PropertyValueFactory<PriceList,Boolean>("Active"));
        // Shows "Da" for true and "Ne" for false. Empty rows get no text.
        columnActive.setCellFactory(column -> new TableCell<PriceList,Boolean>(){
            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty) {
                    if (!item) {
                        setText("Ne");
                    } else {
                        setText("Da");
                    }
                } else {
                    setText(null);
                }
            }
        });

        // For each cell, the row's type ID is looked up as a PriceListType and its "Name" bean
        // property is wrapped as a string property. If that bean has no matching accessor,
        // NoSuchMethodException is caught and the cell value is null.
        columnType.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<PriceList, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<PriceList, String> param) {
                try{
                    return JavaBeanStringPropertyBuilder.create()
                            .bean(PriceListType.getById(controller, param.getValue().getPriceListTypeID()))
                            .name("Name")
                            .build();
                }catch (NoSuchMethodException e){
                    return null;
                }
            }
        });

        // Uses the label "Detalji redovnog" for type 1 rows and "Izmeni" for any other type. When
        // the selection is cleared, the last label stays.
        tablePriceList.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<PriceList>() {
            @Override
            public void changed(ObservableValue<? extends PriceList> observable, PriceList before, PriceList after) {
                if(tablePriceList.getSelectionModel().getSelectedItem() != null){
                    if(tablePriceList.getSelectionModel().getSelectedItem().getPriceListTypeID() == 1)
                        btnChange.setText("Detalji redovnog");
                    else
                        btnChange.setText("Izmeni");
                }
            }
        });
    }

    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    @Override
    public void init() {
        if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6){
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
        // setup size
        if (!controller.getSettings().isFullscreen()){
            // Outside fullscreen, the minimum width is 12 percent of the root's preferred width.
            // For example, 1000 gives 120.
            vBox.setMinWidth(rootPane.getPrefWidth() * 12d / 100d);
        }
        else{
            // In fullscreen, the AWT screen width is used instead. For example, 1920 gives 230.4.
            vBox.setMinWidth(Toolkit.getDefaultToolkit().getScreenSize().getWidth() * 12d /100d);
        }
        // The list is fetched again on every init, so the table reflects the current stored price
        // lists.
        tablePriceList.setItems(PriceList.getNewList(controller));
    }

    @Override
    public void setParameter(Object parameter) {

    }

    @Override
    public Object getParameter() {
        return null;
    }

    @FXML
    private void newAction(){
        // A null selectedOfferPrice together with the "Akcija" type tells the shared edit screen
        // to create a new offer.
        HashMap<String,Object> hm = new HashMap<>();
        hm.put("controller", controller);
        hm.put("selectedOfferPrice", null);
        hm.put("priceListType", PriceListType.getByName(controller,"Akcija"));
        controller.showModalDialog("Akcijski Cenovnik - Detalji", ScreensController.SCREEN_PRICE_LISTS_NEW, hm, rootPane.getScene().getWindow());

        // Reloads after the dialog call so that newly saved lists appear.
        tablePriceList.setItems(PriceList.getNewList(controller));
    }

    @FXML
    private void newCenovnik(){
        HashMap<String,Object> hm = new HashMap<>();
        hm.put("controller",controller);
        // A null selectedBOP with the type found by the name "Cenovnik" opens the shared screen
        // for a new list, with an empty title.
        hm.put("selectedBOP",null);
        hm.put("priceListType", PriceListType.getByName(controller,"Cenovnik"));

        controller.showModalDialog("", ScreensController.SCREEN_PRICE_LISTS_NEW,hm,rootPane.getScene().getWindow());
        tablePriceList.setItems(PriceList.getNewList(controller));
    }

    @FXML
    private void newRedovanCenovnik(){
        HashMap<String,Object> hm = new HashMap<>();
        hm.put("controller",controller);
        hm.put("selectedBOP",null);
        // Same as newCenovnik, but the type is looked up by the name "Redovan".
        hm.put("priceListType", PriceListType.getByName(controller,"Redovan"));

        controller.showModalDialog("",ScreensController.SCREEN_PRICE_LISTS_NEW,hm,rootPane.getScene().getWindow());
        tablePriceList.setItems(PriceList.getNewList(controller));
    }

    @FXML
    private void updatePricelist(){
        // Does nothing when no row is selected.
        if(tablePriceList.getSelectionModel().getSelectedItem() != null){
            HashMap<String,Object> hm = new HashMap<>();
            hm.put("controller",controller);
            hm.put("priceListType", PriceListType.getById(controller, tablePriceList.getSelectionModel().getSelectedItem().getPriceListTypeID()));

            if(tablePriceList.getSelectionModel().getSelectedItem().getPriceListTypeID() == 1){
                // For type 1, the dialog receives the regular price list valid now for this
                // object, which comes from the database rather than from the selected row.
                hm.put("selectedPriceList", PriceList.getRegular(LocalDateTime.now(),controller.getObject().getObjectID(),controller.getSettings().getConnection()));

                controller.showModalDialog("", ScreensController.SCREEN_PRICE_LISTS_REDOVAN,hm,rootPane.getScene().getWindow());
            }
            if(tablePriceList.getSelectionModel().getSelectedItem().getPriceListTypeID() == 5){
                // For type 5, the buyer offer price is loaded by the row's BuyerOfferPriceID.
                hm.put("selectedBOP",BuyerOfferPrice.getOfferPrice(tablePriceList.getSelectionModel().getSelectedItem().getBuyerOfferPriceID(),controller.getSettings().getConnection()));

                controller.showModalDialog("", ScreensController.SCREEN_PRICE_LISTS_NEW,hm,rootPane.getScene().getWindow());
            }
            if(tablePriceList.getSelectionModel().getSelectedItem().getPriceListTypeID() == 6){
                // For type 6, the offer price is loaded by the row's OfferPriceID and opened under
                // the offer title.
                hm.put("selectedOfferPrice",OfferPrice.getOfferPrice(tablePriceList.getSelectionModel().getSelectedItem().getOfferPriceID(), controller.getSettings().getConnection()));

                controller.showModalDialog("Akcijski Cenovnik - Detalji",ScreensController.SCREEN_PRICE_LISTS_NEW,hm,rootPane.getScene().getWindow());
            }
            // For any type other than 1, 5 or 6, no dialog opens, but the table is still reloaded.
            tablePriceList.setItems(PriceList.getNewList(controller));
        }
    }

    @FXML
    private void deletePricelist(){
        // Does nothing when no row is selected. There is no confirmation prompt before a delete.
        if(tablePriceList.getSelectionModel().getSelectedItem() == null){
            return;
        }
        // Only types 5 and 6 are deleted. Rows of other types are left as they are.
        if(tablePriceList.getSelectionModel().getSelectedItem().getPriceListTypeID() == 5){
            BuyerOfferPrice buyerOfferPrice = BuyerOfferPrice.getOfferPrice(tablePriceList.getSelectionModel().getSelectedItem().getBuyerOfferPriceID(), controller.getSettings().getConnection());
            buyerOfferPrice.delete(controller.getSettings().getConnection());
        }
        if(tablePriceList.getSelectionModel().getSelectedItem().getPriceListTypeID() == 6){
            OfferPrice offerPrice = OfferPrice.getOfferPrice(tablePriceList.getSelectionModel().getSelectedItem().getOfferPriceID(),controller.getSettings().getConnection());
            // If this delete fails with SQLException, only the stack trace is printed, and the
            // table reload below still runs.
            try {
                offerPrice.delete(controller.getSettings().getConnection());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        tablePriceList.setItems(PriceList.getNewList(controller));
    }

    @FXML
    public void srediPricelist(ActionEvent actionEvent) {
        // Calls PriceList.srediPricelist on the shared connection. The table is not reloaded
        // afterwards.
        PriceList.srediPricelist(controller.getSettings().getConnection());
    }
}
