#!/usr/bin/env python3
# Stand-in for the real server, used to run the program on a machine without it
# (see shared/PROTOCOL.md for the frame, the packet types and what this script does).
#
# Usage: python3 stubs/tacho_server.py PORT
# Commands on standard input:
#   cards                 list registrations
#   atr CARDID [HINT]     send AtrRequest, print the AtrResponse
#   apdu CARDID HEX       send the plain APDU HEX (encoded as ApduCodec does), print the answer decoded
#   status CARDID N       send CardStatus
#   drop                  close the current connection (the app reconnects)
#   quit

import os
import socket
import sys
import threading

PROTOCOL_VERSION = "2023-03"

# ApduCodec: encode = swap first and last byte, then XOR with KEY cyclically; decode = the reverse.
KEY = bytes.fromhex(
    "B6B0492AEBD7F0F1E2FADF32666C427F6172A915BA20F9EF745A39AB08CB9F8B3FC4BED558AA3959311B24EFD44F2675"
    "CDE91A4F387A60900A2F60613C52711D125BB092B04E107F9F89176415E4249CF6D59CA2D5AE66B2B4414F12F2135117"
    "80D3ABC7BCE733EA59FD7FB256BEF0C33F023D4C5DA8EF7508C8C19D7CBA8DCAC953790CB4B7AE0A9CF4AAEF86A40BCA"
    "A72FB3C9B5E840D98EB3CE97CA2D81994EB86EDED402ABC11D4A47F0280D3EAF7893699E19845592C834459C31042403"
    "1BD450514B6B6413FDE22554626C0524E65448886D579E23AD8FA87FE23A0FBF93403DB5675EE3BAA03B99ED7A565D8C"
    "5BA9D7636907461DB190354566498D10")


def swap(data):
    data = bytearray(data)
    if len(data) > 1:
        data[0], data[-1] = data[-1], data[0]
    return bytes(data)


def crypt(data):
    return bytes(b ^ KEY[i % len(KEY)] for i, b in enumerate(data))


def apdu_encode(data):
    return crypt(swap(data))


def apdu_decode(data):
    return swap(crypt(data))


def crc16_kermit(data):
    crc = 0
    for b in data:
        crc ^= b
        for _ in range(8):
            crc = (crc >> 1) ^ 0x8408 if crc & 1 else crc >> 1
    return crc


# Packet types: type -> (name, [(tag, field, kind)]), kind "u" uint32, "s" string, "b" bytes.
MESSAGES = {
    1: ("GenericResponse", [(1, "packetId", "u"), (2, "result", "u")]),
    10: ("Id", [(1, "appVersion", "s"), (2, "protocolVersion", "s"), (3, "hostname", "s")]),
    30: ("RegisterRequest", [(1, "cardId", "s"), (2, "clientId", "s"), (3, "description", "s"),
                             (4, "slotNumber", "s")]),
    31: ("UnregisterRequest", [(1, "cardId", "s"), (2, "clientId", "s")]),
    32: ("AtrRequest", [(1, "cardId", "s"), (2, "hint", "s")]),
    33: ("AtrResponse", [(1, "cardId", "s"), (2, "status", "u"), (3, "atr", "b")]),
    34: ("ApduRequest", [(1, "cardId", "s"), (2, "apdu", "b")]),
    35: ("ApduResponse", [(1, "cardId", "s"), (2, "status", "u"), (3, "apdu", "b")]),
    38: ("CardStatus", [(1, "cardId", "s"), (2, "status", "u")]),
}


def varint(n):
    out = bytearray()
    while True:
        out.append((n & 0x7F) | (0x80 if n > 0x7F else 0))
        n >>= 7
        if not n:
            return bytes(out)


