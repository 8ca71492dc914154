#!/usr/bin/env python3
"""Stand-in for the older drop-folder fiscal printer (rs.dorvenor.master.fical.FiscalPrinter and
friends). Python 3 standard library only. It polls the fiscal folder (setup.cnf fiscalFolder,
which must end with '/') for request files, "prints" them to stdout, moves them to <folder>/done/
and, where the till waits for an answer, writes <folder>/fromfp/<request name>.txt. Because the
till builds that path as folder + "fromfp\\" + name, the answer is also written under the literal
file name "fromfp\\<name>.txt" in the folder, so it is found on Linux as well.

  python3 stubs/fiscalfolder/folder_stub.py [FOLDER]      (default ./fiscal)

Requests (XML, root element) and answers:
  FiskalniRacun / Reklamacija  -> "BI;IBFM"  (BI counts up; the total is added to / taken from the day)
  Izvestaj Tip 1|2|3           -> "number;amount"; Tip 3 (daily Z report) gives the next report number
                                  and the day's fiscal total, then starts a new day
  IBFM                         -> "IBFM"
  NefiskalnaStampa, Displej, OtvoriFioku, KorekcijaSata and F-Link *.inp files: printed only.
State (counters, day total) is kept in <folder>/done/state.json.
"""
import json, os, sys, time
import xml.etree.ElementTree as ET

IBFM = "ST000001"


def main():
    folder = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else "fiscal")
    done, fromfp = os.path.join(folder, "done"), os.path.join(folder, "fromfp")
    for d in (folder, done, fromfp):
        os.makedirs(d, exist_ok=True)
    state_file = os.path.join(done, "state.json")
    state = {"bi": 0, "z": 0, "day": 0.0}
    if os.path.exists(state_file):
        state.update(json.load(open(state_file)))
    print("drop-folder fiscal printer stub watching", folder, flush=True)
    while True:
        for name in sorted(os.listdir(folder)):
            path = os.path.join(folder, name)
            stem, ext = os.path.splitext(name)
            if not os.path.isfile(path) or ext.lower() not in (".xml", ".inp") or name.startswith("fromfp\\"):
                continue
            answer = handle(path, ext.lower(), state)
            if answer is not None:
                for target in (os.path.join(fromfp, stem + ".txt"), os.path.join(folder, "fromfp\\" + stem + ".txt")):
                    with open(target + ".tmp", "w", encoding="utf-8") as f:
                        f.write(answer + "\n")
                    os.replace(target + ".tmp", target)
                print("  answer", stem, "->", answer, flush=True)
            os.replace(path, os.path.join(done, name))
            json.dump(state, open(state_file, "w"))
        time.sleep(0.2)


def handle(path, ext, state):
    if ext == ".inp":
        print("F-Link:", open(path, encoding="latin-1").read(), flush=True)
        return None
    try:
        root = ET.parse(path).getroot()
    except ET.ParseError as e:
        print("unreadable", path, e, flush=True)
        return None
    tag = root.tag
    print("%s:" % tag, flush=True)
    if tag == "NefiskalnaStampa":
        for line in root.iter("Linija"):
            print("  |" + (line.text or "").ljust(32) + "|", flush=True)
        return None
    if tag in ("FiskalniRacun", "Reklamacija"):
        total = 0.0
        for item in root.iter("Stavka"):
            price, qty = float(item.findtext("Cena") or 0), float(item.findtext("Kolicina") or 0)
            total += price * qty
            print("  %s  %s x %.2f [%s]" % (item.findtext("Naziv"), qty, price, item.findtext("Oznaka")), flush=True)
        state["bi"] += 1
        state["day"] = round(state["day"] + (-total if tag == "Reklamacija" else total), 2)
        print("  ukupno %.2f, BI %d" % (total, state["bi"]), flush=True)
        return "%d;%s" % (state["bi"], IBFM)
    if tag == "Izvestaj":
        kind = (root.findtext("Tip") or "").strip()
        if kind == "3":
            state["z"] += 1
            answer = "%d;%.2f" % (state["z"], state["day"])
            state["day"] = 0.0
            return answer
        return "%d;%.2f" % (state["z"], state["day"])
    if tag == "IBFM":
        return IBFM
    print("  " + " ".join("%s=%s" % (e.tag, (e.text or "").strip()) for e in root.iter() if e is not root), flush=True)
    return None


if __name__ == "__main__":
    main()
