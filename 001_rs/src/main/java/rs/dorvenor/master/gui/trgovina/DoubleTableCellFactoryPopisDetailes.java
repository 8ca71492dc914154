/*
 * Table cell factory for Double columns of PopisDetailes rows: it keeps the decimal places and
 * grouping flag given to its constructor and passes them to a new
 * EditingTableCellDoublePopisDetailes for each cell the column requests.
 */
package rs.dorvenor.master.gui.trgovina;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import rs.dorvenor.master.dal.document.PopisDetailes;

public class DoubleTableCellFactoryPopisDetailes implements Callback<TableColumn<PopisDetailes, Double>, TableCell<PopisDetailes, Double>> {
    
    private int decimalPlaces;
    private boolean useGrouping;
    
    public DoubleTableCellFactoryPopisDetailes( int decimalPlaces, boolean useGroupint) {
        this.decimalPlaces = decimalPlaces;
        this.useGrouping = useGroupint;
    }
    
    @Override
    public TableCell<PopisDetailes, Double> call(TableColumn<PopisDetailes, Double> param) {
        return new EditingTableCellDoublePopisDetailes(decimalPlaces, useGrouping);
    }
}
