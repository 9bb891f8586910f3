#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: 1.pak, 2.pak, 3.pak and main.mid.
The art is a blank placeholder (each sheet one flat colour), main.mid a silent tune,
and 2.pak holds the two levels, kept below as text rows."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# . water, # rock, o coin, C treasure chest, e enemy, B boss, J Johnny's start
LEVELS = {
    1: ["." * 64] * 11 + [
        "....................o.o.........................................",
        "...................######.......................................",
        "................................................................",
        "..............o.o.............................o.................",
        ".............#####..........................#####...............",
        "............................#...................................",
        "..J..o.o.......e........o...#.............e..o.o.......e.....C..",
        "##########..####################....##############..############",
        "##########..####################....##############..############",
    ],
    2: ["." * 15] * 15 + [
        "....#######....",
        "...............",
        "..J.........B..",
        "###############",
        "###############",
    ],
}
TILES = ".#oCeBJ"

def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))

def sheet(entry, frame_width, frame_height, frames, rgb, height=None):
    return entry, frame_width, frame_height, png(frame_width * frames, height or frame_height, rgb)

def pak(name, entries):
    table, data, offset = b"", b"", 4 + 12 * len(entries)
    for entry, header0, header1, body in entries:
        table += struct.pack("<BBBBii", header0, header1, entry, 0, offset + len(data), len(body))
        data += body
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(struct.pack("<i", len(entries)) + table + data)

pak("3.pak", [
    sheet(1, 120, 60, 1, (200, 60, 60)),        # splash title
    sheet(2, 240, 240, 1, (20, 60, 120)),       # intro backdrop
    sheet(3, 160, 120, 1, (60, 140, 200)),      # intro help picture
    sheet(4, 200, 40, 1, (90, 90, 160)),        # menu title
    sheet(5, 240, 20, 1, (30, 30, 90)),         # menu bottom bar
    sheet(6, 16, 16, 4, (240, 160, 40)),        # menu arrows
    sheet(7, 240, 160, 1, (10, 40, 90), 320),   # menu background, drawn whole
    sheet(8, 8, 12, 12, (250, 250, 250)),       # digits 0-9, coin and life icons
    sheet(10, 8, 8, 4, (170, 220, 250)),        # bubbles
    sheet(12, 8, 8, 4, (120, 80, 40)),          # frame corners
    sheet(14, 16, 12, 3, (250, 130, 170)),      # fish
])
pak("1.pak", [
    sheet(19, 16, 16, 1, (110, 90, 70)),        # tiles: rock
    sheet(20, 16, 24, 1, (250, 100, 0)),        # Johnny
    sheet(21, 16, 16, 1, (60, 200, 90)),        # enemy
    sheet(22, 32, 32, 1, (160, 40, 160)),       # boss
    sheet(23, 16, 16, 2, (240, 220, 60)),       # items: coin, chest
    sheet(24, 8, 8, 1, (250, 80, 30)),          # shot
    sheet(25, 12, 12, 2, (80, 240, 240)),       # HUD icons: energy, stage
])
pak("2.pak", [(level, len(rows[0]), len(rows), bytes(TILES.index(c) for c in "".join(rows)))
              for level, rows in LEVELS.items()])
with open(os.path.join(OUT, "main.mid"), "wb") as f:
    track = b"\x83\x00\xff\x2f\x00"
    f.write(b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)
