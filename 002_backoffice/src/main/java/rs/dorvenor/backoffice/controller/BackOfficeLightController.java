/*
 * Runs the back-office main screen. It shows a start view, a clock ticking every second and the
 * user name, and it builds a collapsible side menu of command buttons from the PosMenu entries the
 * logged-in user may use. Pressing a button hands its code to menuAction. Most codes load a screen
 * through the ScreensController into the centre of workPane, with an optional parameter map; other
 * codes print fiscal or ESC/POS reports, and two close the work day on a background thread and
 * then log out. setScreenParent must run before init, because init and every later method go
 * through the stored controller. The fields hm, postoji, file, line and vracaDIfromZD are shared
 * by menu actions, background tasks and their JavaFX-thread handlers, so one action can see what
 * an earlier one left in them.
 */
package rs.dorvenor.backoffice.controller;

import com.jfoenix.controls.JFXDrawer;
import com.jfoenix.controls.JFXHamburger;
import com.jfoenix.transitions.hamburger.HamburgerBackArrowBasicTransition;

import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Logger;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import rs.dorvenor.enums.FiscalPrinterDriver;
import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.PosPrint.ESCPosPrint;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.DailyTurnover;
import rs.dorvenor.master.dal.Log;
import rs.dorvenor.master.dal.PointOfSale;
import rs.dorvenor.master.dal.PosMenu;
import rs.dorvenor.master.dal.PriceList;
import rs.dorvenor.master.dal.User;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.WorkDayClosing;
import rs.dorvenor.master.dal.person.PersonCategoryEnum;
import rs.dorvenor.master.fical.FiscalPrintFLink;
import rs.dorvenor.master.fical.FiscalPrinter;
import rs.dorvenor.master.fical.Izvestaji;
import rs.dorvenor.master.fical.XmlBill;
import rs.dorvenor.master.gui.menu.MenuButton;

/**
 * Implements ControlledScreen so the ScreensController can hand itself over through
 * setScreenParent and then call init. The parameter methods carry no data for this screen.
 */
public class BackOfficeLightController implements ControlledScreen {

    /**
     * Writes to the JDK's global logger. Only the day-closing steps in menuAction use it, for the
     * override approval and the start of a close.
     */
    private static final Logger LOGGER = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
    /**
     * Set by setScreenParent and read by every other method. If it is still null, init fails on
     * its first line.
     */
    private ScreensController controller;
    /**
     * Drives clockLabel once per second. init starts it, and nothing in this class stops it.
     */
    private Timeline timerSat;
    /**
     * Formats the time as hours, minutes and seconds in 24-hour form, for example 14:05:09. It is
     * used only from init and from the timeline handler, and both run on the JavaFX thread.
     */
    private final SimpleDateFormat formatClock = new SimpleDateFormat("HH:mm:ss");

    /**
     * Holds the start view that init puts in the centre. menuAction declares a local variable with
     * the same name, so the screens it loads never end up in this field.
     */
    private Parent work;

    /**
     * A polling task sets this to true once the daily report file appears or its wait runs out,
     * and the success handlers set it back to false. While it stays true, a new polling loop ends
     * before its first check and returns true at once.
     */
    boolean postoji = false;
    /**
     * Path of the daily report text file. Each poll rebuilds it by joining the fiscal folder, the
     * fromfp subfolder (with a backslash separator) and FiscalPrinter.getPutanjaDnevnogIzvestaja()
     * plus .txt. The success handlers read it after the task ends.
     */
    File file = null;
    /**
     * Holds the line the success handlers are currently reading from the daily report file.
     */
    String line;
    /**
     * Parameter map shared by the menu actions. Most cases assign a fresh map before they load a
     * screen. SIGO, AKCZ and SILO instead pass or extend whatever the previous action left, the
     * FIDI handler adds its entries to the existing map, and the day close replaces the map with
     * the one returned by WorkDay.allowClose.
     */
    HashMap<String, Object> hm = new HashMap();
    /**
     * Result of the last daily report print made during a day close. The JavaFX-thread step that
     * runs after the close reads it to decide whether to wait for the report file.
     */
    boolean vracaDIfromZD = false;
    @FXML
    private ImageView imgLogo;
    @FXML
    private Label userLabel;
    @FXML
    private Label clockLabel;
    @FXML
    private JFXHamburger jfxBurger;
    @FXML
    private BorderPane rootPane;
    @FXML
    private BorderPane workPane;
    @FXML
    private GridPane topGridPane;
    @FXML
    private Button logoutButton;
    @FXML
    private Label lokacijaLabel;

    /**
     * Hamburger built in code rather than taken from the FXML. It is placed in column 0, row 1 of
     * topGridPane, and its mouse filter opens and closes the menu drawer.
     */
    private JFXHamburger menuHamburger;
    /**
     * Animates the hamburger between its two shapes. The sign of its rate sets the direction of
     * the next play.
     */
    HamburgerBackArrowBasicTransition hsArrowBasicTransition;

    /**
     * Holds one TitledPane for each top-level menu entry. loadMenu empties it and fills it again.
     */
    private Accordion menuAccordion;
    /**
     * Side drawer whose side pane is menuAccordion. It is placed inside vBoxMenu.
     */
    private JFXDrawer menuDrawer;
    /**
     * Left region of workPane that holds the drawer. Its preferred width is set to 0 while the
     * menu is closed.
     */
    private VBox vBoxMenu;


