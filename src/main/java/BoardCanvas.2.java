import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Drawing and text/asset loading for the game screen.
 */
public final class BoardCanvas extends GameCanvas  {

	static int screenX;
	static int screenY;
	static int screenWidth;
	static int screenHeight;
	static int centerX;
	static int centerY;
	static boolean paused = false;
	static int speed = 1;
	static int phase = 0;
	static String bitmapPath = "/i";
	static String[] labelTable = new String[175];
	static int highlightColor = 16777215;
	static String scrollText;
	static int barOffset;
	static int count;
	static int cursor;
	static int frameCounter2;
	private static int columnSpacing;
	private static int rowSpacing;
	private static int[] lineSpans = new int[128];
	private static boolean clipEnabled;
	private static int indentWidth;
	static final int[] anchors = { 8, 0, 16 };
	static final int[] fontStyleBits = { 0, 1, 2, 4 };
	static final int[] columnOffsets = {0,32,64 };
	static Font defaultFont = Font.getDefaultFont();
	static Font[] fonts;
	static String[] glyphRangeTable;
	static String[] labels;
	static int[] cellBuffer2;
	static int[] glyphHeights;
	static int[] fontColors;
	static boolean[] glyphUpperCase;
	static int bitmapGlyphCount;
	static int systemFontCount;
	static final int START_INDEX = BASE_INDEX;
	static final int bufferMid = START_INDEX + 1;
	static final int gridBase = bufferMid + 1;
	static final int OFFSET_H = OFFSET_G + 1;
	static final int bitLimit = pieceSlot5 + 1;
	static final int pieceSlot7 = pieceSlot6 + 1;
	static final int[] pieceCounts = new int [5];
	static final short[] cellBuffer = new short[400];
	static final long[] bitsA = new long[stateCount];
	static final long[] groupMasks = new long[13];
	static final int[] blockState = new int[30];
	static final int[] fadeTimers = new int[36];
	static final int[] cellStates = new int[36];
	static final int[] cellBackup = new int[36];
	static final int[] stackData = new int[36];
	static final int[] cellValues = new int[36];
	static int selectedCell = -1;
	static int bonusRow = -1;
	static int bonusCount = -1;
	static int pivotOther = -1;
	static int delay;
	static int chainLength;
	static int maxSlotCount;
	static int rowPages;
	static long resultMask;
	static String[] labels2;
	static int itemCount;
	static int targetCol;
	private static Player player = null;
	
    /** Draws the visible lines of the scrolling text box and, if needed, its scroll bar. */
    private static void drawBars(Graphics graphics, int x, int y, int align) {
        if (barOffset > 0) {
            int lineY = y;
            int lineX = x;
            if (align == 2) {
                lineX += indentWidth / 2;
            } else if (align == 3) {
                lineX += indentWidth;
            }
            int line = count;
            int end = count + cursor;
            for (; line < end; line++) {
                // Each lineSpans entry packs the start offset in its high 16 bits and the
                // character count in its low 16 bits. Lines of length zero take up a row but draw
                // nothing.
                int start = lineSpans[line] >> 16 & 0xffff;
                int length;
                if ((length = lineSpans[line] & 0xffff) > 0) {
                    drawAlignedText(graphics, scrollText, start, length, lineX, lineY, columnSpacing, align);
                }
                lineY += rowSpacing;
            }

            // Only drawn when some lines are hidden. This also keeps barOffset - cursor above zero
            // for the division below.
            if (clipEnabled && cursor < barOffset) {
                graphics.setColor(highlightColor);
                int barX = x + indentWidth + 1;

                for (int h = 0; h < 5; ++h) {
                    graphics.drawLine(barX + 2 - h / 2, y + 1 + h, barX + 2 + h / 2, y + 1 + h);
                    graphics.drawLine(barX + 2 - h / 2, y + frameCounter2 - 1 - h, barX + 2 + h / 2, y + frameCounter2 - 1 - h);
                }

                int track = frameCounter2 - 10 - 4;
                // The thumb length is the visible share of the track. Its offset is count scaled
                // over the scrollable range. For 20 lines, 5 visible and frameCounter2 54: the
                // track is 40 and the thumb is 10. With count at its maximum of 15, the thumb
                // starts 30 below the track top.
                int thumb = Math.min(cursor * track / barOffset, frameCounter2);
                graphics.fillRect(barX, y + 5 + 2 + count * (track - thumb) / (barOffset - cursor), 5, thumb);
            }
        }

    }

