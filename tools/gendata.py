#!/usr/bin/env python3
# Generates the game's data files (placeholder art, texts, sounds, tables) into
# src/main/resources/: i (index table), l (strings), p (palettes), g0/g1/g2 (images),
# s (MIDI sounds), b0 (tile spawn weights). Layouts: shared/merge/resources.md.
# Run from the repo root:  python3 tools/gendata.py     (Python 3, stdlib only)
import os, struct

OUT = 'src/main/resources'

# ---- palettes: entry 0 is transparent (not stored); each palette has 1 or 2 colours
def rgb565(c):
    return ((c >> 19 & 31) << 11) | ((c >> 10 & 63) << 5) | (c >> 3 & 31)

WHITE, BLACK = 0xFFFFFF, 0x000000
PALETTES = [
    [0xE02020, WHITE], [0x20C020, WHITE], [0x2050F0, WHITE],   # 0-2 tile red, green, blue
    [0xF0E020, WHITE], [0xA030E0, WHITE], [0x20E0E0, WHITE],   # 3-5 tile yellow, purple, cyan
    [0x909090, WHITE],                                          # 6 grey (blocker, board border)
    [WHITE, BLACK],                                             # 7 wild tiles, cursor, digits
    [0x383838, 0x202020],                                       # 8 dark: empty cell, empty slot, empty bar
    [0x203070],                                                 # 9 dark blue: banner, level box
    [0xF08020],                                                 # 10 orange: title logo
    [0xFFD700, BLACK], [0xFF40C0, BLACK],                       # 11, 12 bonus item 1, 2
    [0xFFFF80, WHITE],                                          # 13 sparkle
    [0x60FF60],                                                 # 14 progress bar filled
    [0x5A3A10],                                                 # 15 bottom corners
]
GREY, WILD, DARK, BLUE, LOGO, BONUS1, BONUS2, SPARK, BAR, CORNER = 6, 7, 8, 9, 10, 11, 12, 13, 14, 15

# ---- images: (w, h, palette, bytearray of pixels)
def img(w, h, pal, rects=()):
    px = bytearray(w * h)
    for x0, y0, rw, rh, v in rects:
        for y in range(y0, y0 + rh):
            px[y * w + x0:y * w + x0 + rw] = bytes([v]) * rw
    return (w, h, pal, px)

def fill(w, h, pal, edge=False):        # solid rectangle, optional 1-px edge in colour 2
    return img(w, h, pal, [(0, 0, w, h, 2)] * edge + [(edge, edge, w - 2 * edge, h - 2 * edge, 1)])

