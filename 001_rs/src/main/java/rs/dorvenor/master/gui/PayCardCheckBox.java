/*
 * Check box that stores a PayCard and takes the card's name as its label.
 */
package rs.dorvenor.master.gui;

import javafx.scene.control.CheckBox;

import rs.dorvenor.master.dal.PayCard;

public class PayCardCheckBox extends CheckBox {
	
	private PayCard payCard;

	public PayCard getPayCard() {
		return payCard;
	}

	public void setPayCard(PayCard payCard) {
		this.payCard = payCard;
		// An empty name leaves the current text unchanged.
		if (!payCard.getName().equals("")){
			this.setText(payCard.getName());
		}
	}
	
	
		
}
