#!/usr/bin/env python3
"""Stand-in for the Serbian fiscal processor (L-PFR, or V-PFR with --tls) used by the till's
rs.dorvenor.master.newFiscalization classes. Python 3 standard library only, loopback only.

  python3 stubs/fiscal/fiscal_stub.py [port]        (default 8765, listens on 127.0.0.1)
  options: --pin 1234  --pin-required  --no-card  --audit-required
           --tls CERT.pem KEY.pem [--client-ca CA.pem]   (HTTPS; client certificate required with --client-ca)
setup.cnf:  LpfrPutanja=http://127.0.0.1:8765   (the code appends /api/v3/...; doubled slashes are accepted)

Answers, v3 API as the code calls it:
  POST /api/v3/invoices  invoice JSON -> number, counter, totals and tax items computed from the lines
                         with the tax table below, verification URL on this server; Copy/Refund need
                         referentDocumentNumber; an invoice without lines is signed only when it refers
                         to an earlier one (the till sends advance refunds and final invoices so). Refusals: HTTP 400 {"message":..,"modelState":[{"property":..,
                         "errors":[code]}]}: 2310 unknown tax label, 1500 PIN required, 1300 no card,
                         1400 audit required, 2800 required field missing.
  GET  /api/v3/status (and /api/v3/tax-rates)  isPinRequired, auditRequired, gsc, currentTaxRates
  POST /api/v3/pin       body "1234" -> "0100" ok, "2100" wrong, "2110" locked after 5 wrong tries
  GET  /api/v3/attention 200;  GET /v/?vl=..  page showing a signed invoice (the QR code target)
State (counters, invoices) lives in memory only.
"""
import base64, json, ssl, sys, threading
from datetime import datetime, timezone, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

TAX = [  # label, rate %, category name
    ("Ђ", 20.0, "ECAL"), ("Е", 10.0, "ECAL"), ("А", 0.0, "N-TAX"), ("Г", 0.0, "STT")]  # Cyrillic, as the device names them
RATES = {label: (rate, cat) for label, rate, cat in TAX}
UID = "STUB0001"
SHOP = {"tin": "100000001", "businessName": "Prodavnica 1", "locationName": "Kasa 1",
        "address": "Glavna 1", "district": "Beograd"}
TT = {("Normal", "Sale"): "ПП", ("Normal", "Refund"): "ПР", ("Copy", "Sale"): "КП", ("Copy", "Refund"): "КР",
      ("Training", "Sale"): "ОП", ("Training", "Refund"): "ОР", ("Proforma", "Sale"): "ПРП",
      ("Proforma", "Refund"): "ПРР", ("Advance", "Sale"): "АП", ("Advance", "Refund"): "АР"}

state = {"pin": "1234", "pin_required": False, "card": True, "audit": False, "wrong_pins": 0,
         "total": 0, "counters": {}, "invoices": {}, "port": 8765, "scheme": "http"}
lock = threading.Lock()


def now_iso():
    return datetime.now(timezone(timedelta(hours=1))).isoformat(timespec="milliseconds")


def tax_rates():
    cats = {}
    for label, rate, cat in TAX:
        cats.setdefault(cat, []).append({"rate": rate, "label": label})
    return {"validFrom": "2024-01-01T00:00:00", "groupId": 6, "taxCategories": [
        {"name": c, "categoryType": 0, "taxRates": r, "orderId": i + 1} for i, (c, r) in enumerate(cats.items())]}


def status():
    gsc = ["0000"] + (["1300"] if not state["card"] else []) + (["1500"] if state["pin_required"] else [])
    return {"isPinRequired": state["pin_required"], "auditRequired": state["audit"], "sdcDateTime": now_iso(),
            "lastInvoiceNumber": "%s-%s-%d" % (UID, UID, state["total"]), "protocolVersion": "3.0", "uid": UID,
            "gsc": gsc, "mssc": [], "supportedLanguages": ["sr-Cyrl-RS", "en-US"], "currentTaxRates": tax_rates()}


def refuse(prop, code, message="Bad Request"):
    return 400, {"message": message, "modelState": [{"property": prop, "errors": [code]}]}


def invoice(body):
    if not state["card"]:
        return refuse("", "1300", "Security element not present")
    if state["pin_required"]:
        return refuse("", "1500", "PIN required")
    if state["audit"]:
        return refuse("", "1400", "Audit required")
    items = body.get("items") or []
    itype, ttype = body.get("invoiceType") or "Normal", body.get("transactionType") or "Sale"
    if (itype, ttype) not in TT:
        return refuse("InvoiceType", "2805", "Invalid value")
    if not items and not body.get("referentDocumentNumber"):
        return refuse("Items", "2800", "Field required")
    if (ttype == "Refund" or itype == "Copy") and not body.get("referentDocumentNumber"):
        return refuse("ReferentDocumentNumber", "2800", "Field required")
    per_label, total = {}, 0.0
    for i, item in enumerate(items):
        labels = item.get("labels") or []
        if not labels or any(l not in RATES for l in labels):
            return refuse("Items[%d].Labels" % i, "2310", "Invalid tax labels")
        amount = float(item.get("totalAmount") or 0)
        total += amount
        per_label[labels[0]] = per_label.get(labels[0], 0.0) + amount
    tax_items = []
    for label, gross in per_label.items():
        rate, cat = RATES[label]
        tax_items.append({"categoryType": 0, "label": label, "amount": round(gross * rate / (100 + rate), 4),
                          "rate": rate, "categoryName": cat})
    with lock:
        state["total"] += 1
        key = (itype, ttype)
        state["counters"][key] = state["counters"].get(key, 0) + 1
        number = "%s-%s-%d" % (UID, UID, state["total"])
        counter = "%d/%d%s" % (state["counters"][key], state["total"], TT[key])
        vl = base64.urlsafe_b64encode(("%s|%s|%.2f" % (number, counter, total)).encode()).decode()
        resp = dict(SHOP, requestedBy=UID, signedBy=UID, sdcDateTime=now_iso(), invoiceCounter=counter,
                    invoiceCounterExtension=TT[key], invoiceNumber=number, taxItems=tax_items,
                    verificationUrl="%s://127.0.0.1:%d/v/?vl=%s" % (state["scheme"], state["port"], vl),
                    verificationQRCode=None, journal=journal(body, number, counter, total, tax_items),
                    messages="Успешно", signature="STUB", totalCounter=state["total"],
                    transactionTypeCounter=state["counters"][key], totalAmount=round(total, 2), taxGroupRevision=6)
        state["invoices"][vl] = resp
    return 200, resp


