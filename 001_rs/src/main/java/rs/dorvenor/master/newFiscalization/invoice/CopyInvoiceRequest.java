/*
 * Builds a "Copy" fiscal invoice for an already stored Document, posts it as JSON to the settings'
 * LPFR path plus /api/v3/invoices, and parses the reply. getInvoiceResponse drives the chain.
 * getResponseLine opens a POST connection, then has getInputString fill the shared InvoiceBody
 * from the document's user, its detail rows and its combined payments. It writes that body and
 * reads either the success or the error stream. Because the body field is filled as a side effect
 * of that call, getBody shows the sent content only after getInvoiceResponse has run. I/O and JSON
 * failures are printed and yield a null response.
 */
package rs.dorvenor.master.newFiscalization.invoice;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.time.LocalDateTime;
import java.util.List;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.PaymentMethod;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.User;
import rs.dorvenor.master.dal.Vat;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.DocumentPayment;

public class CopyInvoiceRequest {
    private final String address;
    private ObjectMapper mapper;
    private Document document;
    private Connection connection;
    private ScreensController controller;
    InvoiceBody body;

    public CopyInvoiceRequest(Document document, ScreensController controller){
        this.document = document;
        this.controller = controller;
        this.connection = controller.getSettings().getConnection();
        // The endpoint is fixed at construction, so a later change to the LPFR path in the
        // settings does not reach this instance.
        this.address = controller.getSettings().getLpfrPath() + "/api/v3/invoices";
        this.mapper = new ObjectMapper();
        // Unknown properties in the reply are ignored instead of failing, so InvoiceResponse only
        // needs the fields it maps.
        this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        this.body = new InvoiceBody();
    }

    public InvoiceBody getBody() {
        return body;
    }

