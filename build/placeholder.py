#!/usr/bin/env python3
# Writes plain placeholder art: one solid shape a PNG. Usage: placeholder.py PATH SIZE RRGGBB [rect|circle]
import struct, sys, zlib


def png(path, w, h, rgb, shape='rect'):
    rows = b''
    for y in range(h):
        rows += b'\x00'
        for x in range(w):
            inside = shape == 'rect' or (x - w / 2 + .5) ** 2 + (y - h / 2 + .5) ** 2 <= (w / 2) ** 2
            rows += bytes(rgb + (255,)) if inside else b'\x00\x00\x00\x00'

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


if __name__ == '__main__':
    c = sys.argv[3]
    png(sys.argv[1], int(sys.argv[2]), int(sys.argv[2]), tuple(int(c[i:i + 2], 16) for i in (0, 2, 4)),
        sys.argv[4] if len(sys.argv) > 4 else 'rect')
