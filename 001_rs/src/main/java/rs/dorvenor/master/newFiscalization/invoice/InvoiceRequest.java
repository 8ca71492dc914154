/*
 * Builds a fiscal invoice for a Bill and a map from payment type to amount, posts it as JSON and
 * parses the reply into an InvoiceResponse. Callers set the mode with setAvans, the referent
 * number with setLprfBroj and, optionally, amountSum before calling getInvoiceResponse, because
 * getInputString reads those fields while it fills the shared body. getResponseLine picks the
 * route. When the settings flag is "true", it first tries a client-certificate HTTPS connection to
 * the VPRF path with JID and PAC headers, and falls back to the plain LPFR path when that setup
 * returns null. Errors are printed and give a null response.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import rs.dorvenor.enums.InvoiceType;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.Round;
import rs.dorvenor.master.dal.RoundItem;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.Vat;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.product.Product;

public class InvoiceRequest {
    private final String address;
    private ObjectMapper mapper;
    private Bill bill;
    private Connection connection;
    private InvoiceBody body;
    private Map<String, Double> payments;
    /**
     * When both this and avanstin are set, every payment amount becomes this value; outside the
     * konacniracun mode it is also the advance amount that is split over the VAT codes.
     */
    private Double amountSum;
    /**
     * Mode string read by getInputString: refundacija sends a Refund, refundacija and konacniracun
     * send refNumber as the referent, and avanstin sets either the issue time or the referent,
     * depending on refNumber.
     */
    private String avanstin;
    /**
     * Running total of the line totals. It starts at zero in the constructor and is only ever
     * added to, so each further build on the same instance adds on top of the previous sum.
     */
    double ukupanIznos;
    private String refNumber;
    private String vprfPath;
    private String JID;
    private String PAK;
    /**
     * Only the exact string "true" selects the HTTPS VPRF route.
     */
    private String primaryAdress;
    private String passwordVprf;
    private ScreensController controller;



    /**
     * Endpoints, credentials and the connection are read from the settings once, so later changes
     * to the settings do not reach this instance.
     */
    public InvoiceRequest(Bill bill, Map<String, Double> payments, ScreensController controller){
        this.controller = controller;
        this.ukupanIznos = 0;
        this.bill = bill;
        this.connection = controller.getSettings().getConnection();
        this.payments = payments;
        this.address = controller.getSettings().getLpfrPath() + "/api/v3/invoices";
        this.vprfPath = controller.getSettings().getVprfPath() + "/api/v3/invoices";
        this.PAK = controller.getSettings().getPAK();
        this.JID = controller.getSettings().getJID();
        this.primaryAdress = controller.getSettings().getPrimaryAdressVprf();
        this.passwordVprf = controller.getSettings().getPasswordVprf();
        this.mapper = new ObjectMapper();
        this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        this.body = new InvoiceBody();

    }

    public Double getAmountSum() {
        return amountSum;
    }

    public void setAmountSum(Double amountSum) {
        this.amountSum = amountSum;
    }

    public InvoiceBody getBody() {
        return body;
    }

    public InvoiceResponse getInvoiceResponse(InvoiceType invoiceType){
        InvoiceResponse response = null;
        try {
            // Parsing an empty reply fails and is caught like any other IOException, leaving the
            // response null.
            response = mapper.readValue(getResponseLine(invoiceType), InvoiceResponse.class );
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

    private String getInputString(InvoiceType invoiceType) throws JsonProcessingException {

        Person person = bill.getPerson();
        Boolean tip = false;
        if(person != null)
            tip = Person.isPoljoprivrednoGazdinstvo(person.getPersonVatTypeID(), controller);
        if(person != null && (person.getTfJBKJ() == null || person.getTfJBKJ().isEmpty()) && !tip){
            body.setBuyerId("10:" + person.getPIB());
        }else if(person != null && person.getTfJBKJ() != null && !person.getTfJBKJ().isEmpty()){
            body.setBuyerId("12:" + person.getPIB() + ":" + person.getTfJBKJ());
        }else if(person != null && (person.getTfJBKJ() == null || person.getTfJBKJ().isEmpty()) && tip) {
            body.setBuyerId("11:" + person.getMB());
        }

        body.setInvoiceType(invoiceType.getType());
        // Only refundacija makes the transaction a Refund; every other mode, including null, sends
        // Sale.
        if("refundacija".equals(avanstin)){
            body.setTransactionType("Refund");
        }else{
            body.setTransactionType("Sale");
        }
        body.setCashier(bill.getUser().getUserName());
        // refundacija and konacniracun both send refNumber together with the time
        // Document.findByRefTime finds for the temporary referent number in the settings; other
        // modes start with an empty referent number.
        if("refundacija".equals(avanstin)){
            body.setReferentDocumentNumber(refNumber);
            body.setReferentDocumentDT(Document.findByRefTime(controller.getSettings().getRefNumberTemp(), controller));
        }else if ("konacniracun".equals(avanstin)) {
            body.setReferentDocumentNumber(refNumber);
            body.setReferentDocumentDT(Document.findByRefTime(controller.getSettings().getRefNumberTemp(), controller));
        }else{
            body.setReferentDocumentNumber("");
        }
        body.setInvoiceNumber("1129/2.1");
        LocalDateTime localDateTime = LocalDateTime.now();
        // In avanstin mode, a null or empty refNumber sets the issue time to now, cut to whole
        // seconds. A non-empty refNumber sets the referent number and time as the referent modes
        // do.
        if("avanstin".equals(avanstin) && (refNumber == null || refNumber.isEmpty())){
            body.setDateAndTimeOfIssue(LocalDateTime.of(localDateTime.getYear(), localDateTime.getMonth(),
                    localDateTime.getDayOfMonth(), localDateTime.getHour() , localDateTime.getMinute(),
                    localDateTime.getSecond()));
        }else if("avanstin".equals(avanstin) && (refNumber != null || !refNumber.isEmpty())){
            body.setReferentDocumentNumber(refNumber);
            body.setReferentDocumentDT(Document.findByRefTime(controller.getSettings().getRefNumberTemp(), controller));
        }

        // All round items are flattened round by round, so the indexes in lpfrItems follow this
        // order.
        List<RoundItem> items = new ArrayList<>();
        for(Round round: bill.getRoundList()){
            for(RoundItem rItem: round.getItemList()){
                items.add(rItem);
            }
        }



        // hm keeps the summed quantity and total of the real lines per VAT code, under the key
        // Avans(code). hmAvans keeps one advance item per VAT code when advance mode applies.
        Map<String, Item> hmAvans = new HashMap<>();
        Item[] lpfrItems = new Item[items.size()];
        Map<String, Item> hm = new HashMap<>();
        for(int i = 0; i < items.size(); i++) {
            RoundItem rItem = items.get(i);
            Product product = rItem.getProductDepartment().getProduct();
            Vat vat = Vat.getById(product.getVatID(), connection);
            // Applies the product's percentage discount and rounds to 2 decimals, e.g. 250.00 with
            // discount 10 gives 250 - 25 = 225.00; the line total is quantity times that price,
            // rounded again.
            double priceWithDiscount = Settings.round(rItem.getRegularPrice() - (rItem.getRegularPrice() * product.getDiscount()) / 100.0, 2); //Item u tabeli ima cenu - popust
            double quantity = rItem.getQuantity();
            Item item = new Item();
            item.setLabels(new String[]{vat.getCode()});
            item.setName(product.getName());
            item.setQuantity(quantity);
            item.setUnitPrice(priceWithDiscount);
            item.setTotalAmount(Settings.round(quantity * priceWithDiscount, 2));
            if(hm.containsKey("Avans" + "(" + vat.getCode() + ")")){
                Item item1 = new Item();
                // Both branches store a fresh Item, so only quantity and totalAmount are kept in
                // the per-code totals.
                item1.setQuantity(hm.get("Avans" + "(" + vat.getCode() + ")").getQuantity() + item.quantity);
                item1.setTotalAmount(hm.get("Avans" + "(" + vat.getCode() + ")").getTotalAmount() + item.totalAmount);
                hm.put("Avans" + "(" + vat.getCode() + ")", item1);

            }else{
                Item item1 = new Item();
                item1.setQuantity(item.quantity);
                item1.setTotalAmount(item.totalAmount);
                hm.put("Avans" + "(" + vat.getCode() + ")", item1);
            }
            // Counts every line total across all VAT codes, whatever the mode.
            ukupanIznos +=  item.getTotalAmount() ;
            // Advance mode means avanstin and amountSum are set and the mode is not konacniracun.
            // Each line then becomes an item named Avans(code) with quantity 1 and price
            // amountSum, a later line with the same code replaces the earlier one, and lpfrItems
            // is rebuilt below.
            if(avanstin != null && amountSum != null && !"konacniracun".equals(avanstin)){
                item.setName("Avans" + "(" + vat.getCode() + ")");
                if(hmAvans.containsKey(item.getName())){
                    item.setQuantity(1);
                    item.setUnitPrice(amountSum);
                    item.setTotalAmount(amountSum);
                    hmAvans.put(item.getName(), item);
                }else{
                    item.setQuantity(1);
                    item.setUnitPrice(amountSum);
                    item.setTotalAmount(amountSum);
                    hmAvans.put(item.getName(), item);
                }
            }else{
                // Outside advance mode, each line keeps its discounted price at its index in the
                // flat list.
                lpfrItems[i] = item;
            }

        }
        System.out.println("Ukupan iznos poreska  " + ukupanIznos);
        // The advance amount is split by VAT code: ratio = grand total / code total, rounded to 6
        // decimals, and the item total = amountSum / ratio, rounded to 2. For example, with code
        // totals 300 and 100 (grand total 400) and amountSum 200, the ratios are 1.333333 and 4,
        // giving 150.00 and 50.00.
        if(!hmAvans.isEmpty()){
            lpfrItems = new Item[hmAvans.size()];
            Map<String, Double> proporcija = new HashMap<>();
            for(Map.Entry<String, Item> set: hmAvans.entrySet()){
                System.out.println("Ukupan iznos " + ukupanIznos + " total amount " + hm.get(set.getKey()).totalAmount);
                proporcija.put(set.getKey(),
                        Settings.round(ukupanIznos / hm.get(set.getKey()).totalAmount, 6));
            }
            int i = 0;
            for(Map.Entry<String, Item> set: hmAvans.entrySet()){
                set.getValue().setTotalAmount(Settings.round(set.getValue().getTotalAmount() / proporcija.get(set.getKey()), 2));
                // With quantity 1, the unit price equals the share computed for that code; the
                // items keep HashMap iteration order.
                set.getValue().setUnitPrice(Settings.round(set.getValue().getTotalAmount(), 2));
                lpfrItems[i] = set.getValue();
                i++;
            }
        }
        // Payments follow the map's iteration order. Whenever avanstin and amountSum are both set,
        // every payment amount is replaced by amountSum in any mode, so two payment types would
        // each carry the full amountSum.
        Payment[] lpfrPayment = new Payment[payments.size()];
        int index = 0;
        for(Map.Entry<String, Double> set: payments.entrySet()){
            Payment p = new Payment();
            p.setPaymentType(set.getKey());
            p.setAmount(set.getValue());
            if(avanstin != null && amountSum != null && !"konacniracun".equals(avanstin)) {
                p.setAmount(amountSum);
            }else if(avanstin != null && amountSum != null && "konacniracun".equals(avanstin)){
                p.setAmount(amountSum);
            }
            lpfrPayment[index] = p;
            index++;
        }
        body.setItems(lpfrItems);
        body.setPayment(lpfrPayment);
        return mapper.writeValueAsString(body);
    }

    /**
     * The body is built only after the connection object exists, and the reply is read as one
     * string without line breaks.
     */
    private String getResponseLine(InvoiceType invoiceType) throws IOException {
        String responseLine = "";
        String input;
        int code;
        StringBuilder sb = new StringBuilder();

        HttpURLConnection urlConnection;
        // A null from the HTTPS builder means one of its caught setup exceptions occurred, so the
        // plain LPFR connection is used instead.
        if("true".equals(primaryAdress)){
            urlConnection = getUrlHttpsConnection();
            if(urlConnection == null) {
                urlConnection = getUrlConnection();
            }
        }else{
            urlConnection = getUrlConnection();
        }
        InputStream is;
        InputStreamReader isr;
        BufferedReader bfr;
        input = getInputString(invoiceType);
        System.out.println(input + ", url connection "  + urlConnection.toString());
        OutputStream os = urlConnection.getOutputStream();
        os.write(input.getBytes("UTF-8"));
        os.flush();
        // Only code 200 is read from the input stream; any other code is read from the error
        // stream.
        code = urlConnection.getResponseCode();
        if(code == 200){
            is = urlConnection.getInputStream();
            isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            bfr = new BufferedReader(isr);
            while((responseLine = bfr.readLine()) != null){
                sb.append(responseLine);


            }
        }else if((is = urlConnection.getErrorStream()) != null){
            // With no error stream, the method returns an empty string, which later fails parsing.
            isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            bfr = new BufferedReader(isr);
            while((responseLine = bfr.readLine()) != null){
                sb.append(responseLine);

            }
        }
        System.out.println(sb.toString());
        return sb.toString();

    }

    /**
     * Builds a TLS context whose client key comes from a PKCS12 store. passwordVprf both opens the
     * store and unlocks its keys. Passing null for the trust managers and the random source makes
     * SSLContext use the defaults.
     */
    private HttpURLConnection getUrlHttpsConnection() throws IOException {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("pkcs12");
            // A missing or unreadable file throws an IOException that is not caught here, so it
            // ends the request instead of falling back to the plain route.
            keyStore.load(new FileInputStream(controller.getSettings().getPutanjaSertifikat() + ".p12"), passwordVprf.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, passwordVprf.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);

            SSLSocketFactory sslSocketFactory = ctx.getSocketFactory();

            URL url = new URL(vprfPath);
            System.out.println("Vprf adresa " + vprfPath);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("JID", JID);
            // The PAK setting is sent under the header name PAC.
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


    /**
     * Plain POST connection to the LPFR path, with no JID or PAC headers and no client
     * certificate; any exception is printed and null is returned.
     */
    private HttpURLConnection getUrlConnection() throws IOException {
        KeyStore keyStore = null;
        try {
            URL url = new URL(address);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Host", "");
            urlConnection.setDoOutput(true);
            return urlConnection;

        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Must be called before getInvoiceResponse, because the mode is only read while the body is
     * built.
     */
    public void setAvans(String avanstin) {
        this.avanstin = avanstin;
    }

    /**
     * Used as the referent number in the refundacija and konacniracun modes, and in avanstin mode
     * when it is non-empty.
     */
    public void setLprfBroj(String refNumber) {
        this.refNumber = refNumber;
    }
}