	private static void scroll(int delta) {
        if (delta < 0) {
            count = Math.max(0, count + delta);
        } else {
            // Caps count at barOffset - cursor so the last page stays full.
            count = Math.min(barOffset - cursor, count + delta);
        }

    }
	private static int drawSignedNumber(Graphics graphics, int value, int x, int y, int fontIndex) {
		int width=0;
		if (value<0) {
			char c='-';
			drawChar(graphics, c, x, y,fontIndex);
			width=charWidth2(c, fontIndex);
			value*=-1;
		}
		// The recursion draws the most significant digit first and returns the total width. For
		// -42 it draws '-', '4' and '2'.
		if (value > 9)
			width+=drawSignedNumber(graphics, value / 10, x+width, y,fontIndex);
		char c=(char) ('0' + value % 10);
		drawChar(graphics, c, x+width, y,fontIndex);
		width+=charWidth2(c,fontIndex);
		return width;
	}
	/**
	 * Must measure exactly like drawSignedNumber so that aligned numbers line up.
	 */
	private static int numberWidth(int value,int fontIndex) {
		int width=0;
		if (value<0) {
			width = charWidth2('-',fontIndex);
			value*=-1;
		}
		if (value > 9)
			width+=numberWidth(value / 10,fontIndex);
		int charWidth = charWidth2((char) ('0' + value % 10),fontIndex);
		return width+charWidth;

	}
	private static void drawIndexedText(Graphics graphics, int index, int x, int y,int fontIndex, int align) {
		String s = labelTable[index];
		int length = s.length();
		drawAlignedText(graphics,s, 0, length, x, y, fontIndex, align);
	}
	private static void drawAlignedText(Graphics graphics, String s, int offset, int length, int x, int y,int fontIndex, int align) {
		// Align 2 centres on x, align 3 ends at x, and any other value starts at x.
		if (align == 2) {
			x -= substringWidth(s, offset, length,fontIndex) / 2;
		}
		else
			if (align == 3) {
				x -= substringWidth(s, offset, length,fontIndex);

			}
		drawText(graphics, s, offset, length, x, y,fontIndex);
	}
	private static int fixedToInt(int fixed) {
		if (fixed>=0) return fixed>>10;
		// Rounds toward zero, not down: -1536 (-1.5) gives -1.
		return -(-fixed>>10);
	}
	private static int fixedMul(int a,int b) {
		// The product is taken in long so that two values up to 2^31 cannot overflow. 1536 * 2048
		// gives 3072, that is 1.5 * 2 = 3.
		long result=(long)a*(long)b;
		return (int)(result>>10);
	}
	private static int fixedDiv(int a,int b) {
		// Equals (a << 10) / b, keeping the 10-bit fraction: 3072 / 2048 gives 1536. A b of zero
		// throws ArithmeticException.
		long result=((long)a<<20)/(long)b;
		return (int)(result>>10);
	}
	/** Polynomial sine approximation on 10-bit fixed-point angles (6432 is a full turn). */
	private static int sine(int angle) {
		int factor=1;
		if (angle<0) {
			angle=-angle;
			factor=-1;
		}
		int divisor = 1;
		if (angle > 1608 && angle <= 3216) {
			angle = 3216 - angle;
		} else if (angle > 3216 && angle <= 4824) {
			angle = angle - 3216;
			divisor = -1;
		} else if (angle > 4824) {
			angle = 6432 - angle;
			divisor = -1;
		}
		int square=fixedMul(angle, angle);
		int angle_c=fixedMul(7, square);
		angle_c-=170;
		angle_c=fixedMul(angle_c, square);
		angle_c+=1024;
		int result=fixedMul(angle, angle_c);
		return factor*divisor*result;
	}
	private static int cosine(int angle) {
		int halfPI=1608;
		return sine(halfPI-angle);
	}
	private static void loadFonts() {
		try {
			Runtime.getRuntime().gc();
			Class class1 = bitmapPath.getClass();
			DataInputStream DataInputStream;
			// The "/f" layout is a count byte, then per bitmap font a short image id, a height
			// byte, an uppercase flag byte, a metrics string and a range string. After that come a
			// second count byte and, per system font, size, style and face bit bytes and an int
			// colour.
			DataInputStream = new DataInputStream(class1.getResourceAsStream("/f"));
			bitmapGlyphCount = DataInputStream.readByte() & 0xff;
			if (bitmapGlyphCount > 0) {
				glyphRangeTable = new String[bitmapGlyphCount];
				labels = new String[bitmapGlyphCount];
				glyphHeights = new int[bitmapGlyphCount];
				glyphUpperCase = new boolean[bitmapGlyphCount];
				cellBuffer2 = new int[bitmapGlyphCount];
				for (int j = 0; j < bitmapGlyphCount; j++) {
					cellBuffer2[j] = DataInputStream.readShort() & 0xffff;
					glyphHeights[j] = DataInputStream.readByte() & 0xff;
					glyphUpperCase[j] = (DataInputStream.readByte() & 0xff) != 0;
					glyphRangeTable[j] = DataInputStream.readUTF();
					labels[j] = DataInputStream.readUTF();
				}

			}
			systemFontCount = DataInputStream.readByte() & 0xff;
			if (systemFontCount > 0) {
				byte value;
				fonts = new Font[systemFontCount];
				fontColors = new int[systemFontCount];
				for (int j = 0; j < systemFontCount; j++) {
					int index = 0;
					value = DataInputStream.readByte();
					// Only the first set bit counts for size and face. The style bits are ORed
					// together.
					for (int k = 0; k < anchors.length; k++) {
						if ((value & 1 << k) != 0) {
							index = anchors[k];
							break;
						}

					}
					int style = 0;
					value = DataInputStream.readByte();
					for (int k = 0; k < fontStyleBits.length; k++) {
						if ((value & 1 << k) != 0) {
							style |= fontStyleBits[k];
						}
					}
					int face = 0;
					value = DataInputStream.readByte();
					for (int k = 0; k < columnOffsets.length; k++) {
						if ((value & 1 << k) != 0) {
							face = columnOffsets[k];
							break;
						}
					}
					int color = DataInputStream.readInt();
					fontColors[j] = color;
					fonts[j] = Font.getFont(face, style, index);
				}
			}
			DataInputStream.close();
			Runtime.getRuntime().gc();
		}
		catch (Exception _ex) {
            return;
		}
	}
    private static int charIndex(char c, int fontIndex) {
        if (glyphUpperCase[fontIndex] && c != 'ß') {
            c = Character.toUpperCase(c);
        }

        String range = labels[fontIndex];
        int length = range.length();
        int index = 0;

        for(int i = 0; i < length; i += 2) {
            char min = range.charAt(i);
            char max = range.charAt(i + 1);
            if (c >= min && c <= max) {
                // Glyphs are numbered across all ranges in order, and each glyph takes three
                // metric chars: x, y and width. For ranges "AZaz", 'c' is glyph 28 at offset 84.
                return (index + c - min) * 3;
            }

            index += max - min + 1;
        }

        // -1 makes callers fall back to defaultFont.
        return -1;
    }
	static int fontHeight(int fontIndex) {
		// Indices below bitmapGlyphCount are bitmap fonts. Higher indices map to fonts[fontIndex -
		// bitmapGlyphCount].
		if (fontIndex < bitmapGlyphCount)
			return glyphHeights[fontIndex];
		return fonts[fontIndex - bitmapGlyphCount].getHeight();
	}
	private static int charWidth2(char c, int fontIndex) {
		if (fontIndex < bitmapGlyphCount) {
			int charIndex=charIndex(c, fontIndex);
			if (charIndex >= 0) 
				return glyphRangeTable[fontIndex].charAt(charIndex + 2);
			else
				return defaultFont.charWidth(c);
		} else
			return fonts[fontIndex - bitmapGlyphCount].charWidth(c);
	}
	private static int charsWidth(char[] chars, int offset, int length,int fontIndex) {
		int width=0;
		for (int i = offset; i < offset+length; i++) {
			width+=charWidth2(chars[i],fontIndex);
		}
		return width;
	}
	static int stringWidth(String s,int fontIndex) {
		int width=0;
		int stringLength=s.length();
		for (int i=0;i<stringLength;i++)
			width+=charWidth2(s.charAt(i),fontIndex);
		return width;
	}
	private static int substringWidth(String s, int offset, int length,int fontIndex) {
		int width=0;
		for (int i=offset; i < offset+length; i++)
			width+=charWidth2(s.charAt(i),fontIndex);
		return width;
	}
	private static int drawChar(Graphics graphics, char c, int x, int y,int fontIndex) {
		int width;
		if (fontIndex < bitmapGlyphCount) {
			int charIndex=charIndex(c, fontIndex);
			if (charIndex >= 0) {
				width = glyphRangeTable[fontIndex].charAt(charIndex + 2);
				int clipX=graphics.getClipX();
				int clipY=graphics.getClipY();
				int clipWidth=graphics.getClipWidth();
				int clipHeight=graphics.getClipHeight();
				// Clips to the glyph cell so that only this glyph of the shared image shows. The
				// old clip is restored afterwards.
				graphics.clipRect(x,y,width,glyphHeights[fontIndex]);
				drawImageAt(graphics, cellBuffer2[fontIndex], x - glyphRangeTable[fontIndex].charAt(charIndex + 0), y - glyphRangeTable[fontIndex].charAt(charIndex + 1), Graphics.TOP|Graphics.LEFT);
				graphics.setClip(clipX,clipY,clipWidth,clipHeight);
			} else {
				graphics.setFont(defaultFont);
				graphics.drawChar(c, x, y, Graphics.TOP|Graphics.LEFT);
				width = defaultFont.charWidth(c);
			}
		} else {
			fontIndex-= bitmapGlyphCount;
			Font f = fonts[fontIndex];
			graphics.setFont(f);
			// A negative colour keeps the current graphics colour.
			if (fontColors[fontIndex]>=0)
				graphics.setColor(fontColors[fontIndex]);
			graphics.drawChar(c, x, y, Graphics.TOP|Graphics.LEFT);
			width = f.charWidth(c);
		}
		return width;
	}