def sq(size, pal, w=24, h=24, core=0):  # centred square, optional centred core in colour 2
    r = [((w - size) // 2, (h - size) // 2, size, size, 1)]
    if core:
        r.append(((w - core) // 2, (h - core) // 2, core, core, 2))
    return img(w, h, pal, r)

def bar(pal, upright):                  # tile: 22x10 across or 10x22 upright, centred in 24x24
    return img(24, 24, pal, [(7, 1, 10, 22, 1)] if upright else [(1, 7, 22, 10, 1)])

def blank(w=24, h=24):
    return img(w, h, 0)

FONT = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
        '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111']

def digit(d, w, h):                     # 3x5 glyph scaled into (w-2)x(h-2), black outline around it
    px = bytearray(w * h)
    for y in range(h - 2):
        for x in range(w - 2):
            if FONT[d][(y * 5 // (h - 2)) * 3 + x * 3 // (w - 2)] == '1':
                px[(y + 1) * w + x + 1] = 1
    for y in range(h):
        for x in range(w):
            if px[y * w + x] == 0 and any(0 <= x + dx < w and 0 <= y + dy < h and px[(y + dy) * w + x + dx] == 1
                                          for dx in (-1, 0, 1) for dy in (-1, 0, 1)):
                px[y * w + x] = 2
    return (w, h, WILD, px)

I = [None] * 289
I[0] = fill(240, 56, BLUE)              # menu title banner
I[1] = fill(200, 75, LOGO)              # title logo (200x80 would exceed the 15000-pixel rule)
I[2] = blank()
for c in range(7):                      # tile families, colour c (6 = grey blocker)
    for base in (3, 10, 17, 24):
        I[base + c] = bar(c, False)
    for base in (233, 240, 247, 254):
        I[base + c] = bar(c, True)
    for base in (261, 268, 275, 282):
        I[base + c] = sq(16, c)
    for f in range(6):                  # shards, shrinking
        I[183 + c * 6 + f] = sq(8 - f, c, 8, 8)
for k in range(24):                     # sparkle / vanish frames, shrinking
    s = 16 - 2 * (k * 6 // 23)
    I[31 + k] = sq(s, SPARK, 16, 16, s // 2)
for n in (55, 56, 57, 113, 116):
    I[n] = blank()
I[58] = fill(24, 24, DARK, True)        # empty board cell
I[59] = I[60] = fill(4, 192, GREY)
I[61] = I[62] = fill(192, 4, GREY)
for n in range(63, 67):
    I[n] = fill(4, 4, GREY)
I[67] = img(24, 24, WILD, [(0, 0, 24, 2, 1), (0, 22, 24, 2, 1), (0, 0, 2, 24, 1), (22, 0, 2, 24, 1)])
I[68] = fill(44, 22, BLUE)              # level box
for d in range(10):
    I[69 + d] = digit(d, 10, 14)        # score / level digits
    I[79 + d] = digit(d, 8, 10)         # score pop-up digits
for f in range(3):
    I[89 + f] = fill(20, 16, BONUS1, True)
    I[92 + f] = fill(20, 16, BONUS2, True)
for k in range(6):
    I[95 + k] = fill(19, 17, k)                                      # filled slot, symbol colour k
    I[101 + k] = img(19, 17, k, [(0, 0, 19, 17, 2), (2, 2, 15, 13, 1)])  # symbol piece, white rim
    I[107 + k] = fill(19, 17, DARK, True)                            # empty slot
for n in (114, 115, 117, 118):
    I[n] = sq(16, WILD)                 # wild tile turning
for base, upright in ((119, 0), (127, 1), (135, 1), (143, 0), (151, 1), (159, 0), (167, 0), (175, 1)):
    for f in range(8):
        I[base + f] = bar(WILD, upright)
for n in (225, 226, 227):
    I[n] = fill(24, 47, DARK, True)     # progress bar empty
    I[n + 3] = fill(24, 47, BAR)        # progress bar filled
I[231] = I[232] = fill(45, 16, CORNER)

GROUPS = [0, 1, 3, 289]                 # g0 = image 0, g1 = 1-2, g2 = 3-288

# ---- strings (68, writeUTF, ASCII only)
HELP = ("Tile Turn is played on a board of 8 by 8 tiles. Every tile lies either across or upright.\n"
        "Move the cursor with the arrow keys or 2, 4, 6 and 8. The keys 1, 3, 7 and 9 move it diagonally.\n"
        "Press select (fire or 5) to turn the tile under the cursor: across becomes upright, upright becomes across.\n"
        "Three or more tiles of one colour in a line, all lying the same way, are removed and score points. "
        "New tiles drop in to fill the gaps.\n"
        "When the falling tiles form more runs in the same move, those runs are combos and score extra.\n"
        "White wild tiles match any colour. Grey tiles cannot be turned.\n"
        "Some tiles carry bonus items that multiply the points of their run.\n"
        "Some tiles carry symbol pieces. Remove them to send each piece to its slot at the top of the screen. "
        "Bring all six symbols to their slots for 25000 points.\n"
        "Every run fills the bar beside the board. Fill the bar to finish the level.\n"
        "The game ends when no move is left.\n"
        "Left soft key: hint. It shows a move and costs 2500 points.\n"
        "Right soft key: menu.")
ABOUT = "Tile Turn\nA tile puzzle for MIDP 2.0 phones.\n\nTurn the tiles, line up the colours and clear the board, level by level."
INFO = ("Scoring\n\n"
        "Every tile in a removed run scores points:\n"
        "Plain tile: 100 points.\n"
        "Tile with bonus item 1: 200 points, and the run scores x2.\n"
        "Tile with bonus item 2: 500 points, and the run scores x5.\n"
        "Tile with a symbol piece: 1000 points.\n"
        "Grey tile: 100 points.\n"
        "Wild tile: 250 points.\n\n"
        "Longer runs score more: a run of four or five tiles is worth more than a run of three.\n\n"
        "Combos: when the falling tiles form new runs in the same move, each further run is a combo, "
        "and combos multiply the points of the move.\n\n"
        "Levels: from level 2 on, every level adds a third to all points, so level 4 pays double.\n\n"
        "Symbols: bring all six symbol pieces to their slots for a bonus of 25000 points.\n\n"
        "New game: a game started at level N begins with (N-1) x 5000 points, so starting at level 3 "
        "gives 10000 points.\n\n"
        "Hints: the left soft key shows a possible move and costs 2500 points. With fewer than "
        "2500 points no hint is given.\n\n"
        "Best move: the most points you scored with a single move are shown as your best move.\n\n"
        "High scores: when the game ends, your score goes into the table of the ten best scores.")
S = [''] * 68
S[0:33] = ["Tile Turn", "Hint", "Menu", "Yes", "No", "%1?", "Select", "Back", "Change", "Level", "Continue",
           "On", "Off", "Main menu", "New game", "Options", "High scores", "Help", "About", "Exit", "Loading",
           "Sound", "Info", "Volume", "Enable sound", "Reset high scores", "Vibration", "Backlight", "Paused",
           "Select level", HELP, ABOUT, INFO]
S[39], S[42], S[43] = "Continue", "Version 1.0.0", "Start"
S[52:64] = ["Level complete! Get ready for the next level.", "No more moves", "Combo x%1!",
            "All six symbols collected!", "Bonus: 25000 points", "Best move", "%1 points",
            "A hint costs 2500 points", "Level %1", "Game over", "No more moves!", "Level complete!"]

# ---- sounds: format-0 MIDI files, one track; sound 0 (title music) has a few notes
def midi(notes, ticks=0x60):
    ev = b''.join(bytes([0, 0x90, n, 0x40, ticks, 0x80, n, 0]) for n in notes) + b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 0x60) + b'MTrk' + struct.pack('>I', len(ev)) + ev

SOUNDS = [midi([60, 64, 67, 72], 0x30)] + [midi([n]) for n in (48, 72, 67, 40, 76, 79, 52)]

# ---- index table
KEYS = [49, 100, 48, 106, 45, 44, 103, 45, 44, 103, 43, 46, 104, 47, 102, 0, 0,
        47, 102, 46, 104, 49, 100, 48, 106, 45, 103]
MENUS = [[0, 13, 8, 0, 1, 2, 3, 4, 6, 7, 5],   # 0 main
         [0, 15, 5, 8, 10, 11, 13, 17],        # 1 options
         [0, 28, 5, 12, 2, 4, 18, 5],          # 2 pause
         [1, 18, 1, 31], [1, 17, 1, 30],       # 3 about, 4 help (text views, string source)
         [1, 16, 2, 0], [2, 29, 0, 0]]         # 5 high scores (composed text), 6 level select
ITEMS = [(1, 6, 0, 14), (3, 0, 1, 10), (1, 1, 0, 15), (1, 5, 0, 16), (1, 4, 0, 17), (2, 1, 0, 19),
         (1, 3, 0, 18), (2, 0, 0, 22), (4, 0, 0, 21), (2, 1, 2, 24), (5, 0, 0, 23), (4, 1, 0, 26),
         (2, 0, 0, 10), (4, 2, 0, 27), (2, 0, 2, 7), (2, 0, 2, 3), (2, 0, 2, 4), (3, 1, 0, 25),
         (3, 1, 0, 13), (0, 0, 2, 0)]
T = KEYS + [0] * 5 + GROUPS + [1, 7, 0, 1] + list(range(8))
pool, bases = [], []
for m in MENUS:
    bases.append(len(pool))
    pool += m
T += pool + [0] * (52 - len(pool)) + bases + [0] * (10 - len(bases))
T += [v for it in ITEMS for v in it]
offs = [sum(map(len, SOUNDS[:k])) for k in range(8)]
STATS = [0, 0, 0, 0] + offs + [len(x) for x in SOUNDS]

# ---- spawn weights: weight[kind*20 + row], row = level - 1
def weight(kind, lv):
    return [90, 3, 0 if lv <= 2 else 1, 3, 0 if lv <= 2 else min(lv - 2, 6), 2][kind]

def utf(s):
    b = s.encode('ascii')
    return struct.pack('>H', len(b)) + b

def pack_image(w, h, pal, px):
    return struct.pack('>HHB', w, h, pal) + bytes(px) + b'\0'

FILES = {
    'i': bytes([1] * 8) + struct.pack('>190h', *T) + struct.pack('>20i', *STATS),
    'l': b''.join(map(utf, S)),
    'p': bytes([len(PALETTES)]) + b''.join(bytes([len(p) + 1]) + struct.pack('>%dH' % len(p), *map(rgb565, p))
                                           for p in PALETTES),
    's': b''.join(SOUNDS),
    'b0': bytes(62) + struct.pack('>120i', *[weight(k, r + 1) for k in range(6) for r in range(20)]),
}
for g in range(3):
    FILES['g%d' % g] = b''.join(pack_image(*I[n]) for n in range(GROUPS[g], GROUPS[g + 1]))

os.makedirs(OUT, exist_ok=True)
for name, data in FILES.items():
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
    print('%-3s %7d bytes' % (name, len(data)))
