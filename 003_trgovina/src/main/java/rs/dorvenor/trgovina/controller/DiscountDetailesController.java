/*
 * Modal dialog that applies a discount either to one item of the active bill or to the whole bill.
 * setParameter must run first: it takes the screens controller and picks the target from the
 * "billItemIndex" parameter. For whole-bill discounts it hides the fixed-price option. The keypad
 * edits the text field. commit turns the entered value, according to the selected radio button,
 * into a percentage stored on the product or on the bill, then closes the window. cancel closes
 * with a cancel result.
 */
package rs.dorvenor.trgovina.controller;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.Round;
import rs.dorvenor.master.dal.RoundItem;
import rs.dorvenor.master.dal.Settings;

public class DiscountDetailesController implements DialogController {

	ScreensController controller;
	/**
	 * Index into the active bill's first-round item list; it stays -1 when the dialog targets the
	 * whole bill.
	 */
	int billItemIndex = -1;
	/**
	 * Locale-dependent parser, used only for the plain percentage on an item, so there the local
	 * decimal separator is accepted.
	 */
	private NumberFormat numberFormat = NumberFormat.getNumberInstance();
	/**
	 * Set true in setParameter when no usable item index is passed, and never reset afterwards.
	 */
	boolean popustCeoRacun;
	
	
	public void initialize() {
		// Grouping the three radio buttons lets only one discount mode be selected at a time.
		ToggleGroup toggleGroup = new ToggleGroup();
		
		rbDiscount.setToggleGroup(toggleGroup);
		rbMoney.setToggleGroup(toggleGroup);
		rbFixedPrice.setToggleGroup(toggleGroup);
	}

    /**
     * Stays cancel unless commit runs, so closing the window any other way reports cancel.
     */
    int modalResult = ScreensController.MODAL_RESULT_CANCEL;
    HashMap<String, Object> parameter;
    
    @FXML
    private BorderPane rootBorderPane;
    @FXML
    private Label labelProductName;
    @FXML
    private TextField tfDiscount;
    @FXML
    Button numpad0, numpad1, numpad2, numpad3, numpad4, numpad5, numpad6, numpad7,
    numpad8, numpad9, numpadDecimal, numpadDel;
    
    @FXML RadioButton rbDiscount, rbMoney, rbFixedPrice;

    public void setParameter(HashMap<String, Object> parameter) {
    	controller = (ScreensController)parameter.get("controller");
    	// Program types 0, 4 and 6 replace the dialog's stylesheets with the back-office store
    	// stylesheet.
    	if(controller.getVrstaPrograma()==4 || controller.getVrstaPrograma()==0 || controller.getVrstaPrograma()==6) {
    		rootBorderPane.getStylesheets().clear();
    		rootBorderPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
    	}
    	
    	tfDiscount.setTextFormatter(new TextFormatter<>(Settings.getDoubleFilterWithDecimal()));
    	this.parameter = parameter;
    	// The product label is taken from the active bill's first round, the same one commit
    	// works on.
    	if(parameter.get("billItemIndex")!=null &&  ((int)parameter.get("billItemIndex"))!=-1){
    		billItemIndex = (int)parameter.get("billItemIndex");
        	labelProductName.setText(controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList().get(billItemIndex).getProductDepartment().getProduct().getName());
    	} else {
    		labelProductName.setText("Popust za ceo racun: ");
    		popustCeoRacun = true;
    	}
    	
    	if(!popustCeoRacun){
    		rbFixedPrice.setVisible(true);
    	}else
    		rbFixedPrice.setVisible(false);
    	
    	tfDiscount.requestFocus();
    }
    
    @Override
    public HashMap<String, Object> getParameter() {
        return parameter;
    }

    @Override
    public int getModalResult() {
        return modalResult;
    }

    @Override
    public void setModalResult(int modalResult) {
        this.modalResult = modalResult;
    }
    
