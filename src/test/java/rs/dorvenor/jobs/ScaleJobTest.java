/*
 * Runs the scale path end to end. A Python script is started with the weight 1.25, and the test
 * waits for its port file. It then opens the till for a new user, presses the scale button and
 * rings up a measurable article after the weighed prefix. The finally block stops the script and
 * its child processes and clears the bills, whatever the outcome.
 */
package rs.dorvenor.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;

import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;
import rs.dorvenor.master.ScreensController;

/**
 * The scale: behind the login as TestSupport.openTill opens the till, the scale button reads
 * the weight from the scale stand-in (stubs/scale, its port COM3 in the working directory) and the
 * next article rung up gets it as its quantity.
 */
class ScaleJobTest {

    @Test
    void weighedQuantityGoesOnTheNextArticle() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        // Measurable at 400, so 1.25 weighed gives the 500 total asserted below.
        String code = TillDialogJobTest.product(c, "311", "Jabuke J31", 400, true);
        Path port = Paths.get("COM3");
        Process scale = new ProcessBuilder("python3", TestSupport.checkout().resolve("stubs/scale/scale_stub.py").toString(), "1.25")
                .redirectErrorStream(true).start();
        StackPane root = new StackPane();
        Stage stage = null;
        try {
            // Up to 5 s, 50 polls of 100 ms, for the port file COM3 to appear before the till
            // opens.
            for (int i = 0; i < 50 && !Files.exists(port); i++) {
                Thread.sleep(100);
            }
            stage = TillDialogJobTest.openTill(root, TillDialogJobTest.user(c, "J31"));
            TestSupport.fire(root, "btnScales");
            // The weight arrives as a quantity prefix ending in '*', which the article code then
            // completes.
            TillDialogJobTest.waitUntil(() -> ((TextField) root.lookup("#infoText")).getText().endsWith("*"));
            String weighed = TestSupport.onFx(() -> ((TextField) root.lookup("#infoText")).getText());
            TillDialogJobTest.enterCode(root, weighed + code);
            assertEquals(1, (int) TestSupport.onFx(() -> sc.getCurrentBill().getRoundList().get(0).getItemList().size()), weighed);
            assertEquals(1.25, TillDialogJobTest.line(0).getQuantity(), 0.0001);
            assertEquals(500.0, TillDialogJobTest.total(), 0.001);
        } finally {
            // Children are listed before the script is destroyed, then destroyed as well.
            java.util.List<ProcessHandle> socat = scale.descendants().toList();
            scale.destroy();
            socat.forEach(ProcessHandle::destroy);
            // An effectively final copy, so the lambda can use it.
            Stage opened = stage;
            TestSupport.onFx(() -> {
                if (opened != null) {
                    opened.close();
                }
                sc.getBillList().clear();
                return null;
            });
        }
    }
}