def journal(body, number, counter, total, tax_items):
    lines = ["============ ФИСКАЛНИ РАЧУН ============", "ПИБ: " + SHOP["tin"], SHOP["businessName"],
             "Касир: %s" % body.get("cashier"), "ЕСИР број: %s" % body.get("invoiceNumber")]
    lines += ["%s (%s) %s x %s = %s" % (i.get("name"), ",".join(i.get("labels") or []), i.get("quantity"),
              i.get("unitPrice"), i.get("totalAmount")) for i in body.get("items") or []]
    lines += ["Укупан износ: %.2f" % total] + ["%s %.2f%% %.2f" % (t["label"], t["rate"], t["amount"]) for t in tax_items]
    lines += ["ПФР број рачуна: " + number, "Бројач рачуна: " + counter, "======== КРАЈ ФИСКАЛНОГ РАЧУНА ========"]
    return "\r\n".join(lines)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def path_only(self):
        p = urlparse(self.path)
        return "/" + "/".join(s for s in p.path.split("/") if s).lower(), parse_qs(p.query)

    def send(self, code, obj, ctype="application/json; charset=utf-8"):
        data = obj if isinstance(obj, bytes) else json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n).decode("utf-8") if n else ""

    def do_GET(self):
        path, query = self.path_only()
        if path in ("/api/v3/status", "/api/v3/tax-rates"):
            self.send(200, status())
        elif path == "/api/v3/attention":
            self.send(200, b"", "text/plain")
        elif path == "/api/v3/environment-parameters":
            self.send(200, {"organizationName": "stub", "serverTimeZone": "Europe/Belgrade", "country": "RS",
                            "environmentName": "stub", "taxCoreApiUrl": "http://127.0.0.1:%d/" % state["port"]})
        elif path == "/v":
            inv = state["invoices"].get((query.get("vl") or [""])[0])
            if inv is None:
                self.send(404, b"unknown invoice", "text/plain; charset=utf-8")
            else:
                self.send(200, ("<html><meta charset='utf-8'><pre>%s</pre></html>" % inv["journal"]).encode(),
                          "text/html; charset=utf-8")
        else:
            self.send(404, {"message": "Not found"})

    def do_POST(self):
        path, _ = self.path_only()
        raw = self.body()
        if path == "/api/v3/invoices":
            try:
                data = json.loads(raw)
            except ValueError:
                self.send(400, {"message": "Invalid JSON", "modelState": [{"property": "", "errors": ["2806"]}]})
                return
            code, resp = invoice(data)
            print("invoice %s/%s -> %d %s" % (data.get("invoiceType"), data.get("transactionType"), code,
                  resp.get("invoiceNumber") or resp.get("modelState")), flush=True)
            self.send(code, resp)
        elif path == "/api/v3/pin":
            try:
                pin = str(json.loads(raw))
            except ValueError:
                pin = raw.strip().strip('"')
            with lock:
                if state["wrong_pins"] >= 5:
                    answer = "2110"
                elif pin == state["pin"]:
                    answer, state["pin_required"], state["wrong_pins"] = "0100", False, 0
                else:
                    state["wrong_pins"] += 1
                    answer = "2110" if state["wrong_pins"] >= 5 else "2100"
            self.send(200, answer)
        else:
            self.send(404, {"message": "Not found"})


def main(argv):
    args, port, tls, ca = list(argv), 8765, None, None
    while args:
        a = args.pop(0)
        if a == "--pin": state["pin"] = args.pop(0)
        elif a == "--pin-required": state["pin_required"] = True
        elif a == "--no-card": state["card"] = False
        elif a == "--audit-required": state["audit"] = True
        elif a == "--tls": tls = (args.pop(0), args.pop(0))
        elif a == "--client-ca": ca = args.pop(0)
        else: port = int(a)
    state["port"] = port
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    if tls:
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(*tls)
        if ca:
            ctx.load_verify_locations(ca)
            ctx.verify_mode = ssl.CERT_REQUIRED
        server.socket = ctx.wrap_socket(server.socket, server_side=True)
        state["scheme"] = "https"
    print("fiscal stub on %s://127.0.0.1:%d" % (state["scheme"], port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main(sys.argv[1:])
