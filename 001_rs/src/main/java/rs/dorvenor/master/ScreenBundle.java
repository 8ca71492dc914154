/*
 * Pairs a screen's pane with its ControlledScreen.
 */
package rs.dorvenor.master;

import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

public class ScreenBundle{
    private Pane mainPane;
    private ControlledScreen controller;
    public AnchorPane mainPane1;
    
    /**
     * A BorderPane argument picks this constructor, which stores it in mainPane just as the Pane
     * constructor does.
     */
    public ScreenBundle(BorderPane mainPane, ControlledScreen controller){
        this.mainPane = mainPane;
        this.controller = controller;
    }

    public ScreenBundle(Pane mainPane, ControlledScreen controller){
        this.mainPane = mainPane;
        this.controller = controller;
    }

    /**
     * An AnchorPane argument picks this constructor, the most specific one, so the pane goes only
     * into mainPane1 and getMainPane returns null for such a bundle.
     */
    public ScreenBundle(AnchorPane mainPane,ControlledScreen screenController) {
        this.mainPane1=mainPane;
        this.controller=screenController;
    }

    public AnchorPane getMainPane1() {
        return mainPane1;
    }

    public void setMainPane1(AnchorPane mainPane1) {
        this.mainPane1 = mainPane1;
    }

    public Pane getMainPane(){
        return mainPane;
    }
    
    public void setMainPane(Pane mainPane){
        this.mainPane = mainPane;
    }
    
    public ControlledScreen getController(){
        return controller;
    }
    
    public void setController(ControlledScreen controller){
        this.controller = controller;
    }
}
