package rs.dorvenor.trgovina;

import com.sun.javafx.application.LauncherImpl;

public class MainPreloader {

    /**
     * Entry point that launches {@link Main} with the splash preloader.
     *
     * @param args the command line arguments passed to the application
     */
    public static void main( String[] args) {
        System.setProperty("file.encoding", "UTF-8");
        // Launches Main with the splash Preloader shown while Main.init runs.
        LauncherImpl.launchApplication(Main.class, Preloader.class, args);
    }
}
