package rs.dorvenor.jobs;

import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;

/** Behind the login: from the till to the back office and, through its menu, back. */
class SwitchJobTest {

    @Test
    void tillOpensBackOfficeAndBackOfficeReturnsToTill() throws Exception {
        StackPane root = new StackPane();
        Stage stage = TestSupport.openTill(root, "1111");
        TestSupport.fire(root, "adminButton");
        TestSupport.waitFor(root, "workPane");
        TestSupport.menu(root, "EXIT");
        TestSupport.waitFor(root, "post");
        TestSupport.onFx(() -> { stage.close(); return null; });
    }
}
