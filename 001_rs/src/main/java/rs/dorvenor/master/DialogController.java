/*
 * Contract for dialog controllers: a parameter map to pass in and read back, plus an int modal
 * result.
 */
package rs.dorvenor.master;

import java.util.HashMap;

public interface DialogController {
    public void setParameter(HashMap<String, Object> parameter);
    public HashMap<String, Object> getParameter();
    public int getModalResult();
    public void setModalResult(int modalResult);
}
