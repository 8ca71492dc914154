package rs.dorvenor.backoffice.gui;

import java.sql.Connection;

import javafx.util.Callback;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.DefaultPropertyEditorFactory;
import org.controlsfx.property.editor.Editors;
import org.controlsfx.property.editor.PropertyEditor;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Vat;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.product.ProductCategory;
import rs.dorvenor.master.dal.product.ProductType;

/**
 * Property sheet editors for the product filters: a property whose type is an object, product
 * type, product category, VAT rate or partner is edited by choosing from that table's rows in the
 * database; every other type gets ControlsFX's default editor.
 */
public class CustomPropertyEditorFactory implements Callback<PropertySheet.Item, PropertyEditor<?>> {

	private final DefaultPropertyEditorFactory defaultFactory = new DefaultPropertyEditorFactory();
	private ScreensController controller;

	/** Controller whose database the choices are read from. */
	public void setContriller(ScreensController controller) {
		this.controller = controller;
	}

	public ScreensController getController() {
		return controller;
	}

	@Override
	public PropertyEditor<?> call(PropertySheet.Item item) {
		Class<?> type = item.getType();
		// Without a controller there is no connection to read choices from, so every type falls
		// back to the default editor.
		if (controller != null && type != null) {
			Connection connection = controller.getSettings().getConnection();
			// Types are compared exactly, so a subclass gets the default editor. The dal Object is
			// named in full because the bare name means java.lang.Object.
			if (type == rs.dorvenor.master.dal.Object.class) {
				// The choices are read from the database each time an editor is made, so they
				// follow the current rows.
				return Editors.createChoiceEditor(item, rs.dorvenor.master.dal.Object.getList(connection));
			} else if (type == ProductType.class) {
				return Editors.createChoiceEditor(item, ProductType.getList(connection));
			} else if (type == ProductCategory.class) {
				return Editors.createChoiceEditor(item, ProductCategory.getObeservableList(connection));
			} else if (type == Vat.class) {
				return Editors.createChoiceEditor(item, Vat.getObeservableList(connection));
			} else if (type == Person.class) {
				return Editors.createChoiceEditor(item, Person.getListByCategory(true, connection));
			}
		}
		return defaultFactory.call(item);
	}
}