def encode_message(ptype, fields):
    """Protobuf encoding of the message; every field that is not None is written, also zeros."""
    out = b""
    for tag, name, kind in MESSAGES[ptype][1]:
        value = fields.get(name)
        if value is None:
            continue
        if kind == "u":
            out += varint(tag << 3) + varint(value & 0xFFFFFFFF)
        else:
            raw = value.encode("utf-8") if kind == "s" else value
            out += varint(tag << 3 | 2) + varint(len(raw)) + raw
    return out


def decode_message(ptype, payload):
    """Returns {field name (or tag number if unknown): value}."""
    names = {tag: (name, kind) for tag, name, kind in MESSAGES.get(ptype, ("", []))[1]}
    fields, i = {}, 0

    def read_varint():
        nonlocal i
        n = shift = 0
        while True:
            b = payload[i]
            i += 1
            n |= (b & 0x7F) << shift
            shift += 7
            if b < 0x80:
                return n

    while i < len(payload):
        key = read_varint()
        tag, wire = key >> 3, key & 7
        if wire == 0:
            value = read_varint()
        elif wire == 2:
            n = read_varint()
            value, i = payload[i:i + n], i + n
        elif wire == 5:
            value, i = payload[i:i + 4], i + 4
        elif wire == 1:
            value, i = payload[i:i + 8], i + 8
        else:
            raise ValueError("unsupported wire type %d" % wire)
        name, kind = names.get(tag, (tag, None))
        if kind == "s":
            value = value.decode("utf-8", "replace")
        fields[name] = value
    return fields


def describe(ptype, pid, fields):
    name = MESSAGES.get(ptype, ("type %d" % ptype,))[0]
    parts = ["%s=%s" % (k, v.hex().upper() if isinstance(v, bytes) else repr(v) if isinstance(v, str) else v)
             for k, v in fields.items() if v is not None]
    return "%s id=%d %s" % (name, pid, " ".join(parts))


