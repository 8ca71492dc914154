package rs.dorvenor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.MasterDbRefresh;
import rs.dorvenor.master.dal.PointOfSale;
import rs.dorvenor.master.dal.User;
import rs.dorvenor.master.gui.menu.MenuButton;

/**
 * Shared set-up of the tests: the checkout's setup.cnf pointed at the test database masterdb_test
 * (loaded by db/start.sh), the database refreshed the way the program does at each start, and a
 * ScreensController of the till on it. The tests run in target/test-run (Surefire's working
 * directory), so nothing is written into the checkout.
 */
public final class TestSupport {

    /**
     * Passing -Dtest.database picks another test database.
     */
    public static final String TEST_DATABASE = System.getProperty("test.database", "masterdb_test");
    private static ScreensController controller;

    private TestSupport() {
    }

    public static Path checkout() {
        // Maven sets basedir. Without it, ../.. leads from target/test-run back to the checkout.
        return Paths.get(System.getProperty("basedir", "../..")).toAbsolutePath();
    }

    /** The till's ScreensController (program type 4) on the test database. */
    public static synchronized ScreensController controller() throws Exception {
        // One controller serves the whole test run. It is synchronized so that two tests starting
        // together do not set it up twice.
        if (controller == null) {
            startFx();
            // Only the database line is changed, and the checkout's other settings are kept. The
            // copy is written into the working directory before the controller is created, so the
            // controller starts on the test database.
            List<String> setup = Files.readAllLines(checkout().resolve("setup.cnf"), StandardCharsets.UTF_8).stream()
                    .map(l -> l.startsWith("database=") ? "database=" + TEST_DATABASE : l).collect(Collectors.toList());
            Files.write(Paths.get("setup.cnf"), setup, StandardCharsets.UTF_8);
            controller = new ScreensController((byte) 4, null);
            ScreensController sc = controller;
            // Two program starts: the admin's menu grants follow the rows the previous start added.
            onFx(() -> new MasterDbRefresh(sc));
            onFx(() -> new MasterDbRefresh(sc));
        }
        return controller;
    }

