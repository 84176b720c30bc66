#!/usr/bin/env python3
"""Writes the game's two data packs into src/main/resources: png.pac, blank placeholder images of
the sizes the code slices, and file.pac, the stage data of the two stages.

Container layout (as read by GameScreen.loadResource):
  big-endian signed short N (entry count)
  N x big-endian signed short: byte length of each entry
  the N entries back to back (raw PNG files)
"""
import struct
import zlib

import os

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# (width, height, rgba) -- rgba alpha 0 = fully transparent
CLEAR = (0, 0, 0, 0)
BLACK = (0, 0, 0, 255)
# plain fills, so that the map and its units can be told apart
ROCK = (70, 80, 120, 255)
GRASS = (40, 110, 40, 255)
BODY = (200, 200, 200, 255)
# translucent fills, so that the cursor can be told from the tiles in reach and the picked target
CURSOR = (255, 255, 0, 140)
MARK = (0, 160, 255, 100)
ENTRIES = [
    (64, 64, BLACK),    # 0  logo, drawn whole and centred (drawSplash)
    (1, 1, CLEAR),      # 1  never loaded
    (128, 128, BLACK),  # 2  background, drawn whole and centred (drawSplashBar, drawMenu)
    (128, 16, ROCK),    # 3  8 frames 16x16 (buildFrameImages part 0): tiles 0-7, blocked
    (128, 16, GRASS),   # 4  8 frames 16x16 (part 1)
    (128, 16, GRASS),   # 5  8 frames 16x16 (part 2)
    (128, 16, GRASS),   # 6  8 frames 16x16 (part 3)
    (80, 16, GRASS),    # 7  5 frames 16x16 (part 4)
    (112, 16, CLEAR),   # 8  buildSpriteImages: last slice x 80..111
    # 9  buildHudImages: cursorImage, cursorImageAlt x 48..79; rangeImage, targetImage x 80..111
    (112, 16, [CLEAR] * 48 + [CURSOR] * 32 + [MARK] * 32),
    (16, 23, CURSOR),   # 10 lifted cursor, drawn whole 7 px above the tile
    (11, 11, CLEAR),    # 11 status marker, drawn whole at tile +5,+5
    (128, 24, BODY),    # 12 8 unit bodies 16x24 (buildUnitImages part 0)
    (112, 24, BODY),    # 13 7 unit bodies 16x24 (part 1)
    (80, 14, CLEAR),    # 14 5 icons 16x14 (buildIconImages)
    (16, 24, CLEAR),    # 15 overlay, drawn whole 8 px above the tile
]


def chunk(kind, data):
    body = kind + data
    return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)


