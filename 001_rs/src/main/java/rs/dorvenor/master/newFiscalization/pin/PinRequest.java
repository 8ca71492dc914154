/*
 * Posts one PIN per call to the local fiscal processor and returns the trimmed reply text, whether
 * the HTTP status was 200 or an error.
 */
package rs.dorvenor.master.newFiscalization.pin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import rs.dorvenor.master.ScreensController;

/**
 * Sends the security element PIN to the L-PFR (POST /api/v3/pin, body the PIN as a JSON string)
 * and returns its answer, a status code such as "0100" (PIN ok), "2100" (wrong PIN) or
 * "2110"/"2210" (card locked).
 */
public class PinRequest {

    /**
     * Built once from the settings, so a changed L-PFR path is picked up only by a new PinRequest.
     */
    private final String address;

    public PinRequest(ScreensController controller) {
        this.address = controller.getSettings().getLpfrPath() + "/api/v3/pin";
    }

    public String getResponseLine(String pin) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        // Waits at most 5 s to connect and 15 s for the reply; a timeout surfaces as an
        // IOException.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(15000);
        connection.setDoOutput(true);
        try (OutputStream os = connection.getOutputStream()) {
            // Backslashes and quotes are removed so the PIN stays a single JSON string: 1234 is
            // sent as the six characters "1234", including the quotes.
            os.write(("\"" + pin.replace("\\", "").replace("\"", "") + "\"").getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        // Error replies are read from the error stream, so a refusal body is returned like a
        // success; only a reply with no body throws.
        InputStream is = code == 200 ? connection.getInputStream() : connection.getErrorStream();
        if (is == null) {
            throw new IOException("HTTP " + code);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        is.transferTo(out);
        is.close();
        String line = out.toString(StandardCharsets.UTF_8).trim();
        System.out.println("PIN odgovor " + line);
        return line;
    }
}
