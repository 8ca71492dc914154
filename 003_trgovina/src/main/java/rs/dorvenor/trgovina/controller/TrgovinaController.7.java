package rs.dorvenor.trgovina.controller;
import java.sql.SQLException;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.util.Duration;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.PriceList;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.dal.product.QuickGroup;
import rs.dorvenor.master.gui.trgovina.BillSummaryPaneTrgovina;

public class TrgovinaController implements ControlledScreen {

    // pane sa pregledom racuna
    private BillSummaryPaneTrgovina summaryPane;

    // kontroler ekrana
    private ScreensController controller;

    private List<List<QuickGroup>>listaListi = FXCollections.observableArrayList();
 
    /**
     * Table of products for direct search
     */
    @FXML
    private TableView<Product> tableProducts;

    /**
     * Set when a product is chosen from the search table with the ENTER key
     */
    private boolean tableDoubleClick;
    
    private Bill lastBill;
    public Label labelBillInfo;
    private FadeTransition billInfoAnimation;
    private boolean doStock;

    private boolean tMasterLight;

    /**
     * List of products currently displayed in the list
     */
    private ObservableList<Product> currentTableList = FXCollections.observableArrayList();

    /**
     * A root pane, the most top pane
     */
    @FXML
    private BorderPane rootPane;
    
    /**
     * Pane holding the bill summary
     */
    @FXML
    private BorderPane billSummaryPane;
    
    /**
     * A message that is displayed when the work day is not closed for too long
     * <p>
     * Poruka koja se pojavljuje kada je radni datum predugo otvoren
     */
    @FXML
    private Label warningLabel;

    /**
     * A text field which holds the info message
     */
    @FXML
    private TextField infoText;

    /**
     * A TextField on the top left of the screen for entering the filter string
     */
    @FXML
    private TextField tfFilter;
    
    /**GridPane koji prima pritiske tastera
     * 
     */
    @FXML
    private GridPane gridPane;
    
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
    private Button btnPretraga;
    @FXML
    private Button numpadEnter;
    @FXML
    private Button btnPopust;

    @FXML
    private void adminButtonClick (){
        // This clear only runs when the list is already empty, so it has no effect.
        if(listaListi.isEmpty())listaListi.clear();
        // The reservation and the loaded-products flag are reset before switching screens, so the
        // products are loaded again when the sale screen is shown next time.
        controller.setReservationDocument(null);
        controller.setProductsAlreadyLoaded(false);
        btnDetaljnaPretraga.setVisible(false);
        summaryPane.unselectAll();
        summaryPane.locateSelected();        
        // The light variant of the back office is chosen when tMasterLight is set. Either way,
        // SCREEN_TRGOVINA is passed in as the screen to come back to.
        if(tMasterLight){
            controller.getScreen(ScreensController.SCREEN_BACKOFFICE_LIGHT, controller.getRoot(), ScreensController.SCREEN_TRGOVINA);
        }else controller.getScreen(ScreensController.SCREEN_BACKOFFICE, controller.getRoot(), ScreensController.SCREEN_TRGOVINA);
    }
    
    @FXML
    private void billSummaryPaneClicked () {
        summaryPane.locateSelected();
        // After the selection is synced, the active bill and the selected round and item indexes
        // are handed to the controller for later authorisation.
        controller.setAuthBill(controller.getActiveBill());
        controller.setAuthRound(summaryPane.getSelectedRoundIndex());
        controller.setAuthItem(summaryPane.getSelectedItemIndex());
    }
    
    @FXML
    private Button keyQ;
    @FXML
    private Button keyW;
    @FXML
    private Button keyE;
    @FXML
    private Button keyR;
    @FXML
    private Button keyT;
    @FXML
    private Button keyY;
    @FXML
    private Button keyU;
    @FXML
    private Button keyI;
    @FXML
    private Button keyO;
    @FXML
    private Button keyP;
    @FXML
    private Button keyA;
    @FXML
    private Button keyS;
    @FXML
    private Button keyD;
    @FXML
    private Button keyF;
    @FXML
    private Button keyG;
    @FXML
    private Button keyH;
    @FXML
    private Button keyJ;
    @FXML
    private Button keyK;
    @FXML
    private Button keyL;
    @FXML
    private Button keyZ;
    @FXML
    private Button keyX;
    @FXML
    private Button keyC;
    @FXML
    private Button keyV;
    @FXML
    private Button keyB;
    @FXML
    private Button keyN;
    @FXML
    private Button keyM;
    @FXML
    private Button keySpace;
    @FXML
    private Button keyEnter;
    @FXML
    private Button keyBackspace;
    
