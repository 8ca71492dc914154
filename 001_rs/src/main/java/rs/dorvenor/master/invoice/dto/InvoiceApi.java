/*
 * Serializes an invoice DTO to JSON, posts it to an e-invoicing HTTP service and stores the
 * returned invoice ids on the first bill held by the screen controller. The call path is response,
 * then getInvoiceResponse, then getResponseLine, which serializes through getInputString and sends
 * through call. The API key is read from screensController.getObject(). For any non-200 status or
 * exception, call returns text starting with "Upozorenje" or "Greska", and getInvoiceResponse
 * returns that text instead of parsing it. The caller therefore gets "OK", that message text, or
 * an empty string.
 */
package rs.dorvenor.master.invoice.dto;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.logging.Logger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import rs.dorvenor.master.ScreensController;

public class InvoiceApi {

    private static final Logger LOGGER = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);

    /**
     * Builds a fresh mapper for every call. Turning off FAIL_ON_UNKNOWN_PROPERTIES lets the reply
     * parse even when the service sends fields that ResponseEInvoice does not declare.
     */
    public String response(ScreensController screensController, InvoiceDto invoice) {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return getInvoiceResponse(screensController, objectMapper, invoice);
    }

    public String getInvoiceResponse(ScreensController screensController, ObjectMapper objectMapper, InvoiceDto invoice) {
        ResponseEInvoice response = null;
        try {
            String responseCall = getResponseLine(objectMapper, screensController, invoice);
            // Both words are the prefixes call puts on failure results, so such text goes back to
            // the caller as it is. An empty reply is also returned directly rather than handed to
            // readValue.
            if (responseCall.contains("Upozorenje") || responseCall.contains("Greska") || responseCall.isEmpty()) {
                System.out.println("response call" + responseCall);
                return responseCall;
            }
            response = objectMapper.readValue(responseCall, ResponseEInvoice.class);
            // The ids are written only to the first bill in the list, so the list must be
            // non-empty when a 200 reply arrives.
            screensController.getBillList().get(0).setInvoiceId(response.getInvoiceId());
            screensController.getBillList().get(0).setSalesInvoiceId(response.getSalesInvoiceId());
            screensController.getBillList().get(0).setPurchaseInvoiceId(response.getPurchaseInvoiceId());
            return "OK";

        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This point is reached only when reading or mapping the JSON threw. The method then
        // answers with an empty string, just as it does for an empty reply.
        System.out.println("Response je " + response);
        return "";
    }

    private String getResponseLine(ObjectMapper objectMapper, ScreensController screensController, InvoiceDto invoice) throws IOException {
        String input = getInputString(objectMapper, invoice);
        LOGGER.info("Request ka efakturi je  " + input);
        // The request body comes from getInputString, and the API key comes from the controller's
        // object.
        String res = call(invoice.getAccountingCustomerParty().getParty().getEndpointID(),
                screensController.getObject().getApiKey(), input);
        LOGGER.info("Response efakture " + res);
        return res;
    }

    /**
     * Writes a LocalDate as ISO text in year-month-day form, replacing Jackson's default handling
     * of java.time dates.
     */
    private static class LocalDateSerializer extends StdSerializer<LocalDate> {
        private static final long serialVersionUID = -1203520161919841191L;

        protected LocalDateSerializer() {
            super(LocalDate.class);
        }

        @Override
        public void serialize(LocalDate value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
            if (value != null) {
                String date = value.format(DateTimeFormatter.ISO_LOCAL_DATE);
                jgen.writeString(date);
            }
        }
    }

    private String getInputString(ObjectMapper objectMapper, InvoiceDto invoice) {
        try {
            System.out.println(invoice.toString());
            // The module is registered on the mapper that was passed in, so later uses of that
            // same mapper also get this date format.
            SimpleModule module = new SimpleModule("LocalDateSerializer",
                    new Version(1, 0, 0, null, null, null));
            module.addSerializer(LocalDate.class, new LocalDateSerializer());
            objectMapper.registerModule(module);
            return objectMapper.writeValueAsString(invoice);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }
    }

    private String call(String pib, String apiKey, String json) {
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody formBody = RequestBody.create(json, JSON);
        // The base address comes from the einvoice.address system property, with a fixed default.
        // The key is sent both as the ApiKey query parameter and as a header.
        Request request = new Request.Builder()
                .url(System.getProperty("einvoice.address", "https://api.billing-provider.example") + "/api/v1/invoice?ApiKey=" + apiKey)
                .post(formBody)
                .header("ApiKey", apiKey)
                .header("Origin", "https://localhost:4201")
                .build();
        try {

            // The ApiKey query parameter is removed from the logged copy of the URL, so the key
            // does not appear in this log line.
            LOGGER.info("URL request efaktura "
                    + request.url().newBuilder().removeAllQueryParameters("ApiKey").build().toString());
            Response response = client.newCall(request).execute();
            // Only a 200 body is returned without a prefix, and only that body is later parsed as
            // ResponseEInvoice.
            if (200 == response.code()) {
                return response.body().string();
            }
            // the body can be read only once
            String body = response.body().string();
            // A 400 reply becomes "Upozorenje…" and a 500 reply becomes "Greska…", each with the
            // server's body appended. getInvoiceResponse relies on these words to tell failures
            // from success.
            if (400 == response.code()) {
                LOGGER.warning("Upozorenje " + body);
                System.out.println("Upozorenje je ");
                return "Upozorenje nije doslo do kreiranje efakture," + body;
            }
            if (500 == response.code()) {
                LOGGER.warning("Greska, problem u komunikaciji sa sistemom efaktura " + body);
                return "Greska, problem u komunikaciji sa sistemom efaktura " + body;
            }
            // Any other non-200 status also gets a "Greska" prefix, so it is treated as a failure
            // too.
            LOGGER.warning("Statusni kod je " + response.code() + "," + body);
            return "Greska, zovite korisnicku podrsku " + body;
        } catch (Exception e) {
            return "Greska, zovite korisnicku podrsku, problem sa kreiranjem efaktura " + e.getMessage();
        }
    }

    private String callCompany(String pib, String apiKey, String json) {
        try {
            OkHttpClient client = new OkHttpClient();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            Request request = new Request.Builder()
                    .url("https://api.dev.billing-provider.example/api/v1/subject/company/" + pib)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                if (response.code() == 200) {
                    return response.body().string();
                }
                LOGGER.warning("Greska je " + response.body().string());
                return "";

            }
        } catch (Exception e) {
            LOGGER.warning("Greska za proveru kopmanije");
            throw new RuntimeException("Greska za proveru kopmanije");
        }
    }
}
