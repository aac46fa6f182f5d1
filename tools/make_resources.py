#!/usr/bin/env python3
"""Writes the game's placeholder data into src/main/resources/res/ (run from anywhere).

Every resource is named by the int id the code asks for. Art is placeholder: icons are plain
coloured squares, sprites are coloured rectangles. Formats are those the loaders read:
GameScreen.openStream/loadIntArray/loadString, Assets.load, Movie and its tracks.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "res")


def write(res_id, data):
    with open(os.path.join(OUT, str(res_id)), "wb") as f:
        f.write(data)


def s16(v): return struct.pack(">h", v)
def s32(v): return struct.pack(">i", v)
def u8(v): return struct.pack(">B", v & 0xff)


# ---------------------------------------------------------------- images
def png(w, h, rgb, border):
    rows = b""
    for y in range(h):
        row = b"\0"
        for x in range(w):
            edge = x in (0, w - 1) or y in (0, h - 1)
            row += bytes(border if edge else rgb)
        rows += row
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))

ICONS = {  # id: (size, colour)
    33555062: (12, (90, 90, 200)), 33555076: (12, (90, 200, 90)),      # back, forward
    33554964: (10, (200, 200, 200)), 33554937: (10, (150, 150, 150)),  # up, down
    33555032: (12, (200, 60, 60)), 33554946: (12, (240, 200, 60)),     # stop, attack (upgrade)
    33555105: (12, (240, 160, 40)), 33554922: (12, (120, 200, 240)),   # item (sell), heal
    33555108: (12, (180, 90, 220)), 33555010: (12, (90, 160, 90)),     # magic, wait
    33554897: (12, (120, 120, 120)),                                   # empty
    33555096: (12, (250, 120, 40)), 33555070: (12, (60, 200, 200)),    # spells
    33554981: (12, (200, 200, 60)), 33554906: (12, (160, 60, 220)),
    33555018: (8, (220, 220, 220)), 33555008: (8, (120, 200, 120)),    # melee, ranged
    33555085: (8, (220, 40, 40)),                                      # too expensive
    33555094: (8, (60, 160, 240)), 33555011: (8, (220, 40, 40)),       # points, too few
    33554960: (8, (240, 200, 40)),                                     # coin
    33554961: (4, (230, 230, 230)), 33554962: (5, (250, 110, 30)),     # arrow, fire bolt
    33554963: (10, (60, 60, 60)),                                      # soft key bar
    33554965: (12, (60, 140, 60)), 33554966: (12, (170, 90, 40)),     # heroes 5 and 6
    33554967: (12, (60, 200, 90)), 33554968: (12, (230, 230, 230)),   # heroes 7 and 8
    33554969: (12, (250, 250, 180)),                                   # hero 9
}


# ---------------------------------------------------------------- strings
STRINGS = {
    570360447: "Gandalf", 570360276: "Aragorn", 570360325: "Legolas", 570360382: "Gimli",
    570360444: "Frodo", 570360383: "Sam", 570360371: "Boromir", 570360389: "Elrond",
    570360486: "Galadriel",
    570360327: "Sell", 570360359: "Level", 570360479: "Upgrade",
    570360540: "Cancel", 570360541: "Yes", 570360542: "No",
    570360543: "The Lord of the Rings", 570360544: "Tower Defence", 570360545: "Press FIRE",
    570360550: "The orcs are coming down the road. Build towers beside it, and do not let them through!",
    570360551: "Well done. But this was only the vanguard; a greater host gathers in the east. "
               "Spend your gold wisely on towers and heroes, for every enemy that passes costs us dearly. "
               "Upgrade what you have built when you can, and sell what stands in the wrong place.",
    570360552: "A shadow and a flame come to the road. Hold fast: you cannot let them pass!",
    570360546: "Next", 570360547: "Continue", 570360548: "Pause", 570360549: "Spells",
    570360553: "Select", 570360554: "Back", 570360555: "Resume", 570360556: "Quit", 570360557: "Paused",
    570360558: "Waves held without loss: ",
}
UNIT_NAMES = ["Barracks", "Archer tower", "Mage tower", "Catapult", "Frost guard",
              "Aragorn", "Gimli", "Legolas", "Gandalf", "Galadriel"]
for t, name in enumerate(UNIT_NAMES):
    STRINGS[570360500 + t] = name
for t, name in zip(range(10, 23), ["Orc", "Goblin", "Uruk", "Warg rider", "Crebain", "Fell beast", "Bat swarm",
                                   "Troll", "Haradrim", "Balrog", "Witch-king", "Nazgul", "Mumak"]):
    STRINGS[570360500 + t] = name
for t, name in zip(range(30, 34), ["Ent", "Eagle guard", "Fire burst", "Mist"]):
    STRINGS[570360500 + t] = name


# ---------------------------------------------------------------- sprites
SPRITES = []  # (type, w, h, colour) of sprite ids 0x72...
def sprite(kind, w, h, colour):
    key = (kind, w, h, colour)
    if key not in SPRITES:
        SPRITES.append(key)
    return 0x72 + SPRITES.index(key)

def rgb(c): return c[0] << 16 | c[1] << 8 | c[2]

def group(variants, layers, anims):
    """variants: [[(from, to)...]...]; layers: [[(sprite, x, y)...]...]; anims: [[(layer, ms)...]...]"""
    out = u8(len(variants))
    for pairs in variants:
        out += s16(len(pairs)) + b"".join(s16(a) + s16(b) for a, b in sorted(pairs))
    out += s16(len(layers))
    for parts in layers:
        out += u8(len(parts)) + b"".join(s16(s) + s16(x) + s16(y) for s, x, y in parts)
    out += u8(len(anims))
    for segs in anims:
        out += u8(len(segs)) + b"".join(u8(l) + s16(ms) for l, ms in segs)
    return out

def shade(c, k):
    return tuple(min(255, v * (100 + 25 * k) // 100) for v in c)

def figure(colour, w, h, frames, attack_frames, levels, mark=False, guard=0):
    """A figure centred on its position: anchor (4), body (3), a head, and in attack frames a hit box (2)
    that shows from the second segment on. Level k recolours the body (variant k)."""
    anchor = sprite(4, w, h, -1)
    body = sprite(3, w, h, rgb(colour))
    head = sprite(0, max(2, w // 2), 2, 0xffffff)
    hit = sprite(2, w + 4, h + 4, -1)
    flash = sprite(0, 2, 2, 0xffff00)
    idle = [(anchor, -w // 2, -h // 2), (body, -w // 2, -h // 2), (head, -w // 4, -h // 2 - 2)]
    if mark:
        idle.append((sprite(16, 2, 2, 0xff00ff), -1, -h // 2 - 4))
    if guard:  # a box (type 3, unseen) that the last body part found stands for
        idle.insert(0, (sprite(3, guard, guard, -1), -guard // 2, -guard // 2))
    step = [(anchor, -w // 2, -h // 2 + 1), (body, -w // 2, -h // 2 + 1), (head, -w // 4, -h // 2 - 1)]
    strike = idle + [(hit, -w // 2 - 2, -h // 2 - 2), (flash, w // 2, -1)]
    layers = [idle, step, strike]
    anims = []
    for f in range(frames):
        if f in attack_frames:
            anims.append([(0, 150), (2, 150), (0, 100)])
        else:
            anims.append([(0, 250), (1, 250)])
    variants = [[]] + [[(body, sprite(3, w, h, rgb(shade(colour, k))))] for k in range(1, levels)]
    return group(variants, layers, anims)

def marker(colour, w, h, frames, hit_frames=()):
    anchor = sprite(4, w, h, -1)
    body = sprite(3, w, h, rgb(colour))
    hit = sprite(2, w, h, -1)
    layers = [[(anchor, -w // 2, -h // 2), (body, -w // 2, -h // 2)],
              [(anchor, -w // 2, -h // 2), (body, -w // 2 + 1, -h // 2 + 1), (hit, -w // 2, -h // 2)]]
    return group([[]], layers, [[(0, 200), (1, 200)] if f in hit_frames else [(0, 300)] for f in range(frames)])

TOWERS = [(230, 200, 120), (160, 110, 60), (120, 80, 220), (140, 140, 140), (120, 220, 250)]
HEROES = [(60, 140, 60), (170, 90, 40), (60, 200, 90), (230, 230, 230), (250, 250, 180)]
ENEMIES = {10: (80, 120, 40), 11: (110, 140, 60), 12: (60, 60, 60), 13: (120, 90, 50), 14: (30, 30, 30),
           15: (70, 40, 70), 16: (90, 60, 60), 17: (120, 120, 100), 18: (160, 60, 40), 19: (220, 60, 20),
           20: (40, 40, 80), 21: (20, 20, 20), 22: (130, 110, 90)}
SPRITE_GROUPS = 67108864


def make_sprites():
    groups = {}
    for t, c in enumerate(TOWERS):
        groups[t] = figure(c, 8, 10, 10, (2, 3, 4, 5), 5)
    for t, c in enumerate(HEROES):
        groups[5 + t] = figure(c, 6, 9, 14, (2, 3, 4, 5, 6, 7, 8, 9), 5, guard=30 if t == 2 else 0)
    for t, c in ENEMIES.items():
        big = t in (17, 19, 20, 22)
        groups[t] = figure(c, 10 if big else 6, 12 if big else 7, 6, (5,), 2 if t <= 16 else 1)
    groups[30] = figure((40, 110, 40), 8, 12, 2, (1,), 5)
    groups[31] = marker((200, 200, 240), 8, 8, 2)
    groups[32] = marker((250, 120, 20), 10, 10, 2, (1,))
    groups[33] = marker((180, 180, 200), 10, 10, 2)
    groups[41] = marker((250, 250, 250), 4, 4, 4, (1, 2, 3))
    for g, w, h in ((24, 10, 2), (25, 2, 10), (26, 2, 10), (27, 10, 2)):  # the cursor's edges
        groups[g] = figure((255, 255, 0), w, h, 1, (), 1, mark=True)
    groups[29] = marker((200, 30, 30), 4, 8, 2, (0,))
    for g, data in groups.items():
        write(SPRITE_GROUPS + g, data)
    table = s16(len(SPRITES)) + b"".join(u8(k) + u8(w) + u8(h) + s32(c) for k, w, h, c in SPRITES)
    write(SPRITE_GROUPS + 255, table)


# ---------------------------------------------------------------- movies
SCALED = 32 | 16 | 128 | 64  # place and size in proportion to the screen

def keys_plane(keys):
    """keys: [(time, flags, x, y, w, h, shown)]"""
    return s16(len(keys)) + b"".join(s32(t) + u8(f) + s16(x) + s16(y) + s16(w) + s16(h) + u8(1 if s else 0)
                                     for t, f, x, y, w, h, s in keys)

def plane(keys, image=0, colour=-1, parent=255):
    return u8(0) + u8(parent) + keys_plane(keys) + s32(image) + s32(colour)

def text(keys, string_id, parent=255):
    return u8(1) + u8(parent) + keys_plane(keys) + s32(0) + s32(-1) + s32(string_id)

def slot(keys, image=0, colour=-1, parent=255):
    return u8(6) + u8(parent) + keys_plane(keys) + s32(image) + s32(colour)

def chapters(ends):
    return u8(5) + u8(255) + s16(len(ends)) + b"".join(s32(e) for e in ends)

def gradient(keys, parent=255):
    """keys: [(time, flags, x, y, w, h, shown, top rgb, bottom rgb)]"""
    out = u8(8) + u8(parent) + s16(len(keys))
    for t, f, x, y, w, h, s, top, bottom in keys:
        out += s32(t) + s16(x) + s16(y) + u8(f) + u8(0) + s16(w) + s16(h) + u8(1 if s else 0) + bytes(top) + bytes(bottom)
    return out

def movie(w, h, frames, tracks):
    return s16(w) + s16(h) + s32(frames) + s16(len(tracks)) + b"".join(tracks)

def make_title():
    F = SCALED
    write(50332088, movie(176, 220, 4500, [
        chapters([1500, 4500]),
        gradient([(0, F, 0, 0, 176, 220, 1, (0, 0, 20), (0, 0, 0)),
                  (1500, F, 0, 0, 176, 220, 1, (30, 20, 60), (60, 30, 0)),
                  (3000, F, 0, 0, 176, 220, 1, (40, 30, 80), (80, 40, 0)),
                  (4500, F, 0, 0, 176, 220, 1, (30, 20, 60), (60, 30, 0))]),
        plane([(0, F, -176, 60, 176, 40, 1), (1200, F, 0, 60, 176, 40, 1)], colour=0x5a3c10),
        text([(0, F, 0, 66, 176, 14, 0), (500, F, 0, 66, 176, 14, 1)], 570360543),
        text([(0, F, 0, 82, 176, 14, 0), (1000, F, 0, 82, 176, 14, 1)], 570360544),
        text([(0, F, 0, 160, 176, 14, 0), (1500, F, 0, 160, 176, 14, 1), (2250, F, 0, 160, 176, 14, 0),
              (3000, F, 0, 160, 176, 14, 1), (3750, F, 0, 160, 176, 14, 0)], 570360545),
        gradient([(0, F, 80, 120, 16, 16, 0, (0, 0, 0), (0, 0, 0)),
                  (1500, F, 20, 120, 16, 16, 1, (255, 220, 60), (200, 120, 0)),
                  (3000, F, 140, 120, 16, 16, 1, (255, 240, 120), (220, 160, 0)),
                  (4500, F, 20, 120, 16, 16, 1, (255, 220, 60), (200, 120, 0))]),
    ]))


# ---------------------------------------------------------------- the level and its map
LEVELS, MAPS = 83886080, 100663296
def carve():
    """16 x 20 cells: grass (1, towers) with fields (2, heroes), water (3) and rock (4); two roads (0)."""
    grid = [[1] * 16 for _ in range(20)]
    def fill(c0, r0, c1, r1, t):
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                grid[r][c] = t
    fill(9, 1, 9, 8, 3); fill(1, 8, 3, 9, 3); fill(2, 15, 4, 16, 3)   # river and ponds
    fill(13, 6, 14, 7, 4); fill(6, 12, 7, 13, 4)                     # rocks
    fill(5, 4, 7, 4, 2); fill(1, 11, 2, 11, 2); fill(13, 13, 13, 14, 2); fill(8, 17, 10, 17, 2)
    fill(3, 0, 3, 5, 0); fill(3, 5, 8, 5, 0); fill(8, 5, 8, 10, 0)    # road from the top
    fill(10, 3, 15, 3, 0); fill(10, 3, 10, 10, 0)                    # road from the right
    fill(8, 10, 12, 10, 0); fill(12, 10, 12, 19, 0)                  # on to the goal
    return ["".join(str(t) for t in row) for row in grid]
MAP = carve()
GOAL = (12, 19)
SLOTS = [(35, -5), (165, 35)]  # spawn points: top road (a negative y enters from above), right road


def make_level():
    cols, rows = len(MAP[0]), len(MAP)
    target = (GOAL[0] * 10 + 5, GOAL[1] * 10 + 5)
    data = u8(cols) + u8(rows) + b"".join(u8(int(ch)) for row in MAP for ch in row) + u8(GOAL[0]) + u8(GOAL[1])
    data += u8(len(SLOTS)) + b"".join(s16(x) + s16(y) + s16(target[0]) + s16(target[1]) for x, y in SLOTS)
    write(MAPS + 0, data)

    def group(slot, link, kind, count, hp, gold, speed, lives):  # event 3: hp in tens
        return bytes([3, slot, link, kind, count]) + s16(hp) + bytes([gold, speed, lives])

    def boss(slot, link, kind, count, hp, gold, speed, lives):  # event 6: hp in thousands
        return bytes([6, slot, link, kind, count, hp, gold, speed, lives, 0, 0])

    events = [
        bytes([4, 0, 0, 0, 80, 0, 0, 5, 10]),         # setup: gold 80, wave bonus 5 + 5 % of gold, 10 points
        bytes([1, 10] + list(range(10))),             # unit codes: towers 0-4, heroes 5-9
        bytes([13, 60, 5, 1, 10, 10, 10, 10]),
        bytes([31, 1, 20]),
        bytes([10, 0, 0, 1]),                         # Gandalf's warning: two pages
        bytes([21]) + s16(8000),                      # time to build
        bytes([2, 1]), bytes([5, 15]),
        group(0, 0, 10, 3, 6, 4, 8, 1), group(1, 0, 11, 2, 5, 3, 10, 1), group(0, 1, 13, 1, 9, 6, 12, 1),
        bytes([12]), bytes([15]), bytes([10, 1, 1, 0]),  # Aragorn, in the tall box
        bytes([21]) + s16(5000),
        bytes([2, 2]), bytes([5, 12]),
        group(0, 0, 12, 2, 12, 6, 7, 1), group(1, 0, 14, 2, 4, 5, 14, 1), group(1, 1, 15, 1, 15, 10, 10, 1),
        group(0, 1, 17, 1, 30, 12, 5, 1), group(0, 1, 18, 1, 10, 5, 9, 1),
        bytes([12]), bytes([15]), bytes([10, 0, 2, 1]), bytes([21]) + s16(5000),
        bytes([2, 3]), bytes([5, 20]),
        group(0, 0, 16, 3, 3, 3, 16, 1), group(1, 0, 21, 1, 20, 15, 12, 3),
        boss(0, 1, 19, 1, 1, 40, 5, 5), boss(1, 1, 20, 1, 1, 40, 6, 5), boss(0, 1, 22, 1, 1, 30, 4, 5),
        bytes([12]), bytes([15]),
        bytes([8]),                                   # level won
    ]
    write(LEVELS + 0, s32(0) + u8(len(events)) + b"".join(u8(len(e)) + e for e in events))


def menu_keys(times, rect, shown_in, slide):
    """Keys of a menu track: in each state group it is shown in, it moves in from rect + slide,
    rests, and moves back out; it is hidden elsewhere. times: (open, rest, close, end) per group."""
    x, y, w, h = rect
    dx, dy, dw, dh = slide
    keys = [(0, 0, x + dx, y + dy, w + dw, h + dh, 0)]
    for g, (t0, t1, t2, t3) in enumerate(times):
        if g in shown_in:
            keys += [(t0, 0, x + dx, y + dy, w + dw, h + dh, 1), (t1, 0, x, y, w, h, 1), (t2, 0, x, y, w, h, 1),
                     (t3, 0, x + dx, y + dy, w + dw, h + dh, 0)]
    return keys

def make_menus():
    # the selector (50332089): slots 0-4 in a row above the cursor; chapters open, rest, lock for 2 to 5 slots
    times = [(g * 1600, g * 1600 + 300, g * 1600 + 1300, g * 1600 + 1600) for g in range(4)]
    tracks = []
    for k in range(5):
        keys = [(0, 0, -8, -8, 4, 4, 0)]
        for g, (t0, t1, t2, t3) in enumerate(times):
            n = g + 2
            if k < n:
                x = (2 * k - (n - 1)) * 9 - 8
                keys += [(t0, 0, -2, -2, 4, 4, 1), (t1, 0, x, -30, 16, 16, 1), (t2, 0, x, -30, 16, 16, 1),
                         (t3, 0, -2, -2, 4, 4, 0)]
        tracks.append(slot(keys, colour=0x202020))
    tracks.append(chapters([t for g in times for t in g[1:]][:-1]))
    write(50332089, movie(176, 220, 6400, tracks))

    # the info panel (50332090) at the bottom: 9 state groups of open, rest, close (states 0-26)
    times = [(g * 1000, g * 1000 + 200, g * 1000 + 900, g * 1000 + 1000) for g in range(9)]
    info, brief, confirm, spells = (2, 4, 6), (3,), (0,), (8,)
    every = info + brief + confirm + spells
    down = (0, 48, 0, 0)
    tracks = [chapters([t for g in times for t in g[1:]][:-1])]
    tracks.append(plane(menu_keys(times, (0, 172, 176, 48), every, down), colour=0x302010))
    tracks.append(plane(menu_keys(times, (0, 172, 176, 1), every, down), colour=0xc0a040))
    tracks.append(plane(menu_keys(times, (0, 204, 176, 1), every, down), colour=0x604020))
    tracks.append(slot(menu_keys(times, (2, 206, 60, 12), every, down)))         # 4 left soft key
    tracks.append(slot(menu_keys(times, (114, 206, 60, 12), every, down)))       # 5 right soft key
    tracks.append(slot(menu_keys(times, (20, 174, 136, 12), every, down)))       # 6 name
    tracks.append(slot(menu_keys(times, (4, 189, 12, 12), info + brief + spells, down)))   # 7 kind / points icon
    tracks.append(slot(menu_keys(times, (18, 189, 40, 12), info + brief + spells, down)))  # 8 value / price
    tracks.append(slot(menu_keys(times, (60, 189, 34, 12), info, down)))         # 9 "Level"
    tracks.append(slot(menu_keys(times, (94, 189, 14, 12), info, down)))         # 10 level
    tracks.append(slot(menu_keys(times, (124, 189, 50, 12), info, down)))        # 11 cost
    tracks.append(slot(menu_keys(times, (110, 189, 12, 12), info, down)))        # 12 coin
    tracks.append(plane(menu_keys(times, (108, 187, 1, 16), info, down), colour=0x604020))
    tracks.append(slot(menu_keys(times, (160, 174, 12, 12), info, down)))        # 14 portrait
    tracks.append(slot(menu_keys(times, (8, 174, 12, 12), every, down)))         # 15 pointer
    write(50332090, movie(176, 220, 9000, tracks))

def main():
    os.makedirs(OUT, exist_ok=True)
    for res_id, (size, colour) in ICONS.items():
        write(res_id, png(size, size, colour, (20, 20, 20)))
    make_sprites()
    make_title()
    make_level()
    make_menus()
    write(621085130, s16(3) + b"".join(s32(i) for i in (570360550, 570360551, 570360552)))
    write(621085116, s16(1) + s32(0))
    with open(os.path.join(OUT, "strings.txt"), "w", encoding="utf-8") as f:
        for k in sorted(STRINGS):
            f.write("%d=%s\n" % (k, STRINGS[k]))


if __name__ == "__main__":
    main()
