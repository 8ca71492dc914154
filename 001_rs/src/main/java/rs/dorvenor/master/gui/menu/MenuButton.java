package rs.dorvenor.master.gui.menu;

import javafx.scene.control.Button;

/**
 * Command button of the back-office menu: shows the menu entry's title and carries its code, which
 * the shared click handler switches on.
 */
public class MenuButton extends Button {
	private String menuCode;

	public MenuButton(String title, String menuCode) {
		super(title);
		this.menuCode = menuCode;
		getStyleClass().add("menuButton");
		// An unbounded maximum width lets the button stretch to the width of its container.
		setMaxWidth(Double.MAX_VALUE);
	}

	public String getMenuCode() {
		return menuCode;
	}

	public void setMenuCode(String menuCode) {
		this.menuCode = menuCode;
	}
}
