/*
 * Cell value factory for a table column that hands each row a new CheckBox. For an AditionalField
 * row, afFront picks whether the box shows and edits the front flag or the backoffice flag. Any
 * other row gets a plain unchecked box with no listener.
 */
package rs.dorvenor.backoffice.gui;

import java.sql.Connection;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import rs.dorvenor.master.dal.product.AditionalField;

    public class CheckBoxTableCell implements Callback<TableColumn.CellDataFeatures<Object, CheckBox>, ObservableValue<CheckBox>> {
        Connection connection;
        boolean afFront;

        public CheckBoxTableCell(Connection connection, boolean afFront) {
            this.connection = connection;
            this.afFront = afFront;
        }

        @Override
        public ObservableValue<CheckBox> call(TableColumn.CellDataFeatures<Object, CheckBox> param) {
            CheckBox checkBox = new CheckBox();
            if (param.getValue() instanceof AditionalField) {
                AditionalField af = (AditionalField) param.getValue();
                // The initial state is set before the listener is attached, so building the cell
                // writes nothing; each later toggle sets the chosen flag and saves the field
                // through the connection at once.
                checkBox.selectedProperty().setValue(afFront ? af.isFront() : af.isBackoffice());

                checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
                    public void changed(ObservableValue<? extends Boolean> ov,
                                        Boolean old_val, Boolean new_val) {
                        if (afFront) {
                            af.setFront(new_val);
                        } else {
                            af.setBackoffice(new_val);
                        }
                        af.update(connection);
                    }
                });

            }
            return new SimpleObjectProperty<CheckBox>(checkBox);
        }
    }
