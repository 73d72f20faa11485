"""Game data blocks of the pack (entries FILE<id>, read through GameScreen.loadBinary) and the
map and sprite images. Maps are in maps.txt; every other table is here."""
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))

# ---- units (FILE5208): index -> (typeId, size, health, category, price/10, upkeep, name,
#      effect, amount, max count, flammable, city stage needed; 99 = never in the catalogue)
# size: 0 = 1x1, 1 = 1 wide 2 tall, 3 = 2x2.  categories: 0 housing (built on zones), 1 roads and
# zones, 2 industry, 3 power and water, 4 commerce, 5 services, 6 parks, 7 special.
# effects: 1 power, 2 water, 4 happiness, 5 jobs, 6 health, 7 leisure, 8 fire engines,
# 9 education, 10 police.
HOUSES = {1: (108, 1, 12, 0), 9: (104, 2, 8, 0), 13: (100, 3, 20, 2), 17: (136, 0, 5, 0)}
BUILDINGS = {
    0: (10, 0, 0, 1, 1, 0, 0, 0, 0, -1, 0, 0),
    49: (18, 0, 0, 1, 1, 0, 5, 0, 0, -1, 0, 0),
    50: (68, 3, 100, 3, 60, 6, 6, 1, 10, -1, 1, 0),
    51: (60, 1, 100, 6, 25, 1, 2, 7, 6, -1, 0, 1),
    52: (61, 1, 100, 5, 60, 6, 7, 9, 15, -1, 1, 1),
    53: (62, 1, 100, 7, 120, 2, 8, 9, 20, 1, 0, 3),
    54: (70, 3, 100, 2, 50, 4, 9, 5, 12, -1, 1, 1),
    55: (64, 3, 100, 2, 40, 4, 11, 5, 10, -1, 1, 0),
    56: (66, 0, 100, 6, 10, 1, 13, 7, 5, -1, 0, 0),
    57: (91, 0, 100, 6, 10, 1, 14, 7, 4, -1, 0, 0),
    58: (93, 0, 100, 1, 8, 1, 15, 5, 3, -1, 1, 0),
    59: (67, 0, 100, 6, 15, 1, 16, 4, 5, -1, 0, 1),
    60: (69, 3, 100, 5, 50, 5, 17, 8, 3, 2, 0, 0),
    61: (72, 3, 100, 4, 30, 3, 18, 5, 10, -1, 1, 0),
    62: (73, 3, 100, 4, 50, 5, 19, 5, 15, -1, 1, 1),
    63: (74, 3, 100, 4, 90, 8, 21, 5, 25, -1, 1, 2),
    64: (80, 1, 100, 5, 40, 4, 22, 10, 10, 2, 1, 1),
    65: (82, 3, 120, 7, 0, 0, 23, 0, 0, 1, 0, 99),
    66: (89, 3, 100, 5, 80, 8, 24, 6, 20, -1, 1, 2),
    67: (88, 3, 100, 3, 40, 4, 25, 2, 10, -1, 1, 0),
}
GROWTH = [(1, 108), (5, 132), (9, 104), (13, 100), (17, 136), (21, 140), (25, 144), (29, 112),
          (33, 116), (37, 120), (41, 124), (45, 128)]


def units():
    rows = {}
    for i, d in BUILDINGS.items():
        t, size, hp, cat, price, upkeep, name, eff, amount, maxc, fire, stage = d
        rows[i] = [t, size, hp, 0, cat, price, upkeep, name, eff, amount, maxc & 255, fire, stage, 0]
    for first, t in GROWTH:
        name, price, stage = HOUSES[first][1:] if first in HOUSES else (0, 5, 99)
        for s in range(4):
            rows[first + s] = [t + s, 0, 100, 0, 0, price, 0, name, 0, 0, 255, 1, stage if s == 0 else 99, 0]
    for i in range(48):  # the second set of growth view ids, never in the catalogue
        rows[68 + i] = [148 + i, 0, 100, 0, 0, 0, 0, 0, 0, 0, 255, 1, 99, 0]
    return bytes([len(rows)]) + b''.join(bytes(v & 255 for v in rows[i]) for i in range(len(rows)))


