import app.core.graphics.Graphics;
import app.core.graphics.OffscreenImage;

// 位图字体/精灵渲染：解析二进制字体数据，负责字形部件绘制、范围测量、文字绘制与换行。
public final class PngSpriteFont {

    // ===== 常量与资源签名 =====
    private static byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
    private static byte[] ihdrChunkType = {73, 72, 68, 82};
    private static byte[] plteChunkType = {80, 76, 84, 69};
    private static byte[] trnsChunkType = {116, 82, 78, 83};
    private static byte[] idatChunkType = {73, 68, 65, 84};
    private static byte[] iendData = {8, 3, 0, 0, 0};
    private static byte[] zlibHeader = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    private static byte[] compressedData = {120, -100, 1};

    private static int[] crcTable;

    static {
        byte[] iendChunkType = {73, 69, 78, 68};
        byte[] ihdrData = {8, 6, 0, 0, 0};
        crcTable = new int[256];
    }

    // 运行时辅助状态。
    static int maxLineWidth;
    private static int cursorY;

    public static boolean pendingFlag = false;
    public static boolean clipEnabled = false;
    public static int loadCount = 0;
    public static int loadErrors = 0;
    private static final boolean frozen = false;

    private static int[] cachedPalette = null;

    // ===== drawString / wrapText 使用的临时范围 =====
    private static int lineStart = -1;
    private static int lineEnd = -1;
    private static int maxLength = -1;
    private static int defaultMark = -1;
    private static int defaultLimit = -1;

    // 非 0 时表示正在测量字形范围。
    private static int boundsMode = 0;

    // 由 rotateBuffer() 和 decodeGlyphPixels() 复用的像素缓冲。
    static int[] pixelBuffer;
    private static int[] altBuffer = null;

    // measureBounds() 使用的范围。
    private static int boundMinX;
    private static int boundMinY;
    private static int boundMaxX;
    private static int boundMaxY;

    // drawString() / drawWrappedLines() 开始前保存的当前帧。
    private static int savedFrame;

    // wrapText() 的结果缓冲。
    private static short[] lineBreaks;

    private static int[] boundsTemp = new int[4];

    // B/C/D 为水平翻转、垂直翻转、转置时的变换码重映射；A 把变换码映射为 drawRegion 的变换参数。
    private static int[] transformMapA = {0, 2, 1, 3, 5, 7, 4, 6};
    private static int[] transformMapB = {1, 0, 3, 2, 6, 7, 4, 5};
    private static int[] transformMapC = {2, 3, 0, 1, 5, 4, 7, 6};
    private static int[] transformMapD = {4, 5, 6, 7, 3, 2, 1, 0};

    private static boolean gcEnabled = true;
    static boolean debugMode = false;

    // ===== 当前已加载的一套字体数据 =====
    private int extraLeading;
    private int spaceWidth;

    // 基线 = 第 0 项第 0 个部件 advanceY 的反向。
    private int baseline;
    private short[][] glyphHashTable;
    private short glyphHashSize;
    private int glyphCount;
    private short[] glyphWidths;
    private short[] glyphHeights;
    private short[] vectorPoints;
    private short[] vectorIndex;
    private byte[] charCodes;
    private short[] partStart;
    private byte[] glyphBearings;

    // 调色板或压缩方式中含透明像素。
    private boolean hasAlpha = false;

    // 调色板或压缩方式中含半透明像素。
    private boolean hasPartialAlpha = false;
    private short compressionMode;
    private int indexMask;
    private int indexShift;
    private int[][][] pixelCache;
    private OffscreenImage[][] frameImages;
    private byte[] glyphTypes;
    private int[] glyphColors;
    private short[] glyphBearings16;
    private byte[] glyphPathData;
    private short[] pathCoords;
    private short[] partPrefix;
    private byte[] partSourceIndex;
    private byte[] partFlags;
    private short[] partAdvanceX;
    private short[] partAdvanceY;
    private byte[] partLayer;
    private byte[] partAlpha;

    private short[] partRangeStart;
    private byte[] partCodes;
    private byte[] partSourceByte;
    private short[] partDrawX;
    private short[] partDrawY;
    private byte[] partExtra;

    private short[][] paletteRemap;

    // ===== 当前绘制状态 =====

    // remapIndex < 0 表示不做字形重映射。
    private int remapIndex;
    private byte[] pixelData;
    private int[] rowOffsets;
    private int featureFlags;
    private short[][] frameCache;
    private int[][] paletteTable;
    private byte[] frameStore;
    private int paletteSize;
    private int currentFrame;
    int frameCount;

    private int lineHeight;
    private int lastCharIndex = -1;
    private int lastFrame = -1;
    private int lastGlyph = -1;
    private boolean cachedFlag = false;
    private boolean underlineOn = false;
    private boolean boldOn = false;
    private byte[] stringBuffer = null;
    private int lastCharCode = -1;
    private int[] collisionBuffer = new int[4];

    PngSpriteFont() {
    }

    // 测量字形的包围范围。
    private void measureBounds(int[] result, int glyph) {
        boundMinX = 2147483647;
        boundMinY = 2147483647;
        boundMaxX = -2147483648;
        boundMaxY = -2147483648;
        boundsMode = 1;
        drawGlyph(null, glyph, 0, 0, 0, 0, 0);
        boundsMode = 0;
        result[0] = boundMinX;
        result[1] = boundMinY;
        result[2] = boundMaxX;
        result[3] = boundMaxY;
    }


    // 按变换码（低 3 位）镜像/旋转 ARGB 像素，结果写入共享缓冲；变换码为 0 时原样返回。
    static final int[] rotateBuffer(int[] src, int width, int height, int mode) {
        int mode2 = mode & 0x7;
        int[] out = (mode2 == 0) ? src : (
                (src != null && src == pixelBuffer) ?
                        ((src == null || src != altBuffer) ?
                                (altBuffer == null ? (altBuffer = new int[51200]) : altBuffer) :
                                null) :
                        (pixelBuffer == null ? (pixelBuffer = new int[51200]) : pixelBuffer)
        );
        switch (mode & 0x7) {
            case 1: {
                for (int i = (height - 1) * width, j = width * height; --height >= 0; i -= width << 1) {
                    for (int n = width; --n >= 0; i++) {
                        out[--j] = src[i];
                    }
                }
                break;
            }
            case 2: {
                for (int k = 0, i = (height - 1) * width; --height >= 0; k += width, i -= width) {
                    System.arraycopy(src, k, out, i, width);
                }
                break;
            }
            case 3: {
                for (int i = width * height - 1, k = 0; i >= 0; i--, k++) {
                    out[k] = src[i];
                }
                break;
            }
            case 4: {
                for (int i = width * height, k = height; --k >= 0; ) {
                    for (int n = width, j = k; --n >= 0; j += height) {
                        out[--i] = src[j];
                    }
                }
                break;
            }
            case 5: {
                for (int i = width * height, k = height; --k >= 0; ) {
                    for (int n = width, j = height - 1 - k; --n >= 0; j += height) {
                        out[--i] = src[j];
                    }
                }
                break;
            }
            case 6: {
                for (int i = width * height, j = i - 1, k = height; --k >= 0; ) {
                    for (int n = width, m = j--; --n >= 0; m -= height) {
                        out[--i] = src[m];
                    }
                }
                break;
            }
            case 7: {
                for (int i = width * height, j = i - height, k = height; --k >= 0; ) {
                    for (int n = width, m = j++; --n >= 0; m -= height) {
                        out[--i] = src[m];
                    }
                }
                break;
            }
        }
        return out;
    }


