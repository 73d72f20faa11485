#!/usr/bin/env python3
"""Writes the game's resource pack (b.vth c.vth d0.vth e0.vth): python3 pack.py OUTDIR"""
import os, struct, sys, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
NTEXTS, NLABELS = 354, 28
COMPOSED = {  # char: 'base mark', both blocks of font.txt
    'à': 'a grave', 'â': 'a circ', 'ä': 'a uml', 'ç': 'c cedil', 'é': 'e acute', 'è': 'e grave',
    'ê': 'e circ', 'ë': 'e uml', 'î': 'i circ', 'ï': 'i uml', 'ô': 'o circ', 'ö': 'o uml',
    'ù': 'u grave', 'û': 'u circ', 'ü': 'u uml', 'ñ': 'n tilde',
    'À': 'A grave', 'Â': 'A circ', 'Ç': 'C cedil', 'É': 'E acute', 'È': 'E grave', 'Ê': 'E circ',
    'Ë': 'E uml', 'Î': 'I circ', 'Ï': 'I uml', 'Ô': 'O circ', 'Ù': 'U grave', 'Û': 'U circ', 'Ü': 'U uml'}
FONTS = [  # name, space width, char height, cell width, top row, bold, ink of palette 1, 2
    ('FS', 4, 9, 6, 1, False, '101018', 'FFFFFF'),
    ('FB', 5, 11, 8, 2, True, '101018', 'FFFFFF')]
PER_COLUMN = 16
MELODY = [(60, 1), (64, 1), (67, 1), (72, 1), (71, 1), (67, 1), (64, 1), (67, 1),
          (65, 1), (69, 1), (72, 1), (69, 1), (67, 1), (64, 1), (62, 1), (60, 2)]


def fail(msg):
    sys.exit('pack.py: ' + msg)


def u16(v): return struct.pack('<H', v)
def u24(v): return struct.pack('<I', v)[:3] if 0 <= v < 1 << 24 else fail('u24 overflow')
def vstr(s): return bytes(255 - ord(c) for c in s) + b'\0'


def read(name):
    with open(os.path.join(HERE, name), encoding='utf-8-sig') as f:
        lines = f.read().split('\n')
    if lines and lines[-1] == '':
        lines.pop()
    return [l.rstrip('\r') for l in lines]


