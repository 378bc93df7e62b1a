#!/usr/bin/env python3
"""Writes the news widget's placeholder resources into src/main/resources/yourcraft/:
anims0.dat/.pak (Animations + SpriteSheet format, also under 480/), the Theme's fonts
(BitmapFont font_0.png/.dat) and images/no_image.png. Flat-colour placeholder art."""
import math, os, struct, zlib

import mkdata

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'yourcraft')
COLOURS = [(0, 0, 0), (0x88, 0x88, 0x88), (0x3a, 0xa0, 0x3a), (0x3a, 0x6a, 0xc0), (0xf0, 0x90, 0x20),
           (0x20, 0x40, 0x90), (0xd0, 0x20, 0x20), (0x40, 0x40, 0x40), (0xff, 0xff, 0xff), (0x33, 0x33, 0x33)]


def crc(tag, data):
    return struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff)


def vint(n):
    out = bytearray()
    while True:
        b = n & 0x7f
        n >>= 7
        out.append(b | (0x80 if n else 0))
        if not n:
            return bytes(out)


def idat(w, h, pix):  # pix(x, y) -> palette index 0 (transparent) / 1 (colour)
    return zlib.compress(b''.join(b'\0' + bytes(pix(x, y) for x in range(w)) for y in range(h)))


def png(w, h, colour, pix):
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + crc(tag, data)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes((0, 0, 0) + colour)) + chunk(b'tRNS', b'\0\xff')
            + chunk(b'IDAT', idat(w, h, pix)) + chunk(b'IEND', b''))


def anims(s):
    """[(frames: [(w, h, colour, pix)])] for ids 0..13; s scales the sizes."""
    z = lambda v: int(round(v * s))
    fill = lambda x, y: 1
    box = lambda w, h, c: [(z(w), z(h), c, fill)]
    def dot(i):
        r, d = z(12), z(6)
        cx, cy = z(16) + r * math.cos(i * math.pi / 6), z(16) + r * math.sin(i * math.pi / 6)
        return (z(32), z(32), 1, lambda x, y: int(abs(x - cx) < d / 2 and abs(y - cy) < d / 2))
    return [box(8, 40, 1), box(16, 40, 1), box(8, 40, 1), box(32, 32, 2), box(32, 32, 3), box(16, 16, 0),
            box(8, 16, 7), [dot(i) for i in range(12)], box(24, 24, 4), box(56, 56, 5), box(16, 16, 6),
            box(16, 16, 0), box(16, 16, 0), box(16, 2, 1)]


def write_anims(prefix, s):
    table = anims(s)
    images = [f for a in table for f in a]
    dat = struct.pack('>h', len(table))
    n = 0
    for a in table:
        dat += struct.pack('>B', len(a))
        for _ in a:  # one layer at 0,0: image << 23 | x << 13 | y << 3 | transform
            dat += struct.pack('>bBi', 0, 1, n << 23)
            n += 1
    pak = struct.pack('>I', 0x4847494D) + b'\0\0\0\x09' + vint(len(COLOURS))
    for c in COLOURS:
        plte, trns = bytes((0, 0, 0) + c), b'\0\xff'
        pak += vint(len(plte) + 4) + plte + crc(b'PLTE', plte) + vint(len(trns) + 4) + trns + crc(b'tRNS', trns)
    pak += vint(len(images)) + bytes(c for (_, _, c, _) in images)
    pak += b''.join(vint(w) + vint(h) for (w, h, _, _) in images)
    for (w, h, c, pix) in images:
        data = idat(w, h, pix)
        pak += vint(len(data) + 4) + data + crc(b'IDAT', data)
    save(prefix + 'anims0.dat', dat)
    save(prefix + 'anims0.pak', pak)


FONTS = [('YCLogoCounter/1', 6), ('YCMain/1', 9), ('YCHeadlineRed/1', 6), ('YCDate/1', 7), ('DroidSans/1', 8),
         ('Droid_Sans_w/Droid Sans_w', 8)]


def write_fonts(prefix, s):
    # the game's 3x5 glyphs (mkdata.font), twice their size, three times under 480/
    for name, c in FONTS:
        img, dat = mkdata.font(2 if s == 1 else 3, COLOURS[c])
        save(prefix + 'fonts/' + name + '/font_0.png', img)
        save(prefix + 'fonts/' + name + '/font_0.dat', dat)


def save(path, data):
    path = os.path.join(ROOT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


if __name__ == '__main__':
    for prefix, scale in (('', 1), ('480/', 1.5)):
        write_anims(prefix, scale)
        write_fonts(prefix, scale)
    save('images/no_image.png', png(32, 32, (0xcc, 0xcc, 0xcc), lambda x, y: 1))
