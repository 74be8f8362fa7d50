#!/usr/bin/env python3
"""Writes the placeholder world into src/main/resources/: the four maps and their trigger lists
(reuNN.dat, reuNauto.dat) and the rectangle sprites (tiles, objects, actors, effects, portraits,
icons). Run from the project root: python3 tools/gen_world.py

Map m (0-3) is LevelData.levelFiles[m] / autoLevelFiles[m]; it is layer m (PlayerState.layer,
Game.currentLayer). setMap(n) loads map n - 1, setControlMode(n) loads map n.
Map files are big-endian (ByteReader); sprite files are little-endian (PngSpriteFont).
"""
import colorsys
import os
import struct

OUT = os.path.join('src', 'main', 'resources')

# ---------------------------------------------------------------------------------------------
# Object looks: frame 2*look of objects.bin, frame 2*look+1 when animated (on/open).
LOOKS = [  # (name, width, height, colour)
    ('door', 36, 56, 0x8B5A2B), ('open', 40, 10, 0x4A3A2A), ('lever', 12, 30, 0x9A9AA8),
    ('plate', 40, 14, 0x5A7AA0), ('lamp', 12, 24, 0x806020), ('crate', 30, 26, 0x9A7040),
    ('pickup', 14, 14, 0xC0A000), ('terminal', 20, 34, 0x307050), ('machine', 44, 50, 0x505870),
    ('slot', 28, 20, 0x604060), ('lift', 50, 12, 0x708090), ('hatch', 44, 12, 0x403020),
    ('prop', 24, 40, 0x707060), ('device', 32, 36, 0x405080)]
(DOOR, OPEN, LEVER, PLATE, LAMP, CRATE, PICKUP, TERMINAL, MACHINE, SLOT, LIFT, HATCH, PROP,
 DEVICE) = range(len(LOOKS))

# Object flags. SUB: the object's last sub-part starts shown (device 2 "empty", crate 11's item,
# switch 158's jam); the others start hidden.
VIS, LOCK, ANIM, SUB = 1, 2, 4, 8
# Trigger flags. ONCE: the trigger disables itself after it fires.
ON, OK, ONCE = 1, 2, 4
FIRST_AUTO_ID = 400   # pickup and marker objects get ids from here on, unique over all maps

