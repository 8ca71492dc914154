/*
 * Shows a report of bills for loyal customers: the upper table lists the people of one person
 * category, and selecting a person fills the lower table with their bills for the chosen object,
 * date range and payment method. setParameter must supply the category before anything reloads the
 * upper table, because loadStalniList reads pce. Date, payment and filter events reload the person
 * list; only a change of the person selected in the upper table reloads the bills. Bills can be
 * printed in two ways: as a JasperReport filled from the database connection with query
 * parameters, or as a report filled from the bills shown in the lower table.
 */
package rs.dorvenor.backoffice.controller.reports;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;
import javafx.util.StringConverter;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.PaymentMethod;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategoryEnum;
import rs.dorvenor.print.JRPrintPreviewPaneOld;

public class LoyalityBillController implements ControlledScreen {

  ScreensController controller;
  /**
   * Replaced by a new list on every loadStalniList call rather than refilled, and the new list is
   * then handed to tvTable1.
   */
  ObservableList<Person> stalniList = FXCollections.observableArrayList();
  ObservableList<Person> list = FXCollections.observableArrayList();
  ObservableList<Document> listRacuna = FXCollections.observableArrayList();
  /**
   * Category whose loyal customers are listed; it is null until setParameter runs, so
   * loadStalniList throws if an event fires before that.
   */
  PersonCategoryEnum pce;
  /**
   * Parameter map received from the screen controller; only the "personCategory" key is read from
   * it.
   */
  HashMap<String, PersonCategoryEnum> mapa;

  /**
   * Shared by both date pickers so typed and shown dates use the two-digit day and month and
   * four-digit year pattern; null or empty text maps to no date, and an empty date shows as empty
   * text.
   */
  StringConverter<LocalDate> converter = new StringConverter<LocalDate>() {
    DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    @Override
    public String toString(LocalDate date) {
      if (date != null) {
        return dateFormatter.format(date);
      } else {
        return "";
      }
    }

    @Override
    public LocalDate fromString(String string) {
      if (string != null && !string.isEmpty()) {
        return LocalDate.parse(string, dateFormatter);
      } else {
        return null;
      }
    }
  };

  @FXML
  BorderPane rootPane;
  @FXML
  ComboBox<rs.dorvenor.master.dal.Object> cbObjekat;
  @FXML
  ComboBox<PaymentMethod> cbNacinPlacanja;
  @FXML
  DatePicker dpDanOd;
  @FXML
  DatePicker dpDanDo;
  @FXML
  Button btnPrint;
  @FXML
  TextField tfFilter;

  @FXML
  private TableView<Person> tvTable1;
  @FXML
  private TableColumn<Person, String> tcName;
  @FXML
  private TableColumn<Person, String> tcFirstName;
  @FXML
  private TableColumn<Person, String> tcLastName;
  @FXML
  private TableColumn<Person, String> tcCity;

  @FXML
  private TableView<Document> tvTable2;
  @FXML
  private TableColumn<Document, Integer> tcDocumentID;
  @FXML
  private TableColumn<Document, Date> tcDate;
  @FXML
  private TableColumn<Document, Double> tcSum;
  @FXML
  private TableColumn<Document, Double> tcDiscount;
  @FXML
  private TableColumn<Document, Double> tcSumWithDiscount;
  @FXML
  private TableColumn<Document, String> tcPaymentMethodName;
  @FXML
  private TableColumn<Document, String> tcFullNumber;

  @Override
  public void setScreenParent(ScreensController screenPage) {
    controller = screenPage;
  }

  @Override
  public void init() {
    // For program kinds 4, 0 and 6 the trgovina stylesheet replaces every stylesheet set on the
    // root pane.
    if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0
        || controller.getVrstaPrograma() == 6) {
      rootPane.getStylesheets().clear();
      rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
    }

    dpDanOd.setConverter(converter);
    dpDanDo.setConverter(converter);
    // The start of the range defaults to the first work day found in the database, and the end
    // defaults to today.
    dpDanOd.setValue(Settings.fromDate(WorkDay.getFirstStart(controller.getSettings().getConnection())));
    dpDanDo.setValue(LocalDate.now());

