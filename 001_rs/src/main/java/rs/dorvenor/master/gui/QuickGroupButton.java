/*
 * Button that only holds a QuickGroup for its handlers; it sets no text or style itself.
 */
package rs.dorvenor.master.gui;

import javafx.scene.control.Button;

import rs.dorvenor.master.dal.product.QuickGroup;

public class QuickGroupButton extends Button {
	private QuickGroup quickGroup;

	public QuickGroup getQuickGroup() {
		return quickGroup;
	}

	public void setQuickGroup(QuickGroup quickGroup) {
		this.quickGroup = quickGroup;
	}

}