def png(width, height, rgba):
    # rgba is one fill, or a list of one fill per column
    columns = rgba if isinstance(rgba, list) else [rgba] * width
    opaque = all(c[3] == 255 for c in columns)
    if opaque:
        colour_type, channels = 2, 3              # truecolour RGB
    else:
        colour_type, channels = 6, 4              # truecolour + alpha
    row = b"\x00" + b"".join(bytes(c[:channels]) for c in columns)   # filter type 0 per scanline
    raw = row * height
    ihdr = struct.pack(">IIBBBBB", width, height, 8, colour_type, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", ihdr)
            + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


def pack(blobs):
    for b in blobs:
        assert len(b) <= 32767, "entry length must fit a signed short"
    return (struct.pack(">h", len(blobs)) + b"".join(struct.pack(">h", len(b)) for b in blobs)
            + b"".join(blobs))


# file.pac holds four quarters, one entry per stage in each: effects, map, units, structure.
FREE_TILE, ROCK_TILE, WATER_TILE = 28, 4, 0


def stage_map(width, height, rocks, water):
    rows = [[FREE_TILE] * width for _ in range(height)]
    for x, y in rocks:
        rows[y][x] = ROCK_TILE
    for x, y in water:
        rows[y][x] = WATER_TILE
    return bytes([width, height]) + b"".join(bytes(r) for r in rows)


def unit(id, class_id, team, x, y, sprite, level, hp, mp, attack, defense, reach, moves):
    # the record that Unit.readUnits reads: kind 0, active and visible, facing down
    return (struct.pack(">bbbbbBbbbbbb", 0, id, class_id, team, 0, 3, x, y, 2, sprite, team, level)
            + struct.pack(">hhhhhh", hp, hp, mp, mp, attack, defense)
            + struct.pack(">bbbbbbbbbb", reach, moves, moves, 0, 0, 0, 0, 0, 0, 0)
            + struct.pack(">h", 0))


def units(*records):
    return bytes([len(records)]) + b"".join(records)


def texts(*entries):
    out = bytes([len(entries)])
    for id, text in entries:
        data = text.encode("utf-8")
        out += struct.pack(">bH", id, len(data)) + data
    return out


def effect(type, delay, frames, id, tiles):
    # type, delay, frames, object id, direction, tiles, phase, spare
    return struct.pack(">bhhbbbbb", type, delay, frames, id, 0, tiles, 0, 0)


def effects(*entries):
    return struct.pack(">bhh5b", 0x17, 0, 5, 0, 0, 0, 0, 0) + b"".join(entries)


# 9 dialogue (tiles = speaker), 14 choice (tiles = rows), 16 full-screen text (tiles = next
# phase: 0 town, 2 next stage, 3 last ending, 4 go on); 10000 and more waits for the victory.
STAGES = [
    (effects(effect(9, 0, 0, 60, 1), effect(9, 1, 0, 61, 2), effect(16, 10000, 40, 80, 2)),
     stage_map(12, 10, [(5, 2), (5, 3), (6, 6), (3, 8)], [(9, 0), (10, 0), (11, 0), (11, 1)]),
     units(unit(1, 0, 0, 1, 3, 0, 0, 40, 10, 10, 3, 1, 8),
           unit(2, 2, 0, 1, 5, 1, 0, 30, 20, 6, 2, 1, 8),
           unit(11, 0, 1, 8, 3, 5, 0, 24, 0, 9, 2, 1, 6),
           unit(12, 4, 1, 9, 6, 6, 0, 18, 8, 8, 1, 2, 6)),
     texts((51, "消灭所有敌人"), (60, "山贼在前，随我平定此地。"), (61, "我来为大家疗伤。"),
           (80, "山贼退去，我们进城休整。"))),
    (effects(effect(16, 0, 40, 70, 0), effect(14, 1, 0, 71, 2), effect(16, 10000, 40, 81, 3)),
     stage_map(12, 10, [(4, 4), (4, 5), (7, 1), (8, 8)], [(0, 9), (1, 9)]),
     units(unit(1, 0, 0, 1, 2, 0, 1, 45, 13, 12, 3, 1, 8),
           unit(2, 2, 0, 1, 4, 1, 1, 35, 23, 7, 2, 1, 8),
           unit(13, 3, 1, 9, 2, 7, 1, 26, 20, 9, 2, 2, 6),
           unit(14, 0, 1, 10, 5, 8, 1, 36, 0, 11, 3, 1, 6),
           unit(11, 0, 1, 9, 7, 5, 0, 24, 0, 9, 2, 1, 6),
           unit(6, 4, 2, 2, 7, 4, 1, 28, 10, 9, 2, 2, 8)),
     texts((51, "击败贼首"), (70, "贼首躲在山中，妖道为他助阵。"), (71, "正面进攻"), (72, "绕路偷袭"),
           (81, "贼首伏诛，天下太平。"))),
]


def main():
    with open(os.path.join(OUT, "png.pac"), "wb") as f:
        f.write(pack([png(*e) for e in ENTRIES]))
    with open(os.path.join(OUT, "file.pac"), "wb") as f:
        f.write(pack([stage[quarter] for quarter in range(4) for stage in STAGES]))


if __name__ == "__main__":
    main()