    // 返回指定字符部件的 advance X。
    private int getPartAdvanceX(int glyph, int part) {
        int slot = partStart[glyph] + part;
        return (int) partAdvanceX[slot];
    }

    // 返回字形的部件数。
    private int getPartCount(int glyph) {
        return charCodes[glyph] & 0xFF;
    }

    // 返回指定字符部件的 advance Y。
    private int getPartAdvanceY(int glyph, int part) {
        int slot = partStart[glyph] + part;
        return (int) partAdvanceY[slot];
    }

    // 在 Vector 表查找字符对应的点数据位置。
    private int findVectorIndex(int glyph) {
        if (vectorIndex != null) {
            for (int slot = 0; slot < vectorIndex.length; slot += 2) {
                if (vectorIndex[slot] == glyph) {
                    return vectorIndex[slot + 1];
                }
            }
        }
        return -1;
    }

    // 解压当前字体帧的指定字符像素到 int[]，可供 getRGB / 主路径绘制复用。
    private int[] decodeGlyphPixels(int glyph) {
        int[] result = null;
        if ((rowOffsets == null ? 0 : (this.pixelData == null ? 0 : 1)) != 0) {
            byte[] pixels = this.pixelData;
            int srcOffset = rowOffsets[glyph];
            int pixelCount = (glyphWidths[glyph] & '\uffff') * (glyphHeights[glyph] & '\uffff');
            if (pixelBuffer == null) {
                pixelBuffer = new int[51200];
            }
            boolean valid;
            if (paletteTable == null) {
                valid = false;
            } else {
                int[] palette = paletteTable[currentFrame];
                if (palette == null) {
                    valid = false;
                } else {
                    int pos;
                    int color;
                    int limit;
                    if (compressionMode == 0x64F0) {
                        // 低位为调色板索引，高位为额外重复次数。
                        pos = srcOffset;
                        limit = 0;
                        while (limit < pixelCount) {
                            byte packed = pixels[pos++];
                            int value = packed & 0xFF;
                            int c = palette[value & indexMask];
                            int k = value >> indexShift;
                            do {
                                pixelBuffer[limit] = c;
                                limit++;
                            } while (--k >= 0);
                        }
                    } else if (compressionMode == 0x27F1) {
                        pos = srcOffset;
                        limit = 0;
                        while (limit < pixelCount) {
                            byte flag = pixels[pos++];
                            int idx = flag & 0xFF;
                            if (idx > 127) {
                                int c = palette[pixels[pos++] & 0xFF];
                                for (int k = idx - 128; k > 0; --k) {
                                    pixelBuffer[limit++] = c;
                                }
                            } else {
                                pixelBuffer[limit++] = palette[idx];
                            }
                        }
                    } else if (compressionMode == 0x56F2) {
                        pos = srcOffset - 1;
                        limit = -1;
                        --pixelCount;
                        while (limit < pixelCount) {
                            int k = pixels[++pos];
                            if (k < 0) {
                                // 负数表示接下来每个像素都要单独询问一次调色板。
                                int j = k + 128;
                                do {
                                    int idx = pixels[++pos] & 0xFF;
                                    pixelBuffer[++limit] = palette[idx];
                                } while (--j > 0);
                            } else {
                                int idx = pixels[++pos] & 0xFF;
                                color = palette[idx];
                                int j = k;
                                do {
                                    pixelBuffer[++limit] = color;
                                } while (--j > 0);
                            }
                        }
                    } else if (compressionMode == 0x1600) {
                        // 每个字节 2 个像素。
                        pos = (pixelCount + ((pixelCount & 1) == 0 ? 0 : 2)) >> 1;
                        limit = srcOffset;
                        color = 0;
                        while (--pos >= 0) {
                            byte packed = pixels[limit];
                            pixelBuffer[color++] = palette[packed >> 4 & 15];
                            pixelBuffer[color++] = palette[packed & 15];
                            limit++;
                        }
                    } else if (compressionMode == 0x400) {
                        // 每个字节 4 个像素。
                        pos = (pixelCount + ((pixelCount & 3) == 0 ? 0 : 4)) >> 2;
                        limit = srcOffset;
                        color = 0;
                        while (--pos >= 0) {
                            byte packed = pixels[limit++];
                            pixelBuffer[color++] = palette[packed >> 6 & 3];
                            pixelBuffer[color++] = palette[packed >> 4 & 3];
                            pixelBuffer[color++] = palette[packed >> 2 & 3];
                            pixelBuffer[color++] = palette[packed & 3];
                        }
                    } else if (compressionMode == 0x200) {
                        // 每个字节 8 个像素。
                        pos = (pixelCount + ((pixelCount & 7) == 0 ? 0 : 8)) >> 3;
                        limit = srcOffset;
                        color = 0;
                        while (--pos >= 0) {
                            byte packed = pixels[limit++];
                            pixelBuffer[color++] = palette[packed >> 7 & 1];
                            pixelBuffer[color++] = palette[packed >> 6 & 1];
                            pixelBuffer[color++] = palette[packed >> 5 & 1];
                            pixelBuffer[color++] = palette[packed >> 4 & 1];
                            pixelBuffer[color++] = palette[packed >> 3 & 1];
                            pixelBuffer[color++] = palette[packed >> 2 & 1];
                            pixelBuffer[color++] = palette[packed >> 1 & 1];
                            pixelBuffer[color++] = palette[packed & 1];
                        }
                    } else if (compressionMode == (short) 0xA562) {
                        // 每像素一个 Alpha 字节加一个调色板索引。
                        pos = srcOffset;
                        limit = 0;
                        while (--pixelCount >= 0) {
                            pixelBuffer[limit++] = (pixels[pos++] & 0xFF) << 24
                                    | palette[pixels[pos++] & 0xFF] & 16777215;
                        }
                    } else if (compressionMode == (short) 0xA256) {
                        // 分别给 RGB 和 Alpha 的 RLE 版本。
                        pos = srcOffset;
                        limit = 0;
                        while (limit < pixelCount) {
                            int flag = pixels[pos++] & 0xFF;
                            if (flag > 127) {
                                for (int k = flag - 128; k > 0; --k) {
                                    int idx = pixels[pos++] & 0xFF;
                                    pixelBuffer[limit++] = palette[idx];
                                }
                            } else {
                                int idx = pixels[pos++] & 0xFF;
                                color = palette[idx];
                                for (int k = flag; k > 0; --k) {
                                    pixelBuffer[limit++] = color;
                                }
                            }
                        }
                        int alphaPos = pos;
                        limit = 0;
                        while (limit < pixelCount) {
                            byte alphaPacked = pixels[alphaPos++];
                            int val = alphaPacked & 0xFF;
                            if (val == 254) {
                                int k = pixels[alphaPos++] & 0xFF;
                                int c = pixels[alphaPos++] & 0xFF;
                                for (; k > 0; --k) {
                                    pixelBuffer[limit] = c << 24 | pixelBuffer[limit] & 16777215;
                                    limit++;
                                }
                            } else {
                                pixelBuffer[limit] = val << 24 | pixelBuffer[limit] & 16777215;
                                limit++;
                            }
                        }
                    }
                    valid = true;
                }
            }
            if (valid) {
                result = pixelBuffer;
            }
        }
        return result;
    }

