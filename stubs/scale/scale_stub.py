#!/usr/bin/env python3
"""Scale stand-in for the till's scale button (SerialPortComunicator, setting scale.button.is.visible).

The till opens the serial port "COM3"; jssc opens that name as a path, relative to the working
directory. This stand-in makes a pseudo-terminal there (Debian socat, PTY,link=COM3) and answers
each "W" the till writes with an 11-byte weight frame: STX (byte 2), the weight in kilograms as 7
characters ("001.250"), "kg" and CR. The weight is the one given on the command line. socat ends
when the till closes the port, so it is started again for the next reading.

Usage (in the till's working directory): python3 stubs/scale/scale_stub.py WEIGHT_KG [LINK=COM3]
"""
import os
import subprocess
import sys


def frame(weight):
    return b"\x02" + ("%07.3f" % weight).encode("ascii") + b"kg\r"


def answer(weight):
    """Behind socat: reads what the till writes and answers each W with the frame."""
    stdin = sys.stdin.buffer
    while True:
        byte = stdin.read(1)
        if not byte:
            return
        if byte == b"W":
            sys.stdout.buffer.write(frame(weight))
            sys.stdout.buffer.flush()


def main():
    if sys.argv[1] == "--answer":
        answer(float(sys.argv[2]))
        return
    weight = float(sys.argv[1])
    link = sys.argv[2] if len(sys.argv) > 2 else "COM3"
    me = os.path.abspath(__file__)
    while True:
        subprocess.call(["socat", "PTY,link=%s,raw,echo=0,wait-slave" % link,
                         "EXEC:%s -u %s --answer %s" % (sys.executable, me, weight)])


if __name__ == "__main__":
    main()
