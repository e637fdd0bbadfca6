/*
 * Loads a packed sprite resource into an array of frame images, each with its own x and y offset
 * inside a sheet of width by height. For each frame, load builds a complete PNG in memory from the
 * fixed template chunks, the sheet's palette, a stored (uncompressed) zlib block holding the
 * frame's rows, and checksum bytes taken from the resource. Flags can swap the palette for a
 * recoloured one or a palette read from another resource, leave out the transparency chunk, or
 * mirror frames. Mirroring uses a separate checksum set stored for each orientation. loadCached
 * keeps one sheet per lowercase path and flags value in the static cache in GameMidlet.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    /**
     * Sheet size, used to mirror frame offsets when a frame is flipped.
     */
    public int width;
    public int height;
    /**
     * One image per frame; a slot stays null when the frame has zero width or height, or when
     * loading failed.
     */
    public Image[] frames;
    public byte[] xOffsets;
    public byte[] yOffsets;

    /**
     * Tint weights out of 256 for the colour mode 16 recolouring, read from the resource byte
     * table.
     */
    public static final int tintR = (GameCanvas.getResourceByte(22) & 255);

    public static final int tintG = (GameCanvas.getResourceByte(23) & 255);

    public static final int tintB = (GameCanvas.getResourceByte(24) & 255);
    /**
     * Constant part of the mode 16 blend, prescaled by 256 so it lines up with the channel values
     * shifted left by 8.
     */
    public static final int contrastR = (256 - tintR) * (GameCanvas.getResourceByte(25) & 255) * 256;
    public static final int contrastG = (256 - tintG) * (GameCanvas.getResourceByte(26) & 255) * 256;
    public static final int contrastB = (256 - tintB) * (GameCanvas.getResourceByte(27) & 255) * 256;

    /** Builds a recoloured copy of the palette stored in the sprite data. */
    public final byte[] convertPalette(int mode, byte[] source) {
        // Byte 3 of the sprite data gives the number of palette entries, with 0 standing for 256,
        // and the entries start at byte 4 as RGB triples.
        int n = source[3] & 255;
        if (n == 0) {
            n = 256;
        }
        byte[] palette = new byte[n * 3];
        System.arraycopy(source, 4, palette, 0, palette.length);
        for (int i = 0; i < palette.length / 3; i++) {
            // Each channel is shifted left by 8 so the weighted sums below keep precision until
            // the final shift right by 16.
            int r = (palette[i * 3] & 255) << 8;
            int g = (palette[(i * 3) + 1] & 255) << 8;
            int b = (palette[(i * 3) + 2] & 255) << 8;
            switch (mode) {
                case 256:
                    // grayscale
                    palette[(i * 3) + 0] = (byte) ((((r * 38) + (g * 75)) + (b * 14)) >> 16);
                    palette[(i * 3) + 1] = palette[(i * 3) + 0];
                    palette[(i * 3) + 2] = palette[(i * 3) + 0];
                    break;
                case 2048:
                    // grayscale shifted towards green
                    int gray = (((r * 38) + (g * 75)) + (b * 14)) * 179;
                    r = (gray >> 8) + 1887436;
                    g = (gray >> 8) + 5013504;
                    b = (gray >> 8) + 1887436;
                    palette[(i * 3) + 0] = (byte) (r >> 16);
                    palette[(i * 3) + 1] = (byte) (g >> 16);
                    palette[(i * 3) + 2] = (byte) (b >> 16);
                    break;
                case 16:
                    int scaledR = r * tintR;
                    int scaledG = g * tintG;
                    int scaledB = b * tintB;
                    // Gives (value * tint + (256 - tint) * k) / 256, where k is the matching
                    // resource byte: with tint 128, k 255 and value 0, the result is 127.
                    int outR = scaledR + contrastR;
                    int outG = scaledG + contrastG;
                    int outB = scaledB + contrastB;
                    palette[(i * 3) + 0] = (byte) (outR >> 16);
                    palette[(i * 3) + 1] = (byte) (outG >> 16);
                    palette[(i * 3) + 2] = (byte) (outB >> 16);
                    break;
                // Any other mode leaves the palette copy unchanged.
                default:
                    break;
            }
        }
        return palette;
    }

    /** Mirrors the filtered scanlines starting after {@code offset} left to right. */
    public final int flipHorizontal(byte[] data, int offset, int frameW, int frameH) {
        // Each scanline is frameW + 1 bytes, starting with one filter byte; rowStart skips that
        // byte, so only pixel bytes are swapped.
        int rowStart = offset + 1;
        // The loop runs from swaps down to 0, which is frameW / 2 swaps per row; for an odd width
        // the middle pixel stays in place.
        int swaps = (frameW / 2) - 1;
        for (int row = frameH - 1; row >= 0; row--) {
            int left = rowStart;
            int right = (rowStart - 1) + frameW;
            int n = swaps;
            while (n >= 0) {
                byte b = data[left];
                data[left++] = data[right];
                data[right--] = b;
                n--;
            }
            // Steps over the pixel bytes and the next row's filter byte.
            rowStart += 1 + frameW;
        }
        // Returns 8, the step from one stored checksum set to the next; load adds it to find the
        // set for this orientation.
        return 8;
    }

    /** Swaps the filtered scanlines starting after {@code offset} top to bottom. */
    public final int flipVertical(byte[] data, int offset, int frameW, int frameH) {
        int top = offset + 1;
        // Starts at the first pixel of the last row; for frameW 5 and frameH 3 the rows begin at
        // offset+1, offset+7 and offset+13, and the first and last rows are swapped.
        int bottom = top + (frameH - 1) * (frameW + 1);
        for (int row = (frameH / 2) - 1; row >= 0; row--) {
            int upper = top;
            int lower = bottom;
            // Only the frameW pixel bytes of each row are swapped, so each row keeps its filter
            // byte.
            for (int col = frameW - 1; col >= 0; col--) {
                byte b = data[upper];
                data[upper++] = data[lower];
                data[lower++] = b;
            }
            top += frameW + 1;
            bottom -= frameW + 1;
        }
        return 8;
    }

    public SpriteSheet(int flags, String resourcePath) {
        load(flags, resourcePath);
    }

    public SpriteSheet(int flags, int number) {
        // Builds the resource path with a zero-padded number, so 7 becomes "/k07.hex". This
        // constructor does not use the cache.
        load(flags, "/k" + (number < 10 ? "0" : "") + number + ".hex");
    }

    /**
     * Reads a packed sprite resource and turns each frame into a PNG image
     * assembled from the template chunks in {@link GameMidlet#pngTemplate}.
     */
    public final void load(int flags, String resourcePath) {
        try {
            byte[] palette = null;
            InputStream inputStream = GameMidlet.instance.getClass().getResourceAsStream(resourcePath);
            // The resource starts with a two-byte length, low byte first, and the whole body is
            // read into memory.
            byte[] nativeBuf = new byte[(inputStream.read() & 255) | (inputStream.read() << 8)];
            readFully(inputStream, nativeBuf);
            inputStream.close();
            // Header byte 0 holds format flags: 32 means the data has checksum sets for horizontal
            // mirroring, 64 for vertical, and 128 means a palette is stored in the data. Bytes 1
            // and 2 give the sheet width and height.
            byte pFlags = nativeBuf[0];
            boolean hasFlipX = (pFlags & 32) == 32;
            this.width = nativeBuf[1] & 255;
            this.height = nativeBuf[2] & 255;
            boolean hasFlipY = (pFlags & 64) == 64;
            // Each flag that is set replaces the palette chosen before it, so 512 wins over 2048,
            // 2048 over 16 and 16 over 256.
            if ((flags & 256) > 0) {
                palette = convertPalette(256, nativeBuf);
            }
            if ((flags & 16) > 0) {
                palette = convertPalette(16, nativeBuf);
            }
            if ((flags & 2048) > 0) {
                palette = convertPalette(2048, nativeBuf);
            }
            if ((flags & 512) > 0) {
                palette = GameMidlet.readResourceBytes("/k42.hex");
            }
            boolean customPal = (pFlags & 128) == 128;
            int palSize;
            if (palette == null) {
                // Without a replacement palette, the stored palette is used as it is, with the
                // same count rule as convertPalette.
                palSize = (nativeBuf[3] & 255) * 3;
                if (palSize == 0) {
                    palSize = 768;
                }
            } else {
                palSize = palette.length;
            }
            // PLTE chunk: length, type, palette data and CRC
            byte[] palWork = new byte[12 + palSize];
            System.arraycopy(GameMidlet.pngTemplate, 61, palWork, 0, 8);
            // Only the low two bytes of the big-endian length are written; the upper two stay as
            // copied from the template.
            palWork[2] = (byte) ((palSize >> 8) & 255);
            palWork[3] = (byte) (palSize & 255);
            if (palette == null) {
                // The stored palette is followed by its own 4-byte CRC, so palSize + 4 bytes are
                // copied and no CRC is computed.
                System.arraycopy(nativeBuf, 4, palWork, 8, palSize + 4);
            } else {
                System.arraycopy(palette, 0, palWork, 8, palSize);
                // A replaced palette needs a new CRC, taken as PNG requires over the chunk type
                // and data, from byte 4 up to 8 + palSize.
                write32(palWork, 8 + palSize, GameMidlet.crc32(4, 8 + palSize, palWork));
            }
            int pos = 4;
            if (customPal) {
                // With flag 128, the frame count comes after the palette and its CRC; otherwise it
                // sits at byte 4.
                pos = 4 + palSize + 4;
            }
            // The frame count is a signed byte, so a count above 127 is negative and makes this
            // allocation throw.
            this.frames = new Image[nativeBuf[pos]];
            this.xOffsets = new byte[this.frames.length];
            this.yOffsets = new byte[this.frames.length];
            pos++;
            for (int i = 0; i < this.frames.length; i++) {
                this.xOffsets[i] = nativeBuf[pos++];
                int frameW = nativeBuf[pos++] & 255;
                // A zero-width frame has no image; its y offset and height bytes are skipped, and
                // the frame stays null.
                if (frameW == 0) {
                    pos += 2;
                } else {
                    this.yOffsets[i] = nativeBuf[pos++];
                    int frameH = nativeBuf[pos++] & 255;
                    // One byte per pixel plus one filter byte per row: a 10 by 4 frame takes 44
                    // bytes.
                    int encodedLen = (frameW + 1) * frameH;
                    if (frameH != 0) {
                        // signature + IHDR, PLTE, optional tRNS, IDAT as one stored zlib block, IEND
                        byte[] thumb = new byte[68 + palWork.length + encodedLen + ((flags & 64) == 0 ? 13 : 0)];
                        int tPos = 33 + palWork.length;
                        System.arraycopy(GameMidlet.pngTemplate, 0, thumb, 0, 29);
                        // Width and height are written big-endian into the header chunk, and its
                        // CRC is computed over type and data, from byte 12 up to 29.
                        thumb[18] = (byte) ((frameW >> 8) & 255);
                        thumb[19] = (byte) (frameW & 255);
                        thumb[22] = (byte) ((frameH >> 8) & 255);
                        thumb[23] = (byte) (frameH & 255);
                        write32(thumb, 29, GameMidlet.crc32(12, 29, thumb));
                        System.arraycopy(palWork, 0, thumb, 33, palWork.length);
                        // Flag 64 leaves out the 13-byte transparency chunk; the buffer size above
                        // already accounts for it.
                        if ((flags & 64) == 0) {
                            System.arraycopy(GameMidlet.pngTemplate, 29, thumb, tPos, 13);
                            tPos += 13;
                        }
                        // The data chunk's length counts 3 template bytes, the 4 block length
                        // bytes, the pixel data and the first 4 checksum bytes, which is 11 +
                        // encodedLen.
                        write32(thumb, tPos, 11 + encodedLen);
                        tPos += 4;
                        System.arraycopy(GameMidlet.pngTemplate, 42, thumb, tPos, 7);
                        tPos += 7;
                        // The stored block gives its length low byte first, followed by the ones'
                        // complement, so encodedLen must not be over 65535.
                        thumb[tPos++] = (byte) (encodedLen & 255);
                        thumb[tPos++] = (byte) ((encodedLen >> 8) & 255);
                        int complement = 65535 - encodedLen;
                        thumb[tPos++] = (byte) (complement & 255);
                        thumb[tPos++] = (byte) ((complement >> 8) & 255);
                        System.arraycopy(nativeBuf, pos, thumb, tPos, encodedLen);
                        pos += encodedLen;
                        // every frame carries 8 checksum bytes per stored orientation
                        int trailerLen = 8;
                        int flipSteps = 0;
                        // The stored sets are ordered normal, horizontal, vertical and both, and
                        // each set present adds 8 bytes that pos must skip over, whether or not it
                        // is used.
                        if (hasFlipX) {
                            trailerLen += 8;
                            if ((flags & 32) != 0) {
                                flipSteps += flipHorizontal(thumb, tPos, frameW, frameH);
                                // Mirrors the offset inside the sheet: with width 32, x offset 4
                                // and frameW 10, the new offset is 32 - 4 - 10 = 18.
                                this.xOffsets[i] = (byte) ((this.width - this.xOffsets[i]) - frameW);
                            }
                        }
                        if (hasFlipY) {
                            trailerLen += 8;
                            if ((flags & 1024) != 0) {
                                // A vertical flip picks the third set, or the fourth when
                                // horizontal sets exist and it is combined with a horizontal flip:
                                // 8 + 8 + 8 = 24 bytes in.
                                flipSteps = flipSteps + flipVertical(thumb, tPos, frameW, frameH) + (hasFlipX ? 8 : 0);
                                this.yOffsets[i] = (byte) ((this.height - this.yOffsets[i]) - frameH);
                            }
                            if (hasFlipX) {
                                trailerLen += 8;
                            }
                        }
                        tPos += encodedLen;
                        // The checksum set for the chosen orientation is copied after the pixel
                        // data, because mirroring changes the data the checksums cover.
                        System.arraycopy(nativeBuf, pos + flipSteps, thumb, tPos, 8);
                        pos += trailerLen;
                        tPos += 8;
                        System.arraycopy(GameMidlet.pngTemplate, 49, thumb, tPos, 12);
                        // Any exception stops loading, and frames not built yet stay null.
                        this.frames[i] = Image.createImage(thumb, 0, thumb.length);
                    }
                }
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    public static final void readFully(InputStream inputStream, byte[] buffer) {
        readBytes(inputStream, buffer, 0, buffer.length);
    }

    /**
     * Keeps reading because a single read may return fewer bytes than requested.
     */
    public static final void readBytes(InputStream inputStream, byte[] buffer, int offset, int length) {
        try {
            int read;
            do {
                read = inputStream.read(buffer, offset, length);
                offset += read;
                length -= read;
            } while (read != -1 && length > 0);
        } catch (Exception e) {
        }
    }

    /** Writes {@code value} big-endian at {@code offset}. */
    private void write32(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) (value >> 24);
        buffer[offset++] = (byte) (value >> 16);
        buffer[offset++] = (byte) (value >> 8);
        buffer[offset] = (byte) value;
    }

    public final void drawFrame(Graphics graphics, int frame, int x, int y) {
        int drawX = x + this.xOffsets[frame];
        if (frame < this.frames.length && this.frames[frame] != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the frame's top-left corner lands at
            // the offset position.
            graphics.drawImage(this.frames[frame], drawX, y + this.yOffsets[frame], 20);
        }
    }

    public static final SpriteSheet loadCached(String path, int flags) {
        SpriteSheet spriteSheet = null;
        try {
            // Paths are lowercased before lookup and loading, so case differences share one entry,
            // and the resource has to exist under the lowercase name.
            String lowerCase = path.toLowerCase();
            spriteSheet = GameMidlet.findCachedImage(lowerCase, flags);
            if (spriteSheet == null) {
                // On a miss, the cache grows by one slot and the new sheet goes in at the old
                // length. Entries are never removed.
                int length = GameMidlet.cacheNames.length;
                GameMidlet.growCache(length);
                GameMidlet.cacheNames[length] = lowerCase;
                spriteSheet = new SpriteSheet(flags, lowerCase);
                GameMidlet.imageCache[length] = spriteSheet;
                GameMidlet.imageModes[length] = flags;
            }
        } catch (Exception e) {
        }
        return spriteSheet;
    }

    public static final SpriteSheet loadCached(String path) {
        return loadCached(path, 0);
    }

    public static final SpriteSheet loadNumbered(int number, int flags) {
        // Zero-pads numbers below 10 the same way as the numeric constructor, but goes through the
        // cache.
        return loadCached("/k" + (number < 10 ? "0" : "") + number + ".hex", flags);
    }
}