    private int lookupGlyph(int charCode) {
        short fallbackValue;
        if (glyphHashTable == null) {
            fallbackValue = 0;
        } else {
            int bucket = charCode % glyphHashSize;
            if (glyphHashTable[bucket][0] == charCode) {
                fallbackValue = glyphHashTable[bucket][1];
            } else {
                int i = 2;
                int len = glyphHashTable[bucket].length;
                while (i < len && glyphHashTable[bucket][i] != charCode) {
                    i += 2;
                }
                fallbackValue = i >= len ? (short) 1 : glyphHashTable[bucket][i + 1];
            }
        }
        return fallbackValue;
    }

    // 读取 partAlpha 中第 glyph 项的值。
    final int getGlyphFlags(int glyph) {
        return partAlpha[glyph] & 0xFF;
    }

    // 读取指定部件/字符的源字符引用。
    final int getPartSourceIndex(int glyph, int part) {
        return partSourceByte[partRangeStart[glyph] + part] & 0xFF;
    }

    final void releaseBuffers() {
        if ((featureFlags & 0x20000000) != 0) {
            this.frameStore = null;
        }
        this.frameStore = null;
        this.frameCache = null;
        this.paletteTable = null;
        this.pixelData = null;
        this.rowOffsets = null;
        if (gcEnabled) {
            System.gc();
        }
    }

