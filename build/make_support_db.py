#!/usr/bin/env python3
"""Builds the engine's support.db asset from its SQL source: an SQLite file, then XOR-coded the way
Engine.prepare decodes it with Crypt (key "Hello World!"), since the engine always decodes the copied asset.
usage: make_support_db.py support.sql out.db"""
import os, sqlite3, sys

src, out = sys.argv[1], sys.argv[2]
if os.path.exists(out):
    os.remove(out)
con = sqlite3.connect(out)
with open(src, encoding="utf-8") as f:
    con.executescript(f.read())
con.commit()
con.close()

key = b"Hello World!"
data = bytearray(open(out, "rb").read())
rand = 0
for j in range(len(data)):
    k = key[(j % (1024 * 1024) + rand) % len(key)]  # Crypt.CryptFile restarts j at every 1 MiB block
    k = k - 256 if k > 127 else k
    data[j] ^= k & 0xff
    rand += k
open(out, "wb").write(bytes(data))
