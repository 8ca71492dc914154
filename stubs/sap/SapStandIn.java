/*
 * Stand-in for the SAP ERP retail SOAP services (KWS), for use on this machine only.
 * Run: java stubs/sap/SapStandIn.java [port, default 8033] [data file, default stubs/sap/materials.txt]
 * and start the POS with -Dsap.address=http://127.0.0.1:8033 (the Axis stubs then keep only the path).
 * Answers SOAP 1.1 document/literal calls (namespace urn:sap-com:document:sap:rfc:functions) on any path:
 *  ZRETAIL_MATERIAL_EXPORT -> MATERIALS (MATNR, MAKTX, EAN11, MEINS, LVORM, MATKL) + MESSAGE
 *  ZRETAIL_PRICE_LIST      -> PRICE_LIST (MATNR, KBETR, KMEIN, KONWA, KPEIN) + MESSAGE
 *  ZRETAIL_SALE            -> for RETAIL_DATA lines whose EAN11 is a known, not deleted material:
 *                             STATUS ok, RECEIPT_DOCUMENT = next receipt number, SALE_ITEMS = the lines;
 *                             otherwise STATUS error, MESSAGE why, RECEIPT_DOCUMENT = the failing EAN11/batch.
 * Materials and prices come from the data file (';'-separated, header line, columns as named there).
 * Anything else gets a SOAP fault (HTTP 500).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SapStandIn {

	static final String NS = "urn:sap-com:document:sap:rfc:functions";
	static final List<Map<String, String>> materials = new ArrayList<>();
	static final AtomicLong receipt = new AtomicLong(4900000000L);

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8033;
		List<String> lines = Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/sap/materials.txt"), StandardCharsets.UTF_8);
		String[] head = lines.get(0).split(";");
		for (String line : lines.subList(1, lines.size())) {
			if (line.isBlank()) continue;
			String[] v = line.split(";", -1);
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 0; i < head.length; i++) row.put(head[i], i < v.length ? v[i].trim() : "");
			materials.add(row);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", SapStandIn::handle);
		server.start();
		System.out.println("SAP stand-in on http://127.0.0.1:" + port + " with " + materials.size() + " materials");
	}

	static void handle(HttpExchange ex) {
		int code = 200;
		String out;
		try {
			byte[] in = ex.getRequestBody().readAllBytes();
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element body = (Element) f.newDocumentBuilder().parse(new ByteArrayInputStream(in)).getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
			Element op = firstChild(body);
			if (op == null || !NS.equals(op.getNamespaceURI())) throw new IllegalArgumentException("No SAP function in request body");
			String name = op.getLocalName();
			StringBuilder r = new StringBuilder();
			if (name.equals("ZRETAIL_MATERIAL_EXPORT")) {
				table(r, "MATERIALS", "MATNR", "MAKTX", "EAN11", "MEINS", "LVORM", "MATKL");
				r.append(el("MESSAGE", materials.size() + " materials"));
			} else if (name.equals("ZRETAIL_PRICE_LIST")) {
				r.append(el("MESSAGE", materials.size() + " prices"));
				table(r, "PRICE_LIST", "MATNR", "KBETR", "KMEIN", "KONWA", "KPEIN");
			} else if (name.equals("ZRETAIL_SALE")) {
				sale(op, r);
			} else {
				throw new IllegalArgumentException("Function " + name + " not available");
			}
			out = "<n0:" + name + "Response xmlns:n0=\"" + NS + "\">" + r + "</n0:" + name + "Response>";
			System.out.println(ex.getRequestURI().getPath() + " " + name + " -> " + (r.length() > 300 ? r.substring(0, 300) + "..." : r));
		} catch (Exception e) {
			code = 500;
			out = "<soap-env:Fault><faultcode>soap-env:Client</faultcode><faultstring>" + esc(String.valueOf(e.getMessage())) + "</faultstring></soap-env:Fault>";
			System.out.println("fault: " + e);
		}
		try {
			byte[] b = ("<soap-env:Envelope xmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap-env:Header/><soap-env:Body>" + out + "</soap-env:Body></soap-env:Envelope>").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(code, b.length);
			ex.getResponseBody().write(b);
		} catch (Exception e) {
			System.out.println("send failed: " + e);
		}
		ex.close();
	}

	/** Books the sale when every line names a known, not deleted material with a positive quantity. */
	static void sale(Element op, StringBuilder r) {
		StringBuilder items = new StringBuilder();
		for (Element part = firstChild(op); part != null; part = next(part)) {
			if (!part.getLocalName().equals("RETAIL_DATA")) continue;
			for (Element item = firstChild(part); item != null; item = next(item)) {
				Map<String, String> line = new LinkedHashMap<>();
				for (Element f = firstChild(item); f != null; f = next(f)) line.put(f.getLocalName(), f.getTextContent().trim());
				String ean = line.getOrDefault("EAN11", "");
				Map<String, String> m = materials.stream().filter(x -> x.get("EAN11").equals(ean)).findFirst().orElse(null);
				String problem = m == null ? "Material with EAN " + ean + " does not exist"
						: "X".equals(m.get("LVORM")) ? "Material " + m.get("MATNR") + " is marked for deletion"
						: !(new java.math.BigDecimal(line.getOrDefault("QUANTITY", "0")).signum() > 0) ? "Quantity must be positive" : null;
				if (problem != null) {
					r.append(el("MESSAGE", problem)).append(el("RECEIPT_DOCUMENT", ean + " " + line.getOrDefault("ZZLICHA", ""))).append("<SALE_ITEMS/>").append(el("STATUS", "error"));
					return;
				}
				items.append("<item>");
				line.forEach((k, v) -> items.append(el(k, v)));
				items.append("</item>");
			}
		}
		if (items.length() == 0) {
			r.append(el("MESSAGE", "No sale lines")).append(el("RECEIPT_DOCUMENT", "")).append("<SALE_ITEMS/>").append(el("STATUS", "error"));
			return;
		}
		String doc = String.valueOf(receipt.incrementAndGet());
		r.append(el("MESSAGE", "Sale posted, document " + doc)).append(el("RECEIPT_DOCUMENT", doc)).append("<SALE_ITEMS>" + items + "</SALE_ITEMS>").append(el("STATUS", "ok"));
	}

	static void table(StringBuilder r, String name, String... cols) {
		r.append("<" + name + ">");
		for (Map<String, String> m : materials) {
			r.append("<item>");
			for (String c : cols) r.append(el(c, m.get(c)));
			r.append("</item>");
		}
		r.append("</" + name + ">");
	}

	static Element firstChild(Node n) {
		Node c = n == null ? null : n.getFirstChild();
		while (c != null && c.getNodeType() != Node.ELEMENT_NODE) c = c.getNextSibling();
		return (Element) c;
	}

	static Element next(Node n) {
		Node c = n.getNextSibling();
		while (c != null && c.getNodeType() != Node.ELEMENT_NODE) c = c.getNextSibling();
		return (Element) c;
	}

	static String el(String name, String value) {
		return "<" + name + ">" + esc(value == null ? "" : value) + "</" + name + ">";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
