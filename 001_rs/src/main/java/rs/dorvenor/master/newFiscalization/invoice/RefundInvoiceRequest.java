/*
 * Builds a refund invoice from selected document rows, sends it as JSON over HTTP POST and maps
 * the reply onto InvoiceResponse. The constructor copies both endpoint addresses and the VPFR
 * credentials out of settings. getInvoiceResponse drives the flow: getResponseLine calls
 * getInputString to fill the shared body and serialise it, picks the VPFR HTTPS connection or the
 * plain LPFR one, writes the JSON and reads back the reply text. Because body is only filled
 * during that call, getBody gives the sent invoice only after getInvoiceResponse has run.
 */
package rs.dorvenor.master.newFiscalization.invoice;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.Connection;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import rs.dorvenor.enums.InvoiceType;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.PaymentMethod;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.User;
import rs.dorvenor.master.dal.Vat;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.DocumentPayment;

public class RefundInvoiceRequest {

    private ScreensController controller;
    private Connection connection;
    private String address;
    private String buyer;
    private ObjectMapper mapper;
    private User user;
    private Document document;
    private ObservableList<DocumentDetails> refundDetails;
    private InvoiceBody body;
    private PaymentMethod payment;

    private String vprfPath;
    private String JID ;
    private String PAK ;
    private String primaryAdress;
    private String passwordVprf;


    /**
     * Settings are read once here, so later changes to them do not affect this request. When
     * document is null it is loaded by the document ID of the first refund row, so refundDetails
     * must then hold at least one row.
     */
    public RefundInvoiceRequest(ScreensController controller, ObservableList<DocumentDetails> refundDetails, String buyer,
                                PaymentMethod payment, Document document) {
        this.address = controller.getSettings().getLpfrPath() + "/api/v3/invoices";
        this.controller = controller;
        this.refundDetails = refundDetails;
        this.buyer = buyer;
        this.payment = payment;

        this.mapper = new ObjectMapper();
        // Lets a reply that carries fields InvoiceResponse has no property for still be read,
        // instead of failing the whole parse.
        this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        connection = controller.getSettings().getConnection();
        if(document == null)
            this.document = Document.getByID(refundDetails.get(0).getDocumentID(), connection);
        else this.document = document;
        user = controller.getUser();
        // body starts empty and is filled only inside getInputString.
        body = new InvoiceBody();

        //vProfLocal init
        vprfPath = controller.getSettings().getVprfPath() + "/api/v3/invoices";
        PAK = controller.getSettings().getPAK();
        JID = controller.getSettings().getJID();
        primaryAdress = controller.getSettings().getPrimaryAdressVprf();
        passwordVprf = controller.getSettings().getPasswordVprf();
    }

    public InvoiceBody getBody() {
        return body;
    }