# ---- tiles: tile code -> kind (FILE5201), kind -> image G0_<kind> (FILE5205)
ROAD_H, ROAD_V, ROAD_X = (17, 33, 40), (24, 32, 41), (34, 35)
ZONE = (44, 45, 46, 52, 53, 54, 60, 61, 62, 63, 68, 69, 70, 71, 79)
BUILDING_TILES = {  # unit index -> its tiles
    50: (120, 121, 128, 129), 51: (102, 110), 52: (87, 95), 53: (86, 94), 54: (90, 91, 98, 99),
    55: (88, 89, 96, 97), 56: (119,), 57: (127,), 58: (78,), 59: (118,), 60: (1, 2, 9, 10),
    61: (104, 105, 112, 113), 62: (106, 107, 114, 115), 63: (108, 109, 116, 117), 64: (103, 111),
    66: (92, 93, 100, 101), 67: (122, 123, 130, 131)}
HOUSE_TILES = {1: 168, 9: 172, 13: 164, 17: 132}  # first unit -> first tile of its 4 stages
# kind: (colour, label) -- 0..7 land, roads, zone, town hall; 8.. buildings; 25.. houses
KINDS = [('5CB04A', ''), ('3A78D8', '~'), ('2E7A32', 'T'), ('808080', '='), ('808080', '|'),
         ('808080', '+'), ('A8E890', 'Z'), ('D8A040', 'TH')]
BUILDING_LOOK = {50: ('E0D040', 'PW'), 51: ('B0B0B0', 'BR'), 52: ('E09060', 'SC'), 53: ('D0D0F0', 'MO'),
                 54: ('A07850', 'WH'), 55: ('906040', 'FA'), 56: ('40C040', 'PK'), 57: ('60D080', 'GA'),
                 58: ('F0A0C0', 'SH'), 59: ('60C0E0', 'FO'), 60: ('E04030', 'FS'), 61: ('F080A0', 'ST'),
                 62: ('E070E0', 'MK'), 63: ('C050C0', 'ML'), 64: ('4060E0', 'PO'), 66: ('F0F0F0', 'H+'),
                 67: ('50A0F0', 'WT')}
HOUSE_LOOK = {1: 'E8C8A0', 9: 'F0E0B0', 13: 'D0B090', 17: 'F8D8C8'}


def tile_kinds():
    kind = [len(KINDS) + len(BUILDING_LOOK) + 16] * 228  # unknown tiles: rock
    for t in (29, 37, 38, 55):
        kind[t] = 0
    kind[30], kind[31] = 1, 2
    for k, ts in ((3, ROAD_H), (4, ROAD_V), (5, ROAD_X), (6, ZONE)):
        for t in ts:
            kind[t] = k
    for t in (72, 73, 74, 75, 76, 77, 80, 81, 82, 83, 84, 85):
        kind[t] = 7
    for n, u in enumerate(sorted(BUILDING_LOOK)):
        for t in BUILDING_TILES[u]:
            kind[t] = 8 + n
    for n, u in enumerate(sorted(HOUSE_LOOK)):
        for s in range(4):
            kind[HOUSE_TILES[u] + s] = 8 + len(BUILDING_LOOK) + 4 * n + s
    return kind


def kind_images():
    out = [(c, l) for c, l in KINDS] + [BUILDING_LOOK[u] for u in sorted(BUILDING_LOOK)]
    for u in sorted(HOUSE_LOOK):
        out += [(HOUSE_LOOK[u], 'h' * (s + 1)) for s in range(4)]
    return out + [('6A6A6A', '^')]


