#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources.

The art and music are missing, so each image is one plain colour and each MIDI file holds no
notes. The font tables and the text pages are the plainest working form of the formats that
BitmapText reads (see loadFont, loadTextTable and loadPages).
Run from the project root:  python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------- images


def png(name, width, height, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * width for _ in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


IMAGES = {
    'l0.png': (176, 208, (0xe0, 0x20, 0x20)),   # splash screens
    'l1.png': (176, 208, (0x20, 0x60, 0xe0)),
    'l2.png': (176, 60, (0x40, 0x40, 0x40)),
    '1.png': (110, 12, (0xff, 0xff, 0xff)),    # digit strip, 11 px a digit
    '2.png': (176, 60, (0x80, 0x10, 0x10)),    # menu header
    '5.png': (16, 16, (0x10, 0x18, 0x30)),     # menu background tile
    '7.png': (12, 12, (0xff, 0xff, 0x80)),     # clock icon
    '8.png': (48, 48, (0x30, 0x30, 0x30)),     # HUD dial
    '9.png': (16, 16, (0x20, 0xe0, 0x20)),     # shift hint
    '10.png': (8, 4, (0xff, 0xe4, 0x00)),      # distance bar marker
    'f.png': (8, 12, (0xf0, 0xf0, 0xf0)),      # font image: every glyph uses this one cell
    'icon.png': (16, 16, (0xe0, 0x20, 0x20)),
}

# ---------------------------------------------------------------- sounds


def midi(name):
    track = b'\x00\xff\x2f\x00'                  # end of track, no notes
    data = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    with open(os.path.join(OUT, name + '.mid'), 'wb') as f:
        f.write(data)


SOUNDS = ['intro', 'win', 'loose', 'boom', 'chpoint']

# ---------------------------------------------------------------- font tables

# One line a glyph code; the characters on a line share that glyph. Line 0 holds '0' twice,
# since decodeText takes the character at index 1 for it.
GLYPHS = ['00'] + [str(d) for d in range(1, 10)]
GLYPHS += [c + c.lower() for c in 'ABCDEFGHIJKLMNOPQRSTUVWXYZ']
GLYPHS += [c + c.lower() for c in 'АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ']
GLYPHS += list('.,:;!?-+_/()\'"%*#@&=<>')
GLYPH_COUNT = 127                               # 107 score sign, 123/124 picker arrows, 125/126 scroll
assert len(GLYPHS) <= 107
GLYPHS += [''] * (GLYPH_COUNT - len(GLYPHS))


def font():
    advance = 6
    with open(os.path.join(OUT, 'f.def'), 'wb') as f:
        f.write(bytes([GLYPH_COUNT]))
        f.write(bytes(GLYPH_COUNT))                  # offsetX
        f.write(bytes(GLYPH_COUNT))                  # offsetY
        f.write(bytes([advance] * GLYPH_COUNT))      # advance
        f.write(bytes([10, 4, 1]))                   # lineHeight, spaceAdvance, letterSpacing
    with open(os.path.join(OUT, 'f.map'), 'wb') as f:
        f.write(b'\xff\xfe' + '\n'.join(GLYPHS).encode('utf-16-le'))


def encode(text):
    """Glyph codes as BitmapText.encodeText gives them; {v} {pay} {num} {code} are placeholders."""
    codes = []
    i = 0
    while i < len(text):
        for key, code in (('{v}', -3), ('{code}', -5), ('{num}', -6), ('{pay}', -7)):
            if text.startswith(key, i):
                codes.append(code)
                i += len(key)
                break
        else:
            c = text[i]
            i += 1
            if c == ' ':
                codes.append(-1)
            elif c == '\n':
                codes.append(-2)
            else:
                line = next((n for n, chars in enumerate(GLYPHS) if c in chars), None)
                if line is None:
                    raise ValueError('no glyph for %r in %r' % (c, text))
                codes.append(line)
    return codes


# ---------------------------------------------------------------- text pages

EN = {
    0: 'English', 2: 'New game', 3: 'Settings', 4: 'Help', 5: 'About', 7: 'Exit', 8: 'Continue',
    9: 'Pause', 10: 'Back', 12: 'Volume', 13: 'Vibration', 15: 'Language', 16: 'on', 17: 'off',
    18: 'Loading...', 19: 'Easy', 20: 'Normal', 21: 'Hard', 22: 'OK', 23: 'Cancel', 24: 'Select',
    25: 'Back',
    26: 'Drive to each checkpoint before the time runs out.\n4 and 6 or left and right: steer.\n'
        '2, 5 or up: shift up when the bar is full.\n8 or down: brake.\n7: hide the dials.\n'
        'Twelve checkpoints finish a level.',
    27: 'A 3D car race.\nVersion {v}',
    29: 'Exit the game?',
    30: '{pay}\nSend the code {code} to the number {num}.',
    31: 'Press OK to go on.', 32: 'Level done ', 33: 'Time is up!', 35: 'The demo is over.',
    37: 'Score: ', 38: 'Total: ', 39: 'Online', 40: 'Login:', 41: 'Password:', 42: 'Phone:',
    43: 'Score tables', 44: 'Submit score', 45: 'New player', 46: 'I have an account',
    48: 'Checkpoint!', 49: 'Scrape!', 50: 'Bonus +20', 51: 'Scrape again!', 52: 'Double bonus +40',
    54: 'Checkpoint!', 55: 'Top speed bonus!', 56: 'The engine is at its limit: shift up!',
    57: 'Finish a race to get a score first.', 58: 'This score has been sent already.',
    59: 'Open the link?', 60: 'View table', 61: 'Connection error.',
    62: 'Letters, digits, + and _ only.', 63: 'Digits, letters, + and _ only.',
    65: 'Car 1: light and quick to turn.', 66: 'Car 2: a fast sedan.', 67: 'Car 3: a heavy coupe.',
    68: 'Car 4: the sports car.', 69: 'Car 5: the online racer.',
    70: 'Finish all levels on Easy to unlock it.', 71: 'Finish all levels on Normal to unlock it.',
    72: 'Finish all levels on Hard to unlock it.', 73: 'Log in online to unlock it.',
}

RU = {
    0: 'Русский', 2: 'Новая игра', 3: 'Настройки', 4: 'Помощь', 5: 'Об игре', 7: 'Выход',
    8: 'Продолжить', 9: 'Пауза', 10: 'Назад', 12: 'Громкость', 13: 'Вибрация', 15: 'Язык',
    16: 'вкл', 17: 'выкл', 18: 'Загрузка...', 19: 'Легко', 20: 'Средне', 21: 'Трудно', 22: 'OK',
    23: 'Отмена', 24: 'Выбор', 25: 'Назад',
    26: 'Доезжайте до каждой отметки, пока не вышло время.\n4 и 6 или влево и вправо: руль.\n'
        '2, 5 или вверх: передача вверх, когда шкала полна.\n8 или вниз: тормоз.\n7: скрыть приборы.\n'
        'Двенадцать отметок завершают уровень.',
    27: 'Гонка в 3D.\nВерсия {v}',
    29: 'Выйти из игры?',
    30: '{pay}\nОтправьте код {code} на номер {num}.',
    31: 'Нажмите OK.', 32: 'Уровень пройден ', 33: 'Время вышло!', 35: 'Демо закончено.',
    37: 'Очки: ', 38: 'Всего: ', 39: 'Онлайн', 40: 'Логин:', 41: 'Пароль:', 42: 'Телефон:',
    43: 'Таблицы', 44: 'Отправить очки', 45: 'Новый игрок', 46: 'У меня есть имя',
    48: 'Отметка!', 49: 'Удар!', 50: 'Бонус +20', 51: 'Снова удар!', 52: 'Двойной бонус +40',
    54: 'Отметка!', 55: 'Бонус за скорость!', 56: 'Мотор на пределе: передачу вверх!',
    57: 'Сначала закончите гонку.', 58: 'Эти очки уже отправлены.',
    59: 'Открыть ссылку?', 60: 'Таблица', 61: 'Ошибка связи.',
    62: 'Только буквы, цифры, + и _.', 63: 'Только цифры, буквы, + и _.',
    65: 'Машина 1: легкая и верткая.', 66: 'Машина 2: быстрый седан.', 67: 'Машина 3: тяжелое купе.',
    68: 'Машина 4: спорткар.', 69: 'Машина 5: онлайн гонщик.',
    70: 'Пройдите все уровни на легком, чтобы открыть.', 71: 'Пройдите все уровни на среднем, чтобы открыть.',
    72: 'Пройдите все уровни на трудном, чтобы открыть.', 73: 'Войдите онлайн, чтобы открыть.',
}

TEXT_COUNT = 74                                  # ids 0..73


def page(name, texts):
    body = b''
    offsets = [0]
    for i in range(TEXT_COUNT):
        body += struct.pack('%db' % len(encode(texts.get(i, ''))), *encode(texts.get(i, '')))
        offsets.append(len(body))
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(struct.pack('>H', len(offsets)) + struct.pack('>%dH' % len(offsets), *offsets))
        f.write(struct.pack('>H', len(body)) + body)


if __name__ == '__main__':
    for name, (w, h, rgb) in IMAGES.items():
        png(name, w, h, rgb)
    for name in SOUNDS:
        midi(name)
    font()
    page('t0', RU)
    page('t1', EN)
