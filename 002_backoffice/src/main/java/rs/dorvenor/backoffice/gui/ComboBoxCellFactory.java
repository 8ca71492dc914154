/*
 * Builds ComboBoxCell instances for a TableColumn of Product values. Its settings are copied into
 * each new cell in call, so a setter affects only cells created after it runs.
 */
package rs.dorvenor.backoffice.gui;

import javafx.collections.ObservableList;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.WarehouseCentral;
import rs.dorvenor.master.dal.product.Product;

public class ComboBoxCellFactory implements Callback<TableColumn<Object, Product>, TableCell<Object, Product>> {

	/**
	 * This list is shared by every cell the factory creates.
	 */
	ObservableList<Product> itemsList;
	private ScreensController controller;
	private Department department;
	WarehouseCentral warehouseCentral;
	private String filterType;

	public ComboBoxCellFactory(ObservableList<Product> itemsList, ScreensController controller, Department department, String filterType) {
		this.itemsList = itemsList;
		this.controller = controller;
		this.department = department;
		this.filterType = filterType;
	}
	
	/**
	 * Stores the warehouse instead of a department, so department stays null and call passes null
	 * to each cell.
	 */
	public ComboBoxCellFactory(ObservableList<Product> itemsList, ScreensController controller, WarehouseCentral warehouse, String filterType) {
		this.itemsList = itemsList;
		this.controller = controller;
		this.warehouseCentral = warehouse;
		this.filterType = filterType;
	}

	/**
	 * The table calls this for each cell it needs.
	 */
	@Override public TableCell<Object, Product> call(TableColumn<Object, Product> column) {
		ComboBoxCell cbc = new ComboBoxCell(itemsList);
		cbc.setController(controller);
		cbc.setDepartment(department);
		cbc.setFilterType(filterType);
		return cbc;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}
	
	public Department getDepartment() {
		return department;
	}

	public void setController(ScreensController controller) {
		this.controller = controller;
	}
	
	public ScreensController getController() {
		return controller;
	}

}
