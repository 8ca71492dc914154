/*
 * Runs a JavaFX screen that lists persons of one category, chosen by the PersonCategoryEnum passed
 * to setParameter, and adds or edits them through a shared add-person modal dialog. setParameter
 * sets personCategory, which the title, dialog captions, export file name and loadPersonsList all
 * read, so it must run before any button handler. personsList holds the rows the table shows and
 * is replaced on each load. getExcel writes it to an .xlsx file on a background thread.
 * actionCsvImport reads a semicolon-separated file whose header names the columns and inserts one
 * Person per data row, plus a CashBuyer for rows in the buyer category.
 */
package rs.dorvenor.master.controller.backoffice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.person.CashBuyer;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategory;
import rs.dorvenor.master.dal.person.PersonCategoryEnum;

public class FizickoLiceController implements ControlledScreen {

	private ScreensController controller;
	/**
	 * loadPersonsList replaces this reference rather than changing its contents; writeToExcel
	 * exports whatever it holds at that moment.
	 */
	private ObservableList<Person> personsList = FXCollections.observableArrayList();
	private ObservableList<PersonCategory> personCategoryList = FXCollections.observableArrayList();
	private Person selectedPerson;
	/**
	 * The category name taken from the enum. It is compared as a string with "Kupac" to choose
	 * captions and the export title, and any other value gets the other wording.
	 */
	private String personCategory;
	
	@FXML
	private BorderPane rootPane;
	@FXML
	private Label title;
	@FXML
	private TextField tfFilter;
	@FXML
	private TableView<Person> tvPerson;
	@FXML
	private TableColumn<Person, String> tcFirstName;
	@FXML
	private TableColumn<Person, String> tcLastName;
	@FXML
	private TableColumn<Person, String> tcAddress;
	@FXML
	private TableColumn<Person, String> tcCity;
	@FXML
	private TableColumn<Person, String> tcCategory;
	@FXML
	private VBox vBox;
	
	
	@Override
	public void setScreenParent(ScreensController screenPage) {
		this.controller = screenPage;
	}
	
