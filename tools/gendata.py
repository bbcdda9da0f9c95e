#!/usr/bin/env python3
"""Writes the game's data files (/oje, /ojm, /ojd) and its placeholder art into
src/main/resources from the readable tables below, in the formats that GameScreen.loadLevel
and GameScreen.loadTexts read. Run it from the project's top folder: python3 tools/gendata.py
The images are blank placeholders: each one a flat colour."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---- maps: '#' wall (tile 6, solid), '.' floor (tile 5) ----
FLOOR, WALL = 5, 6
SOLID = [WALL]
MAPS = [
    # level 0: the village, 16 x 12
    ['################',
     '#..............#',
     '#..............#',
     '#..............#',
     '#..............#',
     '#..............#',
     '#..............#',
     '#..............#',
     '#..............#',
     '#..............#',
     '#..............#',
     '################'],
    # level 1: the back hill, 16 x 28 (cutscene 1 pans down to row 24)
    ['################'] + ['#..............#'] * 26 + ['################'],
]
# level: (map number, cursorFlags)
LEVELS = [(0, FLOOR), (1, FLOOR)]
# arrival points: (direction, area, level, x, y); direction 0 down, 1 left, 2 right, 3 up
ARRIVALS = [
    (0, 0, 0, 2, 2),                                               # a new game
    (3, 1, 0, 3, 9), (3, 2, 0, 6, 9), (3, 3, 0, 9, 9), (3, 4, 0, 12, 9),  # back from the hill
    (0, 0, 1, 2, 1), (0, 1, 1, 5, 1), (0, 2, 1, 8, 1), (0, 3, 1, 11, 1),  # on the hill
]

# ---- shared lines (level 0xF0) and the lines of each level ----
SHARED = {
    250: '胜败乃兵家常事，大侠请重新来过',
    251: '山贼', 252: '恶狼', 253: '山贼头目', 254: '妖王', 255: '野兽',
}
CREDITS = ['剧终', '策划 小组', '程序 小组', '美术 小组', '音乐 小组', '测试 小组', '感谢',
           '每一位', '陪伴我们', '走到这里的', '玩家', '后会有期', '谢谢']
for i, line in enumerate(CREDITS):
    SHARED[180 + i] = line
SKILLS = ['以四倍之力斩下，耗银|怒斩', '连续攻击|连击', '为一人回复生命|回春', '快如疾风|疾风',
          '以火球伤敌|火球', '旋身而斩|旋风斩', '以寒冰伤敌|冰咒', '为全队回复生命|群疗',
          '引天雷伤敌|天雷', '万剑齐发|万剑']
for i, line in enumerate(SKILLS):
    SHARED[336 + i] = line

# items: id -> (text "description|name", price, use byte, amount). The use byte packs bit 7 a flat
# gain, bits 5-6 the stat or equipment slot, bit 4 a percent gain, bits 2-3 the hero (3 either).
ITEMS = {
    0: ('恢复一半生命|金创药', 40, 0x1C, 50),
    1: ('恢复一半气力|回气丹', 60, 0x3C, 50),
    2: ('恢复三百生命|大还丹', 200, 0x81, 44),
    3: ('宁儿专用，恢复全部生命|玉露丸', 80, 0x14, 100),
    4: ('村长所托之物|信物', 0, 0x08, 0),
    10: ('寻常的铁剑|铁剑', 100, 0x0C, 85),
    11: ('锋利的宝剑|青锋剑', 60, 0x0C, 100),
    14: ('三件套之一|龙吟剑', 800, 0x0C, 120),
    20: ('寻常的布衣|布衣', 100, 0x2C, 48),
    23: ('三件套之一|龙鳞甲', 800, 0x2C, 60),
    28: ('宁儿的短剑|短剑', 100, 0x0C, 85),
    36: ('宁儿的罗裙|罗裙', 100, 0x2C, 48),
    40: ('行走时多回复生命|回春玉', 600, 0x4C, 10),
    43: ('三件套之一|龙珠', 800, 0x4C, 20),
}
FILLER = ('没有用处的杂物|杂物', 0, 0x08, 0)
ROWS = 45
# enemies: row -> (name line, type * 100 + level, bank 8 + group, image)
ENEMIES = {5: (251, 1, 1, 0), 6: (252, 202, 1, 1), 7: (253, 103, 1, 2), 8: (254, 160, 1, 3)}
# battle sprite groups: (split column, band height)
GROUPS = [(24, 0), (24, 0)]

TEXTS = {
    0: {
        10: '村长：孩子，后山最近不太平，出门在外要多加小心。',
        11: '村长：你带着金创药，我就放心了。',
        12: '路人：听说后山有一伙山贼，专门抢劫过路的客商。山贼头目武艺高强，寻常人根本不是'
            '他的对手。你若要上山，最好先到店里买些药品，再去井边歇一歇。',
        13: '宁儿：龙大哥，我也要去后山！宁儿加入队伍。',
        15: '守卫：先去看看告示再来。',
        16: '守卫：你看过告示了，路上小心。',
        17: '告示：后山山贼横行，过往行人务必结伴而行。',
        18: '一块大石挡住了去路。',
        19: '你拉动了机关，大石移开了。',
        20: '你又拉动了机关，大石回到了原处。',
        21: '你在井边歇了一会儿，体力完全恢复了。',
        22: '一阵大风把你吹到了一边。',
        23: '三年之后',
        24: '宁儿：龙大哥，我们一定能打败山贼！',
    },
    1: {
        10: '这里就是后山，四处都是山贼的踪迹。',
        11: '劫匪：此路是我开！贪财不义，你的银子归我了！',
        12: '你追上了劫匪，把钱抢回来了。',
        13: '山雨欲来',
        14: '宁儿：龙大哥，我先回村里等你。宁儿退出队伍。',
    },
}

# ---- objects: (id, type, flags, sprite or None, params); sprite = (sprite byte, col, row) ----
# sprite byte: bits 6-7 the type (01 people 24x48, 00 things 24x24), low bits the frame.
# flags: 0x02 sprite, 0x20 done once finished (a sprite then vanishes), 0x80 conditional.
PEOPLE, THING = 0x40, 0x00


def dialog(msg, portrait=None):
    # portrait: (sheet, frame) with sheet 0 people, 1 the hero; None for none
    sheet, frame = portrait if portrait else (3, 0)
    return [(sheet << 6) | frame, msg]


OBJECTS = {
    0: [
        (1, 2, 0x02, (PEOPLE | 0, 4, 1), dialog(10, (0, 0))),
        (2, 2, 0x80, None, [0x05, 0] + dialog(11, (0, 0))),        # while itemCounts[0] > 0
        (3, 2, 0x02, (PEOPLE | 1, 6, 1), dialog(12)),
        (4, 2, 0x22, (PEOPLE | 6, 8, 1), dialog(13, (0, 6))),
        (5, 15, 0x02, (PEOPLE | 3, 10, 1), [0x35, 0, 1, 2, 11, 4]),  # price x1.3, five items
        (6, 5, 0x22, (THING | 0, 12, 1), [2, 0, 2, 99, 3]),         # 2 x item 0, 300 silver
        (7, 5, 0x22, (PEOPLE | 4, 14, 1), [1, 99, -1]),             # 100 silver lost
        (8, 2, 0x00, None, dialog(24, (0, 6))),                     # played by cutscene 4
        (9, 16, 0x20, None, [4]),
        (10, 12, 0x00, None, []),
        (11, 16, 0x00, None, [0]),
        (12, 2, 0x02, (THING | 1, 1, 5), dialog(21)),
        (13, 22, 0x20, None, [0x41]),                              # paletteData[1] += 1
        (14, 2, 0x02, (THING | 2, 4, 5), dialog(17)),
        (15, 2, 0x80, None, [0x10, 0] + dialog(15, (0, 5))),       # while paletteData[1] == 0
        (16, 2, 0x80, None, [0x10, 1] + dialog(16, (0, 5))),       # while paletteData[1] == 1
        (17, 21, 0x02, (PEOPLE | 5, 6, 5), [0]),
        (18, 2, 0x02, (THING | 3, 9, 6), dialog(18)),
        (19, 19, 0x02, (THING | 1, 11, 6), [1, 18, 0]),            # object 18 done
        (20, 23, 0x00, None, [0]),
        (21, 2, 0x00, None, dialog(19)),
        (22, 19, 0x02, (THING | 1, 13, 6), [0x09, 18, 0]),         # object 18 not done
        (23, 2, 0x00, None, dialog(20)),
        (24, 13, 0x00, None, [0x80 | 10]),                         # walk left to column 10
        (25, 2, 0x00, None, dialog(22)),
        (26, 16, 0x00, None, [2]),
        (27, 17, 0x00, None, [23]),
        (30, 4, 0x02, (THING | 2, 3, 10), [0x10, 0, 1]),           # loading message, style 0
        (31, 4, 0x02, (THING | 2, 6, 10), [0x01, 1, 1]),
        (32, 4, 0x02, (THING | 2, 9, 10), [0x02, 2, 1]),
        (33, 4, 0x02, (THING | 2, 12, 10), [0x03, 3, 1]),
    ],
    1: [
        (1, 2, 0x20, None, dialog(10, (1, 0))),
        (2, 4, 0x02, (THING | 2, 14, 4), [0x20, 1, 0]),            # at once
        (3, 4, 0x02, (THING | 2, 14, 7), [0x04, 2, 0]),
        (4, 4, 0x02, (THING | 2, 14, 10), [0x05, 3, 0]),
        (5, 4, 0x02, (THING | 2, 14, 13), [0x06, 4, 0]),
        # battle: enemy row, silver / 10, (enemies - 1) << 3 | drops, sizes, drops (item, count)
        (6, 3, 0x02, (PEOPLE | 1, 4, 6), [5, 5, (2 << 3) | 1, 0, 0, 1]),
        (7, 3, 0x22, (PEOPLE | 2, 8, 10), [7, 20, 1, 0, 11, 1]),   # the boss
        (9, 3, 0x02, (PEOPLE | 4, 4, 14), [8, 0, 0, 0]),
        (10, 2, 0x22, (PEOPLE | 3, 2, 18), dialog(11, (0, 3))),
        (11, 2, 0xA0, None, [0x20, 1] + dialog(12)),              # while paletteData[2] == 1
        (12, 22, 0x20, None, [0x42]),                              # paletteData[2] += 1
        (13, 21, 0x02, (PEOPLE | 5, 6, 18), [0]),
        (15, 17, 0x00, None, [13]),
        (16, 16, 0x20, None, [1]),
        (17, 20, 0x00, None, [1]),
        (18, 16, 0x00, None, [3]),
        (19, 2, 0x00, None, dialog(14, (0, 6))),
    ],
}

# ---- triggers: (level, x, y, w, h, enabler, object ids); enabler 2 walked into, 16 stepped on,
# 8 tested in place on arrival. Objects queue in order and play last-first.
TRIGGERS = [
    (0, 4, 1, 0, 0, 2, [1, 2]), (0, 6, 1, 0, 0, 2, [3]), (0, 8, 1, 0, 0, 2, [4]),
    (0, 10, 1, 0, 0, 2, [5]), (0, 12, 1, 0, 0, 2, [6]), (0, 14, 1, 0, 0, 2, [7]),
    (0, 13, 3, 0, 0, 16, [9]),
    (0, 1, 5, 0, 0, 2, [12, 10, 11]), (0, 4, 5, 0, 0, 2, [13, 14]), (0, 6, 5, 0, 0, 2, [15, 16]),
    (0, 9, 6, 0, 0, 2, [18]), (0, 11, 6, 0, 0, 2, [21, 20, 19]), (0, 13, 6, 0, 0, 2, [23, 22]),
    (0, 2, 7, 0, 0, 16, [27]), (0, 8, 7, 0, 0, 16, [26]), (0, 14, 7, 0, 0, 16, [24, 25]),
    (0, 3, 10, 0, 0, 2, [30]), (0, 6, 10, 0, 0, 2, [31]), (0, 9, 10, 0, 0, 2, [32]),
    (0, 12, 10, 0, 0, 2, [33]),
    (1, 2, 2, 0, 0, 8, [1]),
    (1, 14, 4, 0, 0, 2, [2]), (1, 14, 7, 0, 0, 2, [3]), (1, 14, 10, 0, 0, 2, [4]),
    (1, 14, 13, 0, 0, 2, [5]),
    (1, 4, 6, 0, 0, 2, [6]), (1, 8, 10, 0, 0, 2, [7]), (1, 4, 14, 0, 0, 2, [9]),
    (1, 2, 18, 0, 0, 2, [12, 10]), (1, 6, 18, 0, 0, 2, [11]), (1, 10, 18, 0, 0, 16, [15]),
    (1, 8, 20, 0, 0, 16, [16]), (1, 12, 22, 0, 0, 16, [19]), (1, 8, 26, 0, 0, 2, [17, 18]),
]


def u16(n):
    return bytes([(n >> 8) & 0xFF, n & 0xFF])


def object_bytes(obj):
    oid, typ, flags, sprite, params = obj
    out = [typ, flags]
    if flags & 0x02:
        out += [sprite[0], sprite[2], sprite[1]]      # sprite byte, row, column
    if flags & 0x80:
        out += params[:2]                              # condition, operand
        params = params[2:]
    p = list(params)
    if typ == 3:
        # read as [11], [13], [14], [12], then the drop counts, then the drop items
        drops = [(p[4 + 2 * i], p[5 + 2 * i]) for i in range(p[2] & 7)]
        out += [p[0], p[1], p[2], p[3]] + [c for _, c in drops] + [it for it, _ in drops]
    elif typ == 4:
        out += p                                        # [13] mode, [11] area, [12] level
    elif typ == 5:
        pairs = [(p[1 + 2 * i], p[2 + 2 * i]) for i in range(p[0])]
        out += [p[0]] + [n for _, n in pairs] + [it for it, _ in pairs]
    elif typ == 19:
        pairs = [(p[1 + 2 * i], p[2 + 2 * i]) for i in range(p[0] & 7)]
        out += [p[0]] + [scene for _, scene in pairs] + [oid2 for oid2, _ in pairs]
    else:
        out += p
    return bytes(b & 0xFF for b in out)


def oje():
    out = bytearray(b'OJE')
    out += u16(len(TRIGGERS))
    for level in sorted(set(t[0] for t in TRIGGERS)):
        run = [t for t in TRIGGERS if t[0] == level]
        out += bytes([level, len(run)])
        for _, x, y, w, h, enabler, ids in run:
            e = {2: 0, 4: 1, 8: 2, 16: 3}[enabler]
            out += bytes([x, y, (w << 4) | h, (e << 6) | len(ids)] + ids)
    out += bytes([len(LEVELS)])
    for number, cursor in LEVELS:
        rows = MAPS[number]
        out += bytes([number, 0, 0, len(rows[0]) - 1, len(rows) - 1, cursor])
    out += bytes([len(ARRIVALS)])
    for direction, area, level, x, y in ARRIVALS:
        out += bytes([(direction << 5) | area, level, x, y])
    out += bytes([0])                                   # no sheet data
    out += bytes([ROWS])
    for i in range(ROWS):
        text, price, use, amount = ITEMS.get(i, FILLER)
        sprite = {0: 0x0000, 1: 0x0001}.get(i, 0)
        if i in ENEMIES:
            sprite = ((ENEMIES[i][2]) << 10) | ENEMIES[i][3]
        out += u16(sprite) + bytes([price // 1024, (price % 1024) // 4, use, amount])
    out += bytes([len(GROUPS)])
    for split, band in GROUPS:
        out += bytes([split, band])
    out += bytes([ROWS])
    texts = sorted(set(v[0] for v in ITEMS.values()) | {FILLER[0]})
    item_line = dict((t, 256 + n) for n, t in enumerate(texts))
    for i in range(ROWS):
        name, dice = (ENEMIES[i][0], ENEMIES[i][1]) if i in ENEMIES else (255, 1)
        out += u16(name) + bytes([dice]) + u16(item_line[ITEMS.get(i, FILLER)[0]])
    objects = [(level, o) for level in sorted(OBJECTS) for o in sorted(OBJECTS[level])]
    out += u16(len(objects))
    for level in sorted(OBJECTS):
        objs = sorted(OBJECTS[level])
        out += bytes([level, len(objs)])
        runs = []
        for o in objs:
            if runs and runs[-1][-1][0] == o[0] - 1:
                runs[-1].append(o)
            else:
                runs.append([o])
        for run in runs:
            out += bytes([run[0][0], len(run)])
            for o in run:
                out += object_bytes(o)
    return bytes(out), item_line


def ojm():
    blocks = []
    for rows in MAPS:
        b = bytearray([len(rows[0]), len(rows), 0, 0, 0, 0, len(SOLID)] + SOLID + [0, 0, 0])
        for row in rows:
            b += bytes(WALL if c == '#' else FLOOR for c in row)
        blocks.append(bytes(b))
    out = bytearray(b'OJM') + bytes([len(blocks), 0])
    for b in blocks:
        out += u16(len(b) - 1)
    out += bytes([0])
    for b in blocks:
        out += b
    return bytes(out)


def ojd(item_line):
    lines = dict(SHARED)
    for text, n in item_line.items():
        lines[n] = text
    ordered = []                                        # (level, index, text), by level
    for level in sorted(TEXTS):
        ordered += [(level, n, TEXTS[level][n]) for n in sorted(TEXTS[level])]
    ordered += [(0xF0, n, lines[n]) for n in sorted(lines)]
    blocks = []
    for level, n, text in ordered:
        if blocks and blocks[-1][0] == level and blocks[-1][1] + len(blocks[-1][2]) == n:
            blocks[-1][2].append(text)
        else:
            blocks.append((level, n, [text]))
    data = bytearray()
    for level, first, texts in blocks:
        data += u16(first) + bytes([len(texts)])
        for text in texts:
            for ch in text:
                c = ord(ch)
                assert c < 0x80 or 0x800 <= c < 0x10000, text
                data += bytes([(c & 0xFF) ^ 0x0C, (c >> 8) ^ 0x85])   # masked as loadTexts reads
    out = bytearray(b'OJD') + u16(len(ordered)) + u16(len(data) >> 16) + u16(len(data) & 0xFFFF)
    previous = 0
    for level, _, _ in ordered:
        out.append((level - previous) & 0xFF)
        previous = level
    out += bytes(len(text) for _, _, text in ordered)
    return bytes(out + data)


def png(name, width, height, color, tiles=None):
    """A flat-colour PNG; tiles, when given, colours each 24-px tile of a sheet on its own."""
    raw = bytearray()
    for y in range(height):
        raw.append(0)
        for x in range(width):
            c = tiles(x // 24 + (y // 24) * (width // 24)) if tiles else color
            raw += bytes([(c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF])

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b''))
    open(os.path.join(OUT, name + '.png'), 'wb').write(data)


def tile_color(n):
    return {FLOOR: 0x7FB050, WALL: 0x505050, 43: 0x000000, 69: 0x6A4A2A}.get(n, 0x908070)


def art():
    png('6_1', 240, 192, 0, tile_color)                # tile sheet: 80 tiles of 24 px
    png('0_16', 10, 24, 0xC8C8C8)                       # frame corners and bar track
    for n in [15, 17, 19, 20, 21, 22, 23, 24, 25, 26, 27]:
        png('0_%d' % n, 16, 16, 0xF0E080)              # battle and cutscene effects
    png('0_18', 12, 48, 0xFFFF00)                       # acting hero's mark
    png('7_2', 60, 40, 0x3A2A1A)                        # battle panel
    png('2_3', 48, 72, 0xB08040)                        # command ring icons and life bars
    png('1_0', 24, 336, 0x4060C0)                       # people, 24x48 frames; frame 6 hero 1
    png('1_1', 26, 400, 0xC04040)                       # the hero, 26x50 frames
    png('1_2', 24, 96, 0xC0A000)                        # things, 24x24 frames
    png('1_3', 24, 24, 0xC04040)                        # the hero on level 0
    png('8_0', 48, 40, 0xC04040)                        # battle sprites: heroes
    png('8_1', 48, 40, 0x4060C0)
    for n in range(4):
        png('9_%d' % n, 48, 40, 0x60A060)               # enemies


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    data, item_line = oje()
    open(os.path.join(OUT, 'oje'), 'wb').write(data)
    open(os.path.join(OUT, 'ojm'), 'wb').write(ojm())
    open(os.path.join(OUT, 'ojd'), 'wb').write(ojd(item_line))
    art()
