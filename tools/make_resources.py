#!/usr/bin/env python3
"""Writes the game's placeholder art and data under src/main/resources.

Art: flat single-colour indexed PNGs of the sizes the code implies; those loaded with a palette
have as many PLTE entries as that palette. Data: original minimal content in the layouts the
readers expect (MainCanvas.loadActorData and loadCart, ActionSprite.loadMap, TileMap).
Run from the project root: python3 tools/make_resources.py
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(path, data):
    path = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(path, w, h, rgb, entries=1):
    """A w x h image of palette entry 0 (rgb); the palette has `entries` entries."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    palette = b''.join(struct.pack('>I', (rgb if i == 0 else i * 0x0F0F0F) & 0xFFFFFF)[1:] for i in range(entries))
    pixels = zlib.compress(b''.join(b'\0' + bytes(w) for _ in range(h)))
    write(path, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
          + chunk(b'PLTE', palette) + chunk(b'IDAT', pixels) + chunk(b'IEND', b''))


def ints(values):
    return b''.join(struct.pack('>I', v & 0xFFFFFFFF) for v in values)


def short_ints(values):
    return struct.pack('>h', len(values)) + ints(values)


# --- Actor data (MainCanvas.loadActorData) ------------------------------------------------------
# Box words pick boxes by signed bytes, most significant first; -1 is unused.
BODY, BODY_HIT, BODY_KNOCK = 0x00FFFFFF, 0x0001FFFF, 0x0002FFFF


def anim(dx=0, dy=0, frames=((4, BODY),)):
    """One animation: its movement word, then one-part frames of (duration, box word)."""
    words = [(dx & 0xFFFF) | ((dy & 0xFFFF) << 16)]
    for duration, box in frames:
        words += [0x100 | duration, 0, 0, box]
    return words


def actor(path, image, size, rgb, anims, hit=None, palette=0):
    """A file of one plain image, its boxes (body, hit, knockback hit) and animations."""
    w, h = size
    png(image + '.png', w, h, rgb, palette or 1)
    hit = hit or (-16, 4, w + 32, h - 8)
    boxes = [0, 0, w, h, 5, hit[0], hit[1], hit[2], hit[3], 1, hit[0], hit[1], hit[2], hit[3], 257]
    data = struct.pack('>hb', 1, 0) + struct.pack('>H', len(image.encode())) + image.encode() + struct.pack('>bb', 0, -1)
    data += short_ints(boxes) + struct.pack('>h', len(anims)) + b''.join(short_ints(a) for a in anims)
    write(path, data + struct.pack('>h', 0))


def pair(a):
    return [a, a]


def walk(speed):
    return [anim(-speed, frames=((2, BODY), (2, BODY))), anim(speed, frames=((2, BODY), (2, BODY)))]


IDLE, HURT, DEATH = anim(), anim(frames=((3, BODY),)), anim(frames=((8, BODY),))


def strike(box, ticks=3):
    """A blow whose hit box is out on the first tick only, so it lands once."""
    return anim(frames=((1, box), (ticks - 1, BODY)))


HIT, KNOCK = strike(BODY_HIT), strike(BODY_KNOCK)
SHOOT = anim(frames=((1, BODY),) * 6)   # kind 3 fires when animPos reaches 21: its sixth frame

actor('/res/ActorData_MK.dat', '/res/MK_0', (24, 32), 0xE0A030, pair(IDLE) + walk(6) + pair(HIT) * 4 + pair(KNOCK)
      + pair(IDLE) * 2 + pair(HIT) + pair(anim(frames=((45, BODY),))) + pair(HURT) + pair(IDLE) + pair(HURT)
      + pair(DEATH) + pair(IDLE) + pair(strike(BODY_KNOCK, 6)), palette=16)
actor('/res/ActorData_L.dat', '/res/L_0', (24, 32), 0x30A0E0, pair(IDLE) + walk(4) + pair(IDLE)
      + pair(anim(frames=((4, BODY_HIT),))) + pair(IDLE) + pair(HURT) + pair(IDLE) + pair(DEATH))
actor('/res/ActorData_NT.dat', '/res/NT_0', (24, 32), 0xA040C0, pair(IDLE) + walk(5) + pair(HURT) + pair(IDLE)
      + pair(anim(frames=((4, BODY),))) + pair(HURT) + pair(IDLE) * 2 + pair(HURT) + pair(IDLE) + pair(DEATH)
      + pair(HURT))