	@Override
	public void init() {
		// Replaces the whole list, so the entry that setParameter appends is kept only if init
		// runs first.
		personCategoryList = PersonCategory.getList(controller.getSettings().getConnection());
		
		// The filter text is passed untrimmed to Person.getList on each change.
		tfFilter.textProperty().addListener(
				new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				loadPersonsList();
			}
		});
		// Only these three program-type values swap in the alternate stylesheets; other values
		// keep rootPane's current ones.
		if (controller.getVrstaPrograma()==4 || controller.getVrstaPrograma()==0 || controller.getVrstaPrograma()==6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void setParameter(Object o) {
		// o must be a HashMap holding a personCategory entry; if the key is missing, pce is null
		// and getName throws a NullPointerException.
		HashMap<String, PersonCategoryEnum> mapa = (HashMap<String, PersonCategoryEnum>) o;
		PersonCategoryEnum pce = mapa.get("personCategory");
		personCategory = pce.getName();
		
		System.out.println(pce.getName());
		
		title.setText(personCategory);
		personCategoryList.add(
			new PersonCategory(
				pce.getPersonCategoryId(),
				pce.getName(),
				pce.isBuyerCol(),
				pce.isSupplierCol()
			)
		);
		loadPersonsList();
		// Sets the side panel to 20% of the root scene width at this moment, for example 1200 px
		// wide gives 240. It is set once here and not updated on later resizes.
		vBox.setPrefWidth(controller.getRoot().getScene().getWidth()*20/100);
	}

	@Override
	public Object getParameter() {
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public void initialize() {
		tcFirstName.setCellValueFactory(new PropertyValueFactory<Person, String>("firstName"));
		tcLastName.setCellValueFactory(new PropertyValueFactory<Person, String>("lastName"));
		// PropertyValueFactory builds the getter name by capitalizing the property name, so
		// "Address" and "City" still reach getAddress() and getCity().
		tcAddress.setCellValueFactory(new PropertyValueFactory<Person, String>("Address"));
		tcCity.setCellValueFactory(new PropertyValueFactory<Person, String>("City"));
		// Each cell runs a database lookup of the person's PersonCategory by ID and exposes that
		// bean's Name as a string property. A null category or a missing getter ends in the catch,
		// and returning null leaves the cell empty.
		tcCategory.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Person,String>,ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(TableColumn.CellDataFeatures<Person, String> param) {
				try {
					return (ObservableValue<String>) JavaBeanStringPropertyBuilder.create()
					    .bean(PersonCategory.getByID(param.getValue().getPersonCategoryID(), controller.getSettings().getConnection()))
					    .name("Name")
					    .build();
				} catch (NoSuchMethodException | NullPointerException e) {
					return null;					
				}
			}
		});
		tvPerson.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			selectedPerson = newValue;
		});
	}
	
	@FXML
	public void personNew(ActionEvent event) {
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("controller", controller);
		// Put explicitly as null here, while personUpdate puts the selected row under the same key
		// for the same dialog.
		hm.put("selectedPerson", null);
		hm.put("personCategory", personCategory);
		String title = personCategory.equals("Kupac") ? "Kreiranje novog kupca" : "Kreiranje novog dobavlja\u010da"; 
		controller.showModalDialog(title, ScreensController.DIALOG_ADD_PERSON, hm, (Stage)((Node)event.getSource()).getScene().getWindow());
		loadPersonsList();
	}
	
	@FXML
	public void personDelete(ActionEvent event) {
		if (selectedPerson == null) {
			String message = personCategory.equals("Kupac") ? "Izaberite kupca koga \u017eelite da obrisete" : "Izaberite dobavlja\u010da koga \u017eelite da obrisete"; 
			controller.alert("Upozorenje", message, rootPane.getScene().getWindow());
			return;
		}
		// The row is deleted by its ID on the settings connection, then the list is reloaded from
		// the database.
		selectedPerson.delete(selectedPerson.getPersonID(), controller.getSettings().getConnection());
		loadPersonsList();
	}
	
	@FXML
	public void personUpdate(ActionEvent event) {
		if (selectedPerson == null) {
			String message = personCategory.equals("Kupac") ? "Izaberite kupca koga \u017eelite da izmenite" : "Izaberite dobavlja\u010da koga \u017eelite da izmenite"; 
			controller.alert("Upozorenje", message, rootPane.getScene().getWindow());
			return;
		}
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("controller", controller);
		hm.put("personCategory", personCategory);
		hm.put("selectedPerson", selectedPerson);
		controller.showModalDialog("Izmena podataka", ScreensController.DIALOG_ADD_PERSON, hm, (Stage)((Node)event.getSource()).getScene().getWindow());
		loadPersonsList();
	}
	
	@FXML
	private void getExcel() {
		Stage taskUpdateStage = controller.getSettings().getInfoStage("Kreiranje izve\u0161taja u toku.", rootPane.getScene().getWindow());
		Task<Void> creatingReport = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				// A RuntimeException from writeToExcel fails the task and leads to the error alert
				// in onFailed; the info stage is hidden on both outcomes.
				writeToExcel();
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						taskUpdateStage.hide();
					}
				});
				return null;
			}
		};
		new Thread(creatingReport).start();
		creatingReport.setOnSucceeded(event -> {
			taskUpdateStage.hide();
			controller.alert("Obave\u0161tenje", "Uspe\u0161no ste kreirali izve\u0161taj.", rootPane.getScene().getWindow());
		});
		creatingReport.setOnFailed(event ->  {
			taskUpdateStage.hide();
			controller.alert("Gre\u0161ka!", "Do\u0161lo je do gre\u0161ke prilikom izdavanja izve\u0161taja.", rootPane.getScene().getWindow());
		});
	}
	
	@FXML
	private void actionCsvImport() {
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		nf.setGroupingUsed(false);
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Import prijemnice");
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
		fileChooser.getExtensionFilters().add(extFilter);
		File file = fileChooser.showOpenDialog(rootPane.getScene().getWindow());
		if (file != null) {
			// The info stage stays up until one of the task handlers below hides it.
			Stage taskUpdateStage = controller.getSettings().getInfoStage("U\u010ditavanje detalja u toku.", rootPane.getScene().getWindow());
			ArrayList<String> unexistedProducts = new ArrayList<>();
			
			Task<Void> loadingCsvTask = new Task<Void>() {
				@Override
				protected Void call() throws Exception {
					String line = "";
					String[] colNames = null;
					
					int colPersonTypeID = -1;
					int colPersonCategoryID = -1;
					int colPersonVatTypeID = -1;
					int colName = -1;
					int colPIB = -1;
					int colAddress = -1;
					int colCity = -1;
					int colZIP = -1;
					
					int counterRow = 0;
					
					try {
						// Read as UTF-8 line by line. Each line is split on ";", so field values
						// cannot contain a semicolon, and trailing empty fields are dropped:
						// "a;b;;" gives two elements.
						BufferedReader bf = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
						while((line=bf.readLine()) != null) {
							colNames = line.split(";");
							// the first row holds the column names
							if (counterRow == 0) {
								// Headers are matched after trimming and lowercasing, so " Type "
								// and "CITY" both match and column order is free. If a header
								// repeats, the later column wins.
								for (int i = 0; i < colNames.length; i++) {
									if (colNames[i].trim().toLowerCase().equals("type")) {colPersonTypeID = i;}
									if (colNames[i].trim().toLowerCase().equals("category")) {colPersonCategoryID = i;}
									if (colNames[i].trim().toLowerCase().equals("vat")) {colPersonVatTypeID = i;}
									if (colNames[i].trim().toLowerCase().equals("name")) {colName = i;}
									if (colNames[i].trim().toLowerCase().equals("pib")) {colPIB = i;}
									if (colNames[i].trim().toLowerCase().equals("address")) {colAddress = i;}
									if (colNames[i].trim().toLowerCase().equals("city")) {colCity = i;}
									if (colNames[i].trim().toLowerCase().equals("zip")) {colZIP = i;}
								}
							} else {
								Person person = new Person();
								// A column missing from the header keeps index -1 and throws
								// ArrayIndexOutOfBoundsException on the first data row, and a
								// non-numeric type, category or vat throws NumberFormatException.
								// Neither is caught here, so the task fails and rows inserted
								// before that point stay in the database.
								person.setPersonTypeID(Integer.parseInt(colNames[colPersonTypeID]));
								person.setPersonCategoryID(Integer.parseInt(colNames[colPersonCategoryID]));
								person.setPersonVatTypeID(Integer.parseInt(colNames[colPersonVatTypeID]));
								person.setName(colNames[colName]);
								person.setPIB(colNames[colPIB]);
								person.setAddress(colNames[colAddress]);
								person.setCity(colNames[colCity]);
								person.setZIP(colNames[colZIP]);
								// Fields the CSV does not carry get fixed defaults: empty names
								// and MB, -1 for the offer price, and active set to true.
								person.setFirstName("");
								person.setLastName("");
								person.setMB("");
								person.setBuyerOfferPriceID(-1L);
								person.setActive(true);
								person.insert(controller.getUser(), controller.getSettings().getConnection());
								
								// The buyer category is looked up by name for every row. On a
								// match, the person is also stored as a CashBuyer with the same
								// name, address, city, PIB, ZIP and adding user.
								if (person.getPersonCategoryID() == PersonCategory.getByName(PersonCategory.BUYER, controller.getSettings().getConnection()).getPersonCategoryID()) {
									CashBuyer cashBuyer = new CashBuyer();
									cashBuyer.setName(person.getName());
									cashBuyer.setAddress(person.getAddress());
									cashBuyer.setCity(person.getCity());
									cashBuyer.setPIB(person.getPIB());
									cashBuyer.setZIP(person.getZIP());
									cashBuyer.setSysUserAddID(person.getSysUserAddID());
									cashBuyer.insert(controller.getSettings().getConnection());
								}
							}
							counterRow++;
						}
						bf.close();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}
			};
			loadingCsvTask.setOnSucceeded(event -> {
				taskUpdateStage.hide();
				// Refreshes the table so the imported persons of the current category appear.
				loadPersonsList();
				if (unexistedProducts.size() > 0) {
					controller.alert("Nepostoje\u0107i PIB", unexistedProducts.toString(), rootPane.getScene().getWindow());
				}
			});
			loadingCsvTask.setOnFailed(event -> {
				taskUpdateStage.hide();
				controller.alert("Obave\u0161tenje", "Neuspe\u0161no u\u010ditavanje iz csv fajla", rootPane.getScene().getWindow());
			});
			// Prints the exception that failed the task, for example a parse error from a data
			// row.
			loadingCsvTask.exceptionProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue != null) {
					newValue.printStackTrace();
				}
			});
			new Thread(loadingCsvTask).start();
		}
	}
	
	private void writeToExcel() {
		// Decides the sheet, folder and file names: "Lista kupaca" becomes folder Lista_kupaca
		// holding Lista_kupaca.xlsx.
		String xlsxTitle = personCategory.equals("Kupac") ? "Lista kupaca" : "Lista dobavljaca"; 
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet sheet = wb.createSheet(xlsxTitle);
		XSSFRow header = sheet.createRow(0);
		header.createCell(0).setCellValue("Ime");
		header.createCell(1).setCellValue("Prezime");
		header.createCell(2).setCellValue("Adresa");
		header.createCell(3).setCellValue("Grad");
		header.createCell(4).setCellValue("Postanski broj");
		
		sheet.setColumnWidth(0, 4100);
		sheet.setColumnWidth(1, 4100);
		sheet.setColumnWidth(2, 9600);
		sheet.setColumnWidth(3, 4100);
		sheet.setColumnWidth(4, 4100);
		
		int index = 1;
		// Exports the last loaded personsList, that is, the rows currently matching the filter.
		for(Person person : personsList) {
			XSSFRow row = sheet.createRow(index);
			row.createCell(0).setCellValue(person.getFirstName());
			row.createCell(1).setCellValue(person.getLastName());
			row.createCell(2).setCellValue(person.getAddress());
			row.createCell(3).setCellValue(person.getCity());
			row.createCell(4).setCellValue(person.getZIP());
			index++;
		}
		
		try {
			// The name is appended directly to the getJasperToPDF path, and mkdir creates only the
			// last folder level.
			File theDir = new File(controller.getSettings().getJasperToPDF() + xlsxTitle.replace(" ", "_"));
			if (!theDir.exists()) {
					try {
					theDir.mkdir();
				} catch (SecurityException se){
					se.printStackTrace();
				}
			}
			FileOutputStream fileOutputStream = new FileOutputStream(theDir + File.separator + xlsxTitle.replace(" ", "_").concat(".xlsx"));
			wb.write(fileOutputStream);
			wb.close();
			fileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			// Rethrown unchecked so the Task in getExcel fails and shows the error alert.
			throw new RuntimeException(e);
		}
	}
	
	private void loadPersonsList() {
		// Maps the stored name back to the enum; a name with no matching constant would leave pce
		// null.
		PersonCategoryEnum pce = PersonCategoryEnum.getByName(personCategory);
		// Only a category whose isBuyerCol is true runs the query, using the ID of the "Kupac"
		// category and the raw filter text. Any other category leaves personsList as it was, and
		// that list is what the table shows.
		if (pce.isBuyerCol()) {
			personsList = Person.getList(true, tfFilter.getText(), String.valueOf(PersonCategory.getByName("Kupac", controller.getSettings().getConnection()).getPersonCategoryID()), controller.getSettings().getConnection());
		}
		tvPerson.setItems(personsList);
	}
}
