package rs.dorvenor.master.gui;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.util.Duration;

import rs.dorvenor.master.dal.product.GroupProduct;

/**
 * Button whose disabled state follows GroupProduct.isActive(), polled every 100 ms so changes made
 * elsewhere show up without an event.
 */
public class GroupProductButton extends Button {
	private GroupProduct groupProduct;
	private Timeline timer = new Timeline(new KeyFrame(Duration.millis(100), new EventHandler<ActionEvent>(){
    	@Override
        public void handle(ActionEvent event) {
    		// With no product the button stays enabled.
    		if (groupProduct!=null){
    			setDisable(!groupProduct.isActive());
    		}
    		else{
    			setDisable(false);
    		}
        }
	}, new KeyValue[0]));
	
	public GroupProductButton(){
		// Runs while the button is in a scene: it stops when the button is removed, so a
		// discarded button is not kept reachable, and plays again when it is added back.
		timer.setCycleCount(Timeline.INDEFINITE);
	    timer.play();
	    sceneProperty().addListener((observable, oldScene, newScene) -> {
	    	if (newScene == null) {
	    		timer.stop();
	    	} else {
	    		timer.play();
	    	}
	    });
	}
	
	public GroupProduct getGroupProduct() {
		return groupProduct;
	}
	

	/**
	 * Applies the active state at once instead of waiting up to 100 ms for the next tick.
	 */
	public void setGroupProduct(GroupProduct groupProduct) {
		this.groupProduct = groupProduct;
		if (groupProduct!=null){
			setDisable(!groupProduct.isActive());
		}
		else{
			setDisable(false);
		}
		this.setWrapText(true);
	}

	
	
}
