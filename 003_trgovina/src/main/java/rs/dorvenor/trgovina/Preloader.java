/*
 * Shows an undecorated splash window sized to a loading GIF while the main application starts,
 * then closes it after a fixed ten seconds. The launcher calls start with the preloader's own
 * stage, and closing is driven by a Timeline alone rather than by notifications from the
 * application.
 */
package rs.dorvenor.trgovina;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class Preloader extends javafx.application.Preloader {

    private Stage preloaderStage;
    /**
     * A path with no URL scheme is resolved by Image against the classpath, so the GIF must be
     * packaged at this location.
     */
    private static final String GIF_PATH = "/rs/dorvenor/master/img/loadingScreen.gif";

    @Override
    public void start( Stage primaryStage) throws Exception {

        // keep reference to splash stage
        preloaderStage = primaryStage;

        VBox loading = new VBox(20);
        // Capping the maximum size at the preferred size keeps the box from stretching, so the
        // BorderPane centers it at the image's own size.
        loading.setMaxWidth(Region.USE_PREF_SIZE);
        loading.setMaxHeight(Region.USE_PREF_SIZE);
        loading.setAlignment(Pos.CENTER);

        Image tMaster = new Image(GIF_PATH);
        ImageView iw = new ImageView(tMaster);
        loading.getChildren().add(iw);

        BorderPane root = new BorderPane(loading);

        Scene scene = new Scene(root);

        // This Image constructor loads synchronously, so width and height are already known here
        // and the window matches the GIF exactly.
        primaryStage.setWidth(tMaster.getWidth());
        primaryStage.setHeight(tMaster.getHeight());
        // initStyle must be called before the stage is first shown, which is why it comes before
        // show.
        primaryStage.initStyle(StageStyle.UNDECORATED);

        primaryStage.setScene(scene);
        primaryStage.show();

        Duration animationDuration = Duration.seconds(10);
        Timeline closeWindowTimeline = new Timeline(new KeyFrame(animationDuration, e -> {
            primaryStage.close();
        }));
        closeWindowTimeline.play();
    }
}