# ---------------------------------------------------------------------------------------------
# The maps. rooms: (area, x0, y0, x1, y1) carved free, later rooms win; walls: cells blocked
# again (they keep their area); objects: (id, x, y, look, flags, subCount); triggers:
# (id, x, y, w, h, script, flags, marker look or None); pickups: (item, x, y), a pickup object
# that gives the item to the active character stepping on it (no script gives these items);
# doors: {area: [door object ids]}. Trigger ids are unique over all maps and below 200.
MAPS = [
    dict(  # map 0, reu01.dat: QuestRunner (all but 10) and TutorialScript 430-550, 570, 580, 630, 830
        size=(72, 46), start=(3, 1),
        rooms=[(1, 0, 0, 5, 3), (1, 2, 4, 2, 15),                        # intro / parking pocket
               (9, 1, 16, 10, 28), (14, 11, 20, 19, 20),                  # puzzle room, corridor
               (4, 20, 15, 41, 25),                                       # hall
               (2, 24, 10, 33, 13), (2, 30, 14, 30, 14), (2, 34, 10, 34, 10),  # teleport room
               (16, 20, 10, 22, 12), (16, 23, 11, 23, 11),                # passage pocket, door
               (3, 34, 2, 46, 9),                                         # top room
               (5, 20, 27, 41, 30), (5, 29, 26, 30, 26),                  # south hall
               (6, 29, 32, 38, 34), (6, 33, 31, 33, 31),                  # arena, grate cell
               (13, 40, 32, 41, 34), (13, 39, 32, 39, 33),                # reward pocket
               (11, 28, 36, 38, 44), (11, 32, 35, 33, 35),                # lesson room, barrier
               (17, 21, 31, 21, 43), (17, 22, 43, 27, 43),                # corridor to lesson
               (7, 43, 23, 65, 27), (7, 42, 25, 42, 25),                  # east hall
               (12, 50, 29, 56, 32), (12, 55, 28, 55, 28),                # ward
               (8, 59, 18, 66, 21), (7, 62, 22, 66, 22), (8, 64, 17, 64, 17),  # room, door
               (15, 67, 15, 68, 18),                                      # beyond the hatch
               (10, 61, 29, 61, 29)],                                     # machine chamber
        walls=[(66, 18)],                                                 # hatch 545 (QR 40)
        objects=[(2, 21, 22, DEVICE, VIS | LOCK | SUB, 8), (11, 40, 16, CRATE, VIS | LOCK | SUB, 2),
                 (74, 23, 11, OPEN, 0, 0), (80, 39, 32, DOOR, VIS | LOCK, 0),
                 (134, 39, 33, DOOR, VIS | LOCK, 0), (157, 24, 28, LEVER, VIS | LOCK, 0),
                 (158, 38, 28, PLATE, VIS | SUB, 1), (163, 60, 25, PROP, VIS, 0),
                 (164, 61, 25, PROP, VIS, 0), (212, 59, 28, LAMP, VIS, 0), (213, 59, 28, LAMP, ANIM, 0),
                 (214, 60, 28, MACHINE, VIS, 0), (215, 60, 28, MACHINE, ANIM, 0),
                 (234, 64, 17, OPEN, 0, 0), (235, 64, 17, DOOR, VIS | LOCK, 0),
                 (296, 33, 35, DOOR, VIS | LOCK, 0), (297, 32, 35, DOOR, VIS | LOCK, 0),
                 (501, 6, 18, SLOT, VIS | LOCK, 3), (505, 6, 22, SLOT, VIS | LOCK, 3),
                 (502, 6, 26, SLOT, VIS | LOCK, 3), (506, 9, 17, LAMP, VIS | ANIM, 0),
                 (507, 2, 21, PROP, VIS, 0), (508, 2, 22, PROP, VIS, 0), (521, 27, 18, PROP, 0, 0),
                 (530, 9, 20, TERMINAL, ANIM, 0), (531, 9, 20, TERMINAL, VIS, 0),
                 (532, 23, 11, DOOR, VIS | LOCK, 0), (536, 24, 10, LAMP, ANIM, 0),
                 (538, 55, 23, PROP, VIS, 0), (541, 62, 28, MACHINE, ANIM, 0),
                 (542, 61, 28, MACHINE, ANIM, 0), (543, 60, 18, PROP, VIS, 0),
                 (545, 66, 18, HATCH, 0, 0), (31, 37, 6, LAMP, VIS, 0),
                 (399, 33, 31, PROP, VIS | LOCK, 0)],  # 399: grate
        triggers=[(100, 3, 1, 1, 1, 10, ON | ONCE, None), (101, 15, 20, 1, 1, 20, ON, None),
                  (102, 22, 22, 1, 1, 30, ON | OK, None), (103, 21, 23, 1, 1, 60, ON | OK, None),
                  (104, 65, 18, 1, 1, 40, ON | OK, TERMINAL), (105, 29, 27, 2, 1, 50, ON | ONCE, None),
                  (106, 36, 22, 3, 2, 70, ON | ONCE, None), (119, 24, 16, 2, 2, 80, ONCE, None),
                  (107, 59, 21, 8, 1, 90, ON | ONCE, None), (108, 39, 16, 1, 1, 100, ON | OK, None),
                  (109, 55, 27, 1, 1, 110, ON, None), (110, 26, 11, 1, 1, 120, ON | OK, LEVER),
                  (111, 58, 24, 1, 2, 130, ON, None), (112, 67, 18, 1, 1, 130, ON, None),
                  (113, 29, 13, 1, 1, 150, ON | OK, PLATE), (114, 36, 8, 1, 1, 160, ON | OK, PLATE),
                  (115, 52, 24, 1, 1, 170, ON | OK, TERMINAL), (116, 57, 24, 1, 2, 180, ON | ONCE, None),
                  (117, 60, 27, 1, 1, 190, ON | OK, TERMINAL), (118, 61, 27, 1, 1, 200, ON | OK, TERMINAL),
                  (120, 62, 27, 1, 1, 210, ON | OK, TERMINAL),
                  # door puzzle: slot 501 at 6,18 / 505 at 6,22 / 502 at 6,26; west = take,
                  # east = piece 23, north = piece 24, south = piece 25
                  (121, 5, 18, 1, 1, 220, ON | OK, None), (122, 7, 18, 1, 1, 250, ON | OK, None),
                  (123, 6, 17, 1, 1, 280, ON | OK, None), (124, 6, 19, 1, 1, 310, ON | OK, None),
                  (125, 5, 22, 1, 1, 230, ON | OK, None), (126, 7, 22, 1, 1, 260, ON | OK, None),
                  (127, 6, 21, 1, 1, 290, ON | OK, None), (128, 6, 23, 1, 1, 320, ON | OK, None),
                  (129, 5, 26, 1, 1, 240, ON | OK, None), (130, 7, 26, 1, 1, 270, ON | OK, None),
                  (131, 6, 25, 1, 1, 300, ON | OK, None), (132, 6, 27, 1, 1, 330, ON | OK, None),
                  (133, 8, 20, 1, 1, 340, ON | OK, None), (134, 21, 18, 1, 1, 350, ON | OK, TERMINAL),
                  (135, 22, 16, 1, 1, 360, ON | OK, TERMINAL), (136, 40, 20, 1, 1, 370, ON | OK, TERMINAL),
                  (137, 66, 19, 1, 1, 380, ON | OK, TERMINAL), (138, 62, 22, 5, 1, 800, ON, None),
                  (139, 63, 27, 1, 1, 820, ON | OK, TERMINAL), (140, 41, 15, 1, 1, 140, ON, PLATE),
                  (141, 25, 28, 1, 1, 430, ON | OK, None), (142, 38, 28, 1, 1, 440, ON, None),
                  (143, 38, 2, 1, 8, 540, ON | ONCE, None), (165, 28, 42, 2, 3, 550, 0, None),
                  (144, 32, 33, 2, 2, 570, ON, None), (145, 33, 36, 1, 1, 580, ON | OK, None),
                  (146, 30, 33, 1, 1, 630, ON | OK, TERMINAL), (147, 31, 28, 1, 1, 830, ON | OK, TERMINAL)],
        pickups=[(10, 45, 8), (16, 21, 11), (17, 45, 27), (18, 21, 30), (19, 20, 25), (20, 41, 25),
                 (21, 20, 15), (23, 2, 17), (24, 2, 27), (25, 9, 27), (27, 51, 31), (31, 23, 24),
                 (32, 24, 24), (33, 68, 15), (36, 41, 33)],
        doors={}),
    dict(  # map 1, reu02.dat: the prologue (QR 10) and TutorialScript's layer 1
        size=(50, 49), start=(25, 40),
        rooms=[(7, 8, 2, 20, 10), (9, 21, 9, 27, 9),                      # north room, corridor
               (6, 28, 8, 35, 22), (6, 36, 18, 36, 26),                   # lift top, corridor
               (1, 20, 36, 31, 47),                                       # prologue hall
               (3, 31, 27, 40, 41),                                       # centre
               (4, 42, 30, 47, 42), (4, 41, 34, 41, 35), (4, 41, 38, 41, 39),  # east
               (2, 32, 43, 40, 47), (2, 36, 42, 36, 42),                  # south
               (8, 42, 44, 45, 47), (8, 41, 45, 41, 46),                  # pocket behind 5 and 6
               (5, 12, 24, 22, 34), (5, 21, 35, 21, 35)],                 # west
        walls=[(40, 34), (42, 34), (20, 30), (22, 30), (21, 29), (22, 41), (24, 41), (23, 42),
               (47, 41), (46, 42)],                                       # around the door mats
        objects=[(3, 19, 3, HATCH, 0, 0), (5, 41, 45, DOOR, VIS | LOCK, 0),
                 (6, 41, 46, DOOR, VIS | LOCK, 0), (281, 17, 6, PROP, VIS, 0),
                 (291, 30, 17, LIFT, VIS, 0), (294, 33, 15, OPEN, 0, 0), (295, 33, 14, OPEN, 0, 0)]
        + [(i, 33, 16 - n, LIFT, VIS, 0) for n, i in enumerate((8, 292, 293, 12, 9, 10, 11))]
        + [(i, 30, 14 - n, LIFT, VIS, 0) for n, i in enumerate(range(13, 20))],
        triggers=[(60, 20, 46, 1, 1, 390, ON, PLATE), (61, 46, 41, 1, 1, 400, ON, PLATE),
                  (62, 23, 41, 1, 1, 410, ON, PLATE), (63, 41, 34, 1, 1, 460, ON, PLATE),
                  (64, 21, 30, 1, 1, 470, ON, PLATE), (65, 33, 15, 1, 2, 480, ON, None),
                  (66, 35, 27, 1, 1, 490, ON | OK, PLATE), (67, 32, 21, 1, 1, 500, ON | OK, PLATE),
                  (68, 18, 4, 1, 1, 510, ON | OK, TERMINAL), (69, 34, 45, 1, 1, 560, ON | OK, TERMINAL),
                  (70, 45, 46, 1, 1, 590, ON | OK, TERMINAL), (71, 13, 33, 1, 1, 600, ON | ONCE, None),
                  (72, 47, 30, 1, 1, 610, ON | ONCE, None), (73, 40, 47, 1, 1, 620, ON | ONCE, None),
                  (74, 21, 9, 1, 1, 810, ON, None)],
        pickups=[(11, 29, 20), (19, 43, 44), (20, 44, 44), (21, 45, 44)],
        doors={}),
    dict(  # map 2, reu03.dat: TutorialScript2's lift level
        size=(42, 57), start=(38, 31),
        rooms=[(1, 36, 28, 40, 34), (8, 2, 30, 35, 31),                   # lift hall, main corridor
               (2, 34, 14, 40, 23), (2, 39, 24, 39, 27),                  # exit room, corridor
               (3, 16, 13, 24, 19), (4, 17, 20, 23, 20), (4, 16, 21, 23, 24),  # escort room, court
               (4, 22, 25, 22, 29),                                       # passage to the court
               (6, 4, 13, 14, 19), (6, 15, 16, 15, 16),                   # place B, door 30
               (10, 18, 8, 22, 11), (10, 20, 12, 20, 12),                 # bonus pocket, door 31
               (5, 2, 2, 10, 8), (7, 2, 9, 2, 29),                        # place A, corridor
               (11, 10, 34, 14, 37), (11, 12, 32, 12, 33)],               # pocket behind 225
        walls=[],
        objects=[(0, 20, 9, PROP, 0, 0), (24, 20, 9, PICKUP, VIS, 0),
                 (11, 4, 29, PROP, VIS, 0), (8, 5, 29, PROP, VIS, 0), (19, 6, 29, PROP, VIS, 0),
                 (20, 4, 29, PROP, ANIM, 0), (22, 5, 29, PROP, ANIM, 0), (21, 6, 29, PROP, ANIM, 0),
                 (228, 15, 16, DOOR, VIS | LOCK, 0), (229, 20, 12, DOOR, VIS | LOCK, 0),
                 (134, 18, 14, PROP, VIS, 0), (180, 18, 14, PROP, ANIM, 0),
                 (220, 38, 31, OPEN, 0, 0), (221, 38, 32, OPEN, 0, 0),
                 (225, 12, 32, DOOR, VIS | LOCK, 0), (226, 35, 45, LIFT, VIS, 0),
                 (227, 40, 28, PROP, VIS, 0)]
        + [(i, 38, 29 + n, LIFT, VIS, 0) for n, i in enumerate([222] + list(range(190, 205)))]
        + [(i, 35, 27 + n, LIFT, VIS, 0) for n, i in enumerate([223] + list(range(205, 220)))],
        triggers=[(0, 38, 31, 1, 1, 640, ON | ONCE, None), (1, 38, 31, 1, 2, 710, ON | OK, None),
                  (2, 12, 31, 1, 1, 650, ON | OK, TERMINAL), (3, 22, 24, 1, 1, 670, ON | ONCE, None),
                  (4, 16, 16, 1, 1, 670, ON, None), (5, 2, 8, 1, 1, 680, ON | ONCE, None),
                  (6, 14, 16, 1, 1, 690, ON | ONCE, None), (7, 40, 14, 1, 1, 732, ON | OK, TERMINAL),
                  (8, 5, 30, 1, 1, 750, ON | OK, TERMINAL), (9, 26, 31, 1, 1, 760, ON | OK, TERMINAL),
                  (10, 20, 9, 1, 1, 770, ON | ONCE, None), (11, 16, 30, 1, 1, 700, ON | ONCE, None),
                  (12, 12, 35, 1, 1, 780, ON | ONCE, None), (13, 39, 25, 1, 1, 840, ON | ONCE, None),
                  (14, 35, 15, 1, 1, 850, ON | OK, TERMINAL), (15, 13, 36, 1, 1, 860, ON | OK, TERMINAL),
                  (16, 8, 31, 1, 1, 870, ON | OK, TERMINAL), (17, 4, 31, 1, 1, 530, ON | OK, TERMINAL)],
        pickups=[],
        doors={3: [228, 229]}),
    dict(  # map 3, reu04.dat: TutorialScript2's last scene
        size=(10, 18), start=(5, 8),
        rooms=[(1, 1, 3, 5, 12), (2, 3, 13, 3, 16)],
        walls=[],
        objects=[(6, 2, 14, PROP, 0, 0), (7, 1, 2, PROP, VIS, 0), (19, 1, 2, PROP, ANIM, 0),
                 (9, 6, 9, DOOR, VIS | LOCK, 0), (10, 6, 8, DOOR, VIS | LOCK, 0)],
        triggers=[(20, 5, 8, 1, 2, 720, ON | ONCE, None), (21, 1, 10, 5, 3, 730, ON | ONCE, None)],
        pickups=[],
        doors={}),
]