# ---- sprites of type 2 (FILE5212): parts G2_<n>; the last two (cars) take colour variants
PARTS = [(24, 24, 'F06020', 'F'), (24, 24, '3070F0', 'W'), (24, 24, 'C0C0C0', '*'), (24, 24, 'F0F040', '!'),
         (24, 24, 'FFE040', '@'), (24, 24, 'FF4040', '!!'), (48, 48, 'F06020', 'FIRE'), (48, 48, 'C0C0C0', '***'),
         (12, 12, 'E02020', ''), (12, 12, 'E02020', '')]
CAR_KEYS = {1792: 'E02020', 1793: '2040E0', 1794: '20A020', 1795: 'E0E020'}
# pattern rows used by GameView and PieceManager: row -> (part, box, frames, frame ms, dy of 2nd frame)
ROWS = {2: (3, 24, 2, 300, 0), 3: (2, 24, 4, 150, -2), 4: (7, 48, 4, 150, -2), 6: (0, 24, 2, 200, -2),
        9: (1, 24, 2, 250, -2), 12: (4, 24, 4, 200, 3), 18: (5, 24, 2, 300, 0), 19: (6, 48, 2, 200, -2),
        17: (9, 24, 2, 200, 0)}


def sprites():
    out = bytes([1, len(PARTS), 8]) + b''.join(bytes([n, 0]) for n in range(len(PARTS)))
    out += bytes([25])
    for row in range(25):
        part, box, frames, ms, dy = ROWS.get(row, (8, 24, 2, 200, 0))
        off = 6 if box == 24 and part >= 8 else 0
        out += bytes([0, 0, box, box, 1, 0, frames])
        for f in range(frames):
            out += struct.pack('>h', ms) + bytes([part, off, (off + (dy if f % 2 else 0)) & 255])
    return out


# ---- scheduled events: kind (GameScreen.eventKinds), tens of months before it comes, level, tens of
#      months between repeats, width, height, strength (vars[112]), speed, mask, group
FIRE, QUAKE, METEORS = (0, 1, 0, 1, 0, 0, 0, 0, 0, 0), (1, 2, 0, 2, 0, 0, 0, 0, 0, 0), (2, 2, 0, 3, 0, 0, 0, 0, 0, 0)
LOOTERS, UNREST, GAS = (3, 1, 0, 2, 0, 0, 6, 0, 0, 0), (4, 2, 0, 2, 0, 0, 0, 0, 0, 0), (5, 1, 0, 2, 0, 0, 0, 0, 0, 0)
LATE_GAS = (5, 3, 0, 3, 0, 0, 0, 0, 0, 0)

# ---- levels (FILE5207): map, colour variant, start year/month/week, population target,
#      score weights of leisure, education, happiness, health; funds/10; ratings (base, month from
#      which it wanes) of leisure, education, happiness, health; scheduled events
LEVELS = [
    (0, 1, 2011, 1, 1, 300, (1, 1, 2, 1), 500, (40, 36, 40, 36, 50, 40, 40, 36), [FIRE]),
    (1, 3, 2012, 3, 1, 450, (1, 1, 2, 1), 450, (40, 30, 40, 30, 50, 36, 40, 30), [FIRE, GAS]),
    (2, 4, 2013, 5, 1, 600, (1, 1, 1, 2), 450, (40, 30, 40, 30, 48, 36, 40, 30), [FIRE, QUAKE, LATE_GAS]),
    (3, 2, 2014, 2, 1, 750, (1, 2, 1, 1), 400, (38, 28, 38, 28, 48, 32, 38, 28), [GAS, METEORS]),
    (4, 5, 2015, 9, 1, 900, (2, 1, 1, 1), 400, (36, 28, 36, 28, 46, 32, 36, 28), [FIRE, LOOTERS]),
    (5, 6, 2016, 1, 1, 1050, (1, 1, 2, 2), 380, (36, 24, 36, 24, 46, 30, 36, 24), [QUAKE, UNREST, GAS]),
    (6, 7, 2017, 4, 1, 1200, (1, 2, 2, 1), 360, (34, 24, 34, 24, 44, 30, 34, 24), [FIRE, METEORS, GAS]),
    (7, 1, 2018, 6, 1, 1400, (2, 1, 1, 2), 350, (34, 20, 34, 20, 44, 28, 34, 20), [QUAKE, LOOTERS, UNREST]),
    (8, 3, 2019, 8, 1, 1600, (2, 2, 1, 1), 340, (32, 20, 32, 20, 42, 28, 32, 20), [FIRE, QUAKE, METEORS, GAS]),
    (9, 0, 2020, 1, 1, 2000, (2, 2, 2, 2), 320, (30, 18, 30, 18, 40, 24, 30, 18), [FIRE, QUAKE, LOOTERS, UNREST, GAS]),
]


