/*
 * Boots the JavaFX store application: init picks a login screen from the screen height and DPI
 * scale, then start wraps the shared root pane that init filled in a window, sets its title from a
 * version file and logs the user out when the window closes. The launcher runs init before start,
 * so screensController must be created in init for start to work. The other members are helpers
 * for updating, restarting and single-instance checks: downloading an update ZIP to temp.zip and
 * extracting it under C:\TMaster, relaunching a jar, locking a file in the home folder, and
 * looking up a stored process id with the Windows tasklist command.
 */
package rs.dorvenor.trgovina;

import com.sun.javafx.application.LauncherImpl;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Log;

import sun.management.VMManagement;

/**
 * Main klasa aplikacije. Pravimo startnu scenu.
 *
 */
public class Main extends Application {

    private static final String FOLDER_URL = "http://download.example/tmaster_update.zip";
    private static final String DESTINATION_FOLDER_PATH = "C:\\TMaster";
    Logger LOGGER = Logger.getLogger("global");
    private ScreensController screensController = null;
    /**
     * Shared between init and start: the screens controller fills it with the login screen, and
     * start makes it the Scene's root.
     */
    StackPane root = new StackPane();
    private ProgressBar progressBar;
    private Label statusLabel;

    @Override
    public void init() throws Exception {
        super.init();
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        int standardWidth = 1920; // Standardna širina ekrana
        int standardHeight = 1080; // Standardna visina ekrana
        Dimension screenSize = toolkit.getScreenSize();
        double screenWidth = screenSize.getWidth();
        double screenHeight = screenSize.getHeight();
        // Izračunavanje u procentima
        double widthPercentage = (screenWidth / standardWidth) * 100;
        double heightPercentage = (screenHeight / standardHeight) * 100;
        System.out.println("Širina ekrana je " + widthPercentage + "% standardne rezolucije.");
        System.out.println("Visina ekrana je " + heightPercentage + "% standardne rezolucije.");
        int dpi = toolkit.getScreenResolution();
        System.out.println("DPI (tačaka po inču): " + dpi);
        // 96 DPI is the Windows baseline for 100 percent scaling, so 96 DPI gives exactly 1.0 and
        // 120 DPI gives 1.25.
        double scale = dpi / 96.0;
        System.out.println("Faktor skaliranja: " + scale + screenSize.getHeight());
        // Only screens taller than 900 pixels at an unscaled 96 DPI get the standard login screen;
        // 1920x1080 at 96 DPI takes this branch, while 1366x768 or any scaled display gets the
        // alternate screen.
        if (screenSize.getHeight() > 900 && scale == 1.0) {
            screensController = new ScreensController((byte) 4,null);
            screensController.setRoot(root);

            screensController.getScreen(ScreensController.SCREEN_LOGIN_TRGOVINA, root, "");
        } else {
            screensController = new ScreensController((byte) 4,null);
            screensController.setRoot(root);
            screensController.getScreen(ScreensController.SCREEN_LOGIN_TRGOVINA1, root, "");
        }

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
            }
        });

    }

    /**
     * Builds a background task that first downloads and then extracts the update, and binds the
     * progress bar and status label to the task's progress and message properties so they follow
     * its updates.
     */
    private void startDownloadReplaceTask() {
        Task<Void> downloadReplaceTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                updateMessage("Downloading folder...");
                downloadFolder();

                updateMessage("Replacing folder...");
                replaceFolder();

                updateMessage("Folder download and replace completed.");
                return null;
            }
        };

        progressBar.progressProperty().bind(downloadReplaceTask.progressProperty());
        statusLabel.textProperty().bind(downloadReplaceTask.messageProperty());
    }

    /**
     * Streams the update archive into temp.zip in the working directory in 8 KB chunks;
     * replaceFolder reads that same file, so the download must finish before extraction.
     */
    private void downloadFolder() throws IOException {
        URL url = new URL(FOLDER_URL);
        try (InputStream input = url.openStream();
                FileOutputStream output = new FileOutputStream("temp.zip")) {

            byte[] buffer = new byte[8192];
            int bytesRead;
            long totalBytesRead = 0;
            // getContentLength returns -1 when the server sends no length, so the ratio below is
            // meaningful only for a known size; 4096 of 8192 bytes gives 0.5.
            long totalFileSize = url.openConnection().getContentLength();

            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;

                double progress = (double) totalBytesRead / totalFileSize;
            }
        }
    }

    /**
     * Extracts each file entry of temp.zip under C:\TMaster, creating folders as needed and
     * overwriting existing files; directory entries are only logged, because createDirectories
     * builds each file's parent path anyway.
     */
    private void replaceFolder() throws IOException {
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream("temp.zip"))) {
            ZipEntry entry;

            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    LOGGER.info("DIRECTORY ");
                } else {
                    // skip entries that would land outside the target folder
                    if (Paths.get(entry.getName()).normalize().startsWith("..")) {
                        continue;
                    }
                    String entryPath = "C:\\TMaster" + File.separator + entry.getName();
                    LOGGER.info("Path he " + entryPath);
                    Path filePath = Paths.get(entryPath);
                    Files.createDirectories(filePath.getParent());
                    // Files.copy reads only the current entry's bytes from the ZipInputStream, so
                    // the loop can go on to the next entry afterwards.
                    Files.copy(zipInputStream, filePath, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Starts a new JVM from the running Java installation's bin folder on the given jar, then
     * exits this one without waiting for the child.
     */
    private static void restartApplication(String jarFilePath) throws IOException {
        String javaHome = System.getProperty("java.home");
        String javaBin = javaHome + File.separator + "bin" + File.separator;
        String javaCommand = javaBin + "java.exe";
        ProcessBuilder processBuilder = new ProcessBuilder(javaCommand, "-jar", jarFilePath);
        processBuilder.start();
        System.exit(0);
    }

    /**
     * Runs after init, so screensController and root are already set; any exception is written to
     * the application log through the controller's database connection.
     */
    public void start( final Stage primaryStage) {
        try {
            Scene scene = new Scene(root);

            primaryStage.setFullScreenExitKeyCombination(new KeyCodeCombination(KeyCode.ESCAPE));
            primaryStage.setMaximized(screensController.getSettings().isFullscreen());

            primaryStage.maximizedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if (newValue) {
                       primaryStage.setMaximized(true);
                    }
                }
            });
            String version = readFile();
            // Falls back to 2.1 when ver.txt is missing or unreadable or when readFile returns an
            // empty line.
            if (version == null || version.isEmpty()) {
                version = "2.1";
            }

            primaryStage.setTitle("TMaster - autor: Primer Soft d.o.o. - verzija " + version);
            primaryStage.setScene(scene);
            primaryStage.getIcons().add(new Image("rs/dorvenor/master/img/T.jpg"));
            primaryStage.show();
            // On close, a logged-in user is logged out for the current point of sale; with no user
            // the window simply closes.
            primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                @Override
                public void handle(final WindowEvent we) {
                    if (screensController.getUser() != null) {
                        Log.logOut(screensController.getUser().getUserID(), screensController.getPointOfSale().getPointOfSaleID(), screensController.getSettings().getConnection());
                    }
                }
            });

        } catch (final Exception e) {
            Log.writeLog(screensController.getUser(), "Error: " + e.getMessage(), screensController.getSettings().getConnection());
        }
    }

    /**
     * Returns the first line of C:\TMaster\ver.txt, or null when the file is missing, empty or
     * cannot be read; the return inside the loop means no later line is ever read.
     */
    private String readFile() {
        String filePath = "C:\\TMaster\\ver.txt";
        File file = new File(filePath);
        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        String line;
        if (file.exists()) {
            { 
                try {
                    fileInputStream = new FileInputStream(file);
                    inputStreamReader = new InputStreamReader(fileInputStream);
                    reader = new BufferedReader(inputStreamReader);
                    while ((line = reader.readLine()) != null) {
                        return line;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closing the BufferedReader also closes the wrapped reader and file stream.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Reached only when the file exists but gave no line, so it was empty or reading
            // failed.
            LOGGER.info("The file exists.");
        } else {
            LOGGER.info("The file does not exist!!!!!");
        }
        return null;
    }

    /**
     * Entry point when started without the preloader.
     */
    public static void main( String[] args) {
        LauncherImpl.launchApplication(Main.class, null, args);
    }

    /**
     * Treats the application as running when another process holds a lock on a per-install lock
     * file in the user's home folder. If tryLock succeeds, the channel stays open, so the lock is
     * held for the life of this JVM and false is returned; if tryLock returns null or throws, the
     * channel is closed and true is returned.
     */
    public static boolean isAlreadyRunning() {
        final File userDir = new File(System.getProperty("user.home"));
        final File file = new File(userDir, myLockName());
        if (!file.exists()) {
            try {
                file.createNewFile();
                // deleteOnExit removes the lock file when this JVM ends normally, so a later start
                // creates it again.
                file.deleteOnExit();
            } catch (IOException e) {
                throw new RuntimeException("Unable to create Single Instance lock file!", e);
            }
        }
        final FileChannel fileChannel;
        try {
            fileChannel = new RandomAccessFile(file, "rw").getChannel();
        } catch (FileNotFoundException e) {
            throw new RuntimeException("Single Instance lock file vanished!", e);
        }
        try {
            // The channel must stay open on success, since closing it would release the lock.
            if (fileChannel.tryLock() != null) {
                return false;
            }
        } catch (Exception e) {
            // no Exception here, this is "expected"
        }
        try {
            fileChannel.close();
        } catch (IOException e) {
            // expected
        }
        return true;
    }

    private static String myLockName() {
        // Every character outside letters, digits and underscore becomes an underscore, so each
        // install location gets its own hidden lock file; a code-source path of /C:/app/t.jar
        // gives ._C__app_t_jar.
        return "." + Main.class.getProtectionDomain().getCodeSource().getLocation().getPath().replaceAll("[^a-zA-Z0-9_]", "_");
    }

    /**
     * Reads RUNNINGPID from the JavaApplication3 node of the system preferences and returns true
     * only when that value is non-empty and tasklist still lists the id; a non-numeric value makes
     * parseInt throw.
     */
    public static boolean isRunning() {
        final Preferences prefs = Preferences.systemRoot().node("JavaApplication3");

        if (prefs.get("RUNNINGPID", null) == null || prefs.get("RUNNINGPID", null).equals("")) {
            return false;
        } else {
            if (isProcessIdRunningOnWindows(Integer.parseInt(prefs.get("RUNNINGPID", null)))) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Reads the process id by reflection from the runtime bean's jvm field and its getProcessId
     * method; any reflective failure, such as the field not existing on the running JVM, becomes a
     * RuntimeException.
     */
    public static String getCurrentPID() {
        try {
            RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
            Field jvm = runtime.getClass().getDeclaredField("jvm");
            jvm.setAccessible(true);
            VMManagement mgmt = (VMManagement) jvm.get(runtime);
            Method pid_method = mgmt.getClass().getDeclaredMethod("getProcessId");
            pid_method.setAccessible(true);
            return pid_method.invoke(mgmt) + "";
        } catch (Exception e) {
            throw new RuntimeException("Cannot get the current PID");
        }
    }

    public static boolean isProcessIdRunningOnWindows(int pid) {
        try {
            Runtime runtime = Runtime.getRuntime();
            // tasklist with a PID filter prints a table row only for a match, and the id is
            // searched with spaces around it so 12 does not match inside 123 or 4120.
            String[] cmds = {"cmd", "/c", "tasklist /FI \"PID eq " + pid + "\""};
            Process proc = runtime.exec(cmds);
            InputStream inputstream = proc.getInputStream();
            InputStreamReader inputstreamreader = new InputStreamReader(inputstream);
            BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
            String line;
            while ((line = bufferedreader.readLine()) != null) {
                if (line.contains(" " + pid + " ")) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            throw new RuntimeException("Cannot run the tasklist command to query if a pid is running or not");
        }
    }

}