# ---- font: glyph = (width, set of (x, row)), rows -1..7 (0..6 = the 5x7 grid)
def load_font():
    blocks, cur = {}, None
    for l in read('font.txt'):
        if l.startswith('-- '):
            cur = blocks.setdefault(l[3:], [])
        elif l and not l.startswith('# '):
            cur.append(l)
    glyphs = {}
    for name, rows in blocks.items():
        ink = {(x, y) for y, r in enumerate(rows) for x, c in enumerate(r) if c == '#'}
        glyphs[name] = (max(len(r) for r in rows), ink)
    for ch, spec in COMPOSED.items():
        base, m = spec.split()
        (w, ink), (mw, mark) = glyphs[base], glyphs[m]
        dy = 7 if m == 'cedil' else -1  # cedilla below the baseline, others on rows -1..0
        if dy < 0 and ch.isupper():  # capital squashed to rows 1..6 (drops row 4)
            ink = {(x, y + (y < 4)) for x, y in ink if y != 4}
        elif dy < 0:  # lowercase: drop anything above the x-height (dot of i)
            ink = {(x, y) for x, y in ink if y >= 2}
        glyphs[ch] = (w, ink | {(x + (w - mw) // 2, y + dy) for x, y in mark})
    return {c: g for c, g in glyphs.items() if len(c) == 1}


def check_chars(text, where):
    for c in text:
        if c != ' ' and c not in GLYPHS:
            fail('%s: character %r (U+%04X) has no glyph in the fonts' % (where, c, ord(c)))


# ---- images: pixels are palette indexes, colours are 'RRGGBB' or None (transparent)
def pal_bytes(cols):
    out = b''
    for c in cols:
        r, g, b = (int(c[i:i + 2], 16) >> 3 for i in (0, 2, 4)) if c else (0, 0, 0)
        out += u16(r | g << 5 | b << 10)
    return out


def image_record(px, ncols, alpha):
    depth = next(d for d in (1, 2, 4, 8) if ncols <= 1 << d)
    raw = bytearray()
    for row in px:
        raw.append(0)
        acc = n = 0
        for v in row:
            acc, n = acc << depth | v, n + depth
            if n == 8:
                raw.append(acc)
                acc = n = 0
        if n:
            raw.append(acc << 8 - n)
    z = zlib.compress(bytes(raw), 9)
    data = z + struct.pack('>I', zlib.crc32(b'IDAT' + z))
    return u16(len(px[0])) + u16(len(px)) + bytes([depth, ncols - 1, alpha]) + u24(len(data)) + data


def font_image(space, height, cell, top, bold):
    chars = sorted(GLYPHS, key=ord)
    h, ncol = PER_COLUMN * height, -(-len(chars) // PER_COLUMN)
    px = [[0] * (ncol * cell) for _ in range(h)]
    meta = bytes([space, height, cell])
    for k, c in enumerate(chars):
        w, ink = GLYPHS[c]
        x0, y0 = k // PER_COLUMN * cell, k % PER_COLUMN * height + top
        for x, y in ink:
            for b in range(1 + bold):
                px[y0 + y][x0 + x + b] = 1
        meta += bytes([ord(c), w + 1 + bold])
    return px, meta + b'\xff'


def text_width(s):
    return sum(4 if c == ' ' else GLYPHS[c][0] + 1 for c in s) - 1


def inside(shape, x, y, w, h):
    if shape in ('down', 'right'):
        x, y = (x, h - 1 - y) if shape == 'down' else (w - 1 - x, y)
    if shape in ('left', 'right'):
        x, y, w, h = y, x, h, w
    if shape in ('up', 'down', 'left', 'right'):
        return abs(x + 0.5 - w / 2) <= (y + 1) * w / (2 * h)
    if shape == 'cross':
        d = (y + 0.5) * w / h
        return abs(x + 0.5 - d) < 1.5 or abs(w - x - 0.5 - d) < 1.5
    if shape == 'corners':
        arm, t = max(2, min(w, h) // 3), 2 if min(w, h) >= 12 else 1
        ex, ey = x < t or x >= w - t, y < t or y >= h - t
        return ex and (y < arm or y >= h - arm) or ey and (x < arm or x >= w - arm)
    fail('unknown shape ' + shape)


def make_image(line):
    label = line[line.index('"') + 1:line.rindex('"')] if '"' in line else ''
    f = line.split('"')[0].split() if '"' in line else line.split()
    if len(f) < 6:
        fail('bad image line: ' + line)
    name, w, h, shape = f[0], int(f[1]), int(f[2]), f[3]
    fill, border, ink = [None if c == '-' else c.upper() for c in (f[4:7] + ['-'])[:3]]
    if shape == 'frame':
        fill = None
    if shape not in ('rect', 'frame'):
        border = None
    check_chars(label, 'image ' + name)
    if label and not ink:
        fail('image %s: label needs a TEXT colour' % name)
    cols = [None] if fill is None or shape != 'rect' else []
    for c in (fill, border, ink if label else None):
        if c and c not in cols:
            cols.append(c)
    ix = lambda c: cols.index(c) if c in cols else 0
    px = [[0] * w for _ in range(h)]
    for y in range(h):
        for x in range(w):
            if shape in ('rect', 'frame'):
                edge = border and (x in (0, w - 1) or y in (0, h - 1))
                px[y][x] = ix(border if edge else fill)
            elif inside(shape, x, y, w, h):
                px[y][x] = ix(fill)
    if label:
        x0, y0 = (w - text_width(label)) // 2, (h - 7) // 2
        if x0 < 0:
            print('pack.py: warning: label of %s is clipped' % name, file=sys.stderr)
        for c in label:
            if c != ' ':
                for x, y in GLYPHS[c][1]:
                    if 0 <= x0 + x < w and 0 <= y0 + y < h:
                        px[y0 + y][x0 + x] = ix(ink)
            x0 += 4 if c == ' ' else GLYPHS[c][0] + 1
    return name, px, cols


# ---- sounds: format 0 MIDI, notes = [(pitch, eighths)]
def vlq(n):
    out = [n & 127]
    while n > 127:
        n >>= 7
        out.insert(0, n & 127 | 128)
    return bytes(out)


def midi(notes, program=0):
    ev = b'\0\xff\x51\x03\x07\xa1\x20\0\xc0' + bytes([program])
    for pitch, length in notes:
        ev += b'\0\x90' + bytes([pitch, 100]) + vlq(48 * length) + b'\x80' + bytes([pitch, 0])
    ev += b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def strings(fname, count):
    lines = read(fname)
    if len(lines) != count:
        fail('%s has %d lines, needs exactly %d' % (fname, len(lines), count))
    for i, l in enumerate(lines):
        check_chars(l, '%s line %d (id %d)' % (fname, i + 1, i))
    return b''.join(vstr(l) for l in lines)


def main():
    if len(sys.argv) != 2:
        fail('usage: pack.py OUTDIR')
    global GLYPHS
    GLYPHS = load_font()
    images, palettes, entries = [], [], {}

    def add_entry(name, data):
        if name in entries:
            fail('duplicate entry ' + name)
        entries[name] = data

    for name, space, height, cell, top, bold, dark, light in FONTS:
        px, meta = font_image(space, height, cell, top, bold)
        images.append((name + '1', px, 2, 1))
        palettes += [(name + '1', [None, dark]), (name + '2', [None, light])]
        add_entry(name, meta)

    sys.dont_write_bytecode = True
    sys.path.insert(0, HERE)
    gd = __import__('gamedata')
    lines = [l.strip() for l in read('images.txt')]
    lines += [l.strip() for l in gd.images()]
    made = {}
    for line in lines:
        if not line or line.startswith('#'):
            continue
        if line.startswith('pal '):
            f = line.split()
            base = made.get(f[2]) or fail('pal %s: unknown image %s' % (f[1], f[2]))
            cols = [None] * (base[0] is None) + [c.upper() for c in f[3:]]
            if len(cols) != len(base):
                fail('pal %s: needs %d colours' % (f[1], len(base) - (base[0] is None)))
            palettes.append((f[1], cols))
            continue
        name, px, cols = make_image(line)
        if name in made:
            fail('duplicate image ' + name)
        made[name] = cols
        images.append((name, px, len(cols), int(None in cols)))
        palettes.append((name, cols))

    add_entry('L', strings('labels.txt', NLABELS))
    add_entry('T_EN', strings('texts_en.txt', NTEXTS))
    add_entry('T_FR', strings('texts_fr.txt', NTEXTS))
    add_entry('MS01', midi(MELODY))
    for i in range(15):
        p = 60 + 3 * i
        add_entry('S%d' % (6002 + i), midi([(p, 1), (p + 5, 1)] if i % 2 else [(p, 1)]))
    for name, data in gd.entries().items():
        add_entry(name, bytes(data))

    if len({n for n, _ in palettes}) != len(palettes):
        fail('duplicate palette name')
    c, d, e = bytearray(), bytearray(), bytearray()
    b = u16(len(palettes))
    for name, cols in palettes:
        if len(c) + 2 * len(cols) > 0xFFFF:
            fail('c.vth larger than 64 KiB')
        b += vstr(name) + u16(len(c))
        c += pal_bytes(cols)
    b += u16(len(images))
    for name, px, ncols, alpha in images:
        b += vstr(name) + u24(len(d)) + b'\0'
        d += image_record(px, ncols, alpha)
    b += u16(0) + u16(len(entries))
    for name, data in entries.items():
        b += vstr(name) + u24(len(e)) + b'\0'
        e += u24(len(data)) + data
    b += bytes([2, 10, 8]) + vstr('citybuild') + b'\1' + u16(128) + u16(176) + u16(220)
    b += b'\x14' + vstr('generic') + vstr('') + vstr('')

    out = sys.argv[1]
    os.makedirs(out, exist_ok=True)
    for fname, data in (('b.vth', b), ('c.vth', c), ('d0.vth', d), ('e0.vth', e)):
        with open(os.path.join(out, fname), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