# ---------------------------------------------------------------------------------------------
# Sprite colours
TILE_COLOURS = [0x101014, 0x6E5E4E, 0x4A6A55, 0x55607A, 0x7A6A50, 0x6A5070, 0x507A78, 0x7A5858]
ACTOR_COLOURS = [0x2E6FE8, 0xE0402E, 0x7A7A20, 0xE0C030, 0x909090, 0x30C0C0,  # kinds 0-11
                 0xA0A0A0, 0x9040D0, 0x40A040, 0xB0B0B0, 0xD02090, 0x8A5A20]
PORTRAIT_COLOURS = [ACTOR_COLOURS[0], ACTOR_COLOURS[1], 0x808890, ACTOR_COLOURS[3],  # speakers 0-6
                    ACTOR_COLOURS[7], 0x40B080, 0xC07030]
EFFECT_COLOURS = {0: 0xF08020, 4: 0x8A7A60, 22: 0xFFF080, 24: 0x80F0FF, 26: 0xFF80C0, 28: 0xC0FF80}
ICON_COUNT = 53   # items 0-40, the stat icons 41-44 (Game.statIcons[1..4]), help pages up to 52


def scale(colour, f):
    r, g, b = (colour >> 16) & 255, (colour >> 8) & 255, colour & 255
    if f > 1:
        return tuple(int(c + (255 - c) * (f - 1)) for c in (r, g, b))
    return tuple(int(c * f) for c in (r, g, b))


