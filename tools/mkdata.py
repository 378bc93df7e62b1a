#!/usr/bin/env python3
"""Writes the game's placeholder data into src/main/resources.

Level files (format: SceneRenderer.loadLevel): /a.l (menus, mode 0) and /ab.l (gameplay map);
sheets /img/b.png../img/g.png, /img/logo.png, bottom.png, lock.png, sn_*.png; fonts /f0/../f4/ (BitmapFont.load); sounds /snd/ (MathUtil.soundFiles).
Run from the repository root: python3 tools/mkdata.py
"""
import os, struct, unicodedata, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---- rect catalogue: index -> (w, h, style); the same for every rect kind and every sheet ----
# style: t transparent, o outline, f filled, p dark panel, g ground, m outline with a marker, d dim
RECTS = [(1, 1, 't'), (50, 50, 'p'), (30, 30, 'o'), (30, 30, 'f'), (40, 40, 'o'), (55, 30, 'o'),
         (55, 30, 'f'), (200, 25, 'o'), (200, 25, 'f'), (100, 75, 'o'), (80, 80, 'o'), (114, 70, 'o'),
         (300, 170, 'o'), (128, 128, 'g'), (200, 44, 'o'), (200, 44, 'f'), (345, 30, 'f'), (161, 30, 'f'),
         (220, 36, 'o'), (60, 60, 'o'), (60, 60, 'f'), (140, 20, 'o'), (30, 30, 'f'), (20, 20, 'o'),
         (57, 8, 'f'), (18, 4, 'f'), (300, 40, 'o'), (30, 30, 'f'), (160, 60, 'f'), (200, 44, 'd'),
         (50, 50, 'o'), (50, 50, 'f'), (200, 44, 'm'), (60, 60, 'm'), (50, 50, 'm')]
SHEET_W = 640


def layout():
    """Shelf-packs the catalogue; returns [(x, y, w, h, style)] and the sheet height."""
    out, x, y, row = [], 0, 0, 0
    for w, h, s in RECTS:
        if x + w > SHEET_W:
            x, y, row = 0, y + row, 0
        out.append((x, y, w, h, s))
        x, row = x + w, max(row, h)
    return out, y + row


def png(w, h, rows):
    """rows: list of bytes, RGBA per pixel."""
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = b''.join(b'\0' + r for r in rows)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def sheet(colour):
    rects, h = layout()
    pix = [bytearray(SHEET_W * 4) for _ in range(h)]
    c, fill = bytes(colour) + b'\xff', {'p': b'\x28\x30\x50\xff', 'g': b'\x18\x30\x20\xff', 'd': b'\x60\x60\x60\xff'}
    for x, y, w, hh, s in rects:
        for j in range(hh):
            for i in range(w):
                edge = i < 2 or j < 2 or i >= w - 2 or j >= hh - 2
                if s == 't':
                    continue
                if s == 'f' or edge and s in 'opmd' or s == 'm' and i >= w - 22 and 2 <= j < 20:
                    px = c
                elif s in 'pgd':
                    px = fill[s] if not (s == 'g' and edge) else b'\x20\x40\x28\xff'
                else:
                    continue
                pix[y + j][(x + i) * 4:(x + i) * 4 + 4] = px
    return png(SHEET_W, h, pix)


# ---- sprite groups: group -> frames -> parts (kind, rect, x, y); kind 0 = never drawn ----
def P(rect, x=0, y=0, kind=1):
    return (kind, rect, x, y)


def HIT(rect, x, y):  # invisible part: a position / hit area only
    return (0, rect, x, y)


BOARD = [(20, 60), (20, 140), (20, 220), (520, 60), (520, 140), (520, 220), (150, 45), (330, 58),
         (420, 58), (300, 20), (230, 20), (230, 0), (170, 140), (170, 318)]   # group 7: GameScreen.layoutTable
