/*
 * Label that shows an AditionalFieldDetails object's name, or empty text for null, and keeps the
 * object so a handler can read it back through the getter.
 */
package rs.dorvenor.master.gui;

import javafx.scene.control.Label;

import rs.dorvenor.master.dal.product.AditionalFieldDetails;

public class AditionalFieldDetailsLabel extends Label {
	private AditionalFieldDetails aditionalFieldDetails;
	
	public AditionalFieldDetailsLabel(AditionalFieldDetails aditionalFieldDetails){
		this.aditionalFieldDetails = aditionalFieldDetails;
		if (aditionalFieldDetails!=null){
			this.setText(aditionalFieldDetails.getName());
		}
		else{
			this.setText("");
		}
	}

	public AditionalFieldDetails getAditionalFieldDetails() {
		return aditionalFieldDetails;
	}

	/**
	 * Only swaps the stored object; the text set in the constructor stays as it was.
	 */
	public void setAditionalFieldDetails(AditionalFieldDetails aditionalFieldDetails) {
		this.aditionalFieldDetails = aditionalFieldDetails;
	}

}
