/*
 * Label that shows an AditionalField's name, or empty text for null, and carries the field for
 * later lookup through its getter.
 */
package rs.dorvenor.master.gui;

import javafx.scene.control.Label;

import rs.dorvenor.master.dal.product.AditionalField;

public class AditionalFieldLabel extends Label {
	private AditionalField aditionalField;
	
	public AditionalFieldLabel(AditionalField aditionalField){
		this.aditionalField = aditionalField;
		if (aditionalField!=null){
			this.setText(aditionalField.getName());
		}
		else{
			this.setText("");
		}
	}

	public AditionalField getAditionalField() {
		return aditionalField;
	}

	/**
	 * Replaces the field without changing the label's text.
	 */
	public void setAditionalField(AditionalField aditionalField) {
		this.aditionalField = aditionalField;
	}

}
