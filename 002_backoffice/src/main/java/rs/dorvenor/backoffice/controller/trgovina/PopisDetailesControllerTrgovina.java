/*
 * Builds the dialog where counted quantities are entered for one department's products and
 * compared with recorded stock as of the document date. Products come in by barcode or code typed
 * into tfFilter, by a suggestion list, or by CSV import, and each becomes a row in
 * listPopisDetailes. setParameter supplies the controller, department, date and document that the
 * handlers read. It ends with filter(), so the table shows a filtered, sorted view over that list.
 * While rows are edited, counts are mirrored into a database temp table. actionSave writes the
 * document and its rows, for a new document also merging rows left in the temp table, then empties
 * and drops that table.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.CsvImport;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Log;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.document.Popis;
import rs.dorvenor.master.dal.document.PopisDetailes;
import rs.dorvenor.master.dal.product.Product;

/**
 * Implements DialogController: the caller reads the outcome through getModalResult, which
 * actionSave sets to OK and both close actions set to CANCEL, while getParameter hands nothing
 * back and returns null.
 */
public class PopisDetailesControllerTrgovina implements DialogController {
  
  ScreensController controller;
  int modalResult;
  LocalDate documentDate;
  /**
   * A getDocumentID() of -1 means a new document and a positive value means a stored one; this
   * choice steers setParameter, the duplicate checks and actionSave.
   */
  Popis popis;
  PopisDetailes selectedPopisDetailes;
  
  Department department;
  /**
   * Backing list of all rows; the table shows it through the view built in filter(), so rows are
   * added to and removed from this list, not from table.getItems().
   */
  ObservableList<PopisDetailes> listPopisDetailes = FXCollections.observableArrayList();
  /**
   * Rows loaded at start: the caller passes them in for a new document, and PopisDetailes.getlist
   * reads them for a stored one.
   */
  ObservableList<PopisDetailes> listaPrethodnihPopisa;
  /**
   * Stock per product as of documentDate, loaded once in setParameter; getStock and the suggestion
   * list read each row's stock value from it.
   */
  ObservableList<Product> stockList = FXCollections.observableArrayList();
  ArrayList<Product> productList; 
  /**
   * Rows removed by actionDelete, kept so that actionSave can delete from the database the ones
   * that already have an ID.
   */
  ArrayList<PopisDetailes> deletePopisDetailes = new ArrayList<PopisDetailes>();
  
  @FXML
  private GridPane gpContainer;
  @FXML
  private GridPane gridPaneTop;
  @FXML
  private ListView<Product> list;
  @FXML
  private BorderPane rootPane;
  @FXML
  private TextField tfQuantity;
  @FXML
  private TextField tfQuantityForTable;
  @FXML
  private TextField tfFilter;
  @FXML
  private TextField tfFilterTable;
  @FXML
  private DatePicker dpDateFrom;
  @FXML
  private TableView<PopisDetailes> table;
  @FXML
  private TableColumn<PopisDetailes, String> tcBarcode;
  @FXML
  private TableColumn<PopisDetailes, String> tcProductName;
  @FXML
  private TableColumn<PopisDetailes, Double> tcStanje;
  @FXML
  private TableColumn<PopisDetailes, Double> tcCena;
  @FXML
  private TableColumn<PopisDetailes, Double> tcRazlikaKol;
  @FXML
  private TableColumn<PopisDetailes, Double> tcRazlikaFin;
  @FXML
  private TableColumn<PopisDetailes, Double> tcTotal;
  @FXML
  private TableColumn<Object, Double> tcPopisanaKolicina;
  @FXML
  private Button btnSave;
  @FXML
  private Button btnClose;
  @FXML
  private Button btnDelete;
  @FXML
  private ComboBox<String> cbFilter;
  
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