    /**
     * Stores the screen controller for later use. This must be called before init.
     */
    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;

    }

    /**
     * Builds the screen once the controller is set: the start view, the styling for the store
     * program kinds, the clock, the user label and the hamburger-driven menu. It reads the user,
     * the settings and the database connection through the controller, so all of them must be
     * available when it runs.
     */
    @Override
    public void init() {

        // The start view needs no parameters, so the map argument is null.
        work = controller.loadFxml(ScreensController.DIALOG_BACKOFFICE_START_IMAGE, null);
        workPane.setCenter(work);

        // Program kinds 4, 0 and 6 replace rootPane's stylesheets with the two store sheets and
        // show the store logo. Clearing first removes the sheets already on rootPane, so only
        // these two apply from this node. Other program kinds keep what the FXML set.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/applicationTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovinaGlavna.css");
            imgLogo.setImage(new Image("/rs/dorvenor/master/img/T_Master_Logotipi.png"));
        }
        //Kreiranje tajmera za časovnik
        timerSat = new Timeline(new KeyFrame(
                Duration.seconds(1), new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        // Timeline key frames fire on the JavaFX thread, so the label can be
                        // updated directly here.
                        clockLabel.setText(formatClock.format(new Date()));
                    }
                }, new KeyValue[0]));
        // A single one-second key frame repeated without end gives one tick per second. The first
        // tick comes one second after play, which is why init also sets the clock text itself
        // further down.
        timerSat.setCycleCount(Animation.INDEFINITE);
        timerSat.play();

        //Povlačenje podataka iz Settings
        userLabel.setText(controller.getUser().getUserName());
        // Default style: white text on a dark background.
        userLabel.setStyle("-fx-background-color: #21252e;-fx-text-fill:white;");

        //Training mode für Backoffice
        if (controller.getSettings().isTrainingMode()) {
            // Training mode replaces both the text and the style set above. For example, user
            // admin is shown as "admin- OBUKA" in bold black text on an amber background.
            userLabel.setText(controller.getUser().getUserName() + "- OBUKA");
            userLabel.setStyle("-fx-background-color: #FFBF00;-fx-text-fill:black;-fx-font-weight: bold; -fx-margin: 10 10 10 10;");
        }

        // Fills the clock at once, so it is not empty during the first second.
        clockLabel.setText(formatClock.format(new Date()));

  // Burger samt transition
        vBoxMenu = new VBox();
        // The box starts at width 0. loadMenu then adds the drawer into it.
        vBoxMenu.setPrefWidth(0);
        workPane.setLeft(vBoxMenu);

        // fülle den Hamburger
        menuHamburger = new JFXHamburger();
        hsArrowBasicTransition = new HamburgerBackArrowBasicTransition(menuHamburger);
        // The rate starts at -1. The first press flips the sign before playing, so it plays
        // forward at rate 1; the second press flips back to -1 and plays in reverse, and the
        // presses keep alternating.
        hsArrowBasicTransition.setRate(-1);
        topGridPane.add(menuHamburger, 0, 1);

        //Drawer für den Akkordien
        menuDrawer = new JFXDrawer();

        //Struktur des Menüs
        menuAccordion = new Accordion();

        // Keeps the accordion at least 224 by 100 pixels.
        menuAccordion.setMinSize(224, 100);
        // The drawer starts open, so the first press of the hamburger takes the closing branch of
        // the filter below.
        menuDrawer.open();
        menuDrawer.setSidePane(menuAccordion);

        // Fills the accordion for the first time. This call also puts the drawer into vBoxMenu.
        loadMenu();

        // An event filter receives the press before any handler on the hamburger. Each press
        // toggles the menu. An open drawer is closed, and both its side pane and the accordion are
        // emptied. A closed drawer is reopened and the menu is rebuilt from the database, so
        // changes to the user's menu appear on the next open.
        menuHamburger.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {

            hsArrowBasicTransition.setRate(hsArrowBasicTransition.getRate() * -1);
            hsArrowBasicTransition.play();
            if (menuDrawer.isOpened()) {
                menuDrawer.close();
                menuDrawer.getSidePane().clear();
                vBoxMenu.setPrefWidth(0);
                menuAccordion.getPanes().clear();

            } else {
                // loadMenu adds menuDrawer to vBoxMenu again. JavaFX rejects the same node added
                // twice to one parent, so the old entry is removed first.
                vBoxMenu.getChildren().clear();
                menuDrawer.open();
                vBoxMenu.setPrefHeight(100);
                // Attaches the accordion again, because the closing branch cleared the side pane.
                menuDrawer.setSidePane(menuAccordion);
                loadMenu();
            }
        });

    }

    /**
     * Ignores any parameter. This screen gets what it needs through the controller.
     */
    @Override
    public void setParameter(Object parameter) {
    }


    /**
     * This screen has no parameter to hand back.
     */
    @Override
    public Object getParameter() {
        return null;
    }

    //Menubutton Akkordien laden
    private void loadMenu() {
        // Rebuilds the accordion with one TitledPane per top-level menu entry of the current user,
        // then puts the drawer into vBoxMenu. Clearing first stops repeated calls from the
        // hamburger toggle from stacking duplicate panes.
        menuAccordion.getPanes().clear();

        // Fetches the top-level entries the current user may see, using the settings' database
        // connection.
        ArrayList<PosMenu> menuList = PosMenu.getLightList(controller.getUser().getUserID(), controller.getSettings().getConnection());
        // An empty list means the user has nothing assigned. The alert is shown and a logout is
        // queued, and the loop below then adds no panes, although the drawer is still placed.
        if (menuList != null && menuList.size() < 1) {
            // During init the screen has no scene yet, so the alert gets a null owner window.
            controller.alert("Obavestenje", "Izabranom korisniku nije podešeno šta sve može da koristi u administraciji. Ukoliko imate nejasnoća obratite se tehničkoj podršci", rootPane.getScene() != null ? rootPane.getScene().getWindow() : null);
            // From init the screen is put into the root only after init returns, so the logout
            // is queued to run after that.
            Platform.runLater(this::logout);
        }
        // Runs once per top-level entry, in the order of the fetched list.
        for (int i = 0; i < menuList.size(); i++) {
            TitledPane tp = new TitledPane();
            tp.setText(menuList.get(i).getTitle());
            // Each pane is at least 20% of the scene width, for example 0.2 × 1920 = 384 pixels.
            // Before the screen is attached, as on the call from init, the AWT screen width is
            // used instead.
            if (rootPane.getScene() != null) {
                tp.setMinWidth((rootPane.getScene().getWidth() * 20.0) / 100);
            } else {
                tp.setMinWidth((Toolkit.getDefaultToolkit().getScreenSize().getWidth() * 20.0) / 100);
            }
            // Each pane gets its buttons before it is added, so it is complete when it appears.
            loadMenuItems(menuList.get(i).getPosMenuID(), tp);
            menuAccordion.getPanes().add(tp);
        }
        // Puts the drawer into the left box. The hamburger's opening branch clears the box before
        // calling here, so the drawer is never added twice.
        vBoxMenu.getChildren().add(menuDrawer);
        menuDrawer.setSidePane(menuAccordion);
    }

    //Defination der einzelnen Knöpfe im Akkordien
    private void loadMenuItems(int PosMenuID, TitledPane titledPane) {
        // Fills one TitledPane with buttons for the child entries of PosMenuID that the user may
        // see. Only entries flagged as commands get a button and the rest are skipped, so a pane
        // can end up empty. The buttons sit in a VBox with style class menuVbox, inside a
        // ScrollPane that stretches the VBox to its full width and height.
        ScrollPane sb = new ScrollPane();
        VBox vBox = new VBox();
        vBox.getStyleClass().add("menuVbox");
        // Child entries are fetched separately for each pane, so building the menu runs one query
        // for the top level and one per pane.
        for (PosMenu pm : PosMenu.getListLight(PosMenuID, controller.getUser().getUserID(), controller.getSettings().getConnection())) {
            if (pm.isIsCommand()) {
                MenuButton mb = new MenuButton(pm.getTitle(), pm.getCode());
                mb.setWrapText(true);
                // The handler takes the code from the clicked MenuButton, not from pm, so it
                // always uses the code of the button that fired.
                mb.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        menuAction(((MenuButton) event.getSource()).getMenuCode(), event.getSource());
                    }
                });
                vBox.getChildren().add(mb);
            }
        }
        // Fitting both ways makes the VBox fill the scroll pane, which then scrolls only when the
        // buttons take more room than it has.
        sb.setFitToHeight(true);
        sb.setFitToWidth(true);
        sb.setContent(vBox);
        titledPane.setContent(sb);
    }