    /**
     * An empty reply, for example a non-200 code with no error stream, fails parsing and so also
     * returns null.
     */
    public InvoiceResponse getInvoiceResponse(){
        InvoiceResponse response = null;
        try {
            response = mapper.readValue(getResponseLine(), InvoiceResponse.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println(response);
        return response;
    }

    /**
     * Runs inside getResponseLine after the connection object is created but before anything is
     * written, and mutates the shared body field.
     */
    private String getInputString() throws JsonProcessingException {
        String vatLabel = "";
        double amount = 0;
        // The cashier is the user who added the document, looked up by ID over the settings
        // connection.
        User user = User.getUserByID(document.getSysUserAddID(), connection);
        // The referent time is the document's own date in yyyy-MM-dd HH:mm:ss, paired with its
        // referent number.
        LocalDateTime ldt = Settings.LocalDateTimefromDate(document.getDate());
        String ldtStr = Settings.formatLocalDateTime(ldt, "yyyy-MM-dd HH:mm:ss");
        body.setInvoiceType("Copy");
        body.setTransactionType("Sale");
        body.setCashier(user.getUserName());
        body.setReferentDocumentNumber(document.getReferentNumber());
        body.setReferentDocumentDT(ldtStr);
        body.setInvoiceNumber("1129/2.1");
        // A buyer ID is sent only when the document has a non-empty identification; otherwise it
        // is left unset on the body.
        if(document.getBuyerIdentification() != null && !document.getBuyerIdentification().isEmpty()) {
            body.setBuyerId(document.getBuyerIdentification());
        }
        List<DocumentPayment> payments = DocumentPayment.getCombinedPaymentByDocumentId(document.getDocumentID(), controller);
        List<DocumentDetails> details = DocumentDetails.getList(document.getDocumentID(), connection);
        // Builds one Item per detail row, in list order; the VAT code becomes the item's single
        // label.
        Item[] items = new Item[details.size()];
        for (int i = 0; i < details.size(); i++) {
            DocumentDetails detail = details.get(i);
            vatLabel = Vat.getById(detail.getVatID(), connection).getCode();
            Item item = new Item();
            item.setName(detail.getProductName());
            item.setQuantity(detail.getQuantity());
            item.setUnitPrice(detail.getPrice());
            item.setLabels(new String[]{vatLabel});
            item.setTotalAmount(detail.getValue());
            items[i] = item;
            // amount sums the stored line values, e.g. lines of 120.0 and 80.5 give 200.5; it is
            // used only when there is exactly one payment.
            amount += detail.getValue();
        }
        body.setItems(items);
        // With exactly one payment, the sent amount is the item total rather than the stored paid
        // amount. With zero or several payments, each stored paid amount is sent as it is, and
        // zero payments give an empty array.
        if(payments.size() == 1){
            body.setPayment(getSinglePayment(payments, amount));
        }else{
            body.setPayment(getMultiPaymentArr(payments));
        }

        return mapper.writeValueAsString(body);
    }

    /**
     * Writes the JSON body as UTF-8, then reads the whole reply into one string with the line
     * breaks removed.
     */
    private String getResponseLine() throws IOException {
        String responseLine = "";
        String input;
        int code;
        StringBuilder sb = new StringBuilder();

        HttpURLConnection urlConnection = getUrlConnection();

        InputStream is;
        InputStreamReader isr;
        BufferedReader bfr;
        input = getInputString();
        System.out.println(input);
        OutputStream os = urlConnection.getOutputStream();
        os.write(input.getBytes("UTF-8"));
        os.flush();
        // getResponseCode completes the request; only code 200 is read from the input stream.
        code = urlConnection.getResponseCode();
        if(code == 200){
            is = urlConnection.getInputStream();
            isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            bfr = new BufferedReader(isr);
            while((responseLine = bfr.readLine()) != null){
                sb.append(responseLine);

            }
        }else if((is = urlConnection.getErrorStream()) != null){
            // Reached for any non-200 code that has an error stream; with no error stream the
            // method returns an empty string.
            isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            bfr = new BufferedReader(isr);
            while((responseLine = bfr.readLine()) != null){
                sb.append(responseLine);

            }
        }
        System.out.println("Ivaaa" + sb.toString());
        return sb.toString();

    }

    /**
     * Each call creates a new, unopened POST connection; setDoOutput is required before
     * getOutputStream may be called.
     */
    private HttpURLConnection getUrlConnection() throws IOException {
        URL url = new URL(address);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestProperty("Accept", "application/json");
        urlConnection.setRequestProperty("Host", "");
        urlConnection.setDoOutput(true);
        return urlConnection;
    }

    /**
     * Takes the method code of the first payment only and pairs it with the given item total.
     */
    private Payment[] getSinglePayment(List<DocumentPayment> payments, double amount){
        int paymentMethodId = payments.get(0).getPaymentMethodID();
        PaymentMethod method = PaymentMethod.getByID(paymentMethodId, connection);
        Payment payment = new Payment();
        payment.setPaymentType(adjustPaymentCode(method.getCode()));
        payment.setAmount(amount);
        return new Payment[]{ payment };
    }
    /**
     * Builds one Payment per stored payment, in list order, each with its own paid amount and
     * method.
     */
    private Payment[] getMultiPaymentArr(List<DocumentPayment> payments){
        Payment[] paymentArr = new Payment[payments.size()];
        for(int i = 0; i < payments.size(); i++){
            DocumentPayment payment = payments.get(i);
            PaymentMethod method = PaymentMethod.getByID(payment.getPaymentMethodID(), connection);
            Payment p = new Payment();
            p.setAmount(payment.getPaid());
            p.setPaymentType(adjustPaymentCode(method.getCode()));
            paymentArr[i] = p;
        }
        return paymentArr;
    }

    private String adjustPaymentCode(String paymentCode){
        String lcCode = paymentCode.toLowerCase();
        // Lowercases the code, then capitalizes its first letter, e.g. "CASH" or "cash" becomes
        // "Cash".
        return lcCode.substring(0, 1).toUpperCase() + lcCode.substring(1);
    }
}