    @FXML
    private void numButtonCliclk(ActionEvent event){
    	// A lone "0" placeholder is cleared so that the first key replaces it instead of following
    	// it.
    	if(tfDiscount.getText().equals("0")){
    		tfDiscount.setText("");
       	}
    	if(event.getSource() == numpad0)
            tfDiscount.setText(tfDiscount.getText() + "0");
    	if(event.getSource() == numpad1)
            tfDiscount.setText(tfDiscount.getText() + "1");
        if(event.getSource() == numpad2)
            tfDiscount.setText(tfDiscount.getText() + "2");
        if(event.getSource() == numpad3)
            tfDiscount.setText(tfDiscount.getText() + "3");
        if(event.getSource() == numpad4)
            tfDiscount.setText(tfDiscount.getText() + "4");
        if(event.getSource() == numpad5)
            tfDiscount.setText(tfDiscount.getText() + "5");
        if(event.getSource() == numpad6)
            tfDiscount.setText(tfDiscount.getText() + "6");
        if(event.getSource() == numpad7)
            tfDiscount.setText(tfDiscount.getText() + "7");
        if(event.getSource() == numpad8)
            tfDiscount.setText(tfDiscount.getText() + "8");
        if(event.getSource() == numpad9)
            tfDiscount.setText(tfDiscount.getText() + "9");
        if(event.getSource() == numpadDecimal){
        	// podesavanje kolicina.ceo.broj = true dozvoljava samo cele brojeve
        	if(controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale())==null || !controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()).equals("true")){
        		// The separator comes from the default locale, the same locale numberFormat parses
        		// with.
        		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            	tfDiscount.setText(tfDiscount.getText() + dfs.getDecimalSeparator());
        	}
        }
        if(event.getSource() == numpadDel){
        	// Deleting from an empty field puts the "0" placeholder back instead of trimming.
        	if(tfDiscount.getText().equals("")){
        		tfDiscount.setText("0");
        	}else{
        		tfDiscount.setText(tfDiscount.getText().substring(0, tfDiscount.getText().length()-1));
        	}
        }
    }

    @FXML
    private void cancel(ActionEvent event) {
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootBorderPane.getScene().getWindow()).close();
    }

    @FXML
    private void commit() {
    	ArrayList<RoundItem> itemList = controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList();
    	try {
			modalResult = ScreensController.MODAL_RESULT_OK;
			// An empty field changes nothing, but the dialog still closes with OK.
			if(!tfDiscount.getText().equals("")){
				if(!popustCeoRacun){
					if(rbDiscount.isSelected()){
					// Percentage mode stores the number as entered, so 15 means 15%.
					itemList.get(billItemIndex).getProductDepartment().getProduct().setDiscount(numberFormat.parse(tfDiscount.getText()).doubleValue());
					}				
					else if(rbMoney.isSelected()){
						// Amount mode converts money off the item's line total into a percentage.
						// Price 200, quantity 2 and amount 40 give 40*100/(200*2) = 10%. Replacing
						// the comma lets either separator parse.
						double money = Double.parseDouble(tfDiscount.getText().replace(",", "."));
						
						double originalPrice = itemList.get(billItemIndex).getProductDepartment().getProduct().getPrice();
						double quantity = itemList.get(billItemIndex).getQuantity();
						double percentage = (money*100)/(originalPrice*quantity);
						itemList.get(billItemIndex).getProductDepartment().getProduct().setDiscount(percentage);
					}
					
					else if(rbFixedPrice.isSelected()){
						// Fixed-price mode derives the percentage that brings the unit price to
						// the entered one. Old 250 and new 200 give 100 - 200*100/250 = 20%.
						double newPrice = Double.parseDouble(tfDiscount.getText().trim().replace(",", "."));
						double oldPrice = itemList.get(billItemIndex).getProductDepartment().getProduct().getPrice();
						
						double izracunatiPopust = 100 - (newPrice*100)/oldPrice;
						itemList.get(billItemIndex).getProductDepartment().getProduct().setDiscount(izracunatiPopust);
					}
					
				}else{
					if(rbDiscount.isSelected()){
						Bill bill = controller.getBillList().get(controller.getActiveBill());

						// A whole-bill percentage is stored on the Bill as entered.
						double d = Double.parseDouble(tfDiscount.getText().replace(",", "."));
						
						bill.setDiscount(d);
					}else
						if(rbMoney.isSelected()){
							// Amount mode for the whole bill uses the value of getSumWithDiscout
							// as its base. A base of 1000 and an amount of 50 leave 950, which
							// stores 100 - 950*100/1000 = 5%.
							double cenaBezPopusta = controller.getBillList().get(controller.getActiveBill()).getSumWithDiscout();
							double cenaSaPopustom = cenaBezPopusta-Double.parseDouble(tfDiscount.getText().replace(",", "."));
							
							controller.getBillList().get(controller.getActiveBill()).setDiscount(100-(cenaSaPopustom*100)/cenaBezPopusta);
						}else
							if(rbFixedPrice.isSelected()){
								
							}
				}

			}
			// Logs the bill-level discount, even when only an item was changed.
			System.out.println("Popust: "+controller.getBillList().get(controller.getActiveBill()).getDiscount());
	        ((Stage) rootBorderPane.getScene().getWindow()).close();
    	} catch (ParseException e) {
    		// A value that numberFormat cannot parse shows a warning and leaves the dialog open
    		// for another try.
    		controller.alert("Upozorenje", "Popust nije validan", rootBorderPane.getScene().getWindow());
    	}
    }
}
