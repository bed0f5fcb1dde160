#!/usr/bin/env python3
"""Stand-in album server (a stub, not the real one): serves a small generated .wav file for every
track URI that src/main/res/values/albums.xml names, on http://localhost:8765/<album>/trackN.wav,
with Python's own http.server. Run it from the project's root: python3 stubs/album_server.py"""
import functools
import http.server
import math
import os
import struct
import tempfile
import xml.etree.ElementTree as ET
from urllib.parse import urlparse

ALBUMS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "res", "values", "albums.xml")


def wav(seconds=0.5, rate=8000, hz=440):
    """A short mono 8-bit sine tone."""
    data = bytes(int(128 + 100 * math.sin(2 * math.pi * hz * i / rate)) for i in range(int(seconds * rate)))
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    return b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt " + struct.pack("<I", 16) + fmt + b"data" + struct.pack("<I", len(data)) + data


def main():
    with tempfile.TemporaryDirectory(prefix="albums") as folder:
        serve(folder)


def serve(folder):
    for array in ET.parse(ALBUMS).getroot().iter("string-array"):
        if array.get("name").endswith("_files"):
            for n, item in enumerate(array.iter("item")):
                path = os.path.join(folder, urlparse(item.text).path.lstrip("/"))
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, "wb") as f:
                    f.write(wav(hz=440 + 110 * n))
    handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=folder)
    print("Serving the album tracks from", folder, "on http://localhost:8765/", flush=True)
    http.server.ThreadingHTTPServer(("localhost", 8765), handler).serve_forever()


if __name__ == "__main__":
    main()
