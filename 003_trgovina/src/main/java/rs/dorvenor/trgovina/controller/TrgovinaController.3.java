package rs.dorvenor.trgovina.controller;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;

import org.apache.commons.collections4.ListUtils;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.dal.product.QuickGroup;
import rs.dorvenor.master.gui.QuickGroupButton;
import rs.dorvenor.master.gui.trgovina.BillSummaryPaneTrgovina;

public class TrgovinaController implements ControlledScreen {
	private NumberFormat numberFormat = NumberFormat.getNumberInstance();
	private BillSummaryPaneTrgovina summaryPane;
	private ScreensController controller;
	private ObservableList<QuickGroupButton> quickGroupButtonList = FXCollections.observableArrayList();
	private List<List<QuickGroup>> listaListi = FXCollections.observableArrayList();
	private int brojStrana = 0;
	@FXML private TableView<Product> tableProducts;
	private boolean numberClicked = false;
	private boolean numAndMultiplyClicked;
	private boolean codeClicked;
	private String textAfterMultiply = "";
	private String textBeforeMultiply = "";
	private String textFofFiltering = "";
	private double weight;
	public Label labelBillInfo;
	private ObservableList<QuickGroup> quickGrroupList = FXCollections.observableArrayList();
	@FXML private TextField infoText;
	@FXML private GridPane gridPane;
	@FXML private Button numpad0;
	@FXML private Button numpad1;
	@FXML private Button numpad2;
	@FXML private Button numpad3;
	@FXML private Button numpad4;
	@FXML private Button numpad5;
	@FXML private Button numpad6;
	@FXML private Button numpad7;
	@FXML private Button numpad8;
	@FXML private Button numpad9;
	@FXML private Button numpadDecimal;
	@FXML private Button numpadDel;
	@FXML private Button numpadMultiply;
	@FXML private Button btnPretraga;
	@FXML private Button numpadEnter;
	@FXML private QuickGroupButton quickButton1;
	@FXML private QuickGroupButton quickButton2;
	@FXML private QuickGroupButton quickButton3;
	@FXML private QuickGroupButton quickButton4;
	@FXML private QuickGroupButton quickButton5;
	@FXML private QuickGroupButton quickButton6;
	@FXML private QuickGroupButton quickButton8;
	@FXML private QuickGroupButton quickButton9;
	@FXML private QuickGroupButton quickButton10;
	@FXML private QuickGroupButton quickButton11;
	@FXML private QuickGroupButton quickButton12;
	@FXML private QuickGroupButton quickButton13;
	@FXML private QuickGroupButton quickButton15;
	@FXML private QuickGroupButton quickButton16;
	@FXML private QuickGroupButton quickButton17;
	@FXML private QuickGroupButton quickButton18;
	@FXML private QuickGroupButton quickButton19;
	@FXML private QuickGroupButton quickButton20;

	/**
	 * Hides both the dynamically listed buttons and every fixed quick button. Buttons 7 and 14 are
	 * not handled here.
	 */
	private void disableQuickButton() {
		for (QuickGroupButton quickGroupButton : quickGroupButtonList) {
			quickGroupButton.setVisible(false);
		}
		quickButton1.setVisible(false);
		quickButton2.setVisible(false);
		quickButton3.setVisible(false);
		quickButton4.setVisible(false);
		quickButton5.setVisible(false);
		quickButton6.setVisible(false);
		quickButton8.setVisible(false);
		quickButton9.setVisible(false);
		quickButton10.setVisible(false);
		quickButton11.setVisible(false);
		quickButton12.setVisible(false);
		quickButton13.setVisible(false);
		quickButton15.setVisible(false);
		quickButton16.setVisible(false);
		quickButton17.setVisible(false);
		quickButton18.setVisible(false);
		quickButton19.setVisible(false);
		quickButton20.setVisible(false);
	}

