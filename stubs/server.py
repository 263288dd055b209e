#!/usr/bin/env python3
"""Stand-in for the servers the app calls: map tiles (tile.openstreetmap.org,
server.arcgisonline.com), SRTM3 data (data.example) and software updates (mirror.example,
update.example). The JVM reaches it as its HTTP proxy (http.proxyHost / http.proxyPort), so it
answers absolute-URI requests such as GET http://tile.openstreetmap.org/15/1/2.png.

    python3 stubs/server.py PORT UPDATE_DIR     (PORT 0: any free port; prints the port bound)

Tiles: a 256 x 256 PNG of one colour: red z*40, green a*70, blue b*110 (mod 256) for a path
ending in /z/a/b(.png), where a/b is x/y for OSM and y/x for Esri.
SRTM3: /local/data/SRTM3/all/<name>.hgt.zip for a tile name such as N47E011 (south-west corner,
S and W negative) holds <name>.hgt: 1201 x 1201 big-endian 16-bit heights, the sample at row r
(0: north edge) and column c (0: west edge) being lat + lon + r + c metres. Other names: 404.
Updates: the file UPDATE_DIR/<path>, as it lies there; 404 when missing.
"""
import http.server, io, os, re, struct, sys, zipfile, zlib
from urllib.parse import urlsplit


def png(rgb):
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    pixels = (b'\0' + bytes(rgb) * 256) * 256
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 256, 256, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(pixels)) + chunk(b'IEND', b''))


def srtm3(name):
    base = int(name[1:3]) * (-1 if name[0] == 'S' else 1) + int(name[4:7]) * (-1 if name[3] == 'W' else 1)
    data = b''.join(struct.pack('>1201h', *range(base + r, base + r + 1201)) for r in range(1201))
    out = io.BytesIO()
    with zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as z:
        z.writestr(name + '.hgt', data)
    return out.getvalue()


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        body = None
        if url.hostname == 'data.example':
            m = re.fullmatch(r'/local/data/SRTM3/all/([NS]\d\d[EW]\d\d\d)\.hgt\.zip', url.path)
            body = m and srtm3(m.group(1))
        elif url.hostname in ('mirror.example', 'update.example'):
            path = os.path.join(sys.argv[2], url.path.lstrip('/'))
            body = os.path.isfile(path) and open(path, 'rb').read()
        else:
            m = re.fullmatch(r'.*/(\d+)/(\d+)/(\d+)(\.png)?', url.path)
            body = m and png((int(m[1]) * 40 % 256, int(m[2]) * 70 % 256, int(m[3]) * 110 % 256))
        if not body:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


server = http.server.ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
print(server.server_address[1], flush=True)
server.serve_forever()