GROUPS = [[[P(2)]] for _ in range(48)]                    # default: one frame, one 30x30 box
GROUPS[2] = [[P(23)]]
GROUPS[4] = [[P(23)]]
GROUPS[6] = [[P(11)]]
GROUPS[7] = [[HIT(0, x, y) for x, y in BOARD]]
GROUPS[8] = [[P(10)] + [HIT(0, 0, 0)] * 7]                # b.l patch touches part 7
GROUPS[9] = [[P(21), P(23)]]                             # >= 2 parts (drawSpriteFrame layer 1)
GROUPS[12] = [[P(17)], [P(17)]]
GROUPS[14] = [[P(4)]]
GROUPS[16] = [[P(24)]]
GROUPS[19] = [[P(25)]]
GROUPS[21] = [[P(2)] + [HIT(0, 0, 0)] * 4]                # b.l patch touches part 4
GROUPS[26] = [[P(4)]]
GROUPS[31] = [[P(21)]]
GROUPS[35] = [[P(1)] for _ in range(11)]                  # dialog: 50x50 tiles, frames 0..10
GROUPS[36] = [[P(16)], [P(16)]]                           # dialog title banner 345 wide
GROUPS[37] = [[P(2)], [P(2)], [P(4)], [P(18)], [P(18)], [P(5)], [P(6)], [P(5)], [P(6)], [P(7)], [P(8)],
              [P(4)], [P(4)], [P(18)], [P(2)], [P(23)], [P(22)]]