    public static void startFx() {
        try {
            // startup throws IllegalStateException once the toolkit runs, which is how a repeated
            // call is told apart.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
        // Without this, closing a test's last stage would end the JavaFX toolkit for the tests
        // after it.
        Platform.setImplicitExit(false);
    }

    /** Runs the call on the JavaFX thread and waits for its result. */
    public static <T> T onFx(Callable<T> call) throws Exception {
        // Never call this from the JavaFX thread: it would wait on its own queue until the 60 s
        // timeout. An exception thrown by the call comes back wrapped in an ExecutionException.
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    /** Waits until a window with this title and text shows (a dialog opened by the code) and returns it. */
    public static Stage waitForWindow(String title, String text) throws Exception {
        // This makes 300 tries 100 ms apart, about 30 s. The window list is read on the JavaFX
        // thread, which owns it.
        for (int i = 0; i < 300; i++) {
            Stage stage = onFx(() -> (Stage) Window.getWindows().stream()
                    .filter(w -> w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle())
                            && texts(w.getScene().getRoot()).contains(text))
                    .findFirst().orElse(null));
            if (stage != null) {
                return stage;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window \"" + title + "\"");
    }

    /** The texts of the labels and buttons under the node, one string. */
    public static String texts(Node node) {
        StringBuilder sb = new StringBuilder();
        // Labeled covers labels, buttons and check boxes. Text typed into fields is not included.
        if (node instanceof Labeled && ((Labeled) node).getText() != null) {
            sb.append(((Labeled) node).getText()).append('\n');
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                sb.append(texts(child));
            }
        }
        return sb.toString();
    }

    /** Presses the button with this text under the node, the way a click does, without waiting for what it opens. */
    public static void press(Node node, String text) throws Exception {
        Button button = onFx(() -> find(node, text));
        if (button == null) {
            throw new AssertionError("no button " + text);
        }
        // runLater is used rather than onFx because a button that opens a modal dialog would
        // otherwise block the test until the timeout.
        Platform.runLater(button::fire);
    }

    private static Button find(Node node, String text) {
        if (node instanceof Button && text.equals(((Button) node).getText())) {
            return (Button) node;
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                Button b = find(child, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** Fires the control with this fx:id under the node, without waiting for what it opens. */
    public static void fire(Node node, String fxId) throws Exception {
        // The control must already be under the node, so call waitFor first. The id is looked up
        // as a CSS id selector.
        ButtonBase button = onFx(() -> (ButtonBase) node.lookup("#" + fxId));
        Platform.runLater(button::fire);
    }

    /** Waits until a node with this fx:id is under the node (a screen the code opened) and returns it. */
    public static Node waitFor(Node node, String fxId) throws Exception {
        for (int i = 0; i < 300; i++) {
            Node found = onFx(() -> node.lookup("#" + fxId));
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no #" + fxId);
    }

    /**
     * Behind the login and its licence check: sets the session the login sets (point of sale of
     * setup.cnf, its object, the user with this code) and shows the till in root on a stage.
     */
    public static Stage openTill(StackPane root, String userCode) throws Exception {
        return open(root, userCode, ScreensController.SCREEN_TRGOVINA);
    }

    /**
     * Behind the login and its licence check, as openTill: the back office with the menu the
     * database grants the user with this code (the admin 928374 has every row).
     */
    public static Stage openBackOffice(StackPane root, String userCode) throws Exception {
        Stage stage = open(root, userCode, ScreensController.SCREEN_BACKOFFICE_LIGHT);
        waitFor(root, "workPane");
        return stage;
    }

    private static Stage open(StackPane root, String userCode, String screen) throws Exception {
        ScreensController sc = controller();
        return onFx(() -> {
            // The session is set before the screen is loaded, as the login leaves it. The login
            // screen is given as the one to go back to.
            java.sql.Connection c = sc.getSettings().getConnection();
            PointOfSale pos = new PointOfSale(sc.getSettings().getPosCode(), c);
            sc.setPointOfSale(pos);
            sc.setObject(rs.dorvenor.master.dal.Object.get(pos.getObjectID(), c));
            sc.setUser(User.getFromDb(userCode, c));
            sc.setRoot(root);
            sc.getScreen(screen, root, ScreensController.SCREEN_LOGIN_TRGOVINA);
            Stage stage = new Stage();
            // A root can sit in only one scene, so each call needs a fresh StackPane.
            stage.setScene(new Scene(root, 1280, 900));
            stage.show();
            return stage;
        });
    }

    /**
     * Clicks the back office's menu row with this command code (BackOfficeLightController.menuAction
     * then runs it), without waiting for what it opens; fails when the user's menu has no such row.
     */
    public static void menu(StackPane root, String code) throws Exception {
        MenuButton button = null;
        // The lookup is tried up to 100 times, 10 s in all, for the menu row to appear.
        for (int i = 0; i < 100 && button == null; i++) {
            button = onFx(() -> findMenu(root, code));
            if (button == null) {
                Thread.sleep(100);
            }
        }
        if (button == null) {
            throw new AssertionError("no menu row " + code);
        }
        Platform.runLater(button::fire);
    }

    private static MenuButton findMenu(Node node, String code) {
        if (node instanceof MenuButton && code.equals(((MenuButton) node).getMenuCode())) {
            return (MenuButton) node;
        }
        // getContent reaches the content even before the pane's skin has added it among its
        // children.
        if (node instanceof javafx.scene.control.TitledPane) {
            return findMenu(((javafx.scene.control.TitledPane) node).getContent(), code);
        }
        if (node instanceof javafx.scene.control.ScrollPane) {
            return findMenu(((javafx.scene.control.ScrollPane) node).getContent(), code);
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                MenuButton found = findMenu(child, code);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first column of the query's first row as a number, 0 when there is no row. */
    public static long scalar(Connection c, String sql, Object... params) throws Exception {
        try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            // A SQL NULL in the first row also reads as 0.
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    /** The first column of the query's first row as text, null when there is no row. */
    public static String string(Connection c, String sql, Object... params) throws Exception {
        try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Runs an insert, update or delete with these parameters. */
    public static void update(Connection c, String sql, Object... params) throws Exception {
        try (PreparedStatement ps = prepare(c, sql, params)) {
            ps.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object... params) throws Exception {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // Parameters bind by position, starting from 1. setObject takes the SQL type from each
            // Java value.
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    /** Checks the condition (off the JavaFX thread) every 100 ms for up to 30 s; fails when it never holds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The condition runs on the calling thread, so wrap any reads of controls in onFx.
        for (int i = 0; i < 300; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** Waits up to 30 s for the dialog to close; fails when it stays open. */
    public static void waitClosed(Stage stage) throws Exception {
        for (int i = 0; i < 300 && onFx(stage::isShowing); i++) {
            Thread.sleep(100);
        }
        if (onFx(stage::isShowing)) {
            throw new AssertionError("dialog " + stage.getTitle() + " closed");
        }
    }
}
