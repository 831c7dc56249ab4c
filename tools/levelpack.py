#!/usr/bin/env python3
"""Writes the level pack /res/65538, the frame-set id table /res/655382 and the frame-set data
files the code depends on. Run from anywhere: python3 tools/levelpack.py"""
import os
from struct import pack

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')
h = lambda *v: pack('>%dh' % len(v), *v)
b = lambda *v: pack('>%db' % len(v), *v)
rec = lambda i, d: h(i, len(d)) + d

# world map: id: x, y, first-phase record, second-phase record, type, rank, up, right, down, left
LEVELS = {61: (60, 400, 0, 0, 0, 0, 0, 1, 0, 0), 1: (150, 400, 1, 11, 1, 0, 2, 0, 0, 61),
          2: (150, 300, 2, 12, 2, 0, 0, 3, 1, 0), 3: (270, 300, 3, 13, 1, 0, 4, 0, 0, 2),
          4: (270, 200, 4, 14, 3, 0, 0, 5, 3, 0), 5: (390, 200, 5, 15, 1, 1, 0, 0, 0, 4)}
DECOS = [(1, 60, 300), (2, 350, 420), (3, 420, 320), (4, 200, 120)]
# sky top, sky at the horizon, ground top, ground bottom per theme; the menus draw black text on them
SKY = [0x4FC1F0, 0x9FE0F8, 0x6CB848, 0x3C7828, 0xF08040, 0xF8C080, 0x8CA848, 0x4C6828,
       0xA8C8F0, 0xE0ECFF, 0x8CC878, 0x5C9848]
order = sorted([(v[1], k) for k, v in LEVELS.items()] + [(d[2], 256 + i) for i, d in enumerate(DECOS)])
world = h(480, 480, 0) + pack('>12i', *SKY) + b(len(LEVELS))
world += b''.join(b(k) + h(*v) for k, v in LEVELS.items())
world += h(len(order), *[e for _, e in order]) + b(len(DECOS)) + b''.join(h(*d) for d in DECOS)

def tiles(cols, rows, cells):
    t = bytearray(cols * rows)
    for c, r, v in cells:
        t[r * cols + c] = v
    return b(cols, rows) + bytes(t)

# first phase: origin, aim pivot, maxArc, zoom, launchPower, gravity, windSpeed, windAngle,
# gameMode, bonus item, bonusFactor; walls 27, targets 17 (counted on type-2 levels)
walls = [(24, r, 27) for r in range(6, 11)] + [(25, r, 27) for r in range(6, 11)]
swing = {0: (420, 300, 420, 324, 192, 8, 3, 46, 30, -150), 1: (200, 240, 200, 312, 192, 8, 3, 46, 100, 25),
         2: (200, 240, 200, 312, 192, 8, 3, 46, 100, 25)}
floor = [(c, 22, 27) for c in range(32)]  # a ball struck onto it stops: a shot without a ball out
def phase1(mode, targets=()):
    return tiles(32, 24, walls + floor + [(c, r, 17) for c, r in targets]) + h(*swing[mode]) + h(mode, 320, 120, 2)

# second phase: start, goal, bonusFactor, time limit (s), 24 physics values, items
# a ceiling (row 0) keeps a boosted ball inside: one that left the map would fall for ever
ground = [(c, 19, 1) for c in range(30)] + [(c, 0, 2) for c in range(30)] + [(0, r, 2) for r in range(19)] + [(29, r, 2) for r in range(19)]
ground += [(c, 12, 1) for c in range(8, 13)] + [(c, 9, 2) for c in range(18, 23)]
PHYS = [3000, 1500, 2, 0, 6] + [250, 30, 220, 180] + [230, 100] * 6 + [0, 0, 9000]
ITEMS = [(100, 290, 1), (200, 180, 2), (320, 290, 1), (400, 200, 3), (250, 290, 2)]
def phase2(factor):
    return (tiles(30, 20, ground) + h(32, 24, 440, 290, factor, 90) + h(*PHYS)
            + b(len(ITEMS)) + b''.join(h(x, y) + b(k) for x, y, k in ITEMS))

pack_ = rec(0, pack('>i', 65550)) + rec(69, world)
pack_ += rec(1, phase1(0)) + rec(2, phase1(1, [(19, 19), (19, 15), (19, 2)])) + rec(3, phase1(2))
pack_ += rec(4, phase1(0)) + rec(5, phase1(1))
pack_ += b''.join(rec(11 + i, phase2(f)) for i, f in enumerate([3, 3, 4, 3, 4]))

def write(name, data):
    with open(os.path.join(RES, str(name)), 'wb') as f:
        f.write(data)

write(65538, pack_)
BASE = 131584  # frame-set id of resource slot n is BASE + n
write(655382, pack('>146i', *[BASE + n for n in range(1, 147)]))

# frame sets: byte animations; per animation byte frames, short w, short h, short ms per frame
def fs(*anims):
    return b(len(anims)) + b''.join(b(n) + h(w, hh) + h(*[ms] * n) for n, w, hh, ms in anims)
SETS = {22: [(2, 16, 16, 100)], 28: [(10, 8, 10, 100)], 82: [(10, 8, 10, 100)], 37: [(32, 16, 16, 50)],
        39: [(32, 16, 16, 50)], 60: [(6, 16, 16, 100)], 78: [(7, 16, 16, 100)], 71: [(10, 16, 16, 80)],
        77: [(3, 16, 16, 100)], 63: [(8, 8, 8, 100)], 64: [(8, 8, 8, 100)], 74: [(6, 16, 16, 100)],
        73: [(1, 16, 16, 100), (3, 16, 16, 80)], 91: [(4, 16, 16, 100)], 75: [(6, 16, 16, 100)],
        52: [(4, 16, 16, 250)], 53: [(4, 16, 16, 200)], 54: [(4, 16, 16, 200)], 55: [(4, 16, 16, 200)],
        56: [(4, 16, 16, 200)], 57: [(4, 16, 16, 200)], 115: [(1, 32, 16, 1200)], 116: [(1, 32, 16, 1200)],
        117: [(1, 32, 16, 1200)]}
SETS.update({n: [(4, 16, 16, 200)] for n in range(118, 123)})  # the intro: five animations of 0.8 s
for n, a in SETS.items():
    write(BASE + n, fs(*a))
write(131099, fs((8, 16, 5, 100)))  # message-box border, frames 0 and 4 drawn