GROUPS[38] = [[HIT(0, (k % 3) * 44, (k // 3) * 44) for k in range(9)] for _ in range(7)]
# group 42: hint anchors (GameScreen.drawHint); the fixed hints point below their object, the rest keep a grid
WELL, WAREHOUSE = (345, 90), (207, 115)
ANCHORS = {0: WELL, 2: (320, 225), 4: WAREHOUSE, 5: WELL, 7: (435, 90), 8: WAREHOUSE, 9: (290, 123),
           10: (370, 305), 19: WAREHOUSE, 31: WELL}
GROUPS[42] = [[HIT(0, *ANCHORS.get(k, (60 + (k % 8) * 65, 70 + (k // 8) * 55))) for k in range(34)]]

_cache = {}


def group(frames):
    """Adds a menu group (number >= 48) or reuses an equal one."""
    key = repr(frames)
    if key not in _cache:
        GROUPS.append(frames)
        _cache[key] = len(GROUPS) - 1
    return _cache[key]


def button(x, y, big=True):
    """Frames 0 normal, 1 focused, 2-4 badge, 5/6 normal, 7 focused, 8 dim; part at screen position."""
    n, f, m, d = (14, 15, 32, 29) if big else (19, 20, 33, 19)
    return group([[P(r, x, y)] for r in (n, f, m, m, m, n, n, f, d)])


def still(rect, x, y, kind=1):
    return group([[(kind, rect, x, y)]])


EMPTY = group([[]])                                       # one null frame: nothing drawn, never hit
BACK = group([[P(30, 10, 300)], [P(31, 10, 300)]])        # forced state: 0 normal, 1 focused
BACK1 = still(34, 10, 300)                                # back where the state is not forced
LOGO = group([[], [P(28, 240, 0)], [P(28, 240, 0)], [P(22, 0, 0)]])
BANNER = group([[P(3, 430, 80)]] + [[P(2, 430, 80)]] * 12)


def text(no, x, y, font=0, anchor=17, width=255):
    return (font, no, x, y, anchor, 0, width)


NONE = [0] * 8 + [255, 0]
PAGE = [EMPTY, EMPTY, EMPTY, BACK]
ROWS = [70, 120, 170, 220, 270]
# screen -> (tiles [(group, x, y)], texts, timers); every tile sits at 0,0: its group holds the screen position
SCREENS = [
    (  # 0 main menu
        [EMPTY, LOGO] + [EMPTY] * 7 + [button(575, 295, False), button(430, 250)]
        + [button(220, 100 + 50 * k) for k in range(5)],
        [text(6 + k, 320, 114 + 50 * k, 1) for k in range(5)] + [text(11, 530, 264, 1), text(1, 320, 30, 3)],
        NONE),
    (PAGE + [EMPTY, EMPTY], [text(12, 320, 20, 3), text(13, 320, 20, 3), text(14, 40, 70, 0, 20, 240)], NONE),
    (  # 2 options
        PAGE + [EMPTY, BANNER, button(220, ROWS[0]), button(220, ROWS[3]), button(220, ROWS[1]), EMPTY, EMPTY,
                button(220, ROWS[2]), button(220, ROWS[4])],
        [text(2, 320, 20, 3)] + [text(15 + k, 320, ROWS[k] + 14, 1) for k in range(5)], NONE),
    (PAGE, [text(4, 320, 20, 3), text(151, 320, 60, 0)], NONE),
    (PAGE, [text(32, 320, 20, 3), text(33, 320, 70, 0, 17, 240)], NONE),
    (PAGE, [text(34, 320, 20, 3), text(35, 320, 70, 0, 17, 240)], NONE),
    (  # 6 offer
        [EMPTY, EMPTY, EMPTY, button(220, 250), EMPTY, still(34, 100, 150), still(34, 490, 150), EMPTY, EMPTY,
         BACK],
        [text(20, 320, 20, 3), text(21, 320, 70, 0, 17, 240), text(22, 320, 200, 1), text(23, 320, 264, 1),
         text(36, 320, 220, 0)], NONE),
    ([still(28, 240, 120)], [text(3, 320, 200, 0)], [0] * 8 + [0, 40]),  # 7 splash: state 0 after 40 frames
    (PAGE, [text(37, 320, 20, 3), text(38, 320, 70, 0, 17, 240)], NONE),
    (PAGE, [text(39, 320, 20, 3), text(40, 320, 70, 0, 17, 240)], NONE),
    (  # 10 tabs
        [EMPTY, still(14, 110, 20), group([[P(14, 330, 20)], [P(15, 330, 20)]]),
         group([[HIT(14, 110, 20)]]), group([[HIT(14, 330, 20)]]), BACK1],
        [text(41, 210, 34, 1), text(42, 430, 34), text(43, 320, 90, 0, 17, 240)], NONE),
    (  # 11 level grid
        [group([[P(19, 170 + 110 * (k % 3), 80 + 110 * (k // 3))], [P(20, 170 + 110 * (k % 3), 80 + 110 * (k // 3))]])
         for k in range(6)] + [BACK, still(34, 80, 140), still(34, 510, 140)],
        [text(44, 320, 20, 3)], NONE),
]


def u8(v): return struct.pack('>B', v)


def u16(v): return struct.pack('>H', v)


def part(p): return u8(p[0]) + u16(p[1]) + u16(p[2]) + u16(p[3])


def level(screens):
    rects, _ = layout()
    s0 = u16(len(rects)) + b''.join(u16(x) + u16(y) + u16(w) + u16(h) for x, y, w, h, _ in rects)
    ground = [P(13, 128 * i, 128 * j) for j in range(3) for i in range(5)]
    s1 = [u8(len(ground)) + b''.join(part(p) for p in ground)]
    s2 = [u8(len(g)) + b''.join(u8(len(f)) + b''.join(part(p) for p in f) for f in g) for g in GROUPS]
    if screens:
        s4 = [u8(1) + u8(0) + u8(0) + u16(0) * 3
              + u8(len(tiles)) + b''.join(u8(g) + u8(0) + u16(0) + u16(0) + u16(0) for g in tiles)
              + u8(len(texts)) + b''.join(u8(f) + u8(n) + u16(x) + u16(y) + u8(a) + u8(al) + u8(w) + u8(0)
                                         for f, n, x, y, a, al, w in texts) + bytes(timers)
              for tiles, texts, timers in SCREENS]
    else:  # map: decoration sprites {group, x, y, visible}
        s4 = [u8(2) + u8(0) + u16(600) + u16(10) + u8(1) + u8(0) + u16(10) + u16(320) + u8(1)]
    sections = [s1, s2, [], s4, [u16(640) + u16(360)]]
    head = 15 + sum(1 + 2 * len(s) for s in sections)
    out, body = u8(7) + u16(head) * 7, s0                # every rect kind shares one block
    for sec in sections:
        out += u8(len(sec))
        for blob in sec:
            out += u16(head + len(body))
            body += blob
    assert len(out) == head and len(out + body) <= 36000
    return out + body


# ---- fonts: 3x5 glyphs, each row one octal digit (bit 4 = left column) ----
GLYPHS = ('22202 55000 57575 36236 51245 25253 22000 12221 42224 05250 02720 00024 00700 00002 11244 '
          '75557 26227 71747 71717 55711 74717 74757 71122 75757 75717 02020 02024 12421 07070 42124 71202 '
          '25743 25755 65656 34443 65556 74647 74644 34553 55755 72227 11152 55655 44447 57755 65555 25552 '
          '65644 25563 65655 34216 72222 55557 55552 55775 55255 55222 71247 32223 44211 62226 25000 00007 '
          '42000').split()
FONTS = [(2, (255, 255, 255)), (2, (255, 230, 120)), (2, (255, 255, 255)), (3, (255, 255, 255)), (2, (190, 210, 255))]
CHARS = [chr(c) for c in range(33, 127)] + [chr(c) for c in range(0xC0, 0x100)] + [chr(c) for c in range(0x410, 0x450)] + ['\u0401', '\u0451']


def glyph(ch):
    """Seven rows (top gap, five glyph rows, bottom gap); a diaeresis is two dots in the top gap."""
    if ch == '\u00df':                                      # sharp s: a B with a stem below
        return '0656564'
    nfd = unicodedata.normalize('NFD', ch)
    top = '5' if '\u0308' in nfd else '0'
    base = {'{': '(', '|': '!', '}': ')', '~': '-'}.get(nfd[0], nfd[0].upper()[0])  # lower case, accents: the capital
    if 33 <= ord(base) < 33 + len(GLYPHS):
        return top + GLYPHS[ord(base) - 33] + '0'
    return '0777770'                                      # unknown letter: a block


def font(scale, colour):
    gw, h = 4 * scale, 7 * scale
    pix = [bytearray(gw * len(CHARS) * 4) for _ in range(h)]
    for n, ch in enumerate(CHARS):
        for r, digit in enumerate(glyph(ch)):
            for c in range(3):
                if int(digit, 8) & (4 >> c):
                    for dy in range(scale):
                        for dx in range(scale):
                            x = n * gw + c * scale + dx
                            pix[r * scale + dy][x * 4:x * 4 + 4] = bytes(colour) + b'\xff'
    dat = u8(len(CHARS)) + struct.pack('>bbb', 0, 3 * scale, 2)
    for ch in CHARS:
        e = ch.encode('utf-8')
        dat += u16(len(e)) + e + struct.pack('>b', gw)
    return png(gw * len(CHARS), h, pix), dat


# ---- single images MathUtil.init loads: /img/logo.png, /img/bottom.png (35 px corner icons), /img/lock.png ----
def boxes(w, h, rects, colour=(200, 200, 200)):
    """A transparent w x h image with the rects (x, y, w, h, filled) drawn in one colour."""
    pix = [bytearray(w * 4) for _ in range(h)]
    for bx, by, bw, bh, filled in rects:
        for j in range(bh):
            for i in range(bw):
                if filled or i < 2 or j < 2 or i >= bw - 2 or j >= bh - 2:
                    pix[by + j][(bx + i) * 4:(bx + i) * 4 + 4] = bytes(colour) + b'\xff'
    return png(w, h, pix)


# ---- sounds: tiny MIDI tunes and one WAV beep ----
def midi(notes, dur=96):
    ev = b'\x00\xc0\x00'
    for n in notes:
        ev += b'\x00\x90' + bytes([n, 100]) + bytes([dur]) + b'\x80' + bytes([n, 0])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def wav():
    data = bytes(200 if (i // 10) % 2 else 56 for i in range(1600))   # 8 kHz, 0.2 s square wave
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', len(data)) + data)


def write(name, blob):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(blob)


def main():
    write('a.l', level(True))
    write('ab.l', level(False))
    for i, col in enumerate([(80, 160, 255), (80, 220, 120), (220, 100, 220), (255, 160, 60), (80, 220, 220), (230, 220, 80)]):
        write('img/%s.png' % 'bcdefg'[i], sheet(col))
    for i, (scale, col) in enumerate(FONTS):
        img, dat = font(scale, col)
        write('f%d/font_0.png' % i, img)
        write('f%d/font_0.dat' % i, dat)
    write('img/logo.png', boxes(160, 60, []))
    write('img/bottom.png', boxes(140, 35, [(35 * k + 2, 2, 31, 31, False) for k in range(4)]))
    write('img/lock.png', boxes(20, 24, [(4, 0, 12, 12, False), (1, 10, 18, 14, True)]))
    for n in (0, 1, 2, 3, 255):                           # share menu (ShareMenu.share(.., "/img", true)): normal, _h focused
        write('img/sn_%d.png' % n, boxes(60, 60, [(0, 0, 60, 60, False)]))
        write('img/sn_%d_h.png' % n, boxes(60, 60, [(0, 0, 60, 60, True)]))
    tunes = {0: [60, 64, 67, 72, 67, 64] * 2, 2: [72], 3: [67, 72], 4: [48, 55, 52, 55] * 2, 5: [50, 57, 53, 57] * 2,
             6: [45, 52, 48, 52] * 2, 7: [64, 67, 72], 8: [67, 72]}
    for i, notes in tunes.items():
        write('snd/%d.mid' % i, midi(notes))
    write('snd/1.wav', wav())


if __name__ == '__main__':
    main()