def rgb(colour, f=1.0):
    r, g, b = scale(colour, f)
    return 0xFF000000 | r << 16 | g << 8 | b


def sprite(modules, frames=(), anims=()):
    """PngSpriteFont bytes. modules: (argb, w, h) filled rectangles; frames: lists of
    (module, ox, oy); anims: lists of (frame, time)."""
    out = bytearray(b'\xdf\x03' + struct.pack('<IH', 0, len(modules)))
    for colour, w, h in modules:
        out += struct.pack('<BIBB', 0xFE, colour, w, h)
    parts = [p for f in frames for p in f]
    out += struct.pack('<H', len(parts))
    for m, ox, oy in parts:
        out += struct.pack('<BbbB', m, ox, oy, 0)
    out += struct.pack('<H', len(frames))
    first = 0
    for f in frames:
        out += struct.pack('<BH', len(f), first)
        first += len(f)
    for f in frames:   # frame rectangles: the bounding box of the parts
        x0 = min(ox for _, ox, _ in f)
        y0 = min(oy for _, _, oy in f)
        x1 = max(ox + modules[m][1] for m, ox, _ in f)
        y1 = max(oy + modules[m][2] for m, _, oy in f)
        out += struct.pack('<bbBB', x0, y0, x1 - x0, y1 - y0)
    aframes = [a for an in anims for a in an]
    out += struct.pack('<H', len(aframes))
    for frame, time in aframes:
        out += struct.pack('<BBbbB', frame, time, 0, 0, 0)
    out += struct.pack('<H', len(anims))
    first = 0
    for an in anims:
        out += struct.pack('<BH', len(an), first)
        first += len(an)
    return bytes(out)


