package rs.dorvenor.jobs;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;
import rs.dorvenor.master.gui.menu.MenuButton;

/** J33 (behind the login): from the till to the back office and, through its menu, back. */
class SwitchJobTest {

    @Test
    void tillOpensBackOfficeAndBackOfficeReturnsToTill() throws Exception {
        StackPane root = new StackPane();
        Stage stage = TestSupport.openTill(root, "1111");
        TestSupport.fire(root, "adminButton");
        TestSupport.waitFor(root, "workPane");
        MenuButton exit = null;
        for (int i = 0; i < 100 && exit == null; i++) {
            exit = TestSupport.onFx(() -> findMenu(root, "EXIT"));
            Thread.sleep(100);
        }
        assertNotNull(exit, "the back office's menu offers the way back");
        MenuButton back = exit;
        TestSupport.onFx(() -> { back.fire(); return null; });
        TestSupport.waitFor(root, "post");
        TestSupport.onFx(() -> { stage.close(); return null; });
    }

    private static MenuButton findMenu(Node node, String code) {
        if (node instanceof MenuButton && code.equals(((MenuButton) node).getMenuCode())) {
            return (MenuButton) node;
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                MenuButton found = findMenu(child, code);
                if (found != null) {
                    return found;
                }
            }
        }
        if (node instanceof javafx.scene.control.TitledPane) {
            return findMenu(((javafx.scene.control.TitledPane) node).getContent(), code);
        }
        if (node instanceof javafx.scene.control.ScrollPane) {
            return findMenu(((javafx.scene.control.ScrollPane) node).getContent(), code);
        }
        return null;
    }

}