actor('/res/ActorData_YN.dat', '/res/YN_0', (24, 32), 0x40C040, pair(IDLE) + walk(3) + pair(SHOOT) + pair(HURT)
      + pair(IDLE) + pair(DEATH))
actor('/res/ActorData_X.dat', '/res/X_0', (24, 32), 0xC04040, pair(IDLE) + walk(5) + pair(IDLE) * 2
      + pair(anim()) + pair(strike(BODY_HIT, 2)) + pair(HIT) + pair(IDLE) + pair(HURT) + pair(IDLE)
      + pair(DEATH) + pair(strike(BODY_KNOCK, 4)) + pair(anim(frames=((4, BODY_HIT),))))
actor('/res/ActorData_N.dat', '/res/N_0', (24, 24), 0xC0C040, pair(IDLE) + pair(strike(BODY_HIT, 4))
      + pair(HURT) + pair(HURT) + pair(DEATH))
actor('/res/ActorData_MF.dat', '/res/MF_0', (24, 32), 0x40C0C0, pair(IDLE) + walk(5) + pair(anim(frames=((6, BODY),)))
      + pair(IDLE) + pair(HURT) + pair(IDLE) + pair(DEATH))
# Bosses: kind 7 moves in code while walking (first frame) and running; kind 8 flies (and stops once
# its short timed animation ends); kind 9 sways
actor('/res/ActorData_S.dat', '/res/S_0', (48, 64), 0x806040, pair(IDLE)
      + pair(anim(frames=((2, BODY), (2, BODY)))) + pair(strike(BODY_KNOCK, 8))
      + [anim(-6, -12, ((12, BODY),)), anim(6, -12, ((12, BODY),))] + pair(anim(frames=((4, BODY_KNOCK),)))
      + pair(anim(frames=((6, BODY),))) + pair(anim(frames=((10, BODY),))) + pair(DEATH), hit=(-20, 10, 88, 40))
actor('/res/ActorData_ES.dat', '/res/ES_0', (48, 48), 0x604080, pair(anim(frames=((4, BODY_KNOCK),)))
      + pair(anim(frames=((8, BODY),))) + pair(anim(frames=((2, BODY),))), hit=(8, 8, 32, 32))
actor('/res/ActorData_ZZ.dat', '/res/ZZ_0', (64, 64), 0x202060, [IDLE])
# Map sprites: 0 moving platform (type 4 box), 1 spikes (a knockback box, narrow enough to jump over);
# pickups: one animation per effect
PLATFORM, SPIKES = 0x00FFFFFF, 0x01FFFFFF
png('/res/QB_0.png', 48, 8, 0x808080)
write('/res/ActorData_QB.dat', struct.pack('>hb', 1, 0) + struct.pack('>H', 9) + b'/res/QB_0' + struct.pack('>bb', 0, -1)
      + short_ints([0, 0, 48, 8, 4, 16, -4, 16, 12, 257]) + struct.pack('>h', 2)
      + short_ints(anim(frames=((4, PLATFORM),))) + short_ints(anim(frames=((4, SPIKES),))) + struct.pack('>h', 0))
actor('/res/ActorData_IT.dat', '/res/IT_0', (12, 12), 0xFF4080, [IDLE] * 10)

# --- Fixed images ---------------------------------------------------------------------------------
for i in range(4):
    png('/l/%d.png' % i, 120, 40, [0xC02020, 0x20C020, 0x2020C0, 0xC0C0C0][i])
for name, size, rgb in [('ui00', (16, 16), 0xF0C080), ('ui01', (28, 20), 0x604020), ('ui02', (16, 10), 0x303030),
                        ('ui03', (141, 15), 0x4060A0), ('ui04', (16, 16), 0xE0E0E0), ('ui05', (12, 6), 0xE02020),
                        ('ui06', (36, 6), 0x20A0E0), ('co0', (150, 60), 0xD08020), ('co1', (64, 24), 0xF0E0B0),
                        ('co2', (16, 16), 0xF0F000), ('co3', (16, 16), 0xF0F000), ('co4', (8, 8), 0xFFFFFF),
                        ('co5', (8, 8), 0xA0A0FF), ('wm0', (176, 208), 0x406030), ('wm1', (12, 12), 0xFF0000),
                        ('wm2', (12, 12), 0xFFFF00), ('wm3', (8, 8), 0x0000FF)]:
    png(name + '.png', size[0], size[1], rgb)
