import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class BoardCanvas extends GameCanvas {

    static int screenHeight;
    static int centerX;
    static String statusText = "";

    // Sprite data
    static Image[] spriteImages = new Image[165];
    static int highlightColor = 0xffffff;

    static int counter;
    static final int INDEX_LIMIT = BoardCanvas.LAST_INDEX + 1;
    static final int[] slotValues = new int[36];
    static int selectedIndex = -1;
    static final int[][] cellGrid = new int[12][64];

    static Image logoImage = null;
    static final Graphics bufferGraphics = BoardCanvas.bufferImage.getGraphics();

    private static Player musicPlayer = null;

    static byte[] paletteData;
    static short[] chunkOffsets;

    private static int[] crcTable = null;
    static byte[] outputBuffer;

    private static void loadImages(int resourceMask, boolean forceLoad) {
        InputStream is = statusText.getClass().getResourceAsStream(statusText);
        DataInputStream dis = new DataInputStream(is);
        try {
            byte[] buffer = new byte[6796];
            int dataLength = 0;
            for (int i = 0; i < 165; i++) {
                int mask = dis.readInt();
                int load = forceLoad ? 1 : (mask & resourceMask);
                int bufferSize;
                if ((bufferSize = dis.readUnsignedShort()) != 0) {
                    mask = dis.readInt();
                    if (load != 0 || (mask & resourceMask) != 0) {
                        dataLength = bufferSize;
                        readFully(dis, buffer, 0, bufferSize);
                    }
                    else {
                        dis.skipBytes(bufferSize);
                    }
                }
                if (load != 0) {
                    if (spriteImages[i] == null) {
                        loadImage(i, buffer, 0, dataLength);
                        setProgress(i * 100 / 165);
                    }
                }
            }
            dis.close();
        }
        catch (Exception ex) {
        }
        setProgress(-1);
    }

    private static int findIndex(int color, int index, int maxDiff) {
        while ("".charAt(color) != 0) {
            --color;
        }
        do {
            if (spriteImages[color] != null) {
                if (((index ^ "".charAt(color)) & ~maxDiff) == 0) {
                    return color;
                }
            }
            ++color;
        } while (color < "".length() && "".charAt(color) != 0);
        return -1;
    }

    private static void loadChunkTable() {
        InputStream fis = statusText.getClass().getResourceAsStream("");
        paletteData = new byte[1425];
        readFully(fis, paletteData, 0, 1425);
        int numChunks = paletteData[0];
        short pos = 1;
        chunkOffsets = new short[numChunks];
        for (int i = 0; i < numChunks; i++) {
            int length = paletteData[pos];
            chunkOffsets[i] = pos;
            pos += 1 + length * 6;
        }
    }

    // Copies a PNG image, optionally remapping its palette and mirroring its pixel data,
    // and recomputes the affected checksums.
    private static byte[] decodeFrame(byte[] data, int offset, int length, int params) {
        if (params == 0) {
            return data;
        }

        int i = offset;
        int j = 0;
        if (outputBuffer == null) {
            outputBuffer = new byte[6796];
            System.arraycopy(data, i, outputBuffer, 0, 8);
        }
        boolean flipHorizontal = (params & 1) != 0;
        boolean flipVertical = (params & 2) != 0;
        boolean remapColors = (params & 4) != 0;
        int chunkType = params >> 8;
        i += 8;
        j += 8;
        int type = 0;
        int checksum = 0;
        int imgWidth = 0;
        int imgHeight = 0;
        int pixelBits = 0;
        int bitMask = 0;
        int rowStride = 0;
        int pixelsPerByte = 0;
        while (i < offset + length - 8) {
            if (!remapColors && !flipHorizontal && !flipVertical) {
                System.arraycopy(data, i, outputBuffer, j, length - i);
                break;
            }
            int chunkDataLength = readInt(data, i, 4);
            type = readInt(data, i + 4, 4);
            System.arraycopy(data, i, outputBuffer, j, chunkDataLength + 12);
            // PLTE chunk
            if (remapColors && type == 1347179589) {
                int paletteOffset = chunkOffsets[chunkType];
                int paletteEntries = paletteData[paletteOffset++] & 0xff;
                for (int k = 0; k < chunkDataLength / 3; k++) {
                    int r = outputBuffer[j + 8 + k * 3];
                    int g = outputBuffer[j + 8 + k * 3 + 1];
                    int b = outputBuffer[j + 8 + k * 3 + 2];
                    int match = -1;
                    for (int m = 0; m < paletteEntries; m++) {
                        if (r == paletteData[paletteOffset + m * 6] && g == paletteData[paletteOffset + m * 6 + 1] && b == paletteData[paletteOffset + m * 6 + 2]) {
                            match = m;
                            break;
                        }
                    }
                    int index = paletteOffset + 6 * match;
                    if (match != -1) {
                        System.arraycopy(paletteData, index + 3, outputBuffer, j + 8 + k * 3, 3);
                    }
                }
                checksum = crc32(outputBuffer, j + 4, chunkDataLength + 4);
                writeInt(outputBuffer, checksum, j + chunkDataLength + 8, 4);
                remapColors = false;
            }
            else if (flipHorizontal || flipVertical) {
                // IHDR chunk
                if (type == 1229472850) {
                    imgWidth = readInt(data, i + 8, 4);
                    imgHeight = readInt(data, i + 12, 4);
                    pixelBits = data[i + 16];
                    pixelsPerByte = 8 / pixelBits;
                    bitMask = (1 << pixelBits) - 1;
                    rowStride = imgWidth * pixelBits / 8 + 1;
                    if (imgWidth * pixelBits % 8 != 0) {
                        ++rowStride;
                    }
                }
                // IDAT chunk
                else if (type == 1229209940) {
                    int dataStart = j + 15;
                    int effectiveWidth;
                    int effectiveHeight;
                    if (flipHorizontal) {
                        effectiveWidth = imgWidth / 2 + imgWidth % 2;
                        effectiveHeight = imgHeight;
                    }
                    else {
                        effectiveWidth = imgWidth;
                        effectiveHeight = imgHeight / 2 + imgHeight % 2;
                    }
                    boolean middleOnly = flipHorizontal && flipVertical && imgWidth % 2 != 0;
                    for (int x = 0; x < effectiveWidth; x++) {
                        if (middleOnly && x == effectiveWidth - 1) {
                            effectiveHeight /= 2;
                        }
                        for (int y = 0; y < effectiveHeight && (!middleOnly || x != effectiveWidth - 1 || y <= imgHeight / 2); y++) {
                            int srcIndex = dataStart + y * rowStride + 1 + x / pixelsPerByte;
                            int bitOffset = x % pixelsPerByte;
                            int dstIndex;
                            int dstBitOffset;
                            if (flipHorizontal & flipVertical) {
                                dstIndex = dataStart + (imgHeight - y - 1) * rowStride + 1 + (imgWidth - x - 1) / pixelsPerByte;
                                dstBitOffset = (imgWidth - x - 1) % pixelsPerByte;
                            }
                            else if (flipHorizontal) {
                                dstIndex = dataStart + y * rowStride + 1 + (imgWidth - x - 1) / pixelsPerByte;
                                dstBitOffset = (imgWidth - x - 1) % pixelsPerByte;
                            }
                            else {
                                dstIndex = dataStart + (imgHeight - y - 1) * rowStride + 1 + x / pixelsPerByte;
                                dstBitOffset = x % pixelsPerByte;
                            }
                            int srcShift = (pixelsPerByte - bitOffset - 1) * pixelBits;
                            int dstShift = (pixelsPerByte - dstBitOffset - 1) * pixelBits;
                            int a = outputBuffer[srcIndex] >> srcShift & bitMask;
                            int b = outputBuffer[dstIndex] >> dstShift & bitMask;
                            outputBuffer[srcIndex] &= ~(bitMask << srcShift);
                            outputBuffer[dstIndex] &= ~(bitMask << dstShift);
                            outputBuffer[srcIndex] |= b << srcShift;
                            outputBuffer[dstIndex] |= a << dstShift;
                        }
                    }
                    checksum = adler32(outputBuffer, dataStart, chunkDataLength - 11);
                    writeInt(outputBuffer, checksum, j + chunkDataLength + 4, 4);
                    checksum = crc32(outputBuffer, j + 4, chunkDataLength + 4);
                    writeInt(outputBuffer, checksum, j + chunkDataLength + 8, 4);
                    flipHorizontal = false;
                    flipVertical = false;
                }
            }
            i += chunkDataLength + 12;
            j += chunkDataLength + 12;
        }
        return outputBuffer;
    }

    public static final int readInt(byte[] data, int offset, int bytes) {
        int value = 0;
        int shift = (bytes - 1) * 8;
        for (int i = 0; i < bytes; i++) {
            value |= (data[offset + i] & 255) << shift - 8 * i;
        }
        return value;
    }

    public static void writeInt(byte[] data, int value, int offset, int bytes) {
        int shift = (bytes - 1) * 8;
        for (int i = 0; i < bytes; i++) {
            data[offset + i] = (byte)(value >> shift - 8 * i & 255);
        }
    }

    public static final long readLong(byte[] data, int offset, int bytes) {
        long value = 0L;
        int shift = (bytes - 1) * 8;
        for (int i = 0; i < bytes; i++) {
            value |= (data[offset + i] & 255L) << shift - 8 * i;
        }
        return value;
    }

    public static void writeLong(byte[] data, long value, int offset, int bytes) {
        int shift = (bytes - 1) * 8;
        for (int i = 0; i < bytes; i++) {
            data[offset + i] = (byte)(value >> shift - 8 * i & 255L);
        }
    }

    public static char readChar(byte[] data, int offset) {
        return (char)((data[offset] & 255) + (data[offset + 1] << 8));
    }

    public static void writeChar(byte[] data, char value, int offset) {
        data[offset] = (byte)(value & 255);
        data[offset + 1] = (byte)(value >> 8 & 255);
    }

    private static int crc32(byte[] data, int offset, int length) {
        int crc = -1;
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i <= 255; i++) {
                int crcValue = i;
                for (int bit = 8; bit > 0; bit--) {
                    if ((crcValue & 1) == 1) {
                        crcValue = crcValue >>> 1 ^ 0xedb88320;
                    }
                    else {
                        crcValue >>>= 1;
                    }
                }
                crcTable[i] = crcValue;
            }
        }
        int i = offset;
        while (length-- != 0) {
            int index = (crc ^ data[i++]) & 255;
            crc = crc >>> 8 ^ crcTable[index];
        }
        return crc ^ -1;
    }

    private static int adler32(byte[] data, int offset, int length) {
        int a = 1;
        int b = 0;
        int end = offset + length;
        int idx = offset;

        while (idx < end) {
            a = (a + (data[idx++] & 0xFF)) % 65521;
            b = (b + a) % 65521;
        }

        return (b << 16) + a;
    }

    private static int countBits(int n) {
        int count = 0;
        if (n < 0) {
            ++count;
            n &= 0x7FFFFFFF;
        }
        while (n != 0) {
            n = n - 1 & n;
            ++count;
        }
        return count;
    }

    // BitSet helpers
    static int nextSetBit(long bits, int pos) {
        long word = bits >> pos;
        int i = 0;
        while (word != 0) {
            if ((word & 1L) == 1L) {
                return pos + i;
            }
            word >>= 1;
            i++;
        }
        return -1;
    }
    static int floorLog2(long x) {
        if (x == 0) {
            return -1;
        }
        x |= x >> 1;
        x |= x >> 2;
        x |= x >> 4;
        x |= x >> 8;
        x |= x >> 16;
        x |= x >> 32;
        return popCount(x >> 1);
    }
    static int popCount(final long x) {
        long w = (x >>> 1) & 0x5555555555555555L;
        w = x - w;
        final long a = (w >>> 2) & 0x3333333333333333L;
        long v = (w & 0x3333333333333333L) + a;
        final long b = (v >>> 4);
        v = ((v + b) & 0x0f0f0f0f0f0f0f0fL) * 0x0101010101010101L;
        return (int) (v >>> (8 * 7));
    }
}
