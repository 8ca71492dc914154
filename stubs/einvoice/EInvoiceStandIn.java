/*
 * Stand-in for the e-invoice provider API (api.billing-provider.example), for use on this machine only.
 * Run: java stubs/einvoice/EInvoiceStandIn.java [port, default 8090]
 * and start the POS with -Deinvoice.address=http://127.0.0.1:8090 (InvoiceApi then posts here).
 * POST /api/v1/invoice?ApiKey=... with the InvoiceDto JSON:
 *  200 {"InvoiceId":n,"PurchaseInvoiceId":n,"SalesInvoiceId":n} with n counting up from 1;
 *  400 with a message when a field the POS always sends is missing or empty, or the invoice id was seen before;
 *  401 when no ApiKey is given (header or query); 404 for other paths.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EInvoiceStandIn {

	static final String[] REQUIRED = { "id", "chanel", "issueDate", "dueDate", "invoiceTypeCode", "documentCurrencyCode", "idCompany", "userId",
			"orderReference.id", "accountingSupplierParty.party.endpointID", "accountingSupplierParty.party.partyName.0.name",
			"accountingSupplierParty.partyTaxScheme.companyID", "accountingCustomerParty.party.endpointID",
			"accountingCustomerParty.party.partyName.0.name", "paymentMeans.0.paymentMeansCode", "paymentMeans.0.payeeFinancialAccount.id",
			"invoiceLine.0" };
	static final String[] LINE = { "id", "invoicedQuantity", "item.name", "item.classifiedTaxCategory.id", "item.classifiedTaxCategory.percent", "price.priceAmount" };
	static final Set<String> seen = new HashSet<>();
	static long next = 0;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", EInvoiceStandIn::handle);
		server.start();
		System.out.println("e-invoice stand-in on http://127.0.0.1:" + port + "/api/v1/invoice");
	}

	static synchronized void handle(HttpExchange ex) {
		int code = 200;
		String out;
		try {
			String query = ex.getRequestURI().getQuery();
			String key = ex.getRequestHeaders().getFirst("ApiKey");
			if (!ex.getRequestURI().getPath().equals("/api/v1/invoice") || !ex.getRequestMethod().equals("POST")) {
				code = 404;
				out = "Not found";
			} else if ((key == null || key.isEmpty() || key.equals("null")) && (query == null || !query.matches("(.*&)?ApiKey=[^&]+.*"))) {
				code = 401;
				out = "ApiKey missing";
			} else {
				Object doc = new Json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
				List<String> missing = new ArrayList<>();
				for (String p : REQUIRED) if (empty(get(doc, p))) missing.add(p);
				Object lines = get(doc, "invoiceLine");
				for (int i = 0; lines instanceof List && i < ((List<?>) lines).size(); i++)
					for (String p : LINE) if (empty(get(((List<?>) lines).get(i), p))) missing.add("invoiceLine." + i + "." + p);
				if (!missing.isEmpty()) {
					code = 400;
					out = "Missing fields: " + String.join(", ", missing);
				} else if (!seen.add(String.valueOf(get(doc, "id")))) {
					code = 400;
					out = "Invoice " + get(doc, "id") + " already exists";
				} else {
					next++;
					out = "{\"InvoiceId\":" + next + ",\"PurchaseInvoiceId\":" + next + ",\"SalesInvoiceId\":" + next + "}";
				}
			}
		} catch (Exception e) {
			code = 400;
			out = "Invalid JSON: " + e.getMessage();
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + code + " " + out);
		try {
			byte[] b = out.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", code == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
			ex.sendResponseHeaders(code, b.length);
			ex.getResponseBody().write(b);
		} catch (Exception e) {
			System.out.println("send failed: " + e);
		}
		ex.close();
	}

	/** Value at a dotted path; numbers index lists. */
	static Object get(Object o, String path) {
		for (String p : path.split("\\.")) {
			if (o instanceof Map) o = ((Map<?, ?>) o).get(p);
			else if (o instanceof List && p.matches("\\d+") && Integer.parseInt(p) < ((List<?>) o).size()) o = ((List<?>) o).get(Integer.parseInt(p));
			else return null;
		}
		return o;
	}

	static boolean empty(Object o) {
		return o == null || o.toString().isBlank();
	}

	/** Minimal JSON reader: objects to maps, arrays to lists, numbers to BigDecimal. */
	static class Json {
		final String s;
		int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				for (skip(); s.charAt(i) != '}'; skip()) {
					String k = (String) value();
					skip();
					expect(':');
					m.put(k, value());
					skip();
					if (s.charAt(i) == ',') i++;
				}
				i++;
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				for (skip(); s.charAt(i) != ']'; skip()) {
					l.add(value());
					skip();
					if (s.charAt(i) == ',') i++;
				}
				i++;
				return l;
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char d = s.charAt(i);
					if (d == '\\') {
						d = s.charAt(++i);
						if (d == 'u') {
							d = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						} else if ("bfnrt".indexOf(d) >= 0) {
							d = "\b\f\n\r\t".charAt("bfnrt".indexOf(d));
						}
					}
					b.append(d);
				}
				i++;
				return b.toString();
			}
			int start = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
			String t = s.substring(start, i);
			return t.equals("null") ? null : t.equals("true") || t.equals("false") ? Boolean.valueOf(t) : new java.math.BigDecimal(t);
		}

		void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}

		void expect(char c) {
			if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
		}
	}
}
