/*
 * Stand-in for the hotel system's POS interface (Protel), for use on this machine only.
 * Run: java stubs/protel/ProtelStandIn.java [port, default 20160]
 * and set protel.active=true, protel.connection.path=127.0.0.1:<port> (Protel.sendPOSTCloseInvoiceFromTMaster
 * then posts each closed bill to http://<path>/CloseInvoice).
 * POST /CloseInvoice with the bill as XML (Body: Creation, Outlet, User, Invoice, Item of Type Revenue with
 * TotalAmount, SingleAmount, Quantity, and one Item of Type Payment with TotalAmount):
 *  answers 200 with header Success: 0 when the Revenue items add up to the Payment total (within 0.01) and
 *  Creation, Outlet and a Transaction header are there; otherwise header Success: 1 and the reason in the body.
 * Each posting is written to standard output as one line: outlet, invoice, revenue and payment totals, result.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProtelStandIn {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 20160;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ProtelStandIn::handle);
		server.start();
		System.out.println("protel stand-in on http://127.0.0.1:" + port + "/CloseInvoice");
	}

	static synchronized void handle(HttpExchange ex) {
		String success = "1";
		String out;
		try {
			if (!ex.getRequestURI().getPath().equals("/CloseInvoice") || !ex.getRequestMethod().equals("POST")) {
				out = "Not found";
				send(ex, 404, success, out);
				return;
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
			Element root = doc.getDocumentElement();
			String outlet = text(root, "Outlet");
			String invoice = text(root, "Invoice");
			double revenue = 0, payment = 0;
			int lines = 0;
			NodeList items = root.getElementsByTagName("Item");
			for (int i = 0; i < items.getLength(); i++) {
				Element item = (Element) items.item(i);
				double amount = Double.parseDouble(text(item, "TotalAmount"));
				if ("Revenue".equals(text(item, "Type"))) {
					revenue += amount;
					lines++;
				} else if ("Payment".equals(text(item, "Type"))) {
					payment += amount;
				}
			}
			if (text(root, "Creation").isEmpty() || outlet.isEmpty() || ex.getRequestHeaders().getFirst("Transaction") == null) {
				out = "Creation, Outlet and Transaction are required";
			} else if (lines == 0) {
				out = "No Revenue item";
			} else if (Math.abs(revenue - payment) > 0.01) {
				out = String.format("Revenue %.2f does not match payment %.2f", revenue, payment);
			} else {
				success = "0";
				out = "OK";
			}
			System.out.printf("CloseInvoice outlet=%s invoice=%s lines=%d revenue=%.2f payment=%.2f -> Success %s %s%n", outlet, invoice, lines,
					revenue, payment, success, out);
			send(ex, 200, success, out);
		} catch (Exception e) {
			System.out.println("CloseInvoice refused: " + e);
			send(ex, 400, success, "Bad request: " + e.getMessage());
		}
	}

	static String text(Element parent, String tag) {
		NodeList list = parent.getElementsByTagName(tag);
		return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
	}

	static void send(HttpExchange ex, int code, String success, String text) {
		try {
			byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Success", success);
			ex.sendResponseHeaders(code, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