png('/res/dq0.png', 6, 6, 0xFFE040)
for i in range(1, 4):
    png('/res/dq%d.png' % i, 24, 20, 0xFFC000)
    png('/res/ntf0%d.png' % i, 24, 24, 0xC080FF)
png('/res/mf00.png', 12, 12, 0x80FFFF)
png('/res/s03.png', 18, 18, 0x60A95D, 5)
for i in range(4, 7):
    png('/res/es0%d.png' % i, 51, 23, 0x8040FF)
png('/res/h02.png', 47, 40, 0x4040A0)
for i in range(14):
    png('/res/ef%d.png' % i, 16, 16, 0xFFFFFF - i * 0x080808)
png('/res/tile0.png', 16, 16, 0x705030)

# --- Tracks and parameter sets (ActionSprite.loadMap) -----------------------------------------------
# A step is four ints: movement bytes (dx, dy, ax, ay), action (state or animation, facing code << 8),
# variant (direction mode << 16: 0 forward, 1 toward the player, 2 as given) and its length in ticks.
KEEP, FLIP, FACE = 5, 4, 2


def step(state, facing=KEEP, dx=0, dy=0, mode=2, ticks=1):
    return [(dx & 0xFF) | ((dy & 0xFF) << 8), state | (facing << 8), mode << 16, ticks]


PATROL = step(1, FLIP, dx=2, mode=0, ticks=24)
REST = step(0, FACE, ticks=10)
tracks = [step(0, ticks=20),                                 # 0 stand
          PATROL, PATROL,                                    # 1, 2 patrol (2: stage-3 helpers of kind 3)
          step(0, FACE) + step(0x32, FACE) + REST,           # 3 kind 0 attack (state 50 starts from idle)
          PATROL,                                            # 4 patrol (stage-3 helpers of kind 1)
          step(2, FACE, dx=4, dy=-10, mode=1) + REST,        # 5 kind 1 jump and stomp
          step(72, FACE, mode=0) + REST,                     # 6 kind 2 throw
          step(60, FACE) + REST,                             # 7 kind 3 shots
          step(101, FACE) + REST,                            # 8 kind 4 strike
          step(80, FACE) + REST,                             # 9 kind 5 strike
          step(110, FACE) + step(0, FACE, ticks=50),         # 10 kind 6 charge (charging lasts 32 ticks)
          step(0, dx=2, ticks=30) + step(0, dx=-2, ticks=30),  # 11 moving platform
          step(1, ticks=30)]                                 # 12 spikes
tracks += [PATROL] * (22 - len(tracks))                      # 13, 14 patrol (14: stage-3 flying helpers)
tracks += [step(k, ticks=30) for k in range(10)]             # 22 + k: pickup with effect k (22 the hint)
PICKUP = 22

params = [[20, 5, 120, 60, 7],   # 0 stage-3 helper of kind 3
          [30, 8, 60, 40, 3],    # 1 kind 0
          [30, 6, 90, 60, 5],    # 2 kind 1
          [20, 5, 100, 80, 9],   # 3 stage-3 helper of kind 5
          [30, 6, 120, 50, 6],   # 4 kind 2
          [30, 6, 120, 50, 7],   # 5 kind 3
          [40, 8, 60, 40, 8],    # 6 kind 4
          [25, 5, 80, 80, 9],    # 7 kind 5
          [30, 5, 100, 60, 10],  # 8 kind 6
          [20, 5, 90, 60, 5],    # 9 stage-3 helper of kind 1
          [1, 6, 0, 0, 0],       # 10 spikes
          [1, 0, 0, 0, 0],       # 11 platforms, pickups, bosses
          [1, 0, 0, 0, 0], [1, 0, 0, 0, 0],
          [1, 0, 0, 0, 0]]       # 14 the hint's pickup
write('/res/PathPropertyData.dat', struct.pack('>h', len(tracks)) + b''.join(short_ints(t) for t in tracks)
      + short_ints([v for p in params for v in p + [0, 0, 0, 0]]))
ENEMY = {0: (1, 1), 1: (1, 2), 2: (1, 4), 3: (1, 5), 4: (1, 6), 5: (13, 7), 6: (1, 8)}   # kind: track, set

# --- Maps (TileMap.loadMap) and the tile table (TileMap.load) -----------------------------------------
write('/res/MapResourceData.dat', struct.pack('>h', 1) + struct.pack('>H', 10) + b'/res/tile0'
      + struct.pack('>bbh', 0, 0, 0))
FLOOR = 171   # top of every floor; a 32-high fighter standing on it is at y 139