    // Pseudo entry with id -1 placed first in the object box, ahead of the real objects.
    rs.dorvenor.master.dal.Object sviObjekti = new rs.dorvenor.master.dal.Object();
    sviObjekti.setObjectID(-1);
    sviObjekti.setName("Svi objekti");
    cbObjekat.getItems().add(sviObjekti);
    // Objects are added in list order until the one matching the current object is reached; that
    // one is selected and the box is locked, and later objects are never added. If none matches,
    // every object is added but nothing is selected, so loadRacuni finds no selected object and
    // leaves the bill table empty.
    for (rs.dorvenor.master.dal.Object o : rs.dorvenor.master.dal.Object.getList(controller.getSettings().getConnection())) {
      cbObjekat.getItems().add(o);
      if (o.getObjectID() == controller.getObject().getObjectID()) {
        cbObjekat.getSelectionModel().select(o);
        cbObjekat.setDisable(true);
        break;
      }
    }

    popuniFilterNacinPlacanja();
  }

  /**
   * Clears the box first so repeated calls do not duplicate entries, then adds a pseudo method
   * with id -1 ahead of the methods read from the database.
   */
  private void popuniFilterNacinPlacanja() {
    cbNacinPlacanja.getItems().clear();

    PaymentMethod pm = new PaymentMethod();
    pm.setPaymentMethodID(-1);
    pm.setName("Sva placanja");
    cbNacinPlacanja.getItems().add(pm);
    for (PaymentMethod pmt : PaymentMethod.getList(controller.getSettings().getConnection())) {
      cbNacinPlacanja.getItems().add(pmt);
    }
    // Selecting the pseudo entry by default keeps the payment selection from being null when bills
    // are looked up or printed.
    cbNacinPlacanja.getSelectionModel().select(pm);
  }

  /**
   * Expects a HashMap whose "personCategory" value is a PersonCategoryEnum; the cast is unchecked,
   * so another map type fails here or on the get.
   */
  @Override
  public void setParameter(Object parameter) {
    mapa = (HashMap) parameter;
    pce = mapa.get("personCategory");
    loadStalniList();
  }

  @Override
  public Object getParameter() {
    return null;
  }

  public void initialize() {

    dpDanOd.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        loadStalniList();
        tvTable2.refresh();

      }
    });
    dpDanDo.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        loadStalniList();
        tvTable2.refresh();
      }
    });
    cbNacinPlacanja.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        loadStalniList();
        tvTable2.refresh();
      }
    });
    // Each keystroke reloads the full loyalty list for the category; the typed text is not passed
    // to the lookup.
    tfFilter.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        loadStalniList();
      }
    });
    // Clearing the customer selection when the filter gains focus fires the selection listener,
    // which reloads the bills with no customer and so empties the lower table.
    tfFilter.focusedProperty().addListener(new ChangeListener<Boolean>() {
      @Override
      public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue,
          Boolean newPropertyValue) {
        if (newPropertyValue) {
          tvTable1.getSelectionModel().clearSelection();
        }
      }
    });

    tcName.setCellValueFactory(new PropertyValueFactory<Person, String>("Name"));
    tcFirstName.setCellValueFactory(new PropertyValueFactory<Person, String>("FirstName"));
    tcLastName.setCellValueFactory(new PropertyValueFactory<Person, String>("LastName"));
    tcCity.setCellValueFactory(new PropertyValueFactory<Person, String>("City"));

    // Every selection change, including a cleared selection, triggers a bill lookup for the newly
    // selected customer.
    tvTable1.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Person>() {
      @Override
      public void changed(ObservableValue<? extends Person> observable, Person oldValue, Person newValue) {
        loadRacuni();
      }
    });

    // Each row gets its own click handler; a double click on a non-empty row opens the bill detail
    // dialog with the screen controller, the selected bill and the selected customer.
    tvTable2.setRowFactory(tv -> {
      TableRow<Document> row = new TableRow<>();
      row.setOnMouseClicked(event -> {
        if (event.getClickCount() == 2 && (!row.isEmpty())) {
          HashMap<String, Object> hm = new HashMap<>();
          hm.put("controller", controller);
          hm.put("document", tvTable2.getSelectionModel().getSelectedItem());
          hm.put("person", tvTable1.getSelectionModel().getSelectedItem());

          int yesOrNo = controller.showModalDialog("Pregled racuna",
              ScreensController.DIALOG_DOCUMENT_DETAILES_STALNI_KUPAC, hm, rootPane.getScene().getWindow());

          // Clearing the bill selection after OK makes the next printJasper call print all listed
          // bills instead of only this one.
          if (yesOrNo == ScreensController.MODAL_RESULT_OK) {
            tvTable2.getSelectionModel().clearSelection();
          }
        }
      });
      return row;
    });

  }

  @FXML
  private void changeObjekat() {
  }

  @FXML
  private void commitPrint() {
    printJasper();
  }

  /**
   * Reads the loyalty list only by connection and category id; the selected dates, object and
   * payment method do not enter this lookup.
   */
  private void loadStalniList() {
    stalniList = Person.getLoyalityList(controller.getSettings().getConnection(), pce.getPersonCategoryId());
    tvTable1.setItems(stalniList);
  }

  /**
   * Runs on every customer selection change; it binds the lower table's columns and then queries
   * bills for the selected object, date range, payment method and customer.
   */
  private void loadRacuni() {

    // Cell value and cell factories are set again on every call, and each call replaces the
    // previous factories with equivalent ones.
    tcDocumentID.setCellValueFactory(new PropertyValueFactory<Document, Integer>("DocumentID"));
    tcDate.setCellValueFactory(new PropertyValueFactory<Document, Date>("Date"));
    tcSum.setCellValueFactory(new PropertyValueFactory<Document, Double>("Sum"));
    tcSum.setCellFactory(new Callback<TableColumn<Document, Double>, TableCell<Document, Double>>() {
      @Override
      public TableCell<Document, Double> call(TableColumn<Document, Double> param) {
        return new TableCell<Document, Double>() {

          @Override
          protected void updateItem(Double item, boolean empty) {
            super.updateItem(item, empty);
            // Empty cells arrive with a null item, so the text is cleared; otherwise the amount is
            // formatted with two decimals by Settings.getNumberFormat.
            if (item == null) {
              setText(null);
            } else {
              setText(Settings.getNumberFormat(2, true).format(item));
            }
          }

        };
      }
    });
    tcDiscount.setCellValueFactory(new PropertyValueFactory<Document, Double>("Discount"));
    tcDiscount.setCellFactory(new Callback<TableColumn<Document, Double>, TableCell<Document, Double>>() {
      @Override
      public TableCell<Document, Double> call(TableColumn<Document, Double> param) {
        return new TableCell<Document, Double>() {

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
      }
    });
    tcSumWithDiscount.setCellValueFactory(new PropertyValueFactory<Document, Double>("SumWithDiscount"));
    tcSumWithDiscount.setCellFactory(new Callback<TableColumn<Document, Double>, TableCell<Document, Double>>() {
      @Override
      public TableCell<Document, Double> call(TableColumn<Document, Double> param) {
        return new TableCell<Document, Double>() {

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
      }
    });
    tcPaymentMethodName.setCellValueFactory(new PropertyValueFactory<Document, String>("PaymentMethodName"));
    tcFullNumber.setCellValueFactory(new PropertyValueFactory<Document, String>("FullNumber"));

    // A missing selection in the customer table, object box or payment box makes the lookup throw
    // NullPointerException, which is caught so the lower table is emptied instead.
    try {
      listRacuna = Document.getStalniGostRacun(cbObjekat.getSelectionModel().getSelectedItem().getObjectID(),
          Settings.fromLocalDate(dpDanOd.getValue()), Settings.fromLocalDate(dpDanDo.getValue()),
          cbNacinPlacanja.getSelectionModel().getSelectedItem().getPaymentMethodID(),
          tvTable1.getSelectionModel().getSelectedItem().getPersonID(), controller.getSettings().getConnection());
      tvTable2.setItems(listRacuna);
    } catch (java.lang.NullPointerException e) {
      // nema izabranog kupca, objekta ili nacina placanja
      tvTable2.setItems(FXCollections.observableArrayList());
    }
  }

  // Stampa izabrani racun ili sve ucitane racune stalnog kupca
  private void printJasper() {
    // Requires a customer selected in the upper table and a payment method in its box, since both
    // are read below without a null check.
    String reportFileName = "rs/dorvenor/backoffice/jasper/RacunStalniKupacSvi.jasper";
    Map<String, Object> hm = new HashMap<>();
    // Memorandum
    File file = new File(controller.getSettings().getSetting("company.memorandum", controller.getPointOfSale()));
    // The memorandum setting is passed as a path only when it names an existing regular file;
    // otherwise the report receives an empty string.
    if ((file.exists()) && (file.isFile())) {
      hm.put("memorandum", controller.getSettings().getSetting("company.memorandum", controller.getPointOfSale()));
    } else {
      hm.put("memorandum", "");
    }

    // Object and object id come from the screen controller's current object, not from the object
    // box.
    hm.put("objekatIme", controller.getObject());
    hm.put("objectID", controller.getObject().getObjectID());
    hm.put("datumOD", new java.sql.Date(Settings.fromLocalDate(dpDanOd.getValue()).getTime()));
    hm.put("datumDo", new java.sql.Date(Settings.fromLocalDate(dpDanDo.getValue()).getTime()));
    hm.put("paymentMethodID", cbNacinPlacanja.getSelectionModel().getSelectedItem().getPaymentMethodID());
    hm.put("personID", Person.getById(tvTable1.getSelectionModel().getSelectedItem().getPersonID(), controller));
    // A selected bill prints alone under its numeric id; with no selection, documentID becomes a
    // comma-separated list of every bill in the lower table.
    if (tvTable2.getSelectionModel().getSelectedItem() != null) {
      hm.put("documentID", tvTable2.getSelectionModel().getSelectedItem().getDocumentID());
    } else {
      // For bills 12, 15 and 20 the loop builds "12,15,20," and the last comma is then cut, giving
      // "12,15,20".
      String documents = "";
      for (Document doc : tvTable2.getItems()) {
        documents += Long.toString(doc.getDocumentID());
        documents += ",";
      }
      // With no bills listed the string stays empty and is passed as is, because substring on an
      // empty string would throw.
      hm.put("documentID", documents.isEmpty() ? documents : documents.substring(0, documents.length() - 1));
    }

    try {
      // The compiled report is loaded from the classpath, then filled by running its own query on
      // the database connection with the parameters above.
      JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
      // A JRException during load or fill is only printed, so no preview dialog appears and the
      // user gets no message.
      JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());
      JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);
      HashMap<String, Object> hm2 = new HashMap<>();
      hm2.put("report", printViewPane);
      controller.showModalDialog("Svi racuni", ScreensController.DIALOG_PRINT_PREVIEW, hm2,
          rootPane.getScene().getWindow());
    } catch (JRException e) {
      e.printStackTrace();
    }
  }

  /**
   * Bound from FXML; unlike printJasper it runs no query, since the report rows are exactly the
   * bills currently in the lower table.
   */
  @FXML
  private void printAction() {
    String reportFileName = "rs/dorvenor/backoffice/jasper/RacunStalniKupacSviNew.jasper";
    // The data source wraps the table's current item list, so the report shows the same bills and
    // order as the table; an empty table yields a report with no rows.
    JRBeanCollectionDataSource beanColDataSource = new JRBeanCollectionDataSource(tvTable2.getItems());

    Map<String, Object> hm = new HashMap<>();
    // Memorandum
    File file = new File(controller.getSettings().getSetting("company.memorandum", controller.getPointOfSale()));
    if ((file.exists()) && (file.isFile())) {
      hm.put("memorandum", controller.getSettings().getSetting("company.memorandum", controller.getPointOfSale()));
    } else {
      hm.put("memorandum", "");
    }

    try {
      JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
      // Only the memorandum parameter is passed, and the rows come from the bean data source
      // instead of a database connection.
      JasperPrint jprint = JasperFillManager.fillReport(report, hm, beanColDataSource);
      JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);
      HashMap<String, Object> hm2 = new HashMap<>();
      hm2.put("report", printViewPane);
      controller.showModalDialog("Povrat", ScreensController.DIALOG_PRINT_PREVIEW, hm2,
          rootPane.getScene().getWindow());
    } catch (JRException e) {
      e.printStackTrace();
    }
  }

}