  @SuppressWarnings("unchecked")
  @Override
  public void setParameter(HashMap<String, Object> parameter) {
    controller = (ScreensController) parameter.get("controller");
    documentDate = (LocalDate) parameter.get("documentDate");
    stockList = Product.getNewProductStockList(controller, documentDate);

    // For program types 4, 0 and 6, the shop stylesheet replaces every stylesheet on the root
    // pane.
    if (controller.getVrstaPrograma() == 4
        || controller.getVrstaPrograma() == 0
        || controller.getVrstaPrograma() == 6) {
      rootPane.getStylesheets().clear();
      rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
    }
    tcStanje.setVisible(true);
    tcRazlikaKol.setVisible(true);
    tcRazlikaFin.setVisible(true);
    
    department = (Department) parameter.get("department");    
    popis = (Popis) parameter.get("popis");    

    // For -1 the previous rows come from the caller and the date is locked to documentDate;
    // otherwise the date comes from the stored document, is locked the same way, and the rows are
    // read from the database.
    if (popis.getDocumentID() == -1) {
      listaPrethodnihPopisa = (ObservableList<PopisDetailes>) parameter.get("listaPrethodnihPopisa");
      setInitialDatePicker();
    }
    else {
      dpDateFrom.setValue(Settings.fromDate(popis.getDate()));
      dpDateFrom.setEditable(false);
      dpDateFrom.setDisable(true);

      listaPrethodnihPopisa = PopisDetailes.getlist(popis, controller);
    }
    tfFilter.requestFocus();
    // These modes select which product field the suggestion query matches; the first entry is
    // selected by default.
    cbFilter.getItems().addAll(ScreensController.FILTER_ALL, ScreensController.FILTER_CODE, ScreensController.FILTER_BARCODE,
        ScreensController.FILTER_NAZIV);
    cbFilter.getSelectionModel().selectFirst();

    tfFilter.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
      @Override
      public void handle(KeyEvent event) {
        // DOWN moves focus to the suggestion list and selects its first entry, but only when the
        // list has items.
        if (event.getCode() == KeyCode.DOWN & list != null) {
          if (!list.getItems().isEmpty()) {
            list.requestFocus();
            list.getSelectionModel().select(0);
          }
        }

        // ENTER looks the typed text up first as a barcode, then as a product code, and clears the
        // field with an alert when neither matches.
        if (event.getCode() == KeyCode.ENTER) {
          Product product = null;
          product = Product.getByBarcode(tfFilter.getText(), controller.getSettings().getConnection());
          if (product == null) {
            product = Product.getByCode(tfFilter.getText(), controller.getSettings().getConnection());
          }

          if (product == null) {
            controller.alert("Obaveštenje", "Artikal sa zadatim barkodom ili kodom nije pronadjen ", rootPane.getScene().getWindow());
            tfFilter.setText("");
          }
          else {
            // The returned price is not used here.
            product.getCurrentPrice(1L, controller.getSettings().getConnection());
            PopisDetailes popisDetailes = new PopisDetailes();
            
            popisDetailes.setUserID(controller.getUser().getUserID());            

            // The row time is the start of the department's work day for the picked date; if that
            // lookup yields nothing and a NullPointerException follows, the picked date is
            // converted directly instead.
            try {
              popisDetailes.setDateTime(Settings.LocalDateTimefromDate(WorkDay.getStartForDepByDate(department.getDepartmentID(),
                  Settings.fromLocalDate(dpDateFrom.getValue()), controller.getSettings().getConnection()).getDateFrom()));
            }
            catch (NullPointerException e) {
              popisDetailes.setDateTime(Settings.LocalDateTimefromDate(Settings.fromLocalDate(dpDateFrom.getValue())));
            }

            popisDetailes.setDepartmentID(department.getDepartmentID());
            popisDetailes.setProductID(product.getProductID());
            popisDetailes.setProductName(product.getName());
            popisDetailes.setBarcode(product.getBarcodeLast());
            popisDetailes.setStanje(getStock(product));
            
            // For stored (positive) and new (-1) documents, a row already in the table for the
            // same product is selected instead of adding a duplicate; any other ID adds a row
            // every time. table.getItems() is the filtered view, so a row hidden by tfFilterTable
            // text is not found and gets a second row.
            if (popis.getDocumentID() > 0 || popis.getDocumentID() == -1) {
              boolean postoji = false;
              for(PopisDetailes pdDetailes : table.getItems()) {
                if(pdDetailes.getProductID() == product.getProductID()) {
                  postoji = true;
                  table.getSelectionModel().select(pdDetailes);
                  break;
                }
              }
              if(postoji == false) {
                listPopisDetailes.add(popisDetailes);
              table.getSelectionModel().select(popisDetailes);
              }
            }
            else {
              listPopisDetailes.add(popisDetailes);
              table.getSelectionModel().select(popisDetailes);
            }

            tfQuantity.requestFocus();
            // The zero goes on the new object only; when an existing row was selected, its count
            // stays, so the next ENTER in tfQuantity adds to it.
            popisDetailes.setPopisanaKolicina(0.0d);
            gpContainer.setVisible(false);
          }
        }
      }
    });

    tfQuantity.setOnKeyPressed(keyValue -> {
      switch (keyValue.getCode()) {
        case UP:
          table.getSelectionModel().select(table.getSelectionModel().getSelectedIndex() - 1);
          break;

        case DOWN:
          table.getSelectionModel().select(table.getSelectionModel().getSelectedIndex() + 1);
          break;

        case ENTER:
          if (table.getSelectionModel().getSelectedItem() != null) {
            // A row with a zero count takes the typed value, and a non-zero count gets it added:
            // with 3 counted and 2 typed, the row ends at 5.
            if (table.getSelectionModel().getSelectedItem().getPopisanaKolicina() == 0) {
              editQuantity(tfQuantity.getText());
              refreshTable();
              // After each entry, every visible row's time and values are recomputed, not only the
              // edited one.
              refreshPopis(department);
            }
            else {
              // Ako je uneta ista sifra za isti dokument samo povecati kolicinu
              double zbirnakol = table.getSelectionModel().getSelectedItem().getPopisanaKolicina() + Double.parseDouble(tfQuantity.getText());
              editQuantity(String.valueOf(zbirnakol));
              refreshTable();
              refreshPopis(department);
            }
            
            // For unsaved documents (negative ID), the temp row for the product stores the sum of
            // all table rows with that product ID, e.g. two rows with 4 and 6 store 10; without a
            // temp row, the selected row is inserted.
            if (popis.getDocumentID() < 0 || popis.getDocumentID() == -1) {
              PopisDetailes pDetailes = PopisDetailes.getProductFromTempTable(table.getSelectionModel().getSelectedItem().getProductID(), controller);
              if(pDetailes != null) {
                double kolicina = 0;
                for(PopisDetailes pp : table.getItems()) {
                  if(pDetailes.getProductID() == pp.getProductID()) {
                    kolicina += pp.getPopisanaKolicina(); 
                  }
                }
                pDetailes.setPopisanaKolicina(kolicina);
                pDetailes.updateTemp(controller.getSettings().getConnection());
              }
              else {
                try {
                  table.getSelectionModel().getSelectedItem().insertIntoTemp(5, controller.getSettings().getConnection());
                }
                catch (SQLException e) {
                  e.printStackTrace();
                }
              }              
            }
                
            // Clearing both fields and returning focus to the filter readies the next scan.
            tfQuantity.setText("");
            tfFilter.setText("");
            tfFilter.requestFocus();
          }
          break;
        default:
          break;
      }
    });

    table.setOnKeyPressed(new EventHandler<KeyEvent>() {
      @Override
      public void handle(KeyEvent t) {
        // ENTER on a selected table row hides tfQuantity and shows tfQuantityForTable in its
        // place.
        if (t.getCode() == KeyCode.ENTER & table.getSelectionModel().getSelectedItem() != null) {
          tfQuantity.setVisible(false);
          tfQuantityForTable.setVisible(true);
          tfQuantityForTable.requestFocus();
        }
      }
    });

    tfQuantityForTable.setOnKeyPressed(new EventHandler<KeyEvent>() {
      @Override
      public void handle(KeyEvent t) {
        // This handler only writes a console line; it changes no row.
        System.out.println("nemoj ovde please");
      }
    });

    // Each previous row is refreshed for the department before being added; the first
    // NullPointerException or SQLException ends the loop, keeps the rows added so far, and shows
    // an alert.
    if (listaPrethodnihPopisa != null && !listaPrethodnihPopisa.isEmpty()) {
      try {
        for (PopisDetailes popisDetailes : listaPrethodnihPopisa) {
          popisDetailes.refreshPopis(department, controller);
          listPopisDetailes.add(popisDetailes);
        }
      }
      catch (NullPointerException | SQLException e) {
        controller.alert("Obaveštenje", "Neuspešno čitanje iz baze " + e.getMessage(), rootPane.getScene().getWindow());
      }
      // refreshTablePrethodni binds the raw list, but filter() below replaces it with the
      // filtered, sorted view, so filter() has to stay last.
      refreshTablePrethodni();
    }

    filter();
  }

  /**
   * Rebuilds the suggestion list from a query on filterText, the department and the mode in
   * cbFilter; when nothing matches, the grid is hidden and an empty list is returned. The grid's
   * children are cleared, and the new ListView is returned rather than added to the grid here.
   */
  private ListView<Product> populateFilterList(String filterText) {
    gpContainer.getChildren().clear();
    list = new ListView<Product>();

    ObservableList<Product> listFromDb = Product.getListByDepartmentAndFilter(filterText, department.getDepartmentID(),
        cbFilter.getSelectionModel().getSelectedItem(), controller);    

    if (listFromDb.isEmpty()) {
      gpContainer.setVisible(false);
      return list;
    }
    else {
      list.getItems().addAll(listFromDb);
      gpContainer.setVisible(true);
    }

    list.setOnKeyPressed(new EventHandler<KeyEvent>() {
      // The selection model is captured once, when the handler is created.
      MultipleSelectionModel<Product> selected = list.getSelectionModel();

      @Override
      public void handle(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
          Product product = list.getSelectionModel().getSelectedItem();

          // The returned price is not used here.
          product.getCurrentPrice(1L, controller.getSettings().getConnection());
          PopisDetailes popisDetailes = new PopisDetailes();
          popisDetailes.setUserID(controller.getUser().getUserID());

          try {
            popisDetailes.setDateTime(Settings.LocalDateTimefromDate(WorkDay.getStartForDepByDate(department.getDepartmentID(),
                Settings.fromLocalDate(dpDateFrom.getValue()), controller.getSettings().getConnection()).getDateFrom()));
          }
          catch (NullPointerException e) {
            popisDetailes.setDateTime(Settings.LocalDateTimefromDate(Settings.fromLocalDate(dpDateFrom.getValue())));
          }
          
          popisDetailes.setDepartmentID(department.getDepartmentID());
          popisDetailes.setProductID(product.getProductID());
          
          // Only positive IDs reuse an existing row on this path, so new documents (-1) get
          // another row per pick, unlike the tfFilter handler; product name and barcode are not
          // set here either.
          if (popis.getDocumentID() > 0) {
            boolean postoji = false;
            for(PopisDetailes pdDetailes : table.getItems()) {
              if(pdDetailes.getProductID() == product.getProductID()) {
                postoji = true;
                table.getSelectionModel().select(pdDetailes);
                break;
              }
            }
            if(postoji == false) {
              listPopisDetailes.add(popisDetailes);
            table.getSelectionModel().select(popisDetailes);
            }
          }
          else {
            listPopisDetailes.add(popisDetailes);
            table.getSelectionModel().select(popisDetailes);
          }

          tfQuantity.requestFocus();

          // The loop does not stop at the first match, so when stockList holds the same ID twice
          // the last entry wins, whereas getStock returns the first.
          for (Product p : stockList) {
            if (p.getProductID() == product.getProductID()) {
              popisDetailes.setStanje(p.getStock());
            }
          }

          popisDetailes.setPopisanaKolicina(0.0d);
          gpContainer.setVisible(false);
          
          try {
            // Recomputes the new row's values for the department; an SQLException is printed and
            // the row stays in the list.
            popisDetailes.refreshPopis(department, controller);
          }
          catch (SQLException e) {
            e.printStackTrace();
          }

          if (event.getCode() == KeyCode.UP & selected.getSelectedIndex() == 0) {
            tfFilter.requestFocus();
          }
          tfFilter.setText("");
        }

      }
    });

    return list;
  }

  /**
   * Parses with Double.parseDouble, which takes a dot decimal: "2.5" gives 2.5, while "2,5" or
   * empty text falls back to 0. A row must be selected.
   */
  private void editQuantity(String number) {
    try {
      table.getSelectionModel().getSelectedItem().setPopisanaKolicina(Double.parseDouble(number));
    }
    catch (NumberFormatException e) {
      e.printStackTrace();
      table.getSelectionModel().getSelectedItem().setPopisanaKolicina(0.0d);

    }
    table.refresh();
  }

  public void initialize() {
    table.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<PopisDetailes>() {
      @Override
      public void changed(ObservableValue<? extends PopisDetailes> observable, PopisDetailes oldValue, PopisDetailes newValue) {
        // The delete button is enabled only while a row is selected, and selectedPopisDetailes
        // keeps that row for actionDelete.
        if (newValue == null) {
          btnDelete.setDisable(true);
        }
        else {
          btnDelete.setDisable(false);
        }
        selectedPopisDetailes = table.getSelectionModel().getSelectedItem();
      }
    });

    tcBarcode.setCellValueFactory(new PropertyValueFactory("Barcode"));
    tcProductName.setCellValueFactory(new PropertyValueFactory("ProductName"));
    tcStanje.setCellValueFactory(new PropertyValueFactory("Stanje"));
    tcPopisanaKolicina.setCellValueFactory(new PropertyValueFactory("PopisanaKolicina"));
    
    // After a cell edit, the quantity difference is count minus stock and the financial difference
    // is that times the price: count 8, stock 10 and price 150 give -2 and -300. The temp row is
    // then updated.
    tcPopisanaKolicina.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Object, Double>>() {
      @Override
      public void handle(TableColumn.CellEditEvent<Object, Double> t) {
        PopisDetailes pd = (PopisDetailes) t.getTableView().getItems().get(t.getTablePosition().getRow());
        pd.setPopisanaKolicina(Double.parseDouble(t.getNewValue() + ""));
        pd.setRazlikaKolicina(pd.getPopisanaKolicina() - pd.getStanje());
        pd.setRazlikaFinansije(pd.getRazlikaKolicina() * pd.getCena());
        pd.updateTemp(controller.getSettings().getConnection());
        t.getTableColumn().getTableView().refresh();  
      }
    });
    
    tcCena.setCellValueFactory(new PropertyValueFactory("Cena"));
    // Price, financial difference and total show two decimals through getCallBack(2); the stock
    // and quantity columns keep the default cells.
    tcCena.setCellFactory(getCallBack(2));
    tcRazlikaKol.setCellValueFactory(new PropertyValueFactory("RazlikaKolicina"));
    tcRazlikaFin.setCellValueFactory(new PropertyValueFactory("RazlikaFinansije"));
    tcRazlikaFin.setCellFactory(getCallBack(2));
    tcTotal.setCellValueFactory(new PropertyValueFactory("Total"));
    tcTotal.setCellFactory(getCallBack(2));
  }

  /**
   * Reads counted quantities from a semicolon-separated UTF-8 CSV file on a background Task. The
   * header row locates the columns, each data row becomes a row, and the rows reach
   * listPopisDetailes only when the task succeeds.
   */
  @FXML
  public void importAction() {
    final NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
    nf.setGroupingUsed(false);
    FileChooser fileChooser = new FileChooser();
    fileChooser.setTitle("Import pocetno stanje");
    FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
    fileChooser.getExtensionFilters().add(extFilter);

    File file = fileChooser.showOpenDialog(rootPane.getScene().getWindow());

    if (file != null) {
      // The info stage stays up during loading and is hidden by both the success and the failure
      // handler.
      Stage taskUpdateStage = controller.getSettings().getInfoStage("Učitavanje detalja u toku.", rootPane.getScene().getWindow());
      final ArrayList<String> unexistedProducts = new ArrayList<String>();
      final ArrayList<PopisDetailes> importedPopisDetailes = new ArrayList<PopisDetailes>();

      Task<Void> loadingCsvTask = new Task<Void>() {
        @Override
        protected Void call() throws Exception {
          String line = "";
          String[] colNames = null;
          int colQuantity = -1;
          int colBarcode = -1;
          int counterRow = 0;
          try {
            BufferedReader bf = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            while ((line = bf.readLine()) != null) {
              colNames = line.split(";");
              // The first line is the header: each trimmed, lowercased name is compared with the
              // CsvImport mappings fetched with 4L named Kolicina and Bar Kod to find the two
              // column indexes; the mappings are fetched again for every column.
              if (counterRow == 0) {
                for (int i = 0; i < colNames.length; i++) {
                  for (CsvImport csvImport : CsvImport.getList(controller, 4L)) {
                    if (csvImport.getCsvName().equals("Kolicina") && colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue())) {
                      colQuantity = i;
                    }
                    if (csvImport.getCsvName().equals("Bar Kod") && colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue())) {
                      colBarcode = i;
                    }
                  }
                }
              }
              else {
                // Each value in the barcode column is tried as a barcode, then parsed as a product
                // ID. A value that is neither throws NumberFormatException, which escapes call(),
                // fails the task and drops every row collected; a header lacking either mapped
                // column fails the same way through index -1.
                Product product = Product.getByBarcode(colNames[colBarcode], controller.getSettings().getConnection());
                if (product == null) {
                  System.out.println(colNames[colBarcode] + ";" + colNames[colQuantity]);
                  product = Product.getByID(Long.parseLong(colNames[colBarcode]), controller);
                }

                if (product != null) {
                  // The price is looked up relative to the picked date, not with getCurrentPrice
                  // as on the manual paths.
                  product.getCurrentPriceBeforeDatePrijemnica(Settings.fromLocalDate(dpDateFrom.getValue()), 1L, controller.getSettings().getConnection());
                  PopisDetailes popisDetailes = new PopisDetailes();
                  popisDetailes.setUserID(controller.getUser().getUserID());

                  try {
                    popisDetailes.setDateTime(Settings.LocalDateTimefromDate(WorkDay.getStartForDepByDate(department.getDepartmentID(),
                        Settings.fromLocalDate(dpDateFrom.getValue()), controller.getSettings().getConnection()).getDateFrom()));
                  }
                  catch (NullPointerException e) {
                    popisDetailes.setDateTime(Settings.LocalDateTimefromDate(Settings.fromLocalDate(dpDateFrom.getValue())));
                  }

                  popisDetailes.setDepartmentID(department.getDepartmentID());
                  popisDetailes.setProductID(product.getProductID());
                  popisDetailes.setStanje(getStock(product));
                  try {
                    // A quantity that does not parse is printed and its row skipped without
                    // appearing in the unknown-products alert.
                    popisDetailes.setPopisanaKolicina(Double.parseDouble(colNames[colQuantity]));
                    try {
                      popisDetailes.refreshPopis(department, controller);
                    }
                    catch (SQLException e) {
                      e.printStackTrace();
                    }
                    importedPopisDetailes.add(popisDetailes);
                  }
                  catch (Exception e) {
                    e.printStackTrace();
                  }
                }
                else {
                  System.out.println();
                  // Unknown products are recorded as value plus row number, with the header
                  // counted as 0, so an unknown value X on the third data line gives "X 3".
                  unexistedProducts.add(colNames[colBarcode] + " " + counterRow);
                }
              }
              counterRow++;
            }

            bf.close();
          }
          catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          catch (FileNotFoundException e) {
            e.printStackTrace();
          }
          catch (IOException e) {
            e.printStackTrace();
          }

          return null;
        }
      };

      // The collected rows are added to the table list only after the task succeeds, on the FX thread.
      loadingCsvTask.setOnSucceeded(event -> {
        taskUpdateStage.hide();
        listPopisDetailes.addAll(importedPopisDetailes);
        // ArrayList.toString lists the entries in brackets, such as [X 3, Y 5].
        if (unexistedProducts.size() > 0) {
          controller.alert("Nepostojeći artikli", unexistedProducts.toString(), rootPane.getScene().getWindow());
        }
      });

      loadingCsvTask.setOnFailed(event -> {
        taskUpdateStage.hide();
        controller.alert("Obaveštenje", "Neuspešno učitavanje iz csv fajla", rootPane.getScene().getWindow());
      });

      loadingCsvTask.exceptionProperty().addListener((observable, oldValue, newValue) -> {
        if (newValue != null) {
          // Prints the exception that failed the task; the alert comes from the failure handler.
          newValue.printStackTrace();
        }
      });

      (new Thread(loadingCsvTask)).start();
    }
  }

  @FXML
  public void actionSave(ActionEvent event) {
    try {
      // For a stored document, the header is updated, queued deletions with an ID are removed
      // (rows never saved have none), then saved rows are updated and new ones inserted under the
      // document ID.
      if (popis.getDocumentID() > 0) {
        popis.update(5, controller);

        for (int j = 0; j < deletePopisDetailes.size(); j++) {
          if (deletePopisDetailes.get(j).getPopisDetailesID() > 0) {
            deletePopisDetailes.get(j).delete(controller.getSettings().getConnection());
          }
        }

        for (int i = 0; i < listPopisDetailes.size(); i++) {
          if (listPopisDetailes.get(i).getPopisDetailesID() > 0) {
            listPopisDetailes.get(i).update(controller);
          }
          else {
            listPopisDetailes.get(i).setDocumentID(popis.getDocumentID());
            listPopisDetailes.get(i).insert(controller);
          }
        }
      }
      else {
        // A new document takes the date of the work day for the picked date, or the current date
        // when that lookup yields nothing.
        try {
          popis.setDate(WorkDay.getFromDbByDate(dpDateFrom.getValue(), controller.getSettings().getConnection()).getDate());
        }
        catch (NullPointerException e) {
          popis.setDate(new Date());
        }
        popis.insert(5, controller);

        // The temp-table rows are read before the list rows are inserted; rows whose product
        // already appears in listPopisDetailes are skipped, and the rest are stored as extra rows.
        // The stored-document path does not read the temp table.
        ObservableList<PopisDetailes> listTempTable = PopisDetailes.getListFromTempTable(department.getDepartmentID(), true, controller);

        for (PopisDetailes popisDetailes : listPopisDetailes) {
          popisDetailes.setDocumentID(popis.getDocumentID());
          popisDetailes.insert(controller);
        }
        for (PopisDetailes popisDetailes : listTempTable) {
          if (!isProductInList(popisDetailes)) {
            popisDetailes.setDocumentID(popis.getDocumentID());
            popisDetailes.insert(controller);
          }
        }
      }

      // Only a run without SQLException reaches this point to empty the temp table, set OK and
      // close; on failure the alert shows and the window stays open.
      PopisDetailes.emptyTempTable(this.department.getDepartmentID(), 5, controller.getSettings().getConnection());
      modalResult = ScreensController.MODAL_RESULT_OK;
      ((Stage) rootPane.getScene().getWindow()).close();
    }
    catch (SQLException e) {
      controller.alert("Obavestenje", "Neuspesno dodavanje/azuriranje popisa", rootPane.getScene().getWindow());
      Log.writeLog(controller.getUser(), "Neuspešan unos popisa", controller.getSettings().getConnection());
    }
    // Dropping the temp table and writing the save log run after both outcomes.
    PopisDetailes.dropTempTable(controller.getSettings().getConnection());
    Log.writeLog(controller.getUser(), "Sačuvano popis", controller.getSettings().getConnection());
  }

  @FXML
  public void actionDelete(ActionEvent event) {
    // Every row with the selected product's ID is deleted from the temp table, queued for
    // actionSave, and removed from the backing list; the filtered view updates with it.
    if (table.getSelectionModel().getSelectedItem()!= null) {
      for (int i = 0; i < listPopisDetailes.size(); i++) {
        if (listPopisDetailes.get(i).getProductID() == selectedPopisDetailes.getProductID()) {
          selectedPopisDetailes.deleteFromTemp(controller.getSettings().getConnection());
          deletePopisDetailes.add(selectedPopisDetailes);
          listPopisDetailes.remove(i);
        }
      }
    }
    refreshTable();
    Log.writeLog(controller.getUser(), "Obrisana stavka", controller.getSettings().getConnection());
  }

  @FXML
  public void actionClose(ActionEvent event) {
    // Cancel empties the department's temp rows before closing.
    PopisDetailes.emptyTempTable(this.department.getDepartmentID(), 5, controller.getSettings().getConnection());
    modalResult = ScreensController.MODAL_RESULT_CANCEL;
    ((Stage) rootPane.getScene().getWindow()).close();
  }

  @FXML
  public void actionCloseWithSave() {
    // This closes with CANCEL too, but unlike actionClose it leaves the temp table untouched.
    modalResult = ScreensController.MODAL_RESULT_CANCEL;
    ((Stage) rootPane.getScene().getWindow()).close();
  }

  
  @FXML
  public void actionNewProduct() {
    // Only the controller is passed; the dialog's result is not read, and stockList is not
    // reloaded afterwards.
    HashMap<String, Object> hm2 = new HashMap<>();
    hm2.put("controller", controller);
    controller.showModalDialog("Dodavanje artikla", ScreensController.DIALOG_BACKOFFICE_ADD_PRODUCT, hm2, rootPane.getScene().getWindow());
  }

  private void refreshTable() {
    // Clears the quantity field and redraws the cells without reloading data.
    tfQuantity.setText("");
    table.refresh();
  }

  private void refreshTablePrethodni() {
    table.setItems(listPopisDetailes);
  }

  /**
   * Recomputes time and values for each row in table.getItems(), which is the filtered view, so
   * rows hidden by the filter are skipped. The try wraps the whole loop, so one SQLException
   * leaves the later rows unrefreshed.
   */
  private void refreshPopis(Department department) {
    try {
      for (int i = 0; i < table.getItems().size(); i++) {
        try {
          table.getItems().get(i).setDateTime(Settings.LocalDateTimefromDate(WorkDay
              .getStartForDepByDate(department.getDepartmentID(), Settings.fromLocalDate(dpDateFrom.getValue()), controller.getSettings().getConnection())
              .getDateFrom()));
        }
        catch (NullPointerException e) {
          table.getItems().get(i).setDateTime(Settings.LocalDateTimefromDate(Settings.fromLocalDate(dpDateFrom.getValue())));
        }
        table.getItems().get(i).refreshPopis(department, controller);
      }
    }
    catch (SQLException e) {
      e.printStackTrace();
    }
    table.refresh();
  }

  /**
   * Returns a cell factory that formats Doubles with Settings.getNumberFormat(numberOfDigits,
   * true); null items, as on empty rows, show no text.
   */
  public Callback<TableColumn<PopisDetailes, Double>, TableCell<PopisDetailes, Double>> getCallBack(int numberOfDigits) {
    return new Callback<TableColumn<PopisDetailes, Double>, TableCell<PopisDetailes, Double>>() {
      @Override
      public TableCell<PopisDetailes, Double> call(TableColumn<PopisDetailes, Double> param) {
        return new TableCell<PopisDetailes, Double>() {
          @Override
          protected void updateItem(Double item, boolean empty) {
            super.updateItem(item, empty);
            if (item == null)
              this.setText(null);
            else
              this.setText(Settings.getNumberFormat(numberOfDigits, true).format((item)));
          }
        };
      }
    };
  }

  /**
   * Wraps the detail list in a filtered, sorted view. Text matches the barcode or product
   * name, ignoring case, and sorting follows the table column headers.
   */
  private void filter() {
    // Starts with every row visible; each tfFilterTable change installs a new predicate built from
    // the new text.
    FilteredList<PopisDetailes> filteredData = new FilteredList<>(listPopisDetailes, p -> true);

    tfFilterTable.textProperty().addListener((observable, oldValue, newValue) -> {
      filteredData.setPredicate(opd -> {
        // if filter text is empty, display all items
        if (newValue == null || newValue.isEmpty()) {
          return true;
        }

        // compare filter text with lowercase...
        String lowerCaseFilter = newValue.toLowerCase();

        if (opd.getBarcode().toLowerCase().contains(lowerCaseFilter)) {
          return true; // filter matches barcode
        }
        else if (opd.getProductName().toLowerCase().contains(lowerCaseFilter)) {
          return true; // filter matches productName
        }
        else {
          return false; // Does not match
        }
      });
    });

    SortedList<PopisDetailes> sortedData = new SortedList<>(filteredData);
    // Binding to the table comparator lets header clicks sort the view while listPopisDetailes
    // keeps its order; rows added to the list pass through both views.
    sortedData.comparatorProperty().bind(table.comparatorProperty());
    table.setItems(sortedData);
  }

  /**
   * Linear scan by product ID that returns true at the first match; actionSave uses it to skip
   * temp rows already in the list.
   */
  private boolean isProductInList(PopisDetailes popisDetailes) {
    for (PopisDetailes pd : listPopisDetailes) {
      if (pd.getProductID() == popisDetailes.getProductID()) {
        return true;
      }
    }
    return false;
  }

  private void setInitialDatePicker() {
    // Fixes the picker to the date the caller supplied and locks it, so every row time derives
    // from that date.
    dpDateFrom.setValue(documentDate);
    dpDateFrom.setEditable(false);
    dpDateFrom.setDisable(true);
  }

  /**
   * Returns the stock of the first stockList entry with the product's ID; a product missing from
   * the snapshot counts as 0.0.
   */
  private double getStock(Product product) {
    for (Product p : stockList) {
      if (p.getProductID() == product.getProductID()) {
        return p.getStock();
      }  
    }
    return 0.0;
  }
}
