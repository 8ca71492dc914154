/*
 * Polls the clock once a second on a daemon thread while the flag passed to the constructor is
 * true, and ends the JavaFX platform and then the JVM once the time reaches the exit window.
 */
package rs.dorvenor.master.controller.trgovina;

import java.time.LocalTime;
import java.util.logging.Logger;

import javafx.application.Platform;

public class TmasterExit extends Thread {
    private boolean isExit;

    public TmasterExit(boolean exit) {
        this.isExit = exit;
        setDaemon(true);
    }
    private static final Logger LOGGER = Logger.getLogger("global");

    @Override
    public void run() {

        while(isExit){

            LocalTime exitTime = LocalTime.of(3, 10);
            try {

                // shut the application down between 03:10 and 03:11
                if(exitTime.getHour()== LocalTime.now().getHour() && (LocalTime.now().getMinute()>=10 && LocalTime.now().getMinute()<=11 )) {
                    Platform.exit();
                    System.exit(0);
                }
                Thread.sleep(1000l);
            }catch(Exception e){
                LOGGER.warning("Terminate proces ");
                e.printStackTrace();
            }

        }
    }
}
