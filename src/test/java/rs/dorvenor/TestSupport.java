package rs.dorvenor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.MasterDbRefresh;

/**
 * Shared set-up of the tests: the checkout's setup.cnf pointed at the test database masterdb_test
 * (loaded by db/start.sh), the database refreshed once the way the program does at start, and a
 * ScreensController of the till on it. The tests run in target/test-run (Surefire's working
 * directory), so nothing is written into the checkout.
 */
public final class TestSupport {

    public static final String TEST_DATABASE = System.getProperty("test.database", "masterdb_test");
    private static ScreensController controller;

    private TestSupport() {
    }

    public static Path checkout() {
        return Paths.get(System.getProperty("basedir", "../..")).toAbsolutePath();
    }

    /** The till's ScreensController (program type 4) on the test database. */
    public static synchronized ScreensController controller() throws Exception {
        if (controller == null) {
            startFx();
            List<String> setup = Files.readAllLines(checkout().resolve("setup.cnf"), StandardCharsets.UTF_8).stream()
                    .map(l -> l.startsWith("database=") ? "database=" + TEST_DATABASE : l).collect(Collectors.toList());
            Files.write(Paths.get("setup.cnf"), setup, StandardCharsets.UTF_8);
            controller = new ScreensController((byte) 4, null);
            ScreensController sc = controller;
            onFx(() -> new MasterDbRefresh(sc));
        }
        return controller;
    }

    public static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
        Platform.setImplicitExit(false);
    }

    /** Runs the call on the JavaFX thread and waits for its result. */
    public static <T> T onFx(Callable<T> call) throws Exception {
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
}