    final void cacheFrame(int frame, int glyph, int srcFrame) {
        if (frameImages == null) {
            frameImages = new OffscreenImage[frameCount][];
        }
        if (frameImages[frame] == null) {
            frameImages[frame] = new OffscreenImage[glyphCount];
        }
        if (glyphCount != 0) {
            if (glyph == -1) {
                glyph = glyphCount - 1;
            }
            if ((featureFlags & 0x1000008) != 0) {
                if (srcFrame >= 0) {
                    for (int i = 0; i <= glyph; ++i) {
                        frameImages[frame][i] = frameImages[srcFrame][i];
                    }
                } else {
                    int previousFrame = currentFrame;
                    currentFrame = frame;
                    if (gcEnabled) {
                        System.gc();
                    }
                    for (int i = 0; i <= glyph; ++i) {
                        if (glyphTypes[i] == 0) {
                            int w = glyphWidths[i] & '\uffff';
                            int h = glyphHeights[i] & '\uffff';
                            if (w > 0 && h > 0) {
                                int[] decodedPixels = decodeGlyphPixels(i);
                                if (decodedPixels != null) {
                                    int pixelCount = w * h;
                                    int k = 0;
                                    for (; k < pixelCount && (decodedPixels[k] & ~16777215) == -16777216; ++k) {
                                    }
                                    frameImages[frame][i] = OffscreenImage.createRGBImage(decodedPixels, w, h, k < pixelCount);
                                }
                            }
                        }
                    }
                    if (gcEnabled) {
                        System.gc();
                    }
                    currentFrame = previousFrame;
                }
            }
            if ((featureFlags & 0x20000000) != 0) {
                try {
                    if (frameImages[frame] == null) {
                        frameImages[frame] = new OffscreenImage[1];
                    }
                    int paletteBytes = paletteSize * 3 + 4;
                    int alphaBytes = paletteSize + 4;
                    byte[] pixels = this.pixelData;
                    System.arraycopy(this.frameStore, (paletteBytes + alphaBytes) * frame, pixels, 41, paletteBytes);
                    System.arraycopy(this.frameStore, (paletteBytes + alphaBytes) * frame + paletteBytes, pixels, 41 + paletteBytes + 8, alphaBytes);
                    OffscreenImage img = OffscreenImage.createImage(this.pixelData, 0, pixels.length);

                    frameImages[frame][0] = img;
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("exception ").append(ex));
                }
            }
            if (gcEnabled) {
                System.gc();
            }
        }
    }

    final void drawGlyphPart(Graphics g, int glyph, int part, int x, int y) {
        int s = partRangeStart[glyph] + part;
        drawGlyph(g, partCodes[s] & 0xFF, x + partDrawX[s], partDrawY[s] + y, partExtra[s] & 0xF, 0, 0);
    }

    // 绘制字形的所有部件；部件标志 0x10 表示该部件引用另一个字形，否则绘制单个字形帧。
    // flagsInfo 的低 3 位为整体翻转/转置。
    final void drawGlyph(Graphics g, int glyph, int x, int y, int flagsInfo, int color, int xy) {
        int count = getPartCount(glyph);
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                int pos = partStart[glyph] + i;
                int flags = partFlags[pos] & 0xFF;
                int partGlyph = partSourceIndex[pos] & 0xFF;
                if ((this.featureFlags & 0x4000) != 0) {
                    currentFrame = partLayer[pos] & 0xFF;
                }
                int g2 = ((flags & 0x10) != 0 || this.remapIndex < 0) ? partGlyph : this.paletteRemap[this.remapIndex][partGlyph];
                int w = 0;
                int h = 0;
                if ((flags & 0x10) == 0) {
                    w = this.glyphWidths[g2] & 0xFFFF;
                    h = this.glyphHeights[g2] & 0xFFFF;
                }
                int x2 = this.partAdvanceX[pos];
                int y2 = this.partAdvanceY[pos];
                if ((flags & 4) != 0) {
                    int t = w;
                    w = h;
                    h = t;
                }
                if ((flagsInfo & 1) != 0) {
                    flags = (flags & ~7) | transformMapB[flags & 7];
                    x2 = -x2 - w;
                }
                if ((flagsInfo & 2) != 0) {
                    flags = (flags & ~7) | transformMapC[flags & 7];
                    y2 = -y2 - h;
                }
                if ((flagsInfo & 4) != 0) {
                    flags = (flags & ~7) | transformMapD[flags & 7];
                    int xx = x2;
                    x2 = -y2 - h;
                    y2 = xx;
                }
                if ((flags & 0x10) != 0) {
                    drawGlyph(g, g2, x + x2, y + y2, flags & 0xF, color, xy);
                } else if (boundsMode != 0) {
                    // 测量范围时（measureBounds）不绘制，只用该帧的矩形扩展范围。
                    boundMinX = Math.min(boundMinX, x + x2);
                    boundMinY = Math.min(boundMinY, y + y2);
                    boundMaxX = Math.max(boundMaxX, x + x2 + w);
                    boundMaxY = Math.max(boundMaxY, y + y2 + h);
                } else {
                    drawGlyphFrame(g, partGlyph, x + x2, y + y2, flags & 0xF);
                }
            }
        }
    }

    // ===== 文本渲染与换行 =====

    // `\\_` 切换下划线，`\\^` 切换加粗，`\\数字` 切换帧；`\1` 是内部帧切换控制码，`\2` 后跟直接的字形序号。
    // alignSel 为 true 时绘制结束后恢复开始时的帧。
    final void drawString(Graphics g, String text, int x, int y, int flags, boolean alignSel) {
        if (text != null) {
            y += baseline;

            // 是否从 String 读取字符。
            int fromString = 0;
            if (text != null) {
                fromString = 1;
            }
            char[] chars = null;

            // 确定测量宽度。
            measureString(text);
            if ((flags & 0x2B) != 0) {
                if ((flags & 8) != 0) {
                    x -= maxLineWidth;
                } else if ((flags & 1) != 0) {
                    x -= maxLineWidth >> 1;
                }
                if ((flags & 0x20) != 0) {
                    y -= cursorY;
                } else if ((flags & 2) != 0) {
                    y -= cursorY >> 1;
                }
            }
            if (alignSel) {
                savedFrame = currentFrame;
            }

            // 字符串开头字符索引。
            int i = 0;
            if (lineStart >= 0) {
                i = lineStart;
            }

            int len;
            if (fromString != 0) {
                if (lineEnd >= 0) {
                    len = lineEnd;
                } else {
                    len = text.length();
                }
            } else if (lineEnd >= 0) {
                len = lineEnd;
            } else {
                len = chars.length;
            }
            int strEndIndex = len;
            if (maxLength >= 0 && strEndIndex > maxLength) {
                strEndIndex = maxLength;
            }

            int cursorX = x;
            for (; i < strEndIndex; i++) {
                char ch;
                if (fromString != 0) {
                    ch = text.charAt(i);
                } else {
                    ch = chars[i];
                }
                if (ch == '\\') {
                    i++;
                    char ch2;
                    if (fromString != 0) {
                        ch2 = text.charAt(i);
                    } else {
                        ch2 = chars[i];
                    }
                    if (ch2 == '_') {
                        underlineOn = !underlineOn;
                    } else if (ch2 == '^') {
                        boldOn = !boldOn;
                    } else {
                        setFrame((ch2 & 255) - 48);
                    }
                    continue;
                }
                int glyph;
                if (ch > ' ') {
                    glyph = lookupGlyph(ch);
                } else {
                    if (ch == ' ') {
                        if (underlineOn) {
                            int under = lookupGlyph('_');
                            drawGlyph(g, under, cursorX + (spaceWidth - getPartAdvanceX(under, 0) >> 1), y, 0, 0, 0);
                        }
                        cursorX += spaceWidth;
                        continue;
                    }
                    if (ch == '\n') {
                        y += extraLeading + lineHeight;
                        cursorX = x;
                        continue;
                    }
                    if (ch == '\u0001') {
                        i++;
                        char ch3;
                        if (fromString != 0) {
                            ch3 = text.charAt(i);
                        } else {
                            ch3 = chars[i];
                        }
                        if (ch3 < frameCount) {
                            setFrame(ch3);
                        }
                        if (ch3 == 255) {
                            currentFrame = savedFrame;
                        }
                        continue;
                    }
                    if (ch != '\u0002') {
                        continue;
                    }
                    i++;
                    if (fromString != 0) {
                        glyph = text.charAt(i);
                    } else {
                        glyph = chars[i];
                    }
                }

                drawGlyph(g, glyph, cursorX, y, 0, 0, 0);
                if (underlineOn) {
                    int under = lookupGlyph('_');
                    int sw = getPartAdvanceX(glyph, 0);
                    int uw = getPartAdvanceX(under, 0);
                    drawGlyph(g, under, cursorX + (sw - uw >> 1), y, 0, 0, 0);
                }
                if (boldOn) {
                    cursorX++;
                    drawGlyph(g, glyph, cursorX, y, 0, 0, 0);
                }
                cursorX += getPartAdvanceX(glyph, 0);
            }

            if (alignSel) {
                currentFrame = savedFrame;
            }
        }
    }


    // wrapText 已经把每一行的起止位置缓存下来，这里直接逐行调用 drawString。
    final void drawWrappedLines(Graphics g, String str, short[] bakeLines, int x, int y, int flags) {
        short numLines = bakeLines[0];

        int lineHeight = this.lineHeight + extraLeading;
        if ((flags & 0x20) != 0) {
            y -= (numLines - 1) * lineHeight;
        } else if ((flags & 0x2) != 0) {
            y -= (numLines - 1) * lineHeight >> 1;
        }

        savedFrame = currentFrame;
        int dy = 0;
        for (int l = 0; l < numLines && dy <= numLines - 1; ++l, dy++) {
            lineStart = l > 0 ? bakeLines[((l - 1) << 1) + 1] : 0;
            lineEnd = bakeLines[(l << 1) + 1];
            if (lineStart < str.length() && str.charAt(lineStart) == '\n') {
                ++lineStart;
            }
            int py = y + dy * lineHeight;
            int dx = x;
            if ((flags & 0x2B) != 0) {
                if ((flags & 0x8) != 0) {
                    dx -= bakeLines[l + 1 << 1];
                } else if ((flags & 0x1) != 0) {
                    dx -= bakeLines[l + 1 << 1] >> 1;
                }
                if ((flags & 0x20) != 0) {
                    py -= this.lineHeight;
                } else if ((flags & 0x2) != 0) {
                    py -= this.lineHeight >> 1;
                }
            }
            drawString(g, str, dx, py, 0, false);
        }

        lineStart = -1;
        lineEnd = -1;
        maxLength = -1;
        currentFrame = savedFrame;
    }


    // 替换第 0 帧中指定序号的图像。
    final void setFrameImage(OffscreenImage img, int index) {
        if (frameImages != null && frameImages.length > 0 && frameImages[0] != null) {
            if (index >= 0 && index < frameImages[0].length) {
                frameImages[0][index] = img;
            }
        }
    }

    // 测量字符串：最大行宽写入 maxLineWidth，总高度写入 cursorY。
    final void measureString(String text) {
        if (text != null) {
            maxLineWidth = 0;
            int currentLineWidth = 0;
            cursorY = (lineHeight);

            boolean fromString = false;
            if (text != null) {
                fromString = true;
            }
            char[] chars = null;

            // 字符串开头。
            int start = 0;
            if (lineStart >= 0) {
                start = lineStart;
            }

            // 字符串结尾。
            int end;
            if (fromString) {
                if (lineEnd >= 0) {
                    end = lineEnd;
                } else {
                    end = text.length();
                }
            } else {
                if (lineEnd >= 0) {
                    end = lineEnd;
                } else {
                    end = chars.length;
                }
            }

            boolean bold = boldOn;

            for (int i = start; i < end; i++) {
                char handle;
                if (fromString) {
                    handle = text.charAt(i);
                } else {
                    handle = chars[i];
                }

                // 检查转义符
                if (handle == '\\') {
                    i++;
                    char command;
                    if (fromString) {
                        command = text.charAt(i);
                    } else {
                        command = chars[i];
                    }

                    if (command == '^') {
                        bold = !bold;
                    }
                    continue;
                }

                int glyph;
                if (handle > ' ') {
                    glyph = lookupGlyph(handle);
                } else {
                    if (handle == ' ') {
                        if (handle == (' ')) {
                            currentLineWidth += spaceWidth;
                        }
                        continue;
                    }
                    if (handle == (' ')) {
                        currentLineWidth += (spaceWidth);
                        continue;
                    }
                    if (handle == '\n') {
                        if (currentLineWidth > maxLineWidth) {
                            maxLineWidth = currentLineWidth;
                        }
                        cursorY += extraLeading + (lineHeight);
                        currentLineWidth = 0;
                        continue;
                    }
                    if (handle == '\u0001') {
                        i++;
                        continue;
                    }
                    if (handle == 2) {
                        i++;
                        if (fromString) {
                            glyph = text.charAt(i);
                        } else {
                            glyph = chars[i];
                        }
                    } else {
                        continue;
                    }
                }

                currentLineWidth += getPartAdvanceX(glyph, 0);
                if (bold) {
                    currentLineWidth++;
                }
            }
            if (currentLineWidth > maxLineWidth) {
                maxLineWidth = currentLineWidth;
            }
        }
    }

    // ===== 文件读取与调色板构建 =====
    final void loadFont(byte[] data) {
        if (data != null) {
            try {
                if (gcEnabled) {
                    System.gc();
                }
                int flagsPos = 2;
                this.featureFlags = (data[flagsPos] & 0xFF)
                        + ((data[flagsPos + 1] & 0xFF) << 8)
                        + ((data[flagsPos + 2] & 0xFF) << 16)
                        + ((data[flagsPos + 3] & 0xFF) << 24);
                int pos = flagsPos + 4;
                this.glyphCount = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                if (this.glyphCount > 0) {
                    this.glyphWidths = new short[this.glyphCount];
                    this.glyphHeights = new short[this.glyphCount];
                    short[][] extraLists = null;
                    this.glyphTypes = new byte[this.glyphCount];
                    this.glyphColors = new int[this.glyphCount];
                    int vectorTotal = 0;
                    int colorFlag = 0;
                    int sizeFlag = 0;
                    int vectorCount = 0;
                    for (int glyph = 0; glyph < this.glyphCount; glyph++) {
                        int quadFlag = 0;
                        int pairFlag = 0;
                        if ((data[pos] & 0xFF) == 0) {
                            this.glyphTypes[glyph] = 0;
                            sizeFlag = 1;
                            pos++;
                            pairFlag = 0;
                            quadFlag = 0;
                            colorFlag = 0;
                        } else if ((data[pos] & 0xFF) == 0xFF) {
                            this.glyphTypes[glyph] = 1;
                            sizeFlag = 1;
                            pos++;
                            pairFlag = 0;
                            quadFlag = 0;
                            colorFlag = 1;
                        } else if ((data[pos] & 0xFF) == 0xFE) {
                            this.glyphTypes[glyph] = 2;
                            sizeFlag = 1;
                            pos++;
                            pairFlag = 0;
                            quadFlag = 0;
                            colorFlag = 1;
                        } else if ((data[pos] & 0xFF) == 0xFD) {
                            this.glyphTypes[glyph] = 5;
                            sizeFlag = 1;
                            pos++;
                            pairFlag = 0;
                            quadFlag = 0;
                            colorFlag = 0;
                        } else if ((data[pos] & 0xFF) == 0xFC) {
                            this.glyphTypes[glyph] = 3;
                            sizeFlag = 1;
                            pos++;
                            pairFlag = 1;
                            quadFlag = 0;
                            colorFlag = 1;
                        } else if ((data[pos] & 0xFF) == 0xFB) {
                            this.glyphTypes[glyph] = 4;
                            sizeFlag = 1;
                            pos++;
                            pairFlag = 1;
                            quadFlag = 0;
                            colorFlag = 1;
                        } else if ((data[pos] & 0xFF) == 0xFA) {
                            this.glyphTypes[glyph] = 6;
                            sizeFlag = 0;
                            pos++;
                            pairFlag = 0;
                            quadFlag = 1;
                            colorFlag = 1;
                        } else if ((data[pos] & 0xFF) == 0xF9) {
                            this.glyphTypes[glyph] = 7;
                            sizeFlag = 0;
                            pos++;
                            pairFlag = 0;
                            quadFlag = 1;
                            colorFlag = 1;
                        }
                        if (colorFlag != 0) {
                            this.glyphColors[glyph] = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)
                                    + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
                        }
                        if (sizeFlag != 0) {
                            if ((this.featureFlags & 0x10) == 0) {
                                this.glyphWidths[glyph] = (short) (data[pos++] & 0xFF);
                                this.glyphHeights[glyph] = (short) (data[pos++] & 0xFF);
                            } else {
                                this.glyphWidths[glyph] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                                this.glyphHeights[glyph] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            }
                        }
                        if (pairFlag != 0) {
                            if (extraLists == null) {
                                extraLists = new short[this.glyphCount][];
                            }
                            short[] pairArr = new short[2];
                            pairArr[0] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            pairArr[1] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            extraLists[glyph] = pairArr;
                            vectorTotal += 2;
                            vectorCount++;
                        }
                        if (quadFlag != 0) {
                            if (extraLists == null) {
                                extraLists = new short[this.glyphCount][];
                            }
                            short[] quadArr = new short[4];
                            quadArr[0] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            quadArr[1] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            quadArr[2] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            quadArr[3] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            extraLists[glyph] = quadArr;
                            vectorTotal += 4;
                            vectorCount++;
                        }
                    }
                    if (vectorCount > 0) {
                        this.vectorPoints = new short[vectorTotal];
                        this.vectorIndex = new short[vectorCount << 1];
                        int vecIdx = 0;
                        int ptIdx = 0;
                        for (int glyph = 0; glyph < this.glyphCount; glyph = (short) (glyph + 1)) {
                            int count;
                            if (this.glyphTypes[glyph] == 3 || this.glyphTypes[glyph] == 4) {
                                count = 2;
                            } else if (this.glyphTypes[glyph] == 6 || this.glyphTypes[glyph] == 7) {
                                count = 4;
                            } else {
                                count = -1;
                            }
                            if (count > 0) {
                                this.vectorIndex[vecIdx << 1] = (short) glyph;
                                this.vectorIndex[(vecIdx << 1) + 1] = (short) ptIdx;
                                for (int k = 0; k < count; k++) {
                                    this.vectorPoints[ptIdx] = extraLists[glyph][k];
                                    ptIdx = (short) (ptIdx + 1);
                                }
                                extraLists[glyph] = null;
                                vecIdx++;
                            }
                        }
                    }
                }
                int partCount = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                if (partCount > 0) {
                    this.partSourceIndex = new byte[partCount];
                    this.partAdvanceX = new short[partCount];
                    this.partAdvanceY = new short[partCount];
                    this.partFlags = new byte[partCount];
                    if ((this.featureFlags & 0x4000) != 0) {
                        this.partLayer = new byte[partCount];
                    }
                    for (int part = 0; part < partCount; part++) {
                        this.partSourceIndex[part] = data[pos++];
                        if ((this.featureFlags & 0x400) == 0) {
                            this.partAdvanceX[part] = data[pos++];
                            this.partAdvanceY[part] = data[pos++];
                        } else {
                            this.partAdvanceX[part] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            this.partAdvanceY[part] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        }
                        if ((this.featureFlags & 0x4000) != 0) {
                            this.partLayer[part] = data[pos++];
                        }
                        this.partFlags[part] = data[pos++];
                    }
                }
                if ((this.featureFlags & 0x8000) != 0) {
                    int pathCount = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    if ((this.featureFlags & 0x400) == 0) {
                        this.glyphPathData = new byte[pathCount << 2];
                        System.arraycopy(data, pos, this.glyphPathData, 0, pathCount << 2);
                        pos += pathCount << 2;
                    } else {
                        this.pathCoords = new short[pathCount << 2];
                        int coordCount = pathCount << 2;
                        for (int k = 0; k < coordCount; k++) {
                            this.pathCoords[k] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        }
                    }
                }
                int charCount = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                if (charCount > 0) {
                    this.charCodes = new byte[charCount];
                    this.partStart = new short[charCount];
                    if ((this.featureFlags & 0x8000) != 0) {
                        this.partPrefix = new short[charCount + 1];
                    }
                    int prefixSum = 0;
                    for (int entry = 0; entry < charCount; entry++) {
                        this.charCodes[entry] = data[pos++];
                        this.partStart[entry] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        if ((this.featureFlags & 0x8000) != 0) {
                            if ((this.featureFlags & 0x8000) != 0) {
                                this.partPrefix[entry] = (short) prefixSum;
                                prefixSum += data[pos++];
                            }
                        }
                    }
                    if ((this.featureFlags & 0x8000) != 0) {
                        this.partPrefix[this.partPrefix.length - 1] = (short) prefixSum;
                    }
                    if ((this.featureFlags & 0x1000) == 0) {
                        int n = charCount << 2;
                        if ((this.featureFlags & 0x400) == 0) {
                            this.glyphBearings = new byte[n];
                            for (int k = 0; k < n; ) {
                                this.glyphBearings[k++] = data[pos++];
                            }
                        } else {
                            this.glyphBearings16 = new short[n];
                            for (int k = 0; k < n; k++) {
                                this.glyphBearings16[k] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            }
                        }
                    }
                }
                int rangeCount = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                if (rangeCount > 0) {
                    this.partCodes = new byte[rangeCount];
                    this.partSourceByte = new byte[rangeCount];
                    this.partDrawX = new short[rangeCount];
                    this.partDrawY = new short[rangeCount];
                    this.partExtra = new byte[rangeCount];
                    for (int k = 0; k < rangeCount; k++) {
                        this.partCodes[k] = data[pos++];
                        this.partSourceByte[k] = data[pos++];
                        if ((this.featureFlags & 0x40000) == 0) {
                            this.partDrawX[k] = data[pos++];
                            this.partDrawY[k] = data[pos++];
                        } else {
                            this.partDrawX[k] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            this.partDrawY[k] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        }
                        this.partExtra[k] = data[pos++];
                    }
                }
                int startCount = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                if (startCount > 0) {
                    this.partAlpha = new byte[startCount];
                    this.partRangeStart = new short[startCount];
                    for (int k = 0; k < startCount; k++) {
                        this.partAlpha[k] = data[pos++];
                        this.partRangeStart[k] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                }
                if (this.glyphCount <= 0) {
                    if (gcEnabled) {
                        System.gc();
                    }
                } else {
                    if ((this.featureFlags & 0x1000000) != 0) {
                        if ((this.featureFlags & 0x1000000) != 0) {
                            if (pos < data.length) {
                                int paletteFormat = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                                this.frameCount = (data[pos++] & 0xFF);
                                this.paletteSize = (data[pos++] & 0xFF);
                                if (this.paletteSize == 0) {
                                    this.paletteSize = 256;
                                }
                                if (this.paletteTable == null) {
                                    this.paletteTable = new int[16][];
                                }
                                for (int frame = 0; frame < this.frameCount; frame++) {
                                    this.paletteTable[frame] = new int[this.paletteSize];
                                    if (paletteFormat == (short) 0x8888) {
                                        for (int entry = 0; entry < this.paletteSize; entry++) {
                                            int color = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)
                                                    + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
                                            if ((color & 0xFF000000) != 0xFF000000) {
                                                this.hasAlpha = true;
                                                if ((color & 0xFF000000) != 0) {
                                                    this.hasPartialAlpha = true;
                                                }
                                            }
                                            this.paletteTable[frame][entry] = color;
                                        }
                                    } else if (paletteFormat == 0x4444) {
                                        for (int entry = 0; entry < this.paletteSize; entry++) {
                                            int color = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                                            if ((color & 0xF000) != 0xF000) {
                                                this.hasAlpha = true;
                                                if ((color & 0xF000) != 0) {
                                                    this.hasPartialAlpha = true;
                                                }
                                            }
                                            this.paletteTable[frame][entry] = (0xFF000000 & (color & 0xF000) << 16)
                                                    | (0xF000 & color) << 12 | (0xF00 & color) << 12 | (0xF00 & color) << 8
                                                    | (0xF0 & color) << 8 | (0xF0 & color) << 4 | (0xF & color) << 4
                                                    | (0xF & color);
                                        }
                                    } else if (paletteFormat == 0x5515) {
                                        for (int entry = 0; entry < this.paletteSize; entry++) {
                                            int color = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                                            int alpha = -16777216;
                                            if ((0x8000 & color) != 0x8000) {
                                                alpha = 0;
                                                this.hasAlpha = true;
                                            }
                                            color = alpha
                                                    | (0x7C00 & color) << 9 | (0x3E0 & color) << 6 | (0x1F & color) << 3;
                                            if (color == 16253176) {
                                                color = 16711935;
                                            }
                                            this.paletteTable[frame][entry] = color;
                                        }
                                    } else if (paletteFormat == 0x6505) {
                                        for (int entry = 0; entry < this.paletteSize; entry++) {
                                            int color = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                                            int alpha = -16777216;
                                            if ((0xFFFF & color) == 63519) {
                                                alpha = 0;
                                                this.hasAlpha = true;
                                            }
                                            color = alpha
                                                    | (0xF800 & color) << 8 | (0x7E0 & color) << 5 | (0x1F & color) << 3;
                                            if (color == 16253176) {
                                                color = 16711935;
                                            }
                                            this.paletteTable[frame][entry] = color;
                                        }
                                    } else if (paletteFormat == (short) 0x8808) {
                                        this.hasPartialAlpha = false;
                                        for (int entry = 0; entry < this.paletteSize; entry++) {
                                            int color = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)
                                                    + ((data[pos++] & 0xFF) << 16);
                                            if (color == 16711935) {
                                                this.hasAlpha = true;
                                            } else {
                                                color |= 0xFF000000;
                                            }
                                            this.paletteTable[frame][entry] = color;
                                        }
                                    }
                                }
                                this.compressionMode = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                                if (this.compressionMode == (short) 0xA256 || this.compressionMode == (short) 0xA562) {
                                    this.hasAlpha = true;
                                    this.hasPartialAlpha = true;
                                }
                                if (this.compressionMode == 0x64F0 || this.compressionMode == (short) 0xA640) {
                                    int n = this.paletteSize - 1;
                                    this.indexMask = 1;
                                    this.indexShift = 0;
                                    while (n != 0) {
                                        n >>= 1;
                                        this.indexMask <<= 1;
                                        this.indexShift++;
                                    }
                                    this.indexMask--;
                                }
                                if (this.glyphCount > 0) {
                                    this.rowOffsets = new int[this.glyphCount];
                                    int total = 0;
                                    int scan = pos;
                                    for (int glyph = 0; glyph < this.glyphCount; glyph++) {
                                        int size;
                                        if ((this.featureFlags & 0x80) != 0) {
                                            size = (data[scan++] & 0xFF) + ((data[scan++] & 0xFF) << 8)
                                                    + ((data[scan++] & 0xFF) << 16) + ((data[scan++] & 0xFF) << 24);
                                        } else {
                                            size = (short) ((data[scan++] & 0xFF) + ((data[scan++] & 0xFF) << 8));
                                        }
                                        this.rowOffsets[glyph] = total;
                                        total += size;
                                        // 第一遍只统计长度，跳过像素数据。
                                        scan += size;
                                    }
                                    this.pixelData = new byte[total];
                                    for (int glyph = 0; glyph < this.glyphCount; glyph++) {
                                        int size;
                                        if ((this.featureFlags & 0x80) != 0) {
                                            size = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)
                                                    + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
                                        } else {
                                            size = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                                        }
                                        System.arraycopy(data, pos, this.pixelData, this.rowOffsets[glyph], size);
                                        pos += size;
                                    }
                                }
                            }
                        }
                    }
                    if ((this.featureFlags & 0x20000000) != 0) {
                        if ((this.featureFlags & 0x20000000) != 0) {
                            int size = (this.featureFlags & 0x80) != 0
                                    ? ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)
                                    + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24))
                                    : (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            this.pixelData = new byte[size];
                            System.arraycopy(data, pos, this.pixelData, 0, size);
                            pos += size;
                            this.frameCount = (data[pos++] & 0xFF);
                            this.paletteSize = (data[pos++] & 0xFF);
                            if (this.paletteSize == 0) {
                                this.paletteSize = 256;
                            }
                            int paletteBytes = this.paletteSize * 3 + 4;
                            int alphaBytes = this.paletteSize + 4;
                            int frameSize = paletteBytes + alphaBytes;
                            this.frameStore = new byte[this.frameCount * frameSize];
                            System.arraycopy(this.pixelData, 41, this.frameStore, 0, paletteBytes);
                            System.arraycopy(this.pixelData, 41 + paletteBytes + 8, this.frameStore, paletteBytes, alphaBytes);
                            System.arraycopy(data, pos, this.frameStore, frameSize, (this.frameCount - 1) * frameSize);
                        }
                    }
                    this.paletteRemap = new short[16][];
                    this.remapIndex = -1;
                    if ((this.featureFlags & 0x1000) != 0) {
                        int entryCount = getGlyphCount();
                        if (entryCount > 0) {
                            if ((this.featureFlags & 0x400) == 0) {
                                this.glyphBearings = new byte[entryCount << 2];
                                int out = 0;
                                for (int entry = 0; entry < entryCount; entry++) {
                                    measureBounds(boundsTemp, entry);
                                    this.glyphBearings[out++] = (byte) boundsTemp[0];
                                    this.glyphBearings[out++] = (byte) boundsTemp[1];
                                    this.glyphBearings[out++] = (byte) (boundsTemp[2] - boundsTemp[0]);
                                    this.glyphBearings[out++] = (byte) (boundsTemp[3] - boundsTemp[1]);
                                }
                            } else {
                                this.glyphBearings16 = new short[entryCount << 2];
                                int out = 0;
                                for (int entry = 0; entry < entryCount; entry++) {
                                    measureBounds(boundsTemp, entry);
                                    this.glyphBearings16[out++] = (short) boundsTemp[0];
                                    this.glyphBearings16[out++] = (short) boundsTemp[1];
                                    this.glyphBearings16[out++] = (short) (boundsTemp[2] - boundsTemp[0]);
                                    this.glyphBearings16[out++] = (short) (boundsTemp[3] - boundsTemp[1]);
                                }
                            }
                        }
                    }
                    if (gcEnabled) {
                        System.gc();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    final void loadGlyphTable(short[] buf) {
        int bi;
        short quadMapSize = buf[0];
        this.glyphHashSize = quadMapSize;
        this.glyphHashTable = new short[quadMapSize][];
        int i = 0, oc = 1;
        while (i < quadMapSize) {
            this.glyphHashTable[i] = new short[2];
            this.glyphHashTable[i][0] = buf[oc++];
            this.glyphHashTable[i][1] = buf[oc++];
            i++;
        }

        while (oc < buf.length) {
            quadMapSize = buf[oc++];
            short quadExtraCount = buf[oc++];
            short[] QuadMapItem = new short[2 + (quadExtraCount << 1)];
            QuadMapItem[0] = this.glyphHashTable[quadMapSize][0];
            QuadMapItem[1] = this.glyphHashTable[quadMapSize][1];
            for (bi = 0; bi < quadExtraCount; bi++) {
                QuadMapItem[2 + (bi << 1)] = buf[oc++];
                QuadMapItem[3 + (bi << 1)] = buf[oc++];
            }
            this.glyphHashTable[quadMapSize] = QuadMapItem;
        }
        this.baseline = -getPartAdvanceY(0, 0);
        this.lineHeight = getPartAdvanceY(0, 1) + this.baseline;
        this.extraLeading = getPartAdvanceY(0, 2) - getPartAdvanceY(0, 1);
        this.spaceWidth = getPartAdvanceX(this.lookupGlyph(' '), 0);
    }

    // 收集引用第 0 个字形（类型 5）的部件坐标，成对写入 values；values 不够长时新建数组，没有时返回 null。
    public final int[] collectPartOffsets(int glyphId, int[] values) {
        int partCount = getPartCount(glyphId);
        int matches = 0;
        int cursor;
        for (cursor = 0; cursor < partCount; ++cursor) {
            int p = partStart[glyphId] + cursor;
            int flags = partFlags[p] & 255;
            int ref = partSourceIndex[p] & 255;
            if ((flags & 16) == 0 && glyphTypes[ref] == 5 && ref == 0) {
                ++matches;
            }
        }

        if (matches > 0) {
            cursor = matches << 1;
            int[] data = values != null && values.length >= cursor ? values : new int[cursor];
            partCount = getPartCount(glyphId);

            int write = 0;
            int offset;
            int index;
            for (offset = 0; offset < partCount; ++offset) {
                index = partStart[glyphId] + offset;
                int flags = partFlags[index] & 255;
                int ref = partSourceIndex[index] & 255;
                if ((flags & 16) == 0 && glyphTypes[ref] == 5 && ref == 0) {
                    data[write] = getPartAdvanceX(glyphId, offset);
                    data[write + 1] = getPartAdvanceY(glyphId, offset);
                    write += 2;
                }
            }

            return data;
        } else {
            return null;
        }
    }

    // ===== 文本排版 =====
    // 按最大宽度计算换行：结果 [0] 为行数，之后每行依次为结束位置和行宽。
    final short[] wrapText(String str, int maxWidth) {
        if (lineBreaks == null) {
            lineBreaks = new short[300];
        }

        int strSize = str.length();
        boolean savedBold = this.boldOn;
        boolean bold = this.boldOn;
        short cursorX = 0;
        short lastSpace = 0;
        short wordWidth = 0;
        int canBreak = 0;
        int resultIndex = 1;

        for (int i = 0; i < strSize; ++i) {
            char ch = str.charAt(i);
            if (ch == ' ') {
                cursorX = (short) (this.spaceWidth + cursorX);
                lastSpace = (short) i;

                if (cursorX > maxWidth) {
                    for (int w = lastSpace; w >= 0 && str.charAt(w) == ' '; --w) {
                        if (str.charAt(w) == ' ') {
                            cursorX -= this.spaceWidth;
                        }
                    }
                    int w;
                    for (w = lastSpace; w < strSize && str.charAt(w) == ' '; w++, w = (short) w) {
                    }
                    lastSpace = (short) (w - 1);
                    lineBreaks[resultIndex++] = (short) (lastSpace + 1);
                    lineBreaks[resultIndex++] = cursorX;
                    savedBold = bold;
                    cursorX = 0;
                    canBreak = 0;
                    i = lastSpace;
                    wordWidth = 0;
                } else {
                    wordWidth = 0;
                    canBreak = 1;
                    savedBold = bold;
                }
            } else if (ch == '\\') {
                i++;
                if (str.charAt(i) == '^') {
                    if (!bold) {
                        bold = true;
                    } else {
                        bold = false;
                    }
                }
            } else if (ch == '\n') {
                lineBreaks[resultIndex++] = (short) i;
                lineBreaks[resultIndex++] = cursorX;
                cursorX = 0;
                wordWidth = 0;
                canBreak = 0;
            } else {
                int glyph;
                if (ch < ' ') {
                    if (ch == '\u0001') {
                        i++;
                        continue;
                    }
                    if (ch != '\u0002') {
                        continue;
                    }
                    i++;
                    glyph = str.charAt(i);
                } else {
                    glyph = this.lookupGlyph(ch);
                }
                if (glyph >= getGlyphCount()) {
                    glyph = 0;
                }
                int advX = getPartAdvanceX(glyph, 0);

                if (bold) {
                    ++advX;
                }

                wordWidth += advX;
                cursorX = (short) (advX + cursorX);

                if (cursorX > maxWidth && canBreak != 0) {
                    for (int w = lastSpace; w >= 0 && str.charAt(w) == ' '; --w) {
                        if (str.charAt(w) == ' ') {
                            cursorX -= this.spaceWidth;
                        }
                    }
                    lineBreaks[resultIndex++] = (short) (lastSpace + 1);
                    lineBreaks[resultIndex++] = (short) (cursorX - wordWidth);
                    canBreak = 0;
                    cursorX = 0;
                    i = lastSpace;
                    bold = savedBold;
                }
            }
        }

        lineBreaks[resultIndex++] = (short) strSize;
        lineBreaks[resultIndex] = cursorX;
        lineBreaks[0] = (short) ((short) (resultIndex + 1) / 2);
        return lineBreaks;
    }

    // 返回 charCodes 的项数。
    final int getGlyphCount() {
        return this.charCodes == null ? 0 : this.charCodes.length;
    }

    // 返回第 glyph 项范围的宽度。
    final int getGlyphBearingX(int glyph) {
        return (this.featureFlags & 0x400) == 0
                ? this.glyphBearings[(glyph << 2) + 2] & 0xFF
                : this.glyphBearings16[(glyph << 2) + 2] & 0xFFFF;
    }

    // 返回指定字符部件的内部绘制位置。
    final int getPartDrawX(int glyph, int part) {
        return this.partDrawX[this.partRangeStart[glyph] + part];
    }

    // 绘制单个字形帧：图形类型由图形指令绘制，否则绘制位图。
    final void drawGlyphFrame(Graphics g, int glyph, int x, int y, int flags) {
        if (this.remapIndex >= 0) {
            glyph = this.paletteRemap[this.remapIndex][glyph];
        }
        int rawW = this.glyphWidths[glyph] & '\uffff';
        int rawH = this.glyphHeights[glyph] & '\uffff';
        int w = rawW;
        int h = rawH;
        if ((flags & 4) != 0) {
            w = rawH;
            h = rawW;
        }

        // 图形类型字形直接由图形指令绘制，不涉及位图。
        if (this.glyphTypes[glyph] != 0 && g != null) {
            g.setColor(this.glyphColors[glyph]);
            switch (this.glyphTypes[glyph]) {
                case 1:
                    Game.drawRect(x, y, w - 1, h - 1);
                    break;
                case 2:
                    if ((int) (this.glyphColors[glyph] & -16777216) != -16777216
                            && (this.glyphColors[glyph] & -16777216) != 0) {
                        Game.setBlendColor(this.glyphColors[glyph]);
                        Game.fillBlendedRect(g, x, y, w, h);
                    } else {
                        Game.fillRect(g, x, y, w, h);
                    }
                    break;
                case 3:
                case 4: {
                    int k = findVectorIndex(glyph);
                    if (k != -1) {
                        int tmp2 = this.vectorPoints[k];
                        int tmp3 = this.vectorPoints[(k + 1)];
                        if ((flags & 1) != 0) {
                            tmp2 = 90 - tmp2;
                        }
                        if ((flags & 2) != 0) {
                            tmp2 = -tmp2;
                            tmp3 = -tmp3;
                        }
                        if ((flags & 4) != 0) {
                            tmp2 -= 90;
                        }
                        if (this.glyphTypes[glyph] == 3) {
                            g.drawArc(x, y, w, h, tmp2, tmp3);
                        } else {
                            g.fillArc(x, y, w, h, tmp2, tmp3);
                        }
                    }
                }
                break;
                case 5:
                    break;
                case 6:
                case 7: {
                    int k = findVectorIndex(glyph);
                    if (k != -1) {
                        short a1 = this.vectorPoints[k];
                        short a2 = this.vectorPoints[(k + 1)];
                        short a3 = this.vectorPoints[(k + 2)];
                        short a4 = this.vectorPoints[(k + 3)];
                        if (this.glyphTypes[glyph] == 6) {
                            g.drawLine(x, y, x + a1, y + a2);
                            g.drawLine(x + a1, y + a2, x + a3, y + a4);
                            g.drawLine(x, y, x + a3, y + a4);
                        } else {
                            g.fillTriangle(x, y, x + a1, y + a2, x + a3, y + a4);
                        }
                    }
                }
                break;
            }
        } else {

            if (w <= 0 || h <= 0) {
                return;
            }

            if (g != null) {
                int sx = g.getClipX();
                int sy = g.getClipY();
                int ww = g.getClipWidth();
                int hh = g.getClipHeight();
                if (x + w < sx || y + h < sy) {
                    return;
                }
                if (x >= sx + ww || y >= sy + hh) {
                    return;
                }
            }

            OffscreenImage img = null;
            if ((this.featureFlags & 0x20000000) != 0) {
                int tmpW = w;
                int tmpH = h;
                if ((flags & 4) != 0) {
                    int swap = tmpW;
                    tmpW = tmpH;
                    tmpH = swap;
                }

                if ((this.featureFlags & 0x20000000) != 0) {
                    if (this.frameImages == null || this.frameImages[this.currentFrame] == null) {
                        cacheFrame(this.currentFrame, 0, 0);
                    }
                    img = this.frameImages[this.currentFrame][0];
                    if (img != null) {
                        g.drawRegion(img, 0, 0, tmpW, tmpH, transformMapA[flags & 7], x, y, 0);
                    }
                }
            }

            if ((this.featureFlags & 0x1000008) != 0) {

                if (this.frameImages != null && this.frameImages[this.currentFrame] != null) {
                    img = this.frameImages[this.currentFrame][glyph];
                }
                int[] argb = null;
                if (this.pixelCache != null && this.pixelCache[this.currentFrame] != null) {
                    argb = this.pixelCache[this.currentFrame][glyph];
                }
                boolean hasAlpha = this.hasAlpha;
                if (img == null) {
                    if (argb == null) {
                        argb = decodeGlyphPixels(glyph);
                    }
                    if (argb != null) {
                        Game.drawRgb(g, argb, rawW, x, y, rawW, rawH, hasAlpha, flags);
                    }
                } else {
                    int imgW = img.getWidth();
                    int imgH = img.getHeight();
                    if (img != null) {
                        if (transformMapA[flags & 7] == 0) {
                            g.drawImage(img, x, y, 0);
                        } else {
                            g.drawRegion(img, 0, 0, imgW, imgH, transformMapA[flags & 7], x, y, 0);
                        }
                    }
                }
            }
        }
    }

    // 返回第 glyph 项范围的高度。
    final int getGlyphBearingY(int glyph) {
        return (this.featureFlags & 0x400) == 0
                ? this.glyphBearings[(glyph << 2) + 3] & 0xFF
                : this.glyphBearings16[(glyph << 2) + 3] & 0xFFFF;
    }

    // 返回指定字符部件的内部绘制位置。
    final int getPartDrawY(int glyph, int part) {
        return this.partDrawY[this.partRangeStart[glyph] + part];
    }

    // 读取当前字体的基础行高。
    final int getHeight() {
        return this.lineHeight;
    }

    // 设置当前字体帧编号。
    final void setFrame(int frame) {
        if (frame < this.frameCount && frame >= 0) {
            this.currentFrame = frame;
        }
    }

    // 返回行间额外间距。
    final int getLineSpacing() {
        return this.extraLeading;
    }

    final int getTotalHeight() {
        int cursor = this.lineHeight;
        return cursor;
    }

    final int getFrame() {
        int frame = this.currentFrame;
        return frame;
    }
}
