/*
 * A screen with two buttons, each of which queues a clock-correction request as an XML file:
 * btnSummer writes LetnjeRacunanje true and btnWinter writes false. writeTimeCorrection names the
 * file by the current timestamp, writes it under ./racuni, and renames it into the fiscal folder
 * taken from the settings. If anything in that sequence throws, it writes the same content into an
 * Err subfolder of the fiscal folder instead. Any exception that still escapes is printed by the
 * button handler.
 */
package rs.dorvenor.backoffice.controller;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;

public class TimeChangeFpController implements ControlledScreen {

    private ScreensController controller;

    @FXML
    private BorderPane rootPane;
    @FXML
    private Button btnSummer;
    @FXML
    private Button btnWinter;

    public void initialize() {

        // The handlers are installed at FXML load. They still rely on setScreenParent having run,
        // because writeTimeCorrection reads the fiscal folder through controller.
        btnSummer.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    writeTimeCorrection(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        btnWinter.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    writeTimeCorrection(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    @Override
    public void init() {
        // The five trgovina stylesheets replace the defaults only when getVrstaPrograma returns 4,
        // 0 or 6.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0
                || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();

            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/dialogTrgovina.css");

            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");

            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/treeviewTrgovina.css");

            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");

            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tabpaneTrgovina.css");

        }
    }

    @Override
    public void setParameter(Object parameter) {

    }

    @Override
    public Object getParameter() {
        return null;
    }

    // Writes a clock correction request file and moves it into the fiscal folder
    public void writeTimeCorrection(boolean letnje) throws Exception {

        // The folder is relative to the working directory. mkdir creates only this single level.
        File billFold = new File("./racuni");

        if (!billFold.exists()) {
            billFold.mkdir();
        }

        // The pattern is zero-padded from year down to milliseconds, so file names sort in the
        // same order as their creation times.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS");
        String filename = sdf.format(new Date());

        StringBuilder fiscalSb = new StringBuilder();
        fiscalSb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
        fiscalSb.append("<KorekcijaSata>");
        // The boolean is concatenated as text, so the element holds "true" or "false".
        fiscalSb.append("\t\t<LetnjeRacunanje>" + letnje + "</LetnjeRacunanje>");
        fiscalSb.append("</KorekcijaSata>");

        try {
            // The file is written locally first, and only then moved into the fiscal folder in one
            // rename.
            File f = new File(billFold + File.separator + filename + ".xml");
            FileWriter writer = new FileWriter(f.getAbsoluteFile());
            writer.write(fiscalSb.toString());
            writer.flush();
            writer.close();
            // Plain concatenation, so getFiscalFolder must end with a separator. A failed move
            // is thrown so that the Err path below takes over.
            if (!f.renameTo(new File(controller.getSettings().getFiscalFolder() + filename + ".xml"))) {
                throw new IOException("Could not move " + f.getPath() + " to the fiscal folder");
            }
        } catch (Exception ee) {

            // This path uses literal backslashes around Err and creates no folder, so Err must
            // already exist inside the fiscal folder. If this write fails too, the exception
            // reaches the button handler, which prints it.
            File f = new File(controller.getSettings().getFiscalFolder() + "\\Err\\" + filename + ".xml");
            FileWriter writer = new FileWriter(f.getAbsoluteFile());
            writer.write(fiscalSb.toString());
            writer.flush();
            writer.close();
        }

    }

}
