#!/usr/bin/env python3
"""Rewrites a Kotlin compiler plugin jar built for the embeddable (shaded) compiler so that it loads in
kotlin-maven-plugin, which runs the unshaded compiler: org/jetbrains/kotlin/com/intellij -> com/intellij.
Usage: unshade.py IN.jar OUT.jar"""
import struct, sys, zipfile

PAIRS = [(b'org/jetbrains/kotlin/com/intellij', b'com/intellij'),
         (b'org.jetbrains.kotlin.com.intellij', b'com.intellij')]


def rewrite(data):
    count = struct.unpack('>H', data[8:10])[0]
    out, i, n = bytearray(data[:10]), 10, 1
    while n < count:
        tag = data[i]
        if tag == 1:  # CONSTANT_Utf8
            size = struct.unpack('>H', data[i + 1:i + 3])[0]
            text = data[i + 3:i + 3 + size]
            for old, new in PAIRS:
                text = text.replace(old, new)
            out += bytes([1]) + struct.pack('>H', len(text)) + text
            i += 3 + size
        else:
            size = {3: 5, 4: 5, 5: 9, 6: 9, 7: 3, 8: 3, 9: 5, 10: 5, 11: 5, 12: 5, 15: 4, 16: 3, 17: 5, 18: 5,
                    19: 3, 20: 3}[tag]
            out += data[i:i + size]
            i += size
            if tag in (5, 6):
                n += 1
        n += 1
    return bytes(out + data[i:])


with zipfile.ZipFile(sys.argv[1]) as src, zipfile.ZipFile(sys.argv[2], 'w', zipfile.ZIP_DEFLATED) as dst:
    for item in src.infolist():
        data = src.read(item.filename)
        dst.writestr(item.filename, rewrite(data) if item.filename.endswith('.class') else data)