    @FXML
    private Button key0;
    @FXML
    private Button key1;
    @FXML
    private Button key2;
    @FXML
    private Button key3;
    @FXML
    private Button key4;
    @FXML
    private Button key5;
    @FXML
    private Button key6;
    @FXML
    private Button key7;
    @FXML
    private Button key8;
    @FXML
    private Button key9;
    
    @FXML    
    private Button btnToggleNumeric;
    @FXML
    private Button btnDetaljnaPretraga;
    
    /**
     * Each on-screen key appends its character to the filter and moves the caret to the end.
     * Letters are always added as capitals.
     */
    @FXML
    private void keyboardButtonClick (ActionEvent event) {
        if ((Button) event.getSource() == key0) {
            tfFilter.setText(tfFilter.getText()+"0");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == key1) {
            tfFilter.setText(tfFilter.getText()+"1");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == key2) {
            tfFilter.setText(tfFilter.getText()+"2");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == key3) {
            tfFilter.setText(tfFilter.getText()+"3");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == key4) {
            tfFilter.setText(tfFilter.getText()+"4");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == key5) {
            tfFilter.setText(tfFilter.getText()+"5");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == key6) {
            tfFilter.setText(tfFilter.getText()+"6");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == key7) {
            tfFilter.setText(tfFilter.getText()+"7");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == key8) {
            tfFilter.setText(tfFilter.getText()+"8");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == key9) {
            tfFilter.setText(tfFilter.getText()+"9");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        
        if ((Button) event.getSource() == keyQ) {
            tfFilter.setText(tfFilter.getText()+"Q");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == keyW) {
            tfFilter.setText(tfFilter.getText()+"W");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == keyE) {
            tfFilter.setText(tfFilter.getText()+"E");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == keyR) {
            tfFilter.setText(tfFilter.getText()+"R");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == keyT) {
            tfFilter.setText(tfFilter.getText()+"T");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == keyY) {
            tfFilter.setText(tfFilter.getText()+"Y");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == keyU) {
            tfFilter.setText(tfFilter.getText()+"U");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == keyI) {
            tfFilter.setText(tfFilter.getText()+"I");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == keyO) {
            tfFilter.setText(tfFilter.getText()+"O");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == keyP) {
            tfFilter.setText(tfFilter.getText()+"P");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == keyA) {
            tfFilter.setText(tfFilter.getText()+"A");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == keyS) {
            tfFilter.setText(tfFilter.getText()+"S");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == keyD) {
            tfFilter.setText(tfFilter.getText()+"D");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == keyF) {
            tfFilter.setText(tfFilter.getText()+"F");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == keyG) {
            tfFilter.setText(tfFilter.getText()+"G");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == keyH) {
            tfFilter.setText(tfFilter.getText()+"H");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == keyJ) {
            tfFilter.setText(tfFilter.getText()+"J");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == keyK) {
            tfFilter.setText(tfFilter.getText()+"K");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == keyL) {
            tfFilter.setText(tfFilter.getText()+"L");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == keyZ) {
            tfFilter.setText(tfFilter.getText()+"Z");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == keyX) {
            tfFilter.setText(tfFilter.getText()+"X");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == keyC) {
            tfFilter.setText(tfFilter.getText()+"C");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == keyV) {
            tfFilter.setText(tfFilter.getText()+"V");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == keyB) {
            tfFilter.setText(tfFilter.getText()+"B");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == keyN) {
            tfFilter.setText(tfFilter.getText()+"N");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if ((Button) event.getSource() == keyM) {
            tfFilter.setText(tfFilter.getText()+"M");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        
        if ((Button) event.getSource() == keyBackspace) {
            // Backspace on an empty filter does nothing, so substring is never called with -1.
            if (tfFilter.getText().length() > 0) {
                tfFilter.setText(tfFilter.getText().substring(0, tfFilter.getText().length()-1));
                tfFilter.positionCaret(tfFilter.getText().length());
            }
        }
        
        if ((Button) event.getSource() == keyEnter) {
            // When a product row is selected, Enter adds it through productItemClicked, clears the
            // filter and hides the search table. Otherwise Enter reloads the list using the typed
            // filter.
            if (tableProducts.getSelectionModel().getSelectedItem()!=null) {
                // This flag tells productItemClicked that the choice came from the search table.
                tableDoubleClick = true;
                productItemClicked();
                btnPretraga.setVisible(true);
                tfFilter.setText("");
                event.consume();
                toggleSearchTable();
                // The handler is removed before it is added, so it is never registered twice after
                // repeated selections.
                gridPane.removeEventHandler(KeyEvent.KEY_PRESSED, eventHandler);
                gridPane.addEventHandler(KeyEvent.KEY_PRESSED, eventHandler);
                gridPane.requestFocus();
            }else{
             //nista nije selektovano, pretraga artikala po unetom filteru
             currentTableList = Product.getNewTrgovinaList(controller, "10000000", "Sve", tfFilter.getText().trim(), doStock);
             fillTable();
             loadProductsNew(tfFilter.getText().trim());
            }
        }
        
        if ((Button) event.getSource() == keySpace) {
            tfFilter.setText(tfFilter.getText()+" ");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
    }
    
    /**
     * The on-screen buttons and panes are taken out of focus traversal so keyboard focus stays on
     * the filter and the grid.
     */
    private void setKeyboardBtnUnfocused(){        
        numpad0.setFocusTraversable(false);        
        numpad1.setFocusTraversable(false);   
        numpad2.setFocusTraversable(false);   
        numpad3.setFocusTraversable(false);   
        numpad4.setFocusTraversable(false);   
        numpad5.setFocusTraversable(false);   
        numpad6.setFocusTraversable(false);   
        numpad7.setFocusTraversable(false);   
        numpad8.setFocusTraversable(false);   
        numpad9.setFocusTraversable(false);   
        numpadDecimal.setFocusTraversable(false);   
        numpadDel.setFocusTraversable(false);   
        numpadMultiply.setFocusTraversable(false);
        billSummaryPane.setFocusTraversable(false);   
        btnPretraga.setFocusTraversable(false);
        numpadEnter.setFocusTraversable(false);
        btnPopust.setFocusTraversable(false);
        infoText.setFocusTraversable(false);      
        
        btnToggleNumeric.setFocusTraversable(false);   
        
    }

    /*
     * Upozorenje ukoliko je radni dan otvoren duze od 24h:
     */
    public void checkIfWorkDayTooLong() {
        try{
            WorkDay wd = WorkDay.getFromDb(controller.getPointOfSale(), controller.getSettings().getConnection());
            Date trenutnoVreme=new Date();
            double razlika = trenutnoVreme.getTime()-wd.getDateFrom().getTime();
            // The gap is computed in milliseconds as a double and divided down to days. The
            // warning shows only while the day has no date to and the gap is strictly more than 1
            // day, so exactly 24 hours does not trigger it.
            if ((wd.getDateTo() == null)&&((razlika / 1000 / 60 / 60 / 24)>1))  {
                warningLabel.setVisible(true);
                warningLabel.setOpacity(0.5);
                warningLabel.setText("Aktuelni dan je otvoren pre više od 24 sata!");
            } else {
                warningLabel.setText("");
                warningLabel.setVisible(false);
            }
        }catch(NullPointerException e){}

    }
    
    /*
     * Automatsko zatvaranje radnog dana ukoliko je otvoren duze od jednog dana:
     */
    public void closeWorkDayAutomaticly(){
        // Both reads below are in one try block that catches only NullPointerException. A missing
        // work day, no date from, or no connection ends the method silently, with no day closed
        // and none opened.
        try{
            WorkDay wd = WorkDay.getFromDb(controller.getPointOfSale(), controller.getSettings().getConnection());
            Date trenutnoVreme=new Date();
            // This counts whole elapsed days only. A day opened 30 hours ago gives 1, and one
            // opened 23 hours ago gives 0, so nothing is closed until a full 24 hours have passed.
            long raz= ChronoUnit.DAYS.between(wd.getDateFrom().toInstant(), trenutnoVreme.toInstant());
            
            if ((wd.getDateTo() == null)&&(raz>0))  {
                // This runs once per elapsed day, so three full days start three closing threads
                // and open three new days. The new-day call runs on this thread right after
                // start(), so it does not wait for the matching close to finish.
                for(int i=0;i<raz;i++){
                    // zatvaranje radnog dana u posebnoj niti, uz zakljucavanje tabele radnih dana
                    new Thread() {

                        @Override
                        public void run() {
                            WorkDay wd = null;
                            try {
                                // Threads started by this loop wait here while the work-day table
                                // is locked, checking every 10 seconds. An interrupt only prints a
                                // stack trace and the wait goes on.
                                while (WorkDay.isTableLocked(controller.getSettings().getConnection())) {
                                    try {
                                        Thread.sleep(10000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                wd = WorkDay.getFromDb(controller.getPointOfSale(), controller.getSettings().getConnection());
                                // The table is locked before the close, so other threads started
                                // here wait at the loop above. The finally block releases the lock
                                // only when wd was loaded, so a failure before this point never
                                // calls unlock.
                                wd.setLockTable(true, controller.getSettings().getConnection());//zakljucavanje tabele radnih dana
                                   wd.closeWorkDay(controller.getUser(), controller.getPointOfSale(), controller.getSettings().getConnection());
                                   // Auto-commit is switched off only after closeWorkDay, so the
                                   // close itself is not part of the rollback below. Only the
                                   // recap and the level documents are committed or rolled back
                                   // together.
                                   controller.getSettings().getConnection().setAutoCommit(false);
                                   wd.saveRecap(controller);
                                // The level documents are made only when isOpenInDep returns
                                // false. The price-list level is tried only when createNivelation
                                // reports nothing was done and more than one price list exists.
                                if (!wd.isOpenInDep(controller.getSettings().getConnection())) {
                                    boolean uradjena = wd.createNivelation(controller);//pravljenje nivelacionog dokumenta ukoliko je to potrebno
                                    wd.createNivelationSellingChangePrice(controller);
                                    if (!uradjena) {
                                        // The second argument of getList is uradjena, which is
                                        // always false at this point.
                                        if (PriceList.getList(controller.getObject(), uradjena, controller.getSettings().getConnection()).size() > 1) {//ukoliko postoji vise od jednog cenovnika

                                            wd.createNewNivelationBetweenPriceList(controller);
                                        }
                                    }
                                }

                                controller.getSettings().getConnection().commit();                               
                            } catch (SQLException e) {
                                try {
                                    // On an SQL error the open transaction is rolled back, and the
                                    // user sees an alert on the FX thread. The return still lets
                                    // the finally block run.
                                    controller.getSettings().getConnection().rollback();
                                } catch (SQLException e1) {
                                    e1.printStackTrace();
                                }                               
                                e.printStackTrace();
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        e.printStackTrace();
                                        controller.alert("Greška prilikom upisa u bazu!",
                                                "Došlo je do greške prilikom upisa u bazu. Radni dan nije propisno zatvoren.",
                                                rootPane.getScene().getWindow());
                                    }
                                });
                                return;
                            } finally {//ova sekcija se izvrsava uvek prilikom zavrsetka try-catch bloka
                                try {
                                    // The finally block restores auto-commit and clears the table
                                    // lock on both success and failure. It then logs the user out
                                    // on the FX thread, even when restoring fails.
                                    controller.getSettings().getConnection().setAutoCommit(true);
                                    if (wd != null) {
                                        wd.setLockTable(false, controller.getSettings().getConnection());
                                    }
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {  
                                            logout();
                                        }
                                    });
                                } catch (SQLException e) {                                   
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            logout();
                                        }
                                    });
                                    e.printStackTrace();
                                }
                            }
                        }
                    }.start();
                    //otvaranje novog dana   
                    WorkDay.openWorkDay(controller.getPointOfSale().getPointOfSaleID(), controller.getUser().getUserID(), controller.getSettings().getConnection());
                }
            } 
        }catch(NullPointerException e){}
    }
    
    /**
     * Method checkIfBillPrinted checks if the bill was printed last, and if so, it 
     * displays a message on the screen.
     * The message is informative: it shows the actual amount of change
     */
    public void checkIfBillPrinted(){
        // The label is made visible but fully transparent, so it takes its space without showing
        // text until the fade runs.
        labelBillInfo.setVisible(true);
        labelBillInfo.setOpacity(0);
        if(controller.isBillPrinted()){
            lastBill = Bill.getLastInsertedBill(controller.getPointOfSale().getPointOfSaleID(), controller.getSettings().getConnection());
            double kusur =0;    
            double razlika=0;
            try{
                // The change is paid minus the sum with discount. For example, paid 1000.00 and
                // sum 873.50 give 126.50.
                kusur = lastBill.getPaidLastBill()-lastBill.getSumWithDiscountLastBill();
                // This is the age of the last bill in whole seconds, with the fraction dropped.
                // The message is shown only when the bill is less than 8 seconds old.
                razlika = TimeUnit.SECONDS.convert(new Date().getTime()-lastBill.getDateCreatedLastBill().getTime(),TimeUnit.MILLISECONDS);
                if (razlika < 8) {
                    String k = Settings.getNumberFormat(2, true).format(kusur);
                    labelBillInfo.setText("Iznos: "
                            + Settings.getNumberFormat(2, true).format(lastBill.getSumWithDiscountLastBill()) + " Kusur: " + k);
                    billInfoAnimation = new FadeTransition(Duration.millis(1000), labelBillInfo);
                    billInfoAnimation.setFromValue(0);
                    billInfoAnimation.setToValue(1);
                    // Eight cycles of 1000 ms with auto-reverse fade in and out four times, which
                    // takes 8 seconds in all.
                    billInfoAnimation.setAutoReverse(true);
                    billInfoAnimation.setCycleCount(8);
                    billInfoAnimation.play();
                }
            } catch (NullPointerException e){}
        }
        // The printed flag is cleared on every call, so a message for a printed bill can only
        // appear on the first check after printing.
        controller.setBillPrinted(false);
    }
   
}
