#!/usr/bin/env python3
# Stand-in for a real company card, used to run the program on a machine without one
# (see shared/PROTOCOL.md, "Stand-ins in stubs/").
#
# The card plugs into the virtual reader of pcscd's vpcd driver: vpcd listens on localhost
# port 35963 (reader "Virtual PCD 00 00") and 35964 ("Virtual PCD 00 01"), and this script
# connects to it. Every message both ways has a 2-byte big-endian length before it. A 1-byte
# message from vpcd is a control (0 power off, 1 power on, 2 reset, 4 send the ATR); anything
# longer is a command APDU, answered with a response APDU. Ending the process closes the
# socket, which takes the card out of the reader.
#
# Usage: python3 stubs/virtual_card.py [--port 35963] [--seed TEXT] [--host localhost]

import argparse
import hashlib
import os
import signal
import socket
import sys
import time

ATR = bytes.fromhex("3B9F96801FC78031A073BE21136743200718000001A5")
CERT_LENGTH = 194

SELECT_APP = bytes.fromhex("00A4040C06FF544143484F")
SELECT_CERT = bytes.fromhex("00A4020C02C100")

OK = b"\x90\x00"
NOT_SUPPORTED = b"\x6D\x00"


def make_certificate(seed):
    """194 bytes made from the seed by repeated SHA-256, so each seed gives its own card ID."""
    out = b""
    block = seed.encode("utf-8")
    while len(out) < CERT_LENGTH:
        block = hashlib.sha256(block).digest()
        out += block
    return out[:CERT_LENGTH]


class Card:
    def __init__(self, seed):
        self.cert = make_certificate(seed)
        self.selected = None  # None, "app" or "cert"

    def reset(self):
        self.selected = None

    def answer(self, apdu):
        # Le of a short case-2 APDU; 0 (or none given) means 256.
        le = (apdu[4] if len(apdu) >= 5 else 0) or 256
        if apdu == SELECT_APP:
            self.selected = "app"
            return OK
        if apdu == SELECT_CERT and self.selected in ("app", "cert"):
            self.selected = "cert"
            return OK
        if apdu[:2] == b"\x00\xB0" and len(apdu) in (4, 5) and self.selected == "cert":
            offset = (apdu[2] << 8) | apdu[3]
            return self.cert[offset:offset + le] + OK
        if apdu[:4] == b"\x00\x84\x00\x00" and len(apdu) in (4, 5):
            return os.urandom(le) + OK
        return NOT_SUPPORTED


def read_exact(sock, n):
    data = b""
    while len(data) < n:
        chunk = sock.recv(n - len(data))
        if not chunk:
            raise ConnectionError("vpcd closed the connection")
        data += chunk
    return data


def send(sock, data):
    sock.sendall(len(data).to_bytes(2, "big") + data)


def serve(sock, card):
    while True:
        length = int.from_bytes(read_exact(sock, 2), "big")
        msg = read_exact(sock, length)
        if len(msg) == 1:
            if msg[0] == 4:
                send(sock, ATR)
            elif msg[0] in (0, 1, 2):
                card.reset()  # power off / on / reset: no answer
            else:
                print("unknown control", msg[0], flush=True)
        else:
            answer = card.answer(msg)
            print("APDU", msg.hex().upper(), "->", answer.hex().upper(), flush=True)
            send(sock, answer)


def main():
    parser = argparse.ArgumentParser(description="Virtual company card for pcscd's vpcd reader.")
    parser.add_argument("--port", type=int, default=35963, help="vpcd port (35963 = reader 00 00, 35964 = 00 01)")
    parser.add_argument("--seed", default="card", help="text the certificate (and so the card ID) is made from")
    parser.add_argument("--host", default="localhost", help="host where vpcd listens")
    args = parser.parse_args()

    # Ctrl-C and SIGTERM end the process; the socket is closed on the way out (card removed).
    for sig in (signal.SIGINT, signal.SIGTERM):
        signal.signal(sig, lambda *_: sys.exit(0))
    card = Card(args.seed)
    print("card seed %r, certificate %s..." % (args.seed, card.cert[:8].hex().upper()), flush=True)
    while True:
        try:
            sock = socket.create_connection((args.host, args.port))
        except OSError:
            time.sleep(1)  # vpcd (pcscd) not up yet: try again quietly
            continue
        print("inserted into vpcd on %s:%d" % (args.host, args.port), flush=True)
        try:
            card.reset()
            serve(sock, card)
        except OSError as e:  # ConnectionError is an OSError
            print("connection lost:", e, flush=True)
        finally:
            sock.close()
        time.sleep(1)


if __name__ == "__main__":
    main()