class Server:
    def __init__(self):
        self.lock = threading.Lock()
        self.conn = None
        self.next_id = 1
        self.pending = {}        # id of a request we sent -> ("atr"|"apdu", cardId)
        self.registrations = {}  # cardId -> {clientId: (description, slotNumber)}

    def send(self, ptype, fields, pid=None, pending=None):
        """Sends a packet; pid None starts a new packet with the next id. pending: what to expect back."""
        with self.lock:
            if self.conn is None:
                print("no connection", flush=True)
                return
            if pid is None:
                pid, self.next_id = self.next_id, self.next_id + 1
            if pending:
                self.pending[pid] = pending  # before sending, so the answer cannot come first
            payload = encode_message(ptype, fields)
            frame = (5 + len(payload)).to_bytes(2, "big") + bytes([ptype]) + pid.to_bytes(4, "big") + payload
            frame += crc16_kermit(frame).to_bytes(2, "big")
            print("->", describe(ptype, pid, fields), flush=True)
            try:
                self.conn.sendall(frame)
            except OSError as e:
                print("send failed:", e, flush=True)

    def handle(self, ptype, pid, fields):
        if ptype == 10:
            ok = fields.get("protocolVersion") == PROTOCOL_VERSION
            self.send(1, {"packetId": pid, "result": 0 if ok else 1}, pid)
        elif ptype == 30:
            card, client = fields.get("cardId", ""), fields.get("clientId", "")
            with self.lock:
                self.registrations.setdefault(card, {})[client] = (fields.get("description"), fields.get("slotNumber"))
            self.send(1, {"packetId": pid, "result": 0}, pid)
            self.send(38, {"cardId": card, "status": 1})
        elif ptype == 31:
            card, client = fields.get("cardId", ""), fields.get("clientId", "")
            with self.lock:
                self.registrations.get(card, {}).pop(client, None)
                if not self.registrations.get(card, True):
                    del self.registrations[card]
            self.send(1, {"packetId": pid, "result": 0}, pid)
        elif ptype in (33, 35):
            kind, card = self.pending.pop(pid, (None, None))
            if kind is None:
                print("   (answer to no pending request)", flush=True)
            elif ptype == 33:
                print("   ATR of %s: status %d, ATR %s" % (card, fields.get("status", -1),
                                                         fields.get("atr", b"").hex().upper() or "-"), flush=True)
            else:
                plain = apdu_decode(fields.get("apdu", b""))
                print("   APDU answer of %s: status %d, response %s" % (card, fields.get("status", -1),
                                                                      plain.hex().upper() or "-"), flush=True)

    def serve(self, conn):
        buf = b""
        while True:
            while len(buf) >= 2 and len(buf) >= 2 + int.from_bytes(buf[:2], "big") + 2:
                length = int.from_bytes(buf[:2], "big")
                frame, buf = buf[:length + 4], buf[length + 4:]
                if length < 5:
                    print("bad frame (length %d): %s" % (length, frame.hex().upper()), flush=True)
                    continue
                if crc16_kermit(frame[:-2]) != int.from_bytes(frame[-2:], "big"):
                    print("bad frame (CRC mismatch), skipped: %s" % frame.hex().upper(), flush=True)
                    continue
                ptype, pid, payload = frame[2], int.from_bytes(frame[3:7], "big"), frame[7:-2]
                try:
                    fields = decode_message(ptype, payload)
                except (ValueError, IndexError) as e:
                    print("<- type %d id=%d undecodable (%s): %s" % (ptype, pid, e, payload.hex().upper()), flush=True)
                    continue
                print("<-", describe(ptype, pid, fields), flush=True)
                self.handle(ptype, pid, fields)
            try:
                data = conn.recv(4096)
            except OSError:
                data = b""
            if not data:
                return
            buf += data

    def run(self, port):
        listener = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
        listener.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        listener.bind(("", port))
        listener.listen(1)
        print("listening on port %d" % port, flush=True)
        while True:
            conn, addr = listener.accept()
            print("connection from %s:%d" % addr, flush=True)
            with self.lock:
                self.conn, self.next_id, self.pending = conn, 1, {}
            self.serve(conn)
            with self.lock:
                self.conn = None
                self.registrations.clear()  # the app registers its cards again on the next connection
            conn.close()
            print("connection closed", flush=True)

    def drop(self):
        with self.lock:
            if self.conn is None:
                print("no connection", flush=True)
            else:
                self.conn.shutdown(socket.SHUT_RDWR)

    def commands(self):
        for line in sys.stdin:
            words = line.split()
            try:
                if not words:
                    continue
                elif words[0] == "cards":
                    with self.lock:
                        regs = [(card, dict(clients)) for card, clients in sorted(self.registrations.items())]
                    for card, clients in regs:
                        for client, (description, slot) in sorted(clients.items()):
                            print("  %s client=%s description=%r slot=%r" % (card, client, description, slot))
                    print("%d card(s) registered" % len(regs), flush=True)
                elif words[0] == "atr" and len(words) in (2, 3):
                    self.send(32, {"cardId": words[1], "hint": words[2] if len(words) == 3 else None},
                              pending=("atr", words[1]))
                elif words[0] == "apdu" and len(words) >= 3:
                    plain = bytes.fromhex("".join(words[2:]))
                    self.send(34, {"cardId": words[1], "apdu": apdu_encode(plain)}, pending=("apdu", words[1]))
                elif words[0] == "status" and len(words) == 3:
                    self.send(38, {"cardId": words[1], "status": int(words[2])})
                elif words[0] == "drop":
                    self.drop()
                elif words[0] == "quit":
                    os._exit(0)
                else:
                    print("commands: cards | atr CARDID [HINT] | apdu CARDID HEX | status CARDID N | drop | quit",
                          flush=True)
            except ValueError as e:
                print("bad command:", e, flush=True)


def main():
    if len(sys.argv) != 2:
        sys.exit("usage: tacho_server.py PORT")
    server = Server()
    threading.Thread(target=server.commands, daemon=True).start()
    try:
        server.run(int(sys.argv[1]))
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
