package rs.dorvenor.master;

/* Contains methods for setting and getting main controller and also a method for setting 
 * parameters for screen/pane
 * 
 * @param screenParent - main controller
 * @param parameter - Object
 * 
 */
public interface ControlledScreen {
    /**
     * Implementations receive the screens controller before init is called.
     */
    public void setScreenParent(ScreensController screenParent);
    public void init();
    public void setParameter(Object parameter);
    public Object getParameter();
}