	private static int drawChars(Graphics graphics, char[] chars, int offset, int length, int x, int y,int fontIndex) {
		int width = 0;
		for (int i = offset; i < offset + length; i++) {
			width += drawChar(graphics, chars[i], x + width, y,fontIndex);
		}
		return width;
	}
	private static int drawText(Graphics graphics, String s, int offset, int length, int x, int y,int fontIndex) {
		int width = 0;
		for (int i = offset; i < offset + length; i++) {
			width += drawChar(graphics, s.charAt(i), x + width, y,fontIndex);
		}
		return width;
	}
	static void loadStrings() {
			// These markers are reset to -1 before "/mb" is read, even if the read then fails.
			cellBuffer[0]=-1;
			for (int i=0;i<5;i++)
				pieceCounts[i]=-1;
			for (int i=0;i<blockState.length;i++)
				blockState[i]=-1;
			Class class1 = bitmapPath.getClass();
			InputStream inputStream = class1.getResourceAsStream("/mb");
			DataInputStream DataInputStream = new DataInputStream(inputStream);
			try {				
				targetCol=DataInputStream.readShort();
				labels2 = new String[targetCol];
				for (int i=0;i<targetCol;i++) {
					labels2[i]=DataInputStream.readUTF();
					// Only the first string sets itemCount: a 200-character string gives 4.
					if (itemCount==0)
						itemCount=labels2[i].length()/50;
				}
				inputStream.close();
			}	catch (Exception _ex) {
					return;
				}
	}
	static void updateMasks() {
		long activeMask=bitsA[gridBase];
		maxSlotCount=0;
		bonusCount=0;
		bonusRow=-1;
		for (int i=0;i<cellValues.length;i++)
			cellValues[i]=0;
		// An empty cell counts the occupied cells at higher indices in its column. Occupied cells
		// are marked -1 until the next pass packs them.
		for (int i=0;i<36;i++) {
			long cellBit=1L<<i;
			if ((activeMask&cellBit)!=0) {
				int result=findSlot(cellBit, bitsA);
				fadeTimers[i]=-1;
				cellStates[i]=result;
				cellBackup[i]=result;
				cellValues[i]=-1;
				if (i>=6) {
					for (int i2=i-6;i2>=0;i2-=6) {
						long cellBit2=1L<<i2;
						if ((activeMask&cellBit2)==0) {
							cellValues[i2]++;
							if (cellValues[i2]>maxSlotCount)
								maxSlotCount=cellValues[i2];
						}
					}
				}
			}
		}
		for (int i=0;i<36;i++) {
			if (cellValues[i]<0) {
				int current=1;
				int total=0;
				int col=i%6;
				for (int i2=col;i2<col+36;i2+=6) {
					if (cellValues[i2]<0) {
						if (i2>i)
							current++;
						total++;
					}
				}
				// Stored negated, so any negative value means occupied. current is 1 plus the
				// occupied cells at higher indices in the column, and total is the column's
				// occupied count. With column cells 8, 20 and 32 occupied, cell 20 stores -((2 <<
				// 16) | 3).
				cellValues[i]=-((current << 16)|total);
				if (total>maxSlotCount)
					maxSlotCount=total;
			}
		}
		boolean movingFloors=(activeMask&bitsA[bitLimit])==0;
		if (movingFloors && selectedCell>=0) {
			// selectedCell + 1 is read as the neighbouring column, so selectedCell must be below
			// 35.
			if (cellValues[selectedCell]!=0 || cellValues[selectedCell+1]!=0) {
				int counter1=0;
				int counter2=0;
				int start=selectedCell+12;
				for (int i=start;i<36;i+=6) {
					if (cellValues[i]<0)
						counter1++;
					if (cellValues[i+1]<0)
						counter2++;
				}
				// The column with fewer occupied cells below the selection gets the difference
				// added. For counters 3 and 1, column selectedCell%6+1 gets +2 and pivotOther
				// becomes 1.
				if (counter1>counter2) {
					bonusRow=selectedCell%6+1;
					bonusCount=counter1-counter2;
					pivotOther=counter2;
				} else if (counter2>counter1) {
					bonusRow=selectedCell%6;
					bonusCount=counter2-counter1;
					pivotOther=counter1;
				} else {
					bonusRow=-1;
					bonusCount=0;
					pivotOther=0;
				}
				if (bonusRow>=0) {
					for (int i=bonusRow;i<36;i+=6) {
						int value;
						if (cellValues[i]>=0) {
							cellValues[i]+=bonusCount;
							value=cellValues[i];
						} else {
							// negative entries pack (position << 16 | total) and are stored negated
							int current=-cellValues[i]>>16;
							value=(-cellValues[i]&0xffff)+bonusCount;
							cellValues[i]=-((current<<16)|value);
						}
						if (value>maxSlotCount)
							maxSlotCount=value;
					}
				}
			}
		}


		int height=6;
		int scrollPages=0;
		int scrollRemaining=maxSlotCount*26;
		// Each page takes height units, and height grows by 3 per page until it first reaches 20
		// or more. For maxSlotCount 1, 26 units take pages of 6 and 9, and the remaining 11 fit in
		// 12, so rowPages is 2.
		while (scrollRemaining>height) {

			scrollRemaining-=height;

			if (height < 20)
				height += 3;
			scrollPages++;
		}
		rowPages=scrollPages;
		Game.scrollStep=6;

	}
	/** Spreads the selected cells of the 6x6 board to their neighbours and records the affected columns. */
	static void propagateMasks() {
			resultMask = 0;
			long g1 = 0;
			long result = 0;

			long fixedMask;
			if ((fixedMask = bitsA[START_INDEX]) == 0) return;

			// delay selects how many groupMasks act as seeds, so it must not exceed 13.
			for (int i = 0; i < delay; ++i) {
				g1 |= fixedMask & groupMasks[i];
			}
			if (g1 == 0) return;

			long inputMask;
			inputMask = fixedMask & ~g1;
			// 0xFE186187F holds the outer ring of the 6x6 board (index = row * 6 + column). Its
			// cells get clipped neighbour masks. Inner cells use the shifted 0x7147 mask: the
			// eight cells around one cell, without the cell itself.
			long leftFull = g1 & 0xFE186187FL;
			long topFull = g1 & ~0xFE186187FL;
			long sBd = leftFull & 0x840000021L;

			for (int i = nextSetBit(g1, 0);
				 i != -1;
				 i = nextSetBit(g1, 0)) {
				long v = 1L << i;
				if ((g1 & v) != 0) {
					if (sBd != 0L) {
						if ((sBd & 1) != 0) {
							result |= 0xc2L;
							g1 |= (inputMask & 0xc2L);
						}
						if ((sBd & 0x40000000L) != 0) {
							result |= 0x83000000L;
							g1 |= (inputMask & 0x83000000L);
						}
						if ((sBd & 0x20) != 0) {
							result |= 0xc10L;
							g1 |= (inputMask & 0xc10L);
						}
						if ((sBd & 0x800000000L) != 0) {
							result |= 0x430000000L;
							g1 |= (inputMask & 0x430000000L);
						}
					}
					if (leftFull != 0) {
						long gTL = leftFull & 0x1EL;
						long gTR = leftFull & 0x780000000L;
						long gMR = leftFull & 0x01041040L;
						long gBL = leftFull & 0x020820800L;
						if (gTL != 0) {
							for (int shift = 1; shift < 5; ++shift) {
								if ((gTL & (1L << shift)) != 0) {
									long s = (0x1C5L << (shift - 1));
									result |= s;
									g1 |= (inputMask & s);
								}
							}
						}
						if (gTR != 0) {
							for (int shift = 1; shift < 5; ++shift) {
								if ((gTR & (1L << (shift + 30))) != 0) {
									long s = (0x147000000L << (shift - 1));
									result |= s;
									g1 |= (inputMask & s);
								}
							}
						}
						if (gMR != 0) {
							for (int shift = 6; shift < 25; shift += 6) {
								if ((gMR & (1L << shift)) != 0) {
									long s = (0x3083L << (shift - 6));
									result |= s;
									g1 |= (inputMask & s);
								}
							}
						}
						if (gBL != 0) {
							for (int shift = 11; shift < 30; shift += 6) {
								if ((gBL & (1L << shift)) != 0) {
									long s = (0x30430L << (shift - 11));
									result |= s;
									g1 |= (inputMask & s);
								}
							}
						}
					}
					if (topFull != 0) {
						int shift = nextSetBit(topFull, 0);
						while (shift != -1) {
							long s = (0x7147L << (shift - 7));
							result |= s;
							g1 |= (inputMask & s);
							shift = nextSetBit(topFull, shift + 1);
						}
					}
				}
				g1 &= ~v;
				if ((v & inputMask) > 0) {
					inputMask &= ~v;
				}
				leftFull = (g1 & 0xFE186187FL);
				sBd = (g1 & leftFull & 0x840000021L);
				topFull = (g1 & ~0xFE186187FL);
			}


			// Touching any cell of bitsA[bitLimit] pulls in that whole mask.
			if ((result & bitsA[bitLimit]) != 0) {
				result |= bitsA[bitLimit];
			}
			bitsA[gridBase] |= result & 0xFFFFFFFFFL;
			resultMask = fixedMask & bitsA[gridBase];
			bitsA[pieceSlot7] = 0L;

			for (int row = 0; row < 6; ++row) {
				long dec = 0;

				for (int col2 = 0; col2 < 6; ++col2) {
					if ((result & cellBit(row, col2)) > 0)
						dec += 1L << col2;
				}

				if (dec == 0) continue;

				// Smears the highest set column bit into every lower bit. rowMask then keeps the
				// gaps below it: dec 10100b gives fillMask 11111b and rowMask 01011b.
				long fillMask = dec | (dec >> 1);
				fillMask |= fillMask >> 2;
				fillMask |= fillMask >> 4;
				fillMask |= fillMask >> 8;
				fillMask |= fillMask >> 16;
				fillMask |= fillMask >> 32;

				long rowMask = fillMask & ((dec ^ 0xFFFFFFFFFFFFFFFFL) & 0xFFFFFFFFFFFFFFFFL);

				writeColumnBits(row, pieceSlot7, rowMask, bitsA);
			}

			if ((result = (bitsA[bitLimit] & bitsA[pieceSlot7])) != 0) {
				for (int row = 0; row < 6; ++row) {
					long dec2 = 0;

					for (int col2 = 0; col2 < 6; ++col2) {
						if ((result & cellBit(row, col2)) > 0)
							dec2 += 1L << col2;
					}

					if (dec2 == 0) continue;

					long fillMask = dec2 | (dec2 >> 1);
					fillMask |= fillMask >> 2;
					fillMask |= fillMask >> 4;
					fillMask |= fillMask >> 8;
					fillMask |= fillMask >> 16;
					fillMask |= fillMask >> 32;

					long rowMask = fillMask & ((dec2 ^ 0xFFFFFFFFFFFFFFFFL) & 0xFFFFFFFFFFFFFFFFL);

					writeColumnBits(row, pieceSlot7, rowMask, bitsA);
				}
			}
		}
	private static void pushValue(int value) {
		// chainLength is the stack depth. Pushing past 36 entries, or popping an empty stack,
		// throws ArrayIndexOutOfBoundsException.
		stackData[chainLength++]=value;
	}
	private static int popValue() {
		return stackData[--chainLength];
	}

}