def pack(high, x, y):
    return (high << 24) | ((x & 0xFFF) << 12) | (y & 0xFFF)


def game_map(name, width, color, spawns=(), boxes=(), height=212, floor=True):
    objects = [pack(50, 0, FLOOR), pack(0, width, 48), 0, 0] if floor else []
    grid = [0, FLOOR, width, height - FLOOR, 3] if floor else []
    for b in boxes:
        grid += b
        if b[4] in (3, 4):
            objects += [pack(60, b[0], b[1]), pack(0, b[2], b[3]), 0, 0]
    segments = []
    for kind, x, y, track, params_set in spawns:
        segments += [pack(80, x, y), 0, pack(kind, track, params_set)]
    write('/res/%s.map' % name, ints([width, height, color, len(objects) // 4] + objects + [len(segments) // 3]
                                     + segments + [len(grid)] + grid + ([2, 16, FLOOR] if floor else [0])))


def enemy(kind, x, y=FLOOR - 4):
    """Fighters keep their bottom edge where they spawn; landing starts their track."""
    return (kind, x, y) + ENEMY[kind]


def pickup(effect, x):
    return (40, x, FLOOR - 20, PICKUP + effect, 11)


def zone(x, word):
    return [x, 0, 24, FLOOR, word]


def to_room(substage):
    return 250 | (substage << 8)


COUNTS = [5, 5, 6, 5, 6, 6, 0]   # MainCanvas.levelSegmentCounts: the scripted room of each stage
game_map('c-1', 176, 0x203050, floor=False)
game_map('c0', 352, 0x301020)
game_map('0_0', 480, 0x5080C0, [pickup(0, 60), (21, 120, 130, 11, 11)],
         [zone(96, 253), [0, 0, 12, FLOOR, 252], [220, 130, 40, 8, 4], [300, 139, 32, 32, 3], zone(456, to_room(1))])
game_map('0_1', 480, 0x5878B8, [enemy(0, 200), (20, 300, FLOOR - 8, 12, 10), enemy(1, 400)], [zone(456, to_room(5))])
game_map('0_5', 480, 0x6070B0, [enemy(0, 220)])
game_map('1_0', 480, 0x70A060, [pickup(4, 80), pickup(0, 120), pickup(1, 140), pickup(2, 160), pickup(3, 180),
                                 enemy(2, 300), enemy(3, 400)], [zone(456, to_room(5))])
game_map('1_5', 512, 0x607050, [(7, 400, FLOOR - 64, 0, 11)], [zone(488, 251)])
game_map('2_0', 480, 0x8070A0, [pickup(5, 80), pickup(6, 120), enemy(4, 300), enemy(5, 400)],
         [zone(456, to_room(6))])
game_map('2_6', 352, 0x706090, [enemy(4, 200), enemy(6, 280)])
game_map('3_0', 480, 0x508080, [pickup(7, 80), enemy(6, 300)], [zone(456, to_room(5))])
game_map('3_5', 320, 0x406070, [(8, 150, 90, 0, 11)])
game_map('4_0', 480, 0x907050, [pickup(8, 80), enemy(0, 300)], [zone(456, to_room(6))])
game_map('4_6', 352, 0x806040, [enemy(0, 200), enemy(2, 280)], [zone(328, 251)])
game_map('5_0', 480, 0x303030, [pickup(9, 80), enemy(2, 300)], [zone(456, to_room(6))])
game_map('5_6', 352, 0x202020, [enemy(0, 200), enemy(4, 280)])
game_map('6_0', 352, 0x100818, [(9, 120, 96, 0, 11)], [zone(320, 253 | (8 << 8))])


# --- Carts (MainCanvas.loadCart): time limit, camera start and moves, events, captions ---------------
def cart(name, limit, times, events=(), captions=()):
    data = ints([limit, len(times)] + list(times) + [len(events)])
    data += b''.join(ints([len(e)] + list(e)) for e in events)
    write('/res/%s.cart' % name, data + ints([len(captions)]) + b''.join(ints([len(c)] + list(c)) for c in captions))


cart('c0', 400, [0, 2, 20, 200, 176, 2])
cart('inc0', 40, [0, 2], captions=[[2, 38, 2, 64]])
cart('inc4', 40, [304, 2], captions=[[2, 38, 0, 5], [2, 38, 2, 6]])
cart('inc5', 40, [0, 2], captions=[[2, 38, 2, 12]])
cart('inc8', 40, [176, 2], captions=[[2, 38, 2, 44], [2, 38, 3, 60]])
