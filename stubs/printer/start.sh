#!/bin/bash
# Receipt printer stand-in: a CUPS raw queue named POS (the `printer` row's ServerName) that sends to a
# listener on 127.0.0.1:9100, which appends every byte it receives to stubs/printer/out/POS.bin.
#   bash stubs/printer/start.sh [QUEUE] [FILE]
set -e
QUEUE=${1:-POS}
OUT=${2:-$(cd "$(dirname "$0")" && pwd)/out/POS.bin}
mkdir -p "$(dirname "$OUT")"
for p in cups cups-bsd socat; do dpkg -s $p >/dev/null 2>&1 || { apt-get update -qq; DEBIAN_FRONTEND=noninteractive apt-get install -y -qq cups cups-bsd socat; }; done
pgrep -x cupsd >/dev/null || cupsd
for i in $(seq 1 30); do lpstat -r >/dev/null 2>&1 && break; sleep 1; done
pkill -f "TCP-LISTEN:9100" || true
(setsid socat -u TCP-LISTEN:9100,bind=127.0.0.1,reuseaddr,fork OPEN:"$OUT",creat,append >/dev/null 2>&1 &)
lpadmin -p "$QUEUE" -E -v socket://127.0.0.1:9100 -m raw 2>/dev/null || lpadmin -p "$QUEUE" -E -v socket://127.0.0.1:9100
cupsenable "$QUEUE"; cupsaccept "$QUEUE"
echo "printer $QUEUE -> $OUT"
