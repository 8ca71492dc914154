/*
 * Runs a small dialog that records a daily report. setParameter receives the screen controller, a
 * preset report number and a report value, and installs a key filter on the root pane. The number
 * in tfBrojIsecka can then be edited from the keyboard through eventHandler, or with the on-screen
 * buttons through handleButtonAction. commitCode saves a DailyTurnover, exports it through XmlBill
 * and closes the window, so setParameter must run before it.
 */
package rs.dorvenor.backoffice.controller.izvestaji;

import java.util.Date;
import java.util.HashMap;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.DailyTurnover;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.fical.XmlBill;

public class DnevniIzvestajController implements DialogController{
	
	//Ovo treba biti referenca na glavnu scenu
	private ScreensController controller;
	
    @FXML
    private BorderPane rootPane;
	
    @FXML private Button button0;

    @FXML private Button button1;

    @FXML private Button button2;

    @FXML private Button button3;

    @FXML private Button button4;

    @FXML private Button button5;

    @FXML private Button button6;

    @FXML private Button button7;

    @FXML private Button button8;

    @FXML private Button button9;
	
    @FXML private Button buttonEnter;

    @FXML private Button buttonDelete;
	
	 @FXML private TextField tfBrojIsecka;
	 
	 @FXML private Label lblVrednostDI;
	 
	 /**
	  * Report value from the "vrednostDI" parameter, kept as a number because commitCode stores it
	  * in the DailyTurnover while the label only displays it.
	  */
	 private double vrednostDI;
	
	/**
	 * Installed as a KEY_PRESSED filter on rootPane, so it runs before tfBrojIsecka handles the
	 * key; consuming an event here stops the field from acting on it too.
	 */
	EventHandler<KeyEvent> eventHandler = new EventHandler<KeyEvent>() {
		
	    public void handle(KeyEvent event) {
	    	
	        switch (event.getCode()) {
	        
	        case ENTER: {
	        	
	        	break;
	        }
	        	
	        case BACK_SPACE: {
	        	
	        	// Consumed so the field does not delete a second character by itself; the branch
	        	// below removes exactly one character and does nothing when the text is empty.
	        	event.consume();

	        	if(tfBrojIsecka.getText().length()>0){
	            	
	            	String text = tfBrojIsecka.getText().substring(0, tfBrojIsecka.getText().length() - 1); //Getting the text that we wrote in text box
	                
	            	tfBrojIsecka.setText(text); //Setting the text back into the text box, after cutting it since we are deleting ;)
	            	
	            }
	        	
	        	break;
	        }
	        	
	        // Delete does the same as backspace: it drops the last character, not the one after
	        // the caret.
	        case DELETE: {
	        		        	
	        	event.consume();

	        	if(tfBrojIsecka.getText().length()>0){
	            	
	            	String text = tfBrojIsecka.getText().substring(0, tfBrojIsecka.getText().length() - 1); //Getting the text that we wrote in text box
	                
	            	tfBrojIsecka.setText(text); //Setting the text back into the text box, after cutting it since we are deleting ;)
	            	
	            }	        	
	        	
	        	break;
	        }
	        	
	        	
			default: {
				
	        	// Digits are appended only while the field lacks focus; a focused field types the
	        	// key itself, so appending here as well would enter each digit twice.
	        	if (event.getCode().isDigitKey() && !tfBrojIsecka.isFocused()) {
					
					String text = tfBrojIsecka.getText().concat(event.getText()); //Get the text from keyboard, and add it on the text already taken :)
					
					tfBrojIsecka.setText(text);
					
				}
	
				break;
			}

	        }
	        
	    }
	};
	
	
	//Sets the parameter from main screen to this screen, from parameterContainer
	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		
		// Expects "controller", "brojDI" (shown via String.valueOf, so a missing entry displays
		// "null") and "vrednostDI", which must be a Double for the cast below.
		controller = (ScreensController) parameter.get("controller");
		
		// Program kinds 4, 0 and 6 replace the default stylesheets with the trade stylesheet.
		if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6){
        	rootPane.getStylesheets().clear();
        	rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
		
		((Stage) rootPane.getScene().getWindow()).setMaximized(false);		
		
		tfBrojIsecka.setText(String.valueOf(parameter.get("brojDI")));
		
		vrednostDI = (double)parameter.get("vrednostDI");
		
		lblVrednostDI.setText("Vrednost dnevnog izvestaja: " + String.valueOf(parameter.get("vrednostDI")));
		
		rootPane.addEventFilter(KeyEvent.KEY_PRESSED, eventHandler); //Called when keyboard buttons are pressed
		
		
	}
	
	@Override
	public HashMap<String, Object> getParameter() {
		return null;
	}

	@Override
	public int getModalResult() {
		return 0;
	}

	@Override
	public void setModalResult(int modalResult) {
		
	}
	
	/**
	 * With an empty field nothing is saved and the window simply closes. Otherwise the trimmed
	 * text goes through Integer.parseInt, so non-numeric text throws before any insert. The record
	 * is dated now and tied to the point of sale and to the work day from getFromDbZatvorenDan.
	 */
	@FXML
	private void commitCode(ActionEvent event){
		
		if(tfBrojIsecka.getText().length()>0){
			//Zapisuj dnevni izvestaj i prosledi na DN
			DailyTurnover dailyTurnover =  new DailyTurnover();
			dailyTurnover.setDailyTurnoverDate(new Date());
			dailyTurnover.setDailyTurnoverNumber(Integer.parseInt(tfBrojIsecka.getText().trim()));
			dailyTurnover.setDailyTurnoverValue(vrednostDI);
			dailyTurnover.setDailyTurnoverPos(controller.getPointOfSale().getPointOfSaleID());
			dailyTurnover.setDailyTurnoverWorkDayId(WorkDay.getFromDbZatvorenDan(controller.getPointOfSale(),controller.getSettings().getConnection()).getWorkDayID());
			long id = dailyTurnover.insert(controller); //Ubacujem ga u bazi
			// Re-read by the ID that insert returned, so XmlBill exports the row as stored; if the
			// export fails, the inserted row stays and the user only gets an alert.
			DailyTurnover dtTurnover = DailyTurnover.getByID(controller, id);
			try {
				XmlBill.writeCloseDayPOStoERP(dtTurnover, controller);
			} catch (Exception e) {
				e.printStackTrace();
				controller.alert("Greška", "Dnevni promet nije izvezen", rootPane.getScene().getWindow());
			}
		}
		
		((Stage) rootPane.getScene().getWindow()).close();
	}
	
	
	/**
	 * Every button except buttonDelete appends its own label, so a button labelled "7" turns "12"
	 * into "127". On empty text, buttonDelete's substring(0, -1) throws, and the catch leaves the
	 * field empty.
	 */
	@FXML
    private void handleButtonAction(ActionEvent event) {
    	
        if(event.getSource()!= buttonDelete){
        	
            tfBrojIsecka.setText(tfBrojIsecka.getText() + ((Button)event.getSource()).getText());
            
        }else{
            
        	try{
                
        		String code = tfBrojIsecka.getText().substring(0, tfBrojIsecka.getText().length() - 1);
                
        		tfBrojIsecka.setText(code);
            
        		}catch(StringIndexOutOfBoundsException e){}
            
        }
        
    }

}
