package rs.dorvenor.master.dal;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.product.Product;

public class Protel {

    /**
     * Holds the result of the last accepted send. It starts false and the send methods only ever
     * set it to true, so a reused instance keeps true until setSuccess(false) is called.
     */
    private boolean success;

    private String ipAddress;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Replaces &, < and > with entities, ampersand first so the entities it adds are not escaped
     * again. Quotes are left as they are, and null passes through unchanged.
     */
    private static String escapeXml(String s) {
        if (s == null) {
            return s;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Builds and posts the sale message. The outcome is reported only through success, because IO
     * failures inside the request block are printed and swallowed.
     */
    public void sendPOSTCloseInvoiceFromTMaster(Document document, ScreensController controller) throws IOException {
        // Both values are taken once, before any database lookups, and are combined below into the
        // Transaction header.
        int dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        int secOfDay = LocalTime.now(ZoneId.systemDefault()).toSecondOfDay();

        // The Creation value drops the separators, so 2024-03-05 14:07:09 becomes 20240305140709.
        // Product names are XML-escaped; other values are concatenated as-is.
        String inputXML = "<?xml version=\"1.0\" encoding=\"windows-1250\"?>\r\n" +
                "<Body xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\r\n" +
                "	<Creation>" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(document.getDate())
                .replace("-", "").replace(":", "").replace(" ", "") + "</Creation>\r\n" +
                "	<Outlet>" + new PointOfSale(document.getPointOfSaleID(), controller.getSettings().getConnection()).getCode() + "</Outlet>\r\n" +
                "	<User>" + String.valueOf(document.getSysUserAddID()) + "</User>\r\n" +
                "	<Invoice>" + document.getFullNumber() + "</Invoice>\r\n";

        // Each detail row triggers its own Product.getByID lookup for the item text.
        ObservableList<DocumentDetails> documentDetailsList = DocumentDetails.getObeservableList(document.getDocumentID(),
                controller.getSettings().getConnection());

        for (DocumentDetails ddDetails : documentDetailsList) {
            Product product = Product.getByID(ddDetails.getProductID(), controller);
            // TotalAmount is quantity times the discounted unit price, so 2 pieces at 150.5 give
            // 301.0. Productgroup is always 1, and TaxClassification is the row's VatID.
            inputXML += "	<Item>\r\n" +
                    "		<TotalAmount>" + String.valueOf(ddDetails.getQuantity() * ddDetails.getPriceWithDiscount()) + "</TotalAmount>\r\n" +
                    "		<Type>Revenue</Type>\r\n" +
                    "		<Text>" + escapeXml(product.getShortName()) + "</Text>\r\n" +
                    "		<Productgroup>" + String.valueOf(1) + "</Productgroup>\r\n" +
                    "		<TaxClassification>" + String.valueOf(ddDetails.getVatID()) + "</TaxClassification>\r\n" +
                    "		<SingleAmount>" + String.valueOf(ddDetails.getPriceWithDiscount()) + "</SingleAmount>\r\n" +
                    "		<Quantity>" + ddDetails.getQuantity() + "</Quantity>\r\n" +
                    "	</Item>\r\n";
        }

        // The closing Payment item carries the document's discounted sum and payment method id,
        // not a sum of the items above.
        inputXML += "	<Item>\r\n" +
                "		<TotalAmount>" + String.valueOf(document.getSumWithDiscount()) + "</TotalAmount>\r\n" +
                "		<Type>Payment</Type>\r\n" +
                "		<Payment>" + String.valueOf(document.getPaymentMethodID()) + "</Payment>\r\n" +
                "	</Item>\r\n" +
                "</Body>";

        try {
            // The body and the target URL are printed to standard output before the request is
            // made.
            System.out.println(inputXML);
            System.out.println("http://" + this.ipAddress + "/CloseInvoice");
            URL url = new URL("http://" + this.ipAddress + "/CloseInvoice");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            //add request header
            con.setRequestMethod("POST");

            con.setRequestProperty("Content-Type", "application/xml;charset=windows-1250");
            // Transaction is dayOfYear * 1000 + secondOfDay. On day 65 at 14:07:09 that is 65000 +
            // 50829 = 115829.
            con.setRequestProperty("Transaction", String.valueOf((dayOfYear * 1000) + secOfDay));
            con.setRequestProperty("Outlet", new PointOfSale(document.getPointOfSaleID(),
                    controller.getSettings().getConnection()).getCode());
            // The body is encoded in windows-1250, matching the declared charset, and the
            // declared length is that of the encoded bytes.
            byte[] body = inputXML.getBytes("windows-1250");
            con.setRequestProperty("Content-Length", Integer.toString(body.length));

            // Output must be enabled before getOutputStream is called, and reading the response
            // times out after 10000 ms.
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setReadTimeout(10000);

            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.write(body);
            wr.flush();
            wr.close();
            // Reading the header fields makes the connection read the response status and headers.
            Map<String, List<String>> map = con.getHeaderFields();
            for (Entry<String, List<String>> entry : map.entrySet()) {
                System.out.println(entry.getKey() +
                        " : " + entry.getValue().get(0));
                // The status line comes back under a null key, which this check skips. A
                // non-numeric Success value throws NumberFormatException, which the IOException
                // handler does not catch.
                if (entry.getKey() != null) {
                    if (entry.getKey().trim().equals("Success")) {
                        if (Integer.valueOf(entry.getValue().get(0)) == 0) {
                            this.success = true;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // On failure, success keeps whatever value it had before this call.
            e.printStackTrace();
            System.out.println("Error: " + e.getMessage());
        }
    }

    /**
     * Builds the reversal message with the same layout as the sale. Invoice takes
     * document.getNumber(), and every Revenue TotalAmount, Quantity and the Payment total are
     * multiplied by -1, while SingleAmount stays positive. For example, 2 pieces at 150.5 become
     * Quantity -2 and TotalAmount -301.0.
     */
    public void sendPOSTCloseInvoiceStorno(Document document, ScreensController controller) throws IOException {
        int dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        int secOfDay = LocalTime.now(ZoneId.systemDefault()).toSecondOfDay();

        String inputXML = "<?xml version=\"1.0\" encoding=\"windows-1250\"?>\r\n" +
                "<Body xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\r\n" +
                "	<Creation>" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(document.getDate())
                .replace("-", "").replace(":", "").replace(" ", "") + "</Creation>\r\n" +
                "	<Outlet>" + new PointOfSale(document.getPointOfSaleID(), controller.getSettings().getConnection()).getCode() + "</Outlet>\r\n" +
                "	<User>" + String.valueOf(document.getSysUserAddID()) + "</User>\r\n" +
                "	<Invoice>" + document.getNumber() + "</Invoice>\r\n";

        ObservableList<DocumentDetails> documentDetailsList = DocumentDetails.getObeservableList(document.getDocumentID(), controller.getSettings().getConnection());

        for (DocumentDetails ddDetails : documentDetailsList) {
            Product product = Product.getByID(ddDetails.getProductID(), controller);
            inputXML += "	<Item>\r\n" +
                    "		<TotalAmount>" + String.valueOf(ddDetails.getQuantity() * ddDetails.getPriceWithDiscount() * -1) + "</TotalAmount>\r\n" +
                    "		<Type>Revenue</Type>\r\n" +
                    "		<Text>" + product.getShortName() + "</Text>\r\n" +
                    "		<Productgroup>" + String.valueOf(1) + "</Productgroup>\r\n" +
                    "		<TaxClassification>" + String.valueOf(ddDetails.getVatID()) + "</TaxClassification>\r\n" +
                    "		<SingleAmount>" + String.valueOf(ddDetails.getPriceWithDiscount()) + "</SingleAmount>\r\n" +
                    "		<Quantity>" + (ddDetails.getQuantity() * -1) + "</Quantity>\r\n" +
                    "	</Item>\r\n";
        }

        inputXML += "	<Item>\r\n" +
                "		<TotalAmount>" + String.valueOf(document.getSumWithDiscount() * -1) + "</TotalAmount>\r\n" +
                "		<Type>Payment</Type>\r\n" +
                "		<Payment>" + String.valueOf(document.getPaymentMethodID()) + "</Payment>\r\n" +
                "	</Item>\r\n" +
                "</Body>";

        // Uses the same request headers and Success check as the sale path, without printing the
        // body or URL first.
        try {

            URL url = new URL("http://" + this.ipAddress + "/CloseInvoice");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            //add request header
            con.setRequestMethod("POST");

            con.setRequestProperty("Content-Type", "application/xml;charset=windows-1250");
            con.setRequestProperty("Transaction", String.valueOf((dayOfYear * 1000) + secOfDay));
            con.setRequestProperty("Outlet", new PointOfSale(document.getPointOfSaleID(),
                    controller.getSettings().getConnection()).getCode());
            con.setRequestProperty("Content-Length", Integer.toString(inputXML.getBytes().length));

            con.setDoOutput(true);
            con.setDoInput(true);
            con.setReadTimeout(10000);

            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(inputXML);
            wr.flush();
            wr.close();

            Map<String, List<String>> map = con.getHeaderFields();
            for (Entry<String, List<String>> entry : map.entrySet()) {
                System.out.println(entry.getKey() +
                        " : " + entry.getValue().get(0));
                if (entry.getKey() != null) {
                    if (entry.getKey().trim().equals("Success")) {
                        if (Integer.valueOf(entry.getValue().get(0)) == 0) {
                            this.success = true;
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("Error: " + e.getMessage());
        }
    }
}
