package rs.dorvenor.master.newFiscalization.status;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Settings;

/**
 * Asks the fiscal processor for its state (GET /api/v3/status): PIN/audit flags, current tax rates
 * and the general status codes (gsc). Goes to the V-PFR over client-certificate TLS when
 * primarnaAdresaVprf is "true" (falling back to the L-PFR if the TLS setup fails), else to the
 * L-PFR over plain HTTP, like InvoiceRequest.
 */
public class StatusRequest {

    public static final String PATH = "/api/v3/status";

    private ScreensController controller;
    private ObjectMapper mapper;

    public StatusRequest(ScreensController controller) {
        this.controller = controller;
        this.mapper = new ObjectMapper();
        // The processor's answer has more fields than StatusResponse maps. Without this setting,
        // the first unknown field would make readValue throw.
        this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Parsed status, or null when the processor did not answer or the answer could not be read.
     */
    public StatusResponse getResponse() {
        try {
            // Any failure, from the connection to the parsing, is printed and becomes null.
            String line = getResponseLine();
            StatusResponse response = mapper.readValue(line, StatusResponse.class);
            System.out.println(response);
            return response;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Raw JSON text of the status answer; the body of an error answer when the code is not 200.
     */
    public String getResponseLine() throws IOException {
        Settings settings = controller.getSettings();
        HttpURLConnection connection = null;
        // Only the exact text "true" selects the V-PFR. Null, empty or "True" goes to the L-PFR.
        if ("true".equals(settings.getPrimaryAdressVprf())) {
            connection = getHttpsConnection(settings);
        }
        // Also reached when the certificate setup returned null.
        if (connection == null) {
            connection = (HttpURLConnection) new URL(settings.getLpfrPath() + PATH).openConnection();
        }
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/json");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(15000);
        int code = connection.getResponseCode();
        InputStream is = code == 200 ? connection.getInputStream() : connection.getErrorStream();
        // getErrorStream gives null when the error answer has no body.
        if (is == null) {
            throw new IOException("HTTP " + code);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        is.transferTo(out);
        is.close();
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * V-PFR connection with the PKCS#12 certificate (path + ".p12", password tfPASSWORD) and the
     * JID/PAC headers; null when the certificate cannot be used.
     */
    private HttpURLConnection getHttpsConnection(Settings settings) throws IOException {
        // A missing file or a wrong password surfaces as an IOException and is rethrown, so the
        // call fails instead of falling back to the L-PFR.
        try (FileInputStream fis = new FileInputStream(settings.getPutanjaSertifikat() + ".p12")) {
            char[] password = settings.getPasswordVprf().toCharArray();
            KeyStore keyStore = KeyStore.getInstance("pkcs12");
            keyStore.load(fis, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ctx = SSLContext.getInstance("TLS");
            // No trust managers are given, so the server certificate is checked against the JDK's
            // default trust store.
            ctx.init(kmf.getKeyManagers(), null, null);
            // A V-PFR path that is not https fails this cast. Like other non-IO errors it ends in
            // null, and the L-PFR is used.
            HttpsURLConnection connection = (HttpsURLConnection) new URL(settings.getVprfPath() + PATH).openConnection();
            connection.setSSLSocketFactory(ctx.getSocketFactory());
            connection.setRequestProperty("JID", settings.getJID());
            connection.setRequestProperty("PAC", settings.getPAK());
            return connection;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