def tiles_sprite():
    return sprite([(rgb(c), 54, 27) for c in TILE_COLOURS])


def objects_sprite():
    modules = [(rgb(c, f), w, h) for _, w, h, c in LOOKS for f in (1.0, 1.45)]
    frames = [[(i, -m[1] // 2, -m[2])] for i, m in enumerate(modules)]
    return sprite(modules, frames)


def actors_sprite():
    """Kind k facing f (direction 1, 3, 5, 7): frames (k*4+f)*2 + s; anims (k*4+f)*3 + a."""
    modules = [(rgb(c), 20, 44) for c in ACTOR_COLOURS] + [(rgb(0xF0F0F0), 6, 6), (rgb(0x202020), 6, 6)]
    frames, anims = [], []
    for k, colour in enumerate(ACTOR_COLOURS):
        face = len(ACTOR_COLOURS) + (1 if sum(scale(colour, 1)) > 420 else 0)
        for f in range(4):
            face_x = 4 if f < 2 else -10          # +x and -y face screen right, -x and +y left
            face_y = -36 if f in (0, 3) else -42  # towards the viewer lower, away higher
            for s in range(2):
                frames.append([(k, -10, -44 - 2 * s), (face, face_x, face_y - 2 * s)])
            base = (k * 4 + f) * 2
            anims += [[(base, 0)], [(base, 4), (base + 1, 4)], [(base + 1, 3), (base, 3)]]
    return sprite(modules, frames, anims)


def effects_sprite():
    """Anim t = effect type t: three growing rectangles, or one dot for unused types."""
    modules, frames, anims = [], [], []
    for t in range(max(EFFECT_COLOURS) + 1):
        sizes = (10, 20, 30) if t in EFFECT_COLOURS else (2,)
        start = len(frames)
        for size in sizes:
            frames.append([(len(modules), -size // 2, -size // 2)])
            modules.append((rgb(EFFECT_COLOURS.get(t, 0x404040)), size, size))
        anims.append([(start + i, 2) for i in range(len(sizes))])
    return sprite(modules, frames, anims)


def square_sprite(colours, size, inner):
    """Frame i: a size x size square of colours[i], with a darker inner square, origin top-left."""
    modules, frames = [], []
    for c in colours:
        frames.append([(len(modules), 0, 0), (len(modules) + 1, (size - inner) // 2, (size - inner) // 2)])
        modules += [(rgb(c), size, size), (rgb(c, 0.6), inner, inner)]
    return sprite(modules, frames)


def icon_colours():
    out = []
    for i in range(ICON_COUNT):
        r, g, b = colorsys.hsv_to_rgb((i * 0.618) % 1.0, 0.55 + 0.4 * (i % 2), 0.95 - 0.3 * (i % 3) / 2)
        out.append(int(r * 255) << 16 | int(g * 255) << 8 | int(b * 255))
    return out


# ---------------------------------------------------------------------------------------------
def build_map(m, auto_ids):
    cols, rows = m['size']
    area = [[0] * rows for _ in range(cols)]
    free = [[False] * rows for _ in range(cols)]
    for a, x0, y0, x1, y1 in m['rooms']:
        for x in range(x0, x1 + 1):
            for y in range(y0, y1 + 1):
                area[x][y], free[x][y] = a, True
    for x, y in m['walls']:
        free[x][y] = False
    objects = list(m['objects'])
    for tid, x, y, w, h, script, flags, mark in m['triggers']:
        if mark is not None:
            objects.append((next(auto_ids), x, y, mark, VIS, 0))
    pickups = []
    for item, x, y in m['pickups']:
        pickups.append((next(auto_ids), item))
        objects.append((pickups[-1][0], x, y, PICKUP, VIS, 0))

    # Floor layer: 54x27 tiles over the isometric picture of the cell grid.
    width, height = (cols + rows + 1) * 27, (cols + rows + 2) * 27 // 2
    fcols, frows = -(-width // 54), -(-height // 27)
    floor = bytearray()
    for tr in range(frows):
        for tc in range(fcols):
            u, v = (tc * 54 + 27) / 27 - rows, 2 * (tr * 27 + 13.5) / 27 - 1   # u = x - y, v = x + y
            x, y = int((u + v) / 2 + 0.5 + 1000) - 1000, int((v - u) / 2 + 0.5 + 1000) - 1000
            if not (0 <= x < cols and 0 <= y < rows):
                floor.append(0)
            else:
                floor.append(2 + area[x][y] % 6 if free[x][y] else 1)

    out = bytearray(struct.pack('>HH', fcols, frows) + floor + struct.pack('>BB', cols, rows))
    out += bytes(area[x][y] & 255 for y in range(rows) for x in range(cols))
    out += bytes(255 if free[x][y] else 1 for y in range(rows) for x in range(cols))
    out += struct.pack('>BBH', *m['start'], len(objects))
    for oid, x, y, look, flags, subs in objects:
        out += struct.pack('>HBBBBB', oid, x, y, look, flags, subs)
    areas = max(a for a, *_ in m['rooms']) + 1
    out.append(areas)
    for a in range(areas):
        doors = m['doors'].get(a, [])
        out += struct.pack('>B%dH' % len(doors), len(doors), *doors)
    out.append(len(pickups))   # extension after the fixed format: u8 count; u16 object id, u8 item
    for oid, item in pickups:
        out += struct.pack('>HB', oid, item)

    auto = bytearray(struct.pack('>H', len(m['triggers'])))
    for tid, x, y, w, h, script, flags, _ in m['triggers']:
        auto += struct.pack('>BBBBBHB', tid, x, y, w, h, script, flags)
    return bytes(out), bytes(auto)


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {}
    used = {o[0] for m in MAPS for o in m['objects']}
    auto_ids = (i for i in range(FIRST_AUTO_ID, 600) if i not in used)
    for i, m in enumerate(MAPS):
        files['reu%02d.dat' % (i + 1)], files['reu%dauto.dat' % (i + 1)] = build_map(m, auto_ids)
    files['tiles.bin'] = tiles_sprite()
    files['objects.bin'] = objects_sprite()
    files['actors.bin'] = actors_sprite()
    files['effects.bin'] = effects_sprite()
    files['portraits.bin'] = square_sprite(PORTRAIT_COLOURS, 48, 32)
    files['icons.bin'] = square_sprite(icon_colours(), 32, 16)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-14s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