//definovanje svake posibilnosti u menijima

    protected void menuAction(String code, Object source) {

        // Handles one menu code. Most codes load a screen with controller.loadFxml, passing a
        // parameter map or null, and show it in the centre of workPane in place of the current
        // one. Other codes print reports, close the work day or leave the back office. A code not
        // listed does nothing because the switch has no default, and a null code throws
        // NullPointerException, as every switch on a String does.
        Parent work = null;
        // Prints each code to standard output.
        System.out.println(code);

        switch (code) {
            // Each plain screen case follows the same two steps: load the FXML for the constant,
            // then show it in the centre.
            case ("BLKUIK"):
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_BLAGAJNA_KNJIGA_ULAZA_IZLAZA_KOMITENATA, null);
                workPane.setCenter(work);
                break;
            case ("BLGKI"):
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_BLAGAJNA_KNJIGA_IZLAZA, null);
                workPane.setCenter(work);
                break;
            case ("BLGKU"):
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_BLAGAJNA_KNJIGA_ULAZA, null);
                workPane.setCenter(work);
                break;
            case ("IN"):

                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOC_EVIDENCIJA_ZA_NI, null);
                workPane.setCenter(work);

                break;
            case ("FINI"):
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_FISCAL_CORRECTION, null);
                workPane.setCenter(work);

                break;
            case ("FIIZ"):

                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_FISKALNI_IZVESTAJI, null);
                workPane.setCenter(work);
                break;
            // Prints a cross-section of current sales through the fiscal driver set in the
            // settings. FLink prints an X report, Lpfr prints current sales in crossSection mode
            // over ESC/POS, and any other driver prints nothing.
            case ("FIPS"):
                FiscalPrinterDriver fpd = controller.getSettings().getFpDriver();
                switch (fpd) {
                    case FLink:
                        FiscalPrintFLink fLink = new FiscalPrintFLink(controller);
                        fLink.printXReport();
                        break;
                    case Lpfr:
                        ESCPosPrint posPrint = new ESCPosPrint(controller);
                        posPrint.printCurrentSales("crossSection");
                        break;
                    default:
                        break;
                }
                break;
            // Prints current sales with articles over ESC/POS, whatever fiscal driver is set.
            case ("FIPA"):
                ESCPosPrint posPrint = new ESCPosPrint(controller);
                posPrint.printCurrentSalesWithArticles();
                break;
            // Prints the daily report after the user confirms. If the print reports success and
            // the setting dnevni.izvestaj.aktivan is true, it then waits in the background for the
            // report file and opens the daily report dialog with the number and value read from
            // that file.
            case ("FIDI"):

                // Any answer other than yes leaves vracaDI false, so nothing else happens.
                int jesNoDI = controller.yesNoDialog("Dnevni izvestaj!", "Da li ste sigurni da želite da istampate dnevni izvestaj", rootPane.getScene().getWindow());
                boolean vracaDI = false;
                if (jesNoDI == ScreensController.MODAL_RESULT_YES) {
                    // This case and the daily-report loop of the day close both pass report type
                    // "3".
                    vracaDI = FiscalPrinter.printReport(controller, "3");
                }

                // Boolean.parseBoolean returns true only for the text true in any letter case, so
                // a missing setting counts as off.
                if (vracaDI && Boolean.parseBoolean(controller.getSettings().getActualByName("dnevni.izvestaj.aktivan"))) {
                    // Info stage shown while the task waits. Both the success handler and the
                    // failure handler hide it.
                    Stage taskUpdateStage = controller.getSettings().getInfoStage("Molimo Vas sacekajte da izadje prozor, kako biste upisali broj dnevnog izvestaja", rootPane.getScene().getWindow());
                    Task<Boolean> loadingTask;
                    // Polls every 200 ms. The loop ends when the file exists or when the counted
                    // wait passes 20000 ms, which happens on the 101st poll at 20200 ms, about 20
                    // seconds. In both cases postoji becomes true, so the return value alone
                    // cannot tell a found file from a timeout.
                    loadingTask = new Task<Boolean>() {
                        @Override
                        protected Boolean call() throws Exception {

                            try {
                                int vremeCekanja = 0;
                                while (postoji == false) {
                                    Thread.sleep(200);
                                    vremeCekanja = vremeCekanja + 200;
                                    // The path is rebuilt on every poll, calling
                                    // FiscalPrinter.getPutanjaDnevnogIzvestaja() again each time.
                                    file = new File(controller.getSettings().getFiscalFolder() + "fromfp\\" + FiscalPrinter.getPutanjaDnevnogIzvestaja() + ".txt");
                                    if (file.exists() || vremeCekanja > 20000) {
                                        postoji = true;
                                        break;
                                    }

                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // If the thread is interrupted, the wait ends early and the task
                            // returns whatever postoji holds.
                            return postoji;
                        }
                    };

                    // Runs on the JavaFX thread after call returns normally, so it may work with
                    // the UI.
                    loadingTask.setOnSucceeded(event -> {
                        taskUpdateStage.hide();
                        // These defaults apply when the file is missing or unreadable: number 0
                        // and a null value. After a timeout the dialog opens with exactly these
                        // values.
                        Double vrednostDI = null;
                        int brojDI = 0;

                        // After a timeout postoji is true but the file does not exist, so this
                        // guard skips the reading.
                        if (file.exists() && postoji) {
                            try {
                                InputStream fis = new FileInputStream(file);

                                // Reads the file as UTF-8 text, one line at a time.
                                InputStreamReader isr = new InputStreamReader(fis, Charset.forName("UTF-8"));
                                BufferedReader br = new BufferedReader(isr);
                                // Each line is split on ';'. Field 0 is parsed as an int and field
                                // 1 as a double, and only the last line's values are kept. A line
                                // with fewer than two fields, or a non-numeric field, ends the
                                // reading; the dialog still opens.
                                while ((line = br.readLine()) != null) {
                                    // For example, the line "123; 4567.89" gives number 123 and
                                    // value 4567.89 once both fields are trimmed.
                                    String[] red = line.split(";");
                                    brojDI = Integer.parseInt(red[0].trim());
                                    vrednostDI = Double.parseDouble(red[1].trim());

                                    // Resetting postoji after a line is read lets the next daily
                                    // report run wait for its own file. It is also reset once the
                                    // file is handled, so an empty file or a timed-out wait does
                                    // not make the next wait loop return at once.
                                    postoji = false;
                                }
                                br.close();
                            } catch (IOException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
                                //Print out the exceptions with reading file
                                e.printStackTrace();
                            }
                        }
                        postoji = false;
                        // The entries go into the shared map, so keys left by an earlier action
                        // stay in it and reach the dialog as well.
                        hm.put("controller", controller);
                        hm.put("brojDI", brojDI);
                        hm.put("vrednostDI", vrednostDI);
                        // Opens the dialog modally over this window, with the number under brojDI
                        // and the value under vrednostDI.
                        controller.showModalDialog("Dnevni izvestaj", ScreensController.SCREEN_BACKOFFICE_DNEVNI_IZVESTAJ, hm, rootPane.getScene().getWindow());
                    });

                    // A task that throws ends up here instead of in the success handler. The info
                    // stage is hidden and a short notice is shown.
                    loadingTask.setOnFailed(event -> {
                        taskUpdateStage.hide();
                        controller.alert("Obaveštenje", "Neuspešno učitavanje", rootPane.getScene().getWindow());
                    });

                    // Prints the stack trace of any exception the task ends with.
                    loadingTask.exceptionProperty().addListener((obs, old, newValue) -> {
                        if (newValue != null) {
                            newValue.printStackTrace();//Print the stack trace
                        }
                    });

                    // Runs the task on a new thread, so the UI keeps responding during the wait of
                    // up to 20 seconds.
                    new Thread(loadingTask).start();
                }
                break;
            // Operator turnover report. IZPPO passes the logged-in user's id, and IZPSO passes 0
            // in the same position.
            case ("IZPPO"):
                Izvestaji.PrometPoOperaterima(controller.getSettings().getFiscalFolder(), controller.getUser().getUserID(), controller.getPointOfSale().getPointOfSaleID(), controller.getSettings().getConnection());
                break;
            case ("IZPSO"):
                Izvestaji.PrometPoOperaterima(controller.getSettings().getFiscalFolder(), new Long(0), controller.getPointOfSale().getPointOfSaleID(), controller.getSettings().getConnection());
                break;
            // Sold-articles report. IZPAO passes the user's id and IZPA passes 0; both pass the
            // whole PointOfSale object.
            case ("IZPAO"):
                Izvestaji.ProdatiArtikli(controller.getSettings().getFiscalFolder(), controller.getUser().getUserID(), controller.getPointOfSale(), controller.getSettings().getConnection());
                break;
            case ("IZPA"):
                Izvestaji.ProdatiArtikli(controller.getSettings().getFiscalFolder(), new Long(0), controller.getPointOfSale(), controller.getSettings().getConnection());
                break;
            case ("RUC"):
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_REPORTS_RAZLIKA_U_CENI, null);
                workPane.setCenter(work);
                break;
            case ("FIPO"):
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_FINANSIJSKI_POPUST, null);
                workPane.setCenter(work);
                break;
            case ("LOYGR"):
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_LOYALTY_GROUP, null);
                workPane.setCenter(work);
                break;
            case ("IZPP"):
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_REPORTS_PREGLED_PRODAJE, null);
                workPane.setCenter(work);
                break;
            case ("PROART"):
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_IZVESTAJI_PRODAJE_PRODATI_ARTIKLI, null);
                workPane.setCenter(work);
                break;
            case ("EXCTAX"):


                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_IZVESTAJI_EXCISE_TAX, null);
                workPane.setCenter(work);
                break;
            case ("IZLPR"):
                work = controller.loadFxml(ScreensController.DIALOG_BACKOFFICE_REPORTS_LIST_OF_SALE, null);
                workPane.setCenter(work);
                break;
            case ("IZVPRPODANIMA"):

                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_IZVESTAJI_PRODAJE_PO_DANIMA, null);
                workPane.setCenter(work);
                break;
            case ("IZPPU"):
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_REPORTS_PREGLED_PRODAJE_USLUGA, null);
                workPane.setCenter(work);
                break;
            case ("IZDPU"):
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_REPORTS_DPU_LIST, null);
                workPane.setCenter(work);
                break;
            case ("IZSZ"):
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_REPORTS_STOCK_REPORT, null);
                workPane.setCenter(work);
                break;
            case ("IZSZB"):
                work = controller.loadFxml(ScreensController.DIALOG_BACKOFFICE_REPORTS_STOCK_REPORT_BASE, null);
                workPane.setCenter(work);
                break;
            case ("IZTR"):
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_REPORTS_TRAKA_RADA, null);
                workPane.setCenter(work);
                break;
            case ("IZPKR"):
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_REPORTS_PREGLED_KOREKCIJA, null);
                workPane.setCenter(work);
                break;
            // From here on, many cases pass a fresh map holding the controller under the key
            // controller, for the loaded screen to read.
            case ("IZKEP"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_REPORTS_KEP, hm);
                workPane.setCenter(work);
                break;
            case ("KEPK"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_REPORTS_KEPK, hm);
                workPane.setCenter(work);
                break;
            case ("IZPC"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_REPORTS_PAY_CARD, hm);
                workPane.setCenter(work);
                break;
            case ("IZSPK"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_REPORTS_SPECIFIKACIJA_KALKULACIJA, hm);
                workPane.setCenter(work);
                break;
            // The loyalty bill screen and the loyalty report screen also get personCategory
            // LOYALITY.
            case ("IZSK"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                hm.put("personCategory", PersonCategoryEnum.LOYALITY);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_REPORTS_LOYALITY_BILL, hm);
                workPane.setCenter(work);
                break;
            case ("IZSKR"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                hm.put("personCategory", PersonCategoryEnum.LOYALITY);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_REPORTS_LOYALITY, hm);
                workPane.setCenter(work);
                break;
            case ("DONIVE"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_REPORTS_NIVELACIJA, hm);
                workPane.setCenter(work);
                break;
            case ("DOSTIK"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOC_PRINT_STICKERS, hm);
                workPane.setCenter(work);
                break;
            case ("SOSU"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_SO_SETUP, hm);
                workPane.setCenter(work);
                break;
            case ("SOSB"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_SO_SYNCHRONIZATION, hm);
                workPane.setCenter(work);
                break;
            case ("SOPR"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_SO_PRESENT, hm);
                workPane.setCenter(work);
                break;
            //Brisanje artikala direktno iz grupe
            case ("BRART"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_QUICK_GROUP_PRODUCTS, hm);
                workPane.setCenter(work);
                break;

            //Radni popis iz dokumenata
            case ("DORPOP"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOC_RADNI_POPIS, hm);
                workPane.setCenter(work);
                break;
            //Popis iz dokumenata
            case ("DOPOP"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOC_POPIS, hm);
                workPane.setCenter(work);
                break;
            case ("OTPIS"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOC_OTPIS, hm);
                workPane.setCenter(work);
                break;
            //Povrat robe na dokumentima
            case ("DOPO"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOC_POVRAT, hm);
                workPane.setCenter(work);
                break;
            //Dobavljači
            case ("SIDO"):
                // SIDO and SIKU load the same persons screen and differ only in their
                // personCategory entry.
                hm = new HashMap<>();
                hm.put("controller", controller);
                hm.put("personCategory", PersonCategoryEnum.SUPPLIER);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_PERSONS, hm);
                workPane.setCenter(work);
                break;
            //Kupci
            case ("SIKU"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                hm.put("personCategory", PersonCategoryEnum.BUYER);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_PERSONS, hm);
                workPane.setCenter(work);
                break;
            //Fizicka lica
            case ("SIKUF"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                hm.put("personCategory", PersonCategoryEnum.FIZICKO_LICE);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_FIZICKO_LICE, hm);
                workPane.setCenter(work);
                break;
            //PrintAllPriceList
            case ("STACE"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_PRICE_LIST_PRINT, hm);
                workPane.setCenter(work);
                break;
            //Odloženo
            case ("ADMKU"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_ADMIN_DEFERRED, hm);
                workPane.setCenter(work);
                break;

            case ("ADMBP"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_ADMIN_DATA_DELETE, hm);
                workPane.setCenter(work);
                break;

            // Administracija
            case ("SOPK"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_ADMIN_PAYCARD, hm);
                workPane.setCenter(work);
                break;
            // Podizanje iz odloženih
            case ("ODPLU"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DEFERRED_RECIVE, hm);
                workPane.setCenter(work);
                break;
            // Administracija
            case ("SIGO"):
                // SIGO and AKCZ pass hm without resetting it, so their screens get whatever
                // entries the last action put there.
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_CASH_BUYER, hm);
                workPane.setCenter(work);
                break;
            // Akcize
            case ("AKCZ"):
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_EXCISE, hm);
                workPane.setCenter(work);
                break;
            // Nalog za ispravku LPFR
            case ("DONA"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOC_NALOG_ZA_ISPRAVKU_LPFR, hm);
                workPane.setCenter(work);
                break;
            //Kontakt osobe
            case ("ADKO"):
                // Loads the persons screen with no map, unlike SIDO and SIKU.
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_PERSONS, null);
                workPane.setCenter(work);
                break;
            case ("PRINT"):
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_PRINTER, null);
                workPane.setCenter(work);
                break;
            //Group of product
            case ("GROUP"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_SIFRARNICI_PRODUCT_GROUP, hm);
                workPane.setCenter(work);
                break;
            case ("GROFR"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_GROUP, hm);
                workPane.setCenter(work);
                break;
            //Korisnici sistema
            case ("KORSI"):
                // Uses its own map hm1 and leaves the shared hm untouched. The scope of hm1 runs
                // to the end of the switch block, so the PRENO and SOEX cases below reuse the name
                // and assign it before use, as Java requires.
                HashMap<String, Object> hm1 = new HashMap<>();
                hm1.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_KORISNICI_SISTEMA, hm1);
                workPane.setCenter(work);
                break;
            case ("SIDP"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_SIFRARNICI_ADITIONAL_FIELDS, hm);
                workPane.setCenter(work);
                break;
            case ("SIPL"):
                // SIPL loads the price lists screen with no map; PRENO loads the same screen with
                // a controller entry.
                work = controller.loadFxml(ScreensController.SCREEN_PRICE_LISTS, null);
                workPane.setCenter(work);
                break;
            //PreList
            case ("SIPA"):
                work = controller.loadFxml(ScreensController.SCREEN_OFFER_PRICE_LISTS, null);
                workPane.setCenter(work);
                break;
            //Cenovnici kupaca
            case ("SICK"):
                work = controller.loadFxml(ScreensController.SCREEN_BUYER_OFFER_PRICE_LISTS, null);
                workPane.setCenter(work);
                break;
            //Loyality planovi
            case ("SILO"):
                // Adds personCategory to the existing map instead of a new one, so entries left by
                // earlier actions are passed along too.
                hm.put("personCategory", PersonCategoryEnum.LOYALITY);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_LOYALITY, hm);
                workPane.setCenter(work);
                break;
            // Postavke loyality
            case ("LOYPO"):
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_LOYALITY_SETTINGS, null);
                workPane.setCenter(work);
                break;
            //Postavke modula poklon kartica
            case ("GIFT"):
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_GIFT_CARD_SETTINGS, null);
                workPane.setCenter(work);
                break;
            //Backup baze
            case ("SOBUP"):
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_SERVICE_DATABASE_BACK_UP, null);
                workPane.setCenter(work);
                break;
            //Cenovnici
            case ("PRENO"):
                hm1 = new HashMap<>();
                hm1.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_PRICE_LISTS, hm1);
                workPane.setCenter(work);
                break;
            case ("SOEX"):
                hm1 = new HashMap<>();
                hm1.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_SERVICE_EXPORT, hm1);
                workPane.setCenter(work);
                break;
            case ("PVFP"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_CHANGE_TIME_ON_FP, hm);
                workPane.setCenter(work);
                break;
            case ("SOCI"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_CSV_IMPORT, hm);
                workPane.setCenter(work);
                break;
            case ("SOJM"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_UNIT_IMPORT, hm);
                workPane.setCenter(work);
                break;
            //Parametri objekta
            case ("SOPO"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_SERVICE_OBJECT_CONFIG_TRGOVINA, hm);
                workPane.setCenter(work);
                break;
            //DnevnikRada
            case ("DNEVNIK"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_lOG_RECORD, hm);
                workPane.setCenter(work);
                break;
            //Pringerji
            case ("SOPD"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_SERVICE_DEPARTMENT_CONFIG_TRGOVINA, hm);
                workPane.setCenter(work);
                break;
            //Kase
            case ("SOPOS"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_SERVICE_POINT_OF_SALE_CONFIG_TRGOVINA, hm);
                workPane.setCenter(work);
                break;
            //Firma
            case ("POCOM"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_SERVICE_COMPANY_CONFIG_TRGOVINA, hm);
                workPane.setCenter(work);
                break;
            case ("SOSKL"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_SERVICE_WAREHOUSE_CENTRAL_TRGOVINA, hm);
                workPane.setCenter(work);
                break;
            case ("NAPL"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_SERVICE_PAYMENT_METHOD, hm);
                workPane.setCenter(work);
                break;
            case ("SEPS"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_SERVICE_VAT_CONFIG, hm);
                workPane.setCenter(work);
                break;
            // Closes the work day in these steps: confirmation, an end-of-day sales print, an
            // optional comparison of fiscal and database totals with an authorised override, the
            // report prints set in the settings, and the database close on a background thread.
            // After that the daily report dialog may appear, and the user is logged out.
            case ("ZDZD"):
                // Read once here. The closing thread uses it to choose between the direct 24-hour
                // close and WorkDayClosing.
                boolean workDay24h = Boolean.parseBoolean(controller.getSettings().getActualByName("24h.radno.vreme"));
                // Any answer other than yes leaves the method before anything is printed.
                int jesNo = controller.yesNoDialog("Zatvaranje dana!", "Da li ste sigurni da želite da zatvorite dan?\n\n", rootPane.getScene().getWindow());
                if (jesNo != ScreensController.MODAL_RESULT_YES) {
                    return;
                }

                ESCPosPrint posPrintEnd = new ESCPosPrint(controller);
                // This print runs before the approval checks, so it happens even if the close is
                // refused later.
                posPrintEnd.printCurrentSales("endDay");

                // odobreno means the close may go ahead. greska marks that reading the fiscal
                // printer failed, which has already been reported to the user.
                boolean odobreno = false;
                boolean greska = false;

                try {
                    // If the control setting for this point of sale is anything other than true,
                    // no comparison is made and the close is approved.
                    if (!controller.getSettings().getSetting("kontrola.zakljucenja.dana", controller.getPointOfSale()).equals("true")) {
                        odobreno = true;
                    }


                    if (!odobreno) {
                        //samo ako je za ovu prodajnu mesto aktivirana opcija kontrola zakljucenja
                        hm = WorkDay.allowClose(controller);
                        // allowClose returns a map with a Boolean under allowed and a message
                        // under text. That map becomes hm, and its text appears in the override
                        // question below.
                        if ((boolean) hm.get("allowed")) {
                            odobreno = true;
                        }
                    }
                } catch (java.io.IOException e) {
                    // An IOException from the fiscal read withholds approval and sets greska, so
                    // the refusal alert at the end is not shown as well.
                    controller.alert("Greška prilikom očitavanja sa fiskalne kase!", "Zatvaranje dana nije moguće jer je došlo do greške pri očitavanju podataka sa fiskalnog pritnera!\n\n", rootPane.getScene().getWindow());
                    odobreno = false;
                    greska = true;
                }
                // A failed comparison or a failed fiscal read leads to a second question.
                // Answering yes requests authorisation with request 6.
                if (!odobreno) {
                    jesNo = controller.yesNoDialog("Zatvaranje dana bez sravnjenja!", "Iznosi na fiskalnom printeru i u bazi podataka se razlikuju!\n\n" + hm.get("text") + "\n\nDa li ste sigurni da želite da zatvorite dan?",
                            rootPane.getScene().getWindow());
                    if (jesNo == ScreensController.MODAL_RESULT_YES) {
                        controller.setAuthorizationRequest(6);
                        HashMap<String, Object> hm2 = new HashMap();
                        hm2.put("controller", controller);

                        int mr;
                        // Program kinds 4 and 0 use the store authorisation screen, and every
                        // other kind uses the general one.
                        if (controller.getVrstaPrograma() != 4 && controller.getVrstaPrograma() != 0) {
                            mr = controller.showModalDialog("Autorizacija", ScreensController.SCREEN_AUTHORISATION, hm2, rootPane.getScene().getWindow());
                        } else {
                            mr = controller.showModalDialog("Autorizacija", ScreensController.SCREEN_AUTHORISATION_TRGOVINA, hm2, rootPane.getScene().getWindow());
                        }
                        // On OK the authorising user comes back under the key user in hm2. The
                        // override is logged and written through Log.writeLog under that user.
                        if (mr == ScreensController.MODAL_RESULT_OK) {
                            LOGGER.info("Odobrenje za zatvaranje neispravnog dana. Neslaganje fiskala i programa. Odobrio: " + ((User) hm2.get("user")).getUserName());
                            Log.writeLog((User) hm2.get("user"), "PointOfSaleID: " + controller.getPointOfSale().getName() + " - Odobrenje za zatvaranje spornog dana.", controller.getSettings().getConnection());
                            odobreno = true;
                        }
                    }
                }
                if (odobreno) {
                    workPane.getChildren().clear();
                    menuAccordion.getPanes().clear();
                    workPane.setCenter(controller.getSettings().getProgressInfoStage("Zatvaranje dana u toku. Ne gasiti aplikaciju."));

                    LOGGER.info("Korisnik: " + controller.getUser().getUserName() + " Zatvaranje dana");
                    // Each loop prints its report as many times as its setting says. A count of 2
                    // prints it twice, and a count of 0 skips it. These prints run on the JavaFX
                    // thread before the database close begins.
                    for (int i = 0; i < controller.getSettings().getWdProductsReport(); i++) {
                        Izvestaji.ProdatiArtikli(controller.getSettings().getFiscalFolder(), new Long(0), controller.getPointOfSale(), controller.getSettings().getConnection());
                    }

                    for (int i = 0; i < controller.getSettings().getWdOperatorReport(); i++) {
                        Izvestaji.PrometPoOperaterima(controller.getSettings().getFiscalFolder(), new Long(0), controller.getPointOfSale().getPointOfSaleID(), controller.getSettings().getConnection());
                    }

                    for (int i = 0; i < controller.getSettings().getWdStateReport(); i++) {
                        FiscalPrinter.printReport(controller, "1");
                    }

                    for (int i = 0; i < controller.getSettings().getWdPluReport(); i++) {
                        FiscalPrinter.printReport(controller, "2");
                    }

                    for (int i = 0; i < controller.getSettings().getWdDailyReport(); i++) {
                        // Only the result of the last print is kept. With a count of 0 the field
                        // keeps the value it had before.
                        this.vracaDIfromZD = FiscalPrinter.printReport(controller, "3");
                    }

                    // The database close runs on its own thread, and any UI work from it goes
                    // through Platform.runLater.
                    new Thread() {
                        public void run() {
                            WorkDay wd = null;
                            // When documentLock.active is true, both close paths skip the
                            // levelling steps.
                            boolean documentLockIsActive = Boolean.parseBoolean(controller.getSettings().getActualByName("documentLock.active"));
                            try {
                                ArrayList<PointOfSale> posList = PointOfSale.getPosList(controller.getObject(), controller.getSettings().getConnection());
                                // With more than one point of sale for the object, the thread
                                // checks every 10 seconds and waits until the work day table is
                                // unlocked. With only one, any work day still flagged as closing
                                // in progress has that flag cleared and saved.
                                if (posList.size() > 1) {
                                    // sa vise kasa ceka da druga kasa oslobodi tabelu
                                    while (WorkDay.isTableLocked(controller.getSettings().getConnection())) {
                                        try {
                                            Thread.sleep(10000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    for (WorkDay workDay : WorkDay.getFullList(controller)) {
                                        if (workDay.isClosingInProgress()) {
                                            workDay.setClosingInProgress(false);
                                            workDay.updateClosingInProgress(controller);
                                        }
                                    }
                                }

                                // Loads this point of sale's work day and locks the table. The
                                // finally block unlocks it if the load succeeded.
                                wd = WorkDay.getFromDb(controller.getPointOfSale(), controller.getSettings().getConnection());
                                wd.setLockTable(true, controller.getSettings().getConnection());

                                // In 24-hour mode, closing and reopening share one transaction on
                                // the shared connection: autocommit off, close, levelling, open
                                // the next day, commit.
                                if (workDay24h) {
                                    controller.getSettings().getConnection().setAutoCommit(false);
                                    wd.closeWorkDay(controller.getUser(), controller.getPointOfSale(), controller.getSettings().getConnection());
                                    if (!documentLockIsActive) {
                                        if (!wd.isOpenInDep(controller.getSettings().getConnection())) {
                                            // createNivelation reports whether it made a
                                            // levelling. If it did not, and the object has more
                                            // than one price list, a levelling between price lists
                                            // is made instead. PriceList.getList receives
                                            // uradjena, which is false on that branch.
                                            boolean uradjena = wd.createNivelation(controller);
                                            wd.createNivelationSellingChangePrice(controller);
                                            if (!uradjena) {
                                                if (PriceList.getList(controller.getObject(), uradjena, controller.getSettings().getConnection()).size() > 1) {
                                                    wd.createNewNivelationBetweenPriceList(controller);
                                                }
                                            }
                                        }
                                    }
                                    // The next work day opens after the levelling, which needs no other day open.
                                    WorkDay.openWorkDay(controller.getPointOfSale().getPointOfSaleID(), controller.getUser().getUserID(), controller.getSettings().getConnection());
                                    controller.getSettings().getConnection().commit();

                                } else {
                                    // Outside 24-hour mode, WorkDayClosing does the close, and
                                    // checkClosedDays runs after the same levelling steps. This
                                    // branch neither changes autocommit nor commits.
                                    WorkDayClosing wdClosing = new WorkDayClosing(controller, wd);
                                    wdClosing.closeWorkDay();
                                    if (!documentLockIsActive) {
                                        if (!wd.isOpenInDep(controller.getSettings().getConnection())) {
                                            boolean uradjena = wd.createNivelation(controller);
                                            wd.createNivelationSellingChangePrice(controller);
                                            if (!uradjena) {
                                                if (PriceList.getList(controller.getObject(), uradjena, controller.getSettings().getConnection()).size() > 1) {
                                                    wd.createNewNivelationBetweenPriceList(controller);
                                                }
                                            }
                                        }
                                    }
                                    wdClosing.checkClosedDays();
                                }
                            } catch (SQLException e) {
                                // A database error rolls back the connection and shows an alert on
                                // the JavaFX thread. The finally block still runs: it unlocks the
                                // table and moves on to the daily report step or the logout.
                                try {
                                    controller.getSettings().getConnection().rollback();
                                } catch (SQLException e1) {
                                    e1.printStackTrace();
                                }
                                e.printStackTrace();
                                // The alert goes through runLater because this code runs on the
                                // closing thread, not on the JavaFX thread.
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        e.printStackTrace();
                                        controller.alert("Greška prilikom upisa u bazu!", "Došlo je do greške prilikom upisa u bazu. Radni dan nije propisno zatvoren.", rootPane.getScene().getWindow());
                                    }
                                });
                            } finally {
                                try {
                                    // Autocommit is switched back on whichever path was taken.
                                    controller.getSettings().getConnection().setAutoCommit(true);
                                    if (wd != null) {
                                        wd.setLockTable(false, controller.getSettings().getConnection());
                                    }
                                    // The rest runs on the JavaFX thread. If a daily report was
                                    // printed during the close and dnevni.izvestaj.aktivan is
                                    // true, it waits for the report file as FIDI does; otherwise
                                    // it logs out straight away.
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {


                                            if (vracaDIfromZD && Boolean.parseBoolean(controller.getSettings().getActualByName("dnevni.izvestaj.aktivan"))) {

                                                // Uses the same 200 ms polling and 20000 ms limit as
                                                // the FIDI task, and shares postoji and file with
                                                // it.
                                                Task<Boolean> loadingTask;
                                                loadingTask = new Task<Boolean>() {
                                                    @Override
                                                    protected Boolean call() throws Exception {
                                                        try {
                                                            System.out.println("prvi korak");
                                                            int vremeCekanja = 0;
                                                            while (postoji == false) {
                                                                Thread.sleep(200);
                                                                vremeCekanja = vremeCekanja + 200;
                                                                file = new File(controller.getSettings().getFiscalFolder() + "fromfp\\" + FiscalPrinter.getPutanjaDnevnogIzvestaja() + ".txt");
                                                                if (file.exists() || vremeCekanja > 20000) {
                                                                    postoji = true;
                                                                    break;
                                                                }
                                                            }

                                                        } catch (InterruptedException e) {
                                                            e.printStackTrace();
                                                        }

                                                        return postoji;
                                                    }
                                                };
                                                // When excel.microcer is true, a daily turnover
                                                // record is inserted and exported through XmlBill, a
                                                // failed export is reported, and the user is logged
                                                // out at once. On this path the polling task is
                                                // still started below, but it has no success
                                                // handler.
                                                if (Boolean.parseBoolean(controller.getSettings().getActualByName("excel.microcer"))) {
                                                    DailyTurnover dtTurnover = DailyTurnover.getByID(controller, DailyTurnover.insertMC(controller));
                                                    try {
                                                        XmlBill.writeCloseDayPOStoERP(dtTurnover, controller);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        controller.alert("Greška", "Dnevni promet nije izvezen", rootPane.getScene().getWindow());
                                                    }
                                                    System.out.println("Mikrocer je aktivan zatvaram dan");
                                                    logout();
                                                } else {
                                                    loadingTask.setOnSucceeded(given -> {
                                                        System.out.println("drugi korak");
                                                        // Reads the file the same way as FIDI, but a missing
                                                        // value becomes 0.0 before it goes into the map.
                                                        Double vrednostDI = null;
                                                        int brojDI = 0;

                                                        if (file.exists() && postoji) {
                                                            try {
                                                                InputStream fis = new FileInputStream(file);

                                                                InputStreamReader isr = new InputStreamReader(fis, Charset.forName("UTF-8"));
                                                                BufferedReader br = new BufferedReader(isr);
                                                                // Each line is split on ';' as in FIDI. The values
                                                                // of the last line win, and a malformed line stops
                                                                // the reading.
                                                                while ((line = br.readLine()) != null) {
                                                                    String[] red = line.split(";");
                                                                    brojDI = Integer.parseInt(red[0].trim());
                                                                    vrednostDI = Double.parseDouble(red[1].trim());

                                                                    postoji = false;
                                                                }
                                                                br.close();
                                                            } catch (IOException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
                                                                //Print out the exceptions with reading file
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        hm.put("controller", controller);
                                                        hm.put("brojDI", brojDI);
                                                        hm.put("vrednostDI", vrednostDI != null ? vrednostDI : 0.0);
                                                        System.out.println("Sad sam ovde");
                                                        controller.showModalDialog("Dnevni izvestaj", ScreensController.SCREEN_BACKOFFICE_DNEVNI_IZVESTAJ, hm, rootPane.getScene().getWindow());
                                                        // showModalDialog returns a result, so the logout
                                                        // follows once the dialog has been closed.
                                                        logout();
                                                    });
                                                }


                                                // When the task fails, the notice is shown but no
                                                // logout follows on this path.
                                                loadingTask.setOnFailed(given -> {
                                                    controller.alert("Obaveštenje", "Neuspešno učitavanje", rootPane.getScene().getWindow());
                                                });

                                                loadingTask.exceptionProperty().addListener((obs, old, newValue) -> {
                                                    if (newValue != null) {
                                                        newValue.printStackTrace();//Print the stack trace
                                                    }
                                                });

                                                // Started on both branches above.
                                                new Thread(loadingTask).start();
                                            } else {
                                                // If no daily report was printed during the close,
                                                // or the setting is off, the user is logged out
                                                // without a dialog.
                                                logout();
                                            }


                                        }
                                    });
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                    // If restoring autocommit or unlocking the table fails, the
                                    // daily report step is skipped and the user is logged out.
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            logout();
                                        }
                                    });
                                }
                            }

                        }
                    }.start();
                } else {
                    // Without approval the close is refused. If greska is set, the fiscal error
                    // alert has already been shown, so this one is skipped.
                    if (!greska) {
                        controller.alert("Zatvaranje dana nije dozvoljeno!", "Zatvaranje dana nije moguće jer se unosi na fiskalu i u bazi ne slažu!", rootPane.getScene().getWindow());
                    }

                }

                break;
            // Closes the work day without a daily report or any comparison. After confirmation and
            // authorisation request 9, a single transaction closes the day, runs the basic
            // levelling and opens the next day. The user is then logged out whether or not the
            // transaction succeeded.
            case ("ZDZDBF"):
                int answer = controller.yesNoDialog("Zatvaranje dana bez dnevnog izveštaja", "Da li ste sigurni?", rootPane.getScene().getWindow());
                // Only an explicit no returns here; any other dialog result goes on to
                // authorisation.
                if (answer == ScreensController.MODAL_RESULT_NO) {
                    return;
                }
                controller.setAuthorizationRequest(9);
                // This hm2 is declared at switch level, while the one in ZDZD sits inside an if
                // block, so the two names do not clash.
                HashMap<String, Object> hm2 = new HashMap();
                hm2.put("controller", controller);

                // Unlike ZDZD, this case uses the general authorisation screen for every program
                // kind.
                int mr = controller.showModalDialog("Autorizacija", ScreensController.SCREEN_AUTHORISATION, hm2, rootPane.getScene().getWindow());

                // Any result other than OK ends the case with nothing changed.
                if (mr == ScreensController.MODAL_RESULT_OK) {
                    workPane.getChildren().clear();
                    menuAccordion.getPanes().clear();
                    workPane.setCenter(controller.getSettings().getProgressInfoStage("Zatvaranje dana u toku. Ne gasiti aplikaciju."));
                    new Thread() {
                        public void run() {
                            try {
                                // Unlike ZDZD, this path takes no table lock, prints no fiscal
                                // reports and makes no levelling between price lists.
                                WorkDay wd = WorkDay.getFromDb(controller.getPointOfSale(), controller.getSettings().getConnection());
                                // The close, the levelling and the opening of the next day all
                                // belong to one transaction.
                                controller.getSettings().getConnection().setAutoCommit(false);
                                wd.closeWorkDay(controller.getUser(), controller.getPointOfSale(), controller.getSettings().getConnection());
                                boolean documentLockIsActive = Boolean.parseBoolean(controller.getSettings().getActualByName("documentLock.active"));


                                if (!documentLockIsActive) {
                                    if (!wd.isOpenInDep(controller.getSettings().getConnection())) {
                                        // The result of the levelling is not used on this path.
                                        wd.createNivelation(controller);
                                        wd.createNivelationSellingChangePrice(controller);
                                    }
                                }
                                // Opens the next work day for this point of sale and user inside
                                // the same transaction, so a rollback also undoes the close.
                                WorkDay.openWorkDay(controller.getPointOfSale().getPointOfSaleID(), controller.getUser().getUserID(), controller.getSettings().getConnection());
                                controller.getSettings().getConnection().commit();
                            } catch (SQLException e) {
                                // The alert is queued before the rollback, and the rollback then
                                // runs on this thread.
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        controller.alert("Greška prilikom upisa u bazu!", "Došlo je do greške prilikom upisa u bazu. Radni dan nije propisno zatvoren.", rootPane.getScene().getWindow());
                                    }
                                });
                                try {
                                    controller.getSettings().getConnection().rollback();
                                } catch (SQLException e1) {
                                    e1.printStackTrace();
                                }
                            } finally {
                                try {
                                    // Restores autocommit and queues the logout, so the user
                                    // leaves the back office after both success and failure,
                                    // unless restoring autocommit throws.
                                    controller.getSettings().getConnection().setAutoCommit(true);
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            logout();
                                        }
                                    });

                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }.start();
                }
                break;
            //  Price list
            case ("JRTS"):

                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_PRICE_LIST, null);
                workPane.setCenter(work);
                break;
            case ("ARTI"):
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_PRODUCTS, null);
                workPane.setCenter(work);
                break;
            case ("ARTIT"):
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_PRODUCTS_TRGOVINA_NEW, null);
                workPane.setCenter(work);
                break;
            case ("POSAT"):
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_ANALIZA_I_STATISTIKA_PO_SATIMA, null);
                workPane.setCenter(work);
                break;
            case ("PODAN"):
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_ANALIZA_I_STATISTIKA_PO_DANIMA, null);
                workPane.setCenter(work);
                break;
            //Dokumenta
            case ("DOIR"):
                // Document screens get a documentCode entry: R for DOIR and INACTIVEDOIR, WR for
                // web documents, and NI for DLNZI and DONI.
                hm = new HashMap<>();
                hm.put("documentCode", "R");
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOCUMENTS, hm);
                workPane.setCenter(work);
                break;
            //Neaktivni dokumenti
            case ("INACTIVEDOIR"):
                hm = new HashMap<>();
                hm.put("documentCode", "R");
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_INACTIVE_DOCUMENTS, hm);
                workPane.setCenter(work);
                break;
            //Web Dokumenti
            case ("DOIWR"):
                hm = new HashMap<>();
                hm.put("documentCode", "WR");
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_WEB_DOCUMENTS, hm);
                workPane.setCenter(work);
                break;
            case ("DLNZI"):
                hm = new HashMap<>();
                hm.put("documentCode", "NI");
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOCUMENT_CORRECTION_LIST, hm);
                workPane.setCenter(work);
                break;
            case ("DONI"):
                hm = new HashMap<>();
                hm.put("documentCode", "NI");
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOCUMENTS, hm);
                workPane.setCenter(work);
                break;
            case ("DOPR"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOC_PRIJEMNCIE, hm);
                workPane.setCenter(work);
                break;
            case ("DOPRIJT"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOC_PRIJEMNCIE_TRGOVINA, hm);
                workPane.setCenter(work);
                break;
            case ("DOVPF"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOC_VELEPRODAJNA_FAKTURA_TRGOVINA, hm);
                workPane.setCenter(work);
                break;
            // Veleprodajna faktura
            case ("DOVPFCM"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOC_VELEPRODAJNA_FAKTURA_MAGACIN_TRGOVINA, hm);
                workPane.setCenter(work);
                break;
            case ("DOPRIJTCM"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOC_PRIJEMNCIE_CENTRALNI_MAGACIN_TRGOVINA, hm);
                workPane.setCenter(work);
                break;
            // DOPS, DOSPP, DOPRE and DOAS pass a fresh empty map. DOPRE and DOAS load the same
            // screen.
            case ("DOPS"):
                hm = new HashMap<>();
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOC_POCETNO_STANJE, hm);
                workPane.setCenter(work);
                break;
            case ("DOSPP"):
                hm = new HashMap<>();
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOC_SRAVNJENJE_PO_POPISU, hm);
                workPane.setCenter(work);
                break;
            case ("DOPRE"):
                hm = new HashMap<>();
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOC_PRESIFRIRANJE, hm);
                workPane.setCenter(work);
                break;
            // Several cases from here reset hm yet pass null to loadFxml. The fresh map only drops
            // what earlier actions left in it.
            case ("DOPROF"):
                hm = new HashMap<>();
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOC_PREGLED_PROFAKTURA, null);
                workPane.setCenter(work);
                break;
            case ("DOTP"):
                hm = new HashMap<>();
                // Passes the current width of the accordion under the key sirinaAkordijana.
                hm.put("sirinaAkordijana", menuAccordion.getWidth());

                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOC_PREGLED_OTPREMNICA, hm);
                workPane.setCenter(work);
                break;
            case ("DORK"):
                hm = new HashMap<>();
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOC_ROBNA_KARTICA, null);
                workPane.setCenter(work);
                break;
            case ("DIOTP"):
                hm = new HashMap<>();
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOC_PREGLED_INTERNIH_OTPREMNICA, null);
                workPane.setCenter(work);
                break;
            case ("DOIPR"):
                hm = new HashMap<>();
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOC_PREGLED_INTERNIH_PRIJEMNICA, null);
                workPane.setCenter(work);
                break;
            case ("RESER"):
                hm = new HashMap<>();
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOC_PREGLED_REZERVACIJA, null);
                workPane.setCenter(work);
                break;
            case ("ORDER"):
                hm = new HashMap<>();
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOC_PREGLED_PORUDZBENICA, null);
                workPane.setCenter(work);
                break;
            case ("DIOTPW"):
                hm = new HashMap<>();
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOC_PREGLED_INTERNIH_OTPREMNICA_SKLADISTE, null);
                workPane.setCenter(work);
                break;
            case ("DOIPRW"):
                hm = new HashMap<>();
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOC_PREGLED_INTERNIH_PRIJEMNICA_SKLADISTE, null);
                workPane.setCenter(work);
                break;
            case ("DOAS"):
                hm = new HashMap<>();
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_DOC_PRESIFRIRANJE, hm);
                workPane.setCenter(work);
                break;
            case ("COCE"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_POPIS_KONTROLA_EDIT, hm);
                workPane.setCenter(work);
                break;
            case ("COPS"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_POPIS_KONTROLA_LIST, hm);
                workPane.setCenter(work);
                break;
            case ("ADRU"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_REKAPITULACIJA_UTROSAKA_I_NIVELACIJA, hm);
                workPane.setCenter(work);
                break;
            case ("PRODODPO"):
                hm = new HashMap<>();
                hm.put("controller", controller);
                work = controller.loadFxml(ScreensController.SCREEN_BACKOFFICE_ADITIONAL_FIELDS_SALES_REPORT, hm);
                workPane.setCenter(work);
                break;

            // Leaves the back office for the sales screen. If getScreen throws
            // IllegalStateException for that screen, the store login screen is shown instead.
            case ("EXIT"):
                try {
                    controller.getScreen(ScreensController.SCREEN_TRGOVINA, controller.getRoot(), ScreensController.SCREEN_BACKOFFICE);
                } catch (IllegalStateException e) {
                    controller.getScreen(ScreensController.SCREEN_LOGIN_TRGOVINA, controller.getRoot(), ScreensController.SCREEN_BACKOFFICE);
                }
                break;
        }
    }

    @FXML
    private void logout() {
        controller.getScreen(ScreensController.SCREEN_LOGIN_TRGOVINA, controller.getRoot(), ScreensController.SCREEN_BACKOFFICE);
    }
}