    /**
     * Any parse or I/O failure is printed and null is returned, so callers must check for null; an
     * empty reply string ends the same way. A non-200 reply's error text is parsed too, and since
     * unknown fields are ignored it can give an object whose fields stay unset.
     */
    public InvoiceResponse getInvoiceResponse(InvoiceType invoiceType) {
        InvoiceResponse response = null;
        try {
            response = mapper.readValue(getResponseLine(invoiceType), InvoiceResponse.class);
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

    public Document getDocument() {
        return document;
    }

    /**
     * Each refund row becomes one item labelled with its VAT code, and one payment of the chosen
     * method carries the sum of all item totals; for example rows worth 120.0 and 80.0 give two
     * items with those totals and a single payment of 200.0.
     */
    private String getInputString(InvoiceType invoiceType) throws JsonProcessingException {
        String vatLabel = "";
        double amount = 0;

        DocumentPayment.getCombinedPaymentByDocumentId(document.getDocumentID(), controller);
        LocalDateTime ldt = Settings.LocalDateTimefromDate(document.getDate());
        Settings.formatLocalDateTime(ldt, "yyyy-MM-dd HH:mm:ss");

        body.setInvoiceType(invoiceType.getType());
        body.setTransactionType("Refund");
        body.setCashier(user.getUserName());
        // The referent number and time tie this refund to the document being refunded.
        body.setReferentDocumentNumber(document.getReferentNumber());
        body.setReferentDocumentDT(document.getReferentDateTime());
        body.setBuyerId(buyer);
        body.setInvoiceNumber("1129/2.1");

        Item[] items = new Item[refundDetails.size()];
        for(int i=0; i<refundDetails.size(); i++){
            DocumentDetails detail = refundDetails.get(i);
            // One VAT lookup per row; the item's labels array holds only that single code.
            vatLabel = Vat.getById(detail.getVatID(), connection).getCode();
            Item item = new Item();
            item.setName(detail.getProductName());
            item.setQuantity(detail.getQuantity());
            item.setUnitPrice(detail.getPrice());
            item.setLabels(new String[]{vatLabel});
            item.setTotalAmount(detail.getValue());

            items[i] = item;
            // Summed as double, so the payment amount carries ordinary floating-point rounding.
            amount += detail.getValue();
        }

        body.setItems(items );
        Payment p = new Payment();
        p.setPaymentType(payment.getCode());
        p.setAmount(amount);
        body.setPayment(new Payment[]{p});

        return mapper.writeValueAsString(body);
    }

    /**
     * Returns the reply body with its lines joined and line breaks dropped. On a status other than
     * 200 the error stream is read instead, and an empty string comes back when the server sends
     * no error body.
     */
    private String getResponseLine(InvoiceType invoiceType) throws IOException {
        String responseLine ="";
        StringBuilder sb = new StringBuilder();
        HttpURLConnection urlConnection = null;
        String input = getInputString(invoiceType);
        System.out.println(input);

        // Only the exact text "true" selects the VPFR HTTPS endpoint; if that connection cannot be
        // set up and null comes back, the plain LPFR address is used instead.
        if("true".equals(primaryAdress)){
            urlConnection = this.getUrlHttpsConnection();
            if(urlConnection == null){
                urlConnection = this.getUrlConnection();
            }
        }
        else {
            urlConnection = this.getUrlConnection();
        }

        // Writing the body and then asking for the status code is what sends the request;
        // getResponseCode waits until the server answers.
        OutputStream os = urlConnection.getOutputStream();
        os.write(input.getBytes("UTF-8"));
        os.flush();

        int code = urlConnection.getResponseCode();

        if(code == 200){
            InputStream is = urlConnection.getInputStream();
            // The success body is decoded as UTF-8, while the error body below uses the platform's
            // default charset.
            InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            BufferedReader bfr = new BufferedReader(isr);

            while((responseLine = bfr.readLine()) != null){
                sb.append(responseLine);
            }
        } else {
            InputStream is = urlConnection.getErrorStream();
            if(is != null){
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader bfr = new BufferedReader(isr);

                while((responseLine = bfr.readLine()) != null){
                    sb.append(responseLine);
                }
            }
        }
        System.out.println(sb.toString());
        return sb.toString();
    }

    /**
     * Prepares a JSON POST to the LPFR address with output enabled; the network connection itself
     * is opened only when a stream is first requested.
     */
    private HttpURLConnection getUrlConnection() throws IOException {
        URL url = new URL(address);
        HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestProperty("Accept", "application/json");
        urlConnection.setRequestProperty("Host", "");
        urlConnection.setDoOutput(true);
        return urlConnection;
    }

    private Payment[] getSinglePayment(List<DocumentPayment> payments, double amount) {
        int paymentMethodId = payments.get(0).getPaymentMethodID();
        PaymentMethod method = PaymentMethod.getByID(paymentMethodId, connection);
        Payment payment = new Payment();
        payment.setPaymentType(method.getCode());
        payment.setAmount(amount);
        return new Payment[] {payment};
    }

    private List<Payment> getMultiPayment(List<DocumentPayment> payments, double amount) {
        List<Payment> paymentList = new ArrayList<>();
        PaymentMethod method = null;
        int paymentMethodId = 0;


        for(DocumentPayment docPayment : payments){
            paymentMethodId = payments.get(0).getPaymentMethodID();
            method = PaymentMethod.getByID(paymentMethodId, connection);
            if(amount <= docPayment.getPaid()) {
                Payment p = new Payment();
                p.setAmount(amount);
                p.setPaymentType(method.getCode());
                paymentList.add(p);
                break;
            }
            Payment payment = new Payment();
            payment.setPaymentType(method.getCode());
            payment.setAmount(amount);
            amount -= docPayment.getPaid();
        }
        return paymentList;
    }

    private Payment[] getMultiPaymentArr(List<DocumentPayment> payments, double amount) {
        List<Payment> paymentList = getMultiPayment(payments, amount);
        Payment[] paymentArr = new Payment[paymentList.size()];
        for(int i=0; i<paymentList.size(); i++){
            paymentArr[i] = paymentList.get(i);
        }
        return paymentArr;
    }

    /**
     * Loads the PKCS12 file at the settings path with ".p12" appended, and unlocks both the store
     * and its key with the same VPFR password to get a client certificate for TLS. Key store, key
     * or TLS setup errors are printed and give null, which the caller takes as a signal to fall
     * back to the plain address. I/O errors, such as a missing file or a wrong store password, are
     * thrown instead.
     */
    private HttpURLConnection getUrlHttpsConnection() throws IOException {

        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("pkcs12");

        keyStore.load(new FileInputStream(controller.getSettings().getPutanjaSertifikat() + ".p12"),
                passwordVprf.toCharArray());

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, passwordVprf.toCharArray());

        SSLContext ctx = SSLContext.getInstance("TLS");
        // Passing null trust managers and a null random source makes the JVM defaults check the
        // server certificate.
        ctx.init(kmf.getKeyManagers(), null, null);

        SSLSocketFactory sslSocketFactory = ctx.getSocketFactory();
        URL url = new URL(vprfPath);
        System.out.println("Vprf adresa " + vprfPath);
        HttpsURLConnection urlConnection = (HttpsURLConnection)url.openConnection();
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestProperty("Accept", "application/json");
        // JID and PAC headers carry the values read from settings in the constructor.
        urlConnection.setRequestProperty("JID", JID);
        urlConnection.setRequestProperty("PAC", PAK);
        urlConnection.setRequestProperty("Host", "");
        urlConnection.setDoOutput(true);
        urlConnection.setSSLSocketFactory(sslSocketFactory);

        return urlConnection;
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return null;
    }

}