def levels():
    records = []
    for m, variant, year, month, week, target, weights, funds, ratings, events in LEVELS:
        r = bytes([m, variant]) + struct.pack('>h', year) + bytes([month, week, 3, 0, 1, 2])
        r += struct.pack('>h', target) + bytes(weights) + struct.pack('>h', funds) + bytes(ratings)
        r += bytes([len(events)]) + b''.join(struct.pack('>bhbbbbbbbb', *e) for e in events)
        records.append(r)
    table, body = b'', b''
    for k, r in enumerate(records):
        table += struct.pack('>h', 2 * len(records) + len(body) - 2 - 2 * k)
        body += r
    return bytes([len(records)]) + table + body


# ---- maps (maps.txt): layouts of 24x24 cells; level map m uses layout m % layouts
MAP_TILES = {'.': 38, '~': 30, 'T': 31, '=': 17, '|': 24, '+': 35}


def layouts():
    out, cur = [], None
    with open(os.path.join(HERE, 'maps.txt')) as f:
        for line in f.read().split('\n'):
            if line.startswith('#'):
                continue
            if not line.strip():
                cur = None
                continue
            if cur is None:
                cur = []
                out.append(cur)
            cur.append(line)
    for lay in out:
        if len(lay) != 24 or any(len(r) != 24 for r in lay):
            raise SystemExit('gamedata.py: every map in maps.txt must be 24 rows of 24 cells')
    return out


def entries():
    e = {'FILE5208': units(), 'FILE5207': levels(), 'FILE5212': sprites()}
    kind = tile_kinds()
    e['FILE5201'] = bytes([0, len(kind)]) + b''.join(bytes([k, 0, 1, 0]) for k in kind)
    e['FILE5205'] = bytes([0, len(kind_images())]) + b''.join(bytes([k, 0, 0, 0, 0, 0, k]) for k in range(len(kind_images())))
    lays = layouts()
    for m in range(len(LEVELS)):
        rows = lays[m % len(lays)]
        e['FILE%d' % (5220 + m)] = bytes([0, 24, 24, 0, 0, 0, 0, 0])
        e['FILE%d' % (5240 + m)] = bytes([0, 0])
        e['FILE%d' % (5000 + m)] = struct.pack('<ii', 24, 24) + b''.join(
            struct.pack('<i', MAP_TILES[c]) for r in rows for c in r)
    return e


def images():
    lines = ['G0_%d 24 24 rect %s 404040%s' % (n, c, ' FFFFFF "%s"' % l if l else '')
             for n, (c, l) in enumerate(kind_images())]
    for key, grass in ((0, '78C050'), (256, 'A8C040'), (512, 'C89840'), (768, 'E8F0F0'),
                       (1024, 'B89860'), (1280, '407838'), (1536, '48B0A0')):
        lines.append('pal G0_0_%d G0_0 %s 404040' % (key, grass))
    for n, (w, h, c, l) in enumerate(PARTS):
        lines.append('G2_%d %d %d rect %s 202020%s' % (n, w, h, c, ' FFFFFF "%s"' % l if l else ''))
    for key, c in CAR_KEYS.items():
        lines += ['pal G2_8_%d G2_8 %s 202020' % (key, c), 'pal G2_9_%d G2_9 %s 202020' % (key, c)]
    return lines
