/*
 * Starts the JavaFX back-office window and picks its first screen from a file of IP entries. If
 * `./ipaddress.cnf` is missing, it is created with one default entry. The entries are loaded
 * through IpAddress. With more than one entry, a chooser dialog opens; otherwise the login screen
 * opens for the single entry. In both branches the Serbian default locale and the "locale" bundle
 * are set on the ScreensController before it loads the screen into the shared StackPane. That
 * StackPane then becomes the scene root, and the window's maximized state follows the controller
 * settings.
 */
package rs.dorvenor.backoffice;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.IpAddress;

public class Main extends Application {
	/**
	 * Assigned in both branches of start; the scene setup later reads its settings, so it must be
	 * set before that point.
	 */
	private ScreensController controller = null;
	/**
	 * Single root node handed to the controller, which loads screens into it; the same node
	 * becomes the Scene's root.
	 */
	private StackPane root = new StackPane();

    @Override
    public void start(Stage primaryStage) {
		
		// Ako ne postoji fajl sa IP adresama napravi ga sa default-nom vrednosti
    	File f = new File("./ipaddress.cnf");
        // The file is only written when absent, so an existing file is never overwritten.
        if(!f.exists()) { 
        	f = new File("./ipaddress.cnf");
        	FileOutputStream fout;
			try {
				fout = new FileOutputStream("./ipaddress.cnf");
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fout));
				// Default content is a single entry, which sends start down the single-address
				// branch to the login screen.
				writer.write("osnovna=localhost;masterdb");
	        	writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        	
        }
        IpAddress tmpIp = new IpAddress();
        // getList is called before getIpAddressList is read; the branch below depends on that
        // list's size.
        tmpIp.getList();
        // Ako postoji vise od jedne ip adrese u fajlu
        if (tmpIp.getIpAddressList().size()>1) {
	        // Za prikaz koriste se promenljive zapisa iz fajla
			Locale srpski = new Locale("sr");
			// Setting the default locale before getBundle makes the bundle lookup prefer the "sr"
			// variant.
			Locale.setDefault(srpski);
			ResourceBundle bundle = ResourceBundle.getBundle("locale");
            // The whole IpAddress object is passed so the chooser dialog can work with every
            // entry.
            controller = new ScreensController(5, tmpIp);
			controller.setRoot(root);
			controller.setBundle(bundle);
	
	        controller.getScreen(ScreensController.DIALOG_CHOOSE_IP_ADDRESS, root,"");
        } else {
		// U slucaju da postoji samo jedna ip adresa
        	
	        // Za prikaz koriste se promenljive zapisa iz fajla
			Locale srpski = new Locale("sr");
			Locale.setDefault(srpski);
			ResourceBundle bundle = ResourceBundle.getBundle("locale");
			// Only the first list entry is passed to the controller here.
			controller = new ScreensController(0, tmpIp.getIpAddressList().get(0));
			controller.setRoot(root);
			controller.setBundle(bundle);
	
	        controller.getScreen(ScreensController.SCREEN_LOGIN_TRGOVINA, root,"");
        }
        try {
            Scene scene = new Scene(root);
            
            // ESC key exits fullscreen mode
            primaryStage.setFullScreenExitKeyCombination(new KeyCodeCombination(KeyCode.ESCAPE));
            // Settings come from the controller created above, so this must follow either branch.
            primaryStage.setMaximized(controller.getSettings().isFullscreen());
            primaryStage.maximizedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    // Only a change to maximized is acted on; un-maximizing is left untouched.
                    if(newValue)
                        primaryStage.setMaximized(true);
                }

            });
            
            primaryStage.setTitle("Tmaster - Acme Ltd.");
            primaryStage.setScene(scene);
            primaryStage.getIcons().add(new Image("rs/dorvenor/master/img/T.jpg"));
            primaryStage.show();

            
        } catch (Exception e) {
            // Any failure while building or showing the scene is only printed, so the window may
            // stay hidden.
            e.printStackTrace();
        }    
    }

    public static void main(String[] args) {
        // launch creates a Main instance and calls start on the JavaFX application thread.
        launch(args);
    }
}