	@FXML
	private void quickButtonAction(ActionEvent event) {
		try {
			if (((QuickGroupButton) event.getSource()).getQuickGroup().getParentId() == 0) {
				// A group whose parent id is 0 is a top-level group. Its products are split into
				// pages of 18, one entry for each of the 18 quick buttons that popuniDugmeGrupe
				// fills.
				listaListi = ListUtils.partition(QuickGroup.getProductList(controller, ((QuickGroupButton) event.getSource()).getQuickGroup().getQuickGroupId()),
						18);
				quickGrroupList.clear();
				brojStrana = 0;
				// Always opens on the first page. An empty product list makes get(0) throw
				// IndexOutOfBoundsException, which the outer catch handles, so nothing is shown.
				quickGrroupList.addAll(listaListi.get(brojStrana));
				prikaziGrupeArtikala(quickGrroupList);
			} else {
				// A product id of -1 means the button has no product behind it. In that case only
				// the input field is cleared.
				if (((QuickGroupButton) event.getSource()).getQuickGroup().getProductId() != -1) {
					if (!infoText.getText().equals("") && !infoText.getText().equals("0")) {
						try {
							// The quantity is the text before "*", with a comma turned into a dot
							// so Double.parseDouble accepts it. For example, "2,5*" gives 2.5.
							// Text without "*" makes indexOf return -1, so substring throws and
							// the catch below runs.
							insertProductItemIntoBill(
									Double.valueOf(Double.parseDouble(infoText.getText().substring(0, infoText.getText().indexOf("*")).replace(",", "."))),
									((QuickGroupButton) event.getSource()).getQuickGroup().getProduct());
						} catch (Exception e) {
							insertProductItemIntoBill(Double.valueOf(1));
						}
					} else {
						insertProductItemIntoBill(Double.valueOf(1), ((QuickGroupButton) event.getSource()).getQuickGroup().getProduct());
					}
				}
				infoText.setText("");
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Indices 0 to 17 map in order onto the quick buttons. Buttons 7 and 14 are never used. Any
	 * other index is ignored, so a page must not hold more than 18 groups.
	 */
	private void popuniDugmeGrupe(int i, QuickGroup quickGroup) {
		switch (i) {
		case 0:
			fillArticalButton(quickButton1, quickGroup);
			break;
		case 1:
			fillArticalButton(quickButton2, quickGroup);
			break;
		case 2:
			fillArticalButton(quickButton3, quickGroup);
			break;
		case 3:
			fillArticalButton(quickButton4, quickGroup);
			break;
		case 4:
			fillArticalButton(quickButton5, quickGroup);
			break;
		case 5:
			fillArticalButton(quickButton6, quickGroup);
			break;
		case 6:
			fillArticalButton(quickButton8, quickGroup);
			break;
		case 7:
			fillArticalButton(quickButton9, quickGroup);
			break;
		case 8:
			fillArticalButton(quickButton10, quickGroup);
			break;
		case 9:
			fillArticalButton(quickButton11, quickGroup);
			break;
		case 10:
			fillArticalButton(quickButton12, quickGroup);
			break;
		case 11:
			fillArticalButton(quickButton13, quickGroup);
			break;
		case 12:
			fillArticalButton(quickButton15, quickGroup);
			break;
		case 13:
			fillArticalButton(quickButton16, quickGroup);
			break;
		case 14:
			fillArticalButton(quickButton17, quickGroup);
			break;
		case 15:
			fillArticalButton(quickButton18, quickGroup);
			break;
		case 16:
			fillArticalButton(quickButton19, quickGroup);
			break;
		case 17:
			fillArticalButton(quickButton20, quickGroup);
			break;
		default:
			break;
		}
	}

	private void keyboardNumClicked(KeyEvent e) {
		labelBillInfo.setVisible(false);
		labelBillInfo.setOpacity(0.0);
		System.out.println(e.getCode() + "  " + e.isShiftDown());
		// A bare Shift press only changes modifier state, so it returns before any text is
		// appended.
		if (e.getCode() == KeyCode.SHIFT && e.isShiftDown()) {
			return;
		}
		// "*" is added only after a number has been entered. It is never added twice or right
		// after a decimal separator, so a "2,*" form cannot occur.
		if (e.getCode() == KeyCode.MULTIPLY && numberClicked && !infoText.getText().contains("*") && !isLastCharacterDecimal(infoText.getText())) {
			infoText.setText(infoText.getText() + "*");
		}
		if (infoText.getText().contains("*")) {

		}
		// Boolean.parseBoolean yields true only for "true" in any letter case. Any other value,
		// including null, selects the digits-only branch below.
		if (Boolean.parseBoolean(controller.getSettings().getActualByName("barcode.front.slova"))) {
			// In this mode, shifted 3, 8 and 9 produce "#", "(" and ")" directly and stop
			// handling. This also means the shift+8 "*" handling further down never runs in this
			// mode.
			if (e.getCode() == KeyCode.DIGIT3 && e.isShiftDown()) {
				infoText.setText(infoText.getText() + "#");
				return;
			}
			if (e.getCode() == KeyCode.DIGIT8 && e.isShiftDown()) {
				infoText.setText(infoText.getText() + "(");
				return;
			}
			if (e.getCode() == KeyCode.DIGIT9 && e.isShiftDown()) {
				infoText.setText(infoText.getText() + ")");
				return;
			}
			if (e.getCode().isDigitKey() || e.getCode().isLetterKey() || e.getCode() == KeyCode.SUBTRACT || e.getCode() == KeyCode.MINUS) {
				infoText.setText(infoText.getText() + e.getText().toUpperCase());
			}
		} else if (e.getCode().isDigitKey()) {
			infoText.setText(infoText.getText() + e.getText());
		}
		// The separator comes from the default locale. Locales that use a comma and locales that
		// use a dot therefore both show their own separator in the field.
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		// Decimals are allowed unless the "kolicina.ceo.broj" setting is exactly "true". An empty
		// field or "0" becomes "0" plus the separator, for example "0,". A second separator, or
		// one placed after "*", is refused.
		if (e.getCode() == KeyCode.DECIMAL && (controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()) == null
				|| !controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()).equals("true"))) {
			if (infoText.getText().equals("") || infoText.getText().equals("0")) {
				infoText.setText("0" + dfs.getDecimalSeparator());
			} else if (!infoText.getText().contains(dfs.getDecimalSeparator() + "") && !infoText.getText().contains("*")) {
				infoText.setText(infoText.getText() + dfs.getDecimalSeparator());
			}
		}
		if (e.getCode() == KeyCode.PERIOD && (controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()) == null
				|| !controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()).equals("true"))) {
			if (infoText.getText().equals("") || infoText.getText().equals("0")) {
				infoText.setText("0" + dfs.getDecimalSeparator());
			} else if (!infoText.getText().contains(dfs.getDecimalSeparator() + "") && !infoText.getText().contains("*")) {
				infoText.setText(infoText.getText() + dfs.getDecimalSeparator());
			}
		}
		if (e.getCode() == KeyCode.COMMA && (controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()) == null
				|| !controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()).equals("true"))) {
			if (infoText.getText().equals("") || infoText.getText().equals("0")) {
				infoText.setText("0" + dfs.getDecimalSeparator());
			} else if (!infoText.getText().contains(dfs.getDecimalSeparator() + "") && !infoText.getText().contains("*")) {
				infoText.setText(infoText.getText() + dfs.getDecimalSeparator());
			}
		}
		// PLUS also inserts the separator. Unlike the keys above, it does not check for "*", so a
		// separator can follow the multiply sign.
		if (e.getCode() == KeyCode.PLUS && (controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()) == null
				|| !controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()).equals("true"))) {
			if (infoText.getText().equals("") || infoText.getText().equals("0")) {
				infoText.setText("0" + dfs.getDecimalSeparator());
			} else if (!infoText.getText().contains(dfs.getDecimalSeparator() + "")) {
				infoText.setText(infoText.getText() + dfs.getDecimalSeparator());
			}
		}
		// Shift+8 has already appended a character through the digit branch, so that last
		// character is swapped for "*". A lone "8" is cleared instead. If "*" already exists, the
		// extra character is simply dropped.
		if (e.isShiftDown() && e.getCode() == KeyCode.DIGIT8 && (controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()) == null
				|| !controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()).equals("true"))
				&& (!infoText.getText().equals("") || !infoText.getText().equals("0")
						|| !infoText.getText().endsWith(String.valueOf(dfs.getDecimalSeparator())))) {
			if (!infoText.getText().contains("*")) {
				if (infoText.getText().equals("8")) {
					infoText.setText("");
				} else {
					infoText.setText(infoText.getText().substring(0, infoText.getText().length() - 1) + "*");
				}
			} else {
				infoText.setText(infoText.getText().substring(0, infoText.getText().length() - 1));
			}
		}
		if (e.getCode() == KeyCode.BACK_SPACE) {
			if (!infoText.getText().equals("")) {
				infoText.setText(infoText.getText().substring(0, infoText.getText().length() - 1));
			}
		}
	}

	@FXML
	private void numButtonCliclk(ActionEvent event) {
		labelBillInfo.setVisible(false);
		labelBillInfo.setOpacity(0.0);
		if ((Button) event.getSource() == numpad0) {
			infoText.setText(infoText.getText() + "0");
			gridPane.requestFocus();
		}
		if ((Button) event.getSource() == numpad1) {
			infoText.setText(infoText.getText() + "1");
			gridPane.requestFocus();
		}
		if ((Button) event.getSource() == numpad2) {
			infoText.setText(infoText.getText() + "2");
			gridPane.requestFocus();
		}
		if ((Button) event.getSource() == numpad3) {
			infoText.setText(infoText.getText() + "3");
			gridPane.requestFocus();
		}
		if ((Button) event.getSource() == numpad4) {
			infoText.setText(infoText.getText() + "4");
			gridPane.requestFocus();
		}
		if ((Button) event.getSource() == numpad5) {
			infoText.setText(infoText.getText() + "5");
			gridPane.requestFocus();
		}
		if ((Button) event.getSource() == numpad6) {
			infoText.setText(infoText.getText() + "6");
			gridPane.requestFocus();
		}
		if ((Button) event.getSource() == numpad7) {
			infoText.setText(infoText.getText() + "7");
			gridPane.requestFocus();
		}
		if ((Button) event.getSource() == numpad8) {
			infoText.setText(infoText.getText() + "8");
			gridPane.requestFocus();
		}
		if ((Button) event.getSource() == numpad9) {
			infoText.setText(infoText.getText() + "9");
			gridPane.requestFocus();
		}
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		if ((Button) event.getSource() == numpadDecimal && (controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()) == null
				|| !controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()).equals("true"))) {
			if (infoText.getText().equals("") || infoText.getText().equals("0")) {
				infoText.setText("0" + dfs.getDecimalSeparator());
			} else if (!infoText.getText().contains(dfs.getDecimalSeparator() + "")) {
				infoText.setText(infoText.getText() + dfs.getDecimalSeparator());
			}
			gridPane.requestFocus();
		}
		if ((Button) event.getSource() == numpadDel) {
			if (!infoText.getText().equals("")) {
				infoText.setText(infoText.getText().substring(0, infoText.getText().length() - 1));
			}
			gridPane.requestFocus();
		}
		if ((Button) event.getSource() == numpadEnter) {
			// When a bill item is selected, "*" input cancels the selection rather than editing
			// that item.
			if (summaryPane.getSelectedItemIndex() != -1) { // selektovana stavka u racunu
				if (checkIfNumber(infoText.getText())) {
				}
				if (infoText.getText().contains("*")) {
					summaryPane.setSelectedItemIndex(-1);
					summaryPane.refresh(controller);
				}
			} else { // nijedna stavka nije selektovana u racunu
				if (infoText.getText().contains("*")) {
					summaryPane.unselectAll();
					codeClicked = false;
					// Text before "*" is treated as a quantity and text after it as a product
					// code. For example, "3*1234" gives quantity 3 and code 1234. A "0" quantity
					// clears the field.
					textBeforeMultiply = infoText.getText().substring(0, infoText.getText().indexOf("*"));
					if (textBeforeMultiply.equals("0")) {
						infoText.setText("");
					}
					textAfterMultiply = infoText.getText().substring(infoText.getText().indexOf("*") + 1, infoText.getText().length());
					if (checkIfNumber(textBeforeMultiply)) {
						numberClicked = true;
						numAndMultiplyClicked = true;
					} else {
						numberClicked = false;
						numAndMultiplyClicked = false;
					}
					if ((!checkIfNumber(textAfterMultiply) || textAfterMultiply.equals(""))) {
						tableProducts.getSelectionModel().clearSelection();
					}
				} else {
					numAndMultiplyClicked = false;
					if (checkIfNumber(infoText.getText())) {
						// Only a whole number without a separator counts as a product code.
						if (checkIfInteger(infoText.getText())) {
							codeClicked = true;
						}
						numberClicked = true;
					} else {
						numberClicked = false;
					}
				}
				// Filtering uses the code after "*" when there is one. Otherwise the whole entered
				// integer is used as the code.
				if ((numAndMultiplyClicked || codeClicked) && (!textAfterMultiply.equals("") || codeClicked == true)) { // iza * postoji kod
					if (!textAfterMultiply.equals("")) {
						turnOnFilter(textAfterMultiply);
					} else {
						turnOnFilter(infoText.getText());
					}
				}
				if (isEmptyinfoText()) {
					tableProducts.getSelectionModel().clearSelection();
				}
			}
			try {
				// The order of these branches matters. A selected bill item with input gets its
				// quantity edited first. Only after that is the text checked as a weight code,
				// then as a table selection, then as a typed code.
				if (summaryPane.getSelectedItemIndex() != -1 && !isEmptyinfoText()) {
					editQuantityProductItemIntoBill();
					gridPane.requestFocus();
				} else if (checkIfWeightCode(infoText.getText())) {
					if (btnPretraga.isVisible()) {
						// Takes characters 2 through 6, five in total, of the weight code. The
						// text must therefore be at least 7 characters long, or substring throws.
						textFofFiltering = infoText.getText().substring(2, 7);
						insertProductItemIntoBill(weight);
						infoText.setText("");
					}
				} else if (tableProducts.getSelectionModel().getSelectedItem() != null) {
					codeClicked = true;
					productItemClicked();
					gridPane.requestFocus();
				} else if (numAndMultiplyClicked || codeClicked) {
					productItemClicked();
					gridPane.requestFocus();
				} else if (isEmptyinfoText() && tableProducts.getSelectionModel().getSelectedItem() == null && summaryPane.getSelectedItemIndex() == -1) {

				}
				event.consume();
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}

		if ((Button) event.getSource() == numpadMultiply) {
			if (checkIfNumber(infoText.getText()) && !isEmptyinfoText() && !infoText.getText().contains("*") && !isLastCharacterDecimal(infoText.getText())) {
				infoText.setText(infoText.getText() + "*");
			}
		}
		// The summary is refreshed after every numpad button, including ones that changed nothing.
		summaryPane.refresh(controller);
	}

	/**
	 * Reports whether the text ends with the locale decimal separator. Empty text returns false,
	 * so it cannot index past the start.
	 */
	public boolean isLastCharacterDecimal(String text) {
		return !text.isEmpty() && text.substring(text.length() - 1).equals(new DecimalFormatSymbols().getDecimalSeparator() + "");
	}

	private void selectUpperProduct() {
		int selectedIndex = tableProducts.getSelectionModel().getSelectedIndex();
		// Moves the selection up one row. With no selection, the first row is selected instead.
		if (selectedIndex != -1) {
			tableProducts.getSelectionModel().select(selectedIndex - 1);
		} else {
			tableProducts.getSelectionModel().selectFirst();
		}
	}

	private void selectDownProduct() {
		int selectedIndex = tableProducts.getSelectionModel().getSelectedIndex();
		// Moves the selection down one row. With no selection, the first row is selected instead.
		if (selectedIndex != -1) {
			tableProducts.getSelectionModel().select(selectedIndex + 1);
		} else {
			tableProducts.getSelectionModel().selectFirst();
		}
	}

	private void turnOnFilter(String infoTextFilter) {
		textFofFiltering = infoTextFilter;
	}

	private boolean checkIfNumber(String number) {
		try {
			numberFormat.parse(infoText.getText()).doubleValue();
			return true;
		}
		catch (ParseException e) {
			return false;
		}
	}

	private boolean checkIfInteger(String number) {
		try {
			// Long.parseLong rejects separators and "*", but it accepts a leading sign such as
			// "-5".
			Long.parseLong(number);
			return true;
		}
		catch (NumberFormatException e) {
			return false;
		}
	}
}
