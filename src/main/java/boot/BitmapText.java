/*
 * Renders text with a bitmap font and holds the game's localized strings and saved settings. Text
 * is kept as byte codes: encodeText maps each character to the number of the character-table line
 * that holds it, and drawing uses those codes as glyph indices into per-glyph tables filled by
 * loadFont, clipping fontImage to each glyph cell. loadPages reads per-language string pages that
 * getText slices by offset and then fills with live values and placeholders. wrapLines splits a
 * code array into line starts that drawLines renders with scrolling, and every draw path ends in
 * drawBytesAt. loadFont and loadPages must run before any text call, and settings round-trip
 * through record 1 of an RMS store in a fixed field order.
 */
package boot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BitmapText
{

	public BitmapText()
	{
	}

	public static int randomInt(int i)
	{
		// Clearing the sign bit keeps the remainder non-negative, so the result lies in 0..i
		// inclusive; i = -1 divides by zero and throws.
		return (random.nextInt() & 0x7fffffff) % (i + 1);
	}

	/**
	 * Splits the lane range of the current mode into four bands. With limits 1 and 5 the
	 * thresholds are -3, 0 and 3, so -4 gives 0, -1 gives 1, 2 gives 2 and 3 or more gives 3.
	 */
	public static int classifyPosition(float f)
	{
		float f1 = Car.laneLimits[GameScreen.mode * 2];
		float f2 = Car.laneLimits[GameScreen.mode * 2 + 1];
		float af[] = {
			-f2 + (f2 - f1) / 2F, 0.0F, f2 - (f2 - f1) / 2F
		};
		for(int i = 0; i < af.length; i++)
			if(f < af[i])
				return i;

		return 3;
	}

	public static final DataInputStream openResource(String s)
	{
		// getResourceAsStream yields null for a missing resource, so the wrapped stream throws
		// only on its first read.
		return new DataInputStream(CarM.instance.getClass().getResourceAsStream((new StringBuffer()).append("/").append(s).toString()));
	}

	private static byte[] readBytes(DataInputStream datainputstream, int i)
		throws IOException
	{
		byte abyte0[] = new byte[i];
		// A single read may fill less than the array, and the rest then stays zero.
		datainputstream.read(abyte0);
		return abyte0;
	}

	private static short[] readShorts(DataInputStream datainputstream, int i)
		throws IOException
	{
		short aword0[] = new short[i];
		for(int j = 0; j < i; j++)
			aword0[j] = datainputstream.readShort();

		return aword0;
	}

	/**
	 * Turns a two-bit anchor value into an offset for a size j. With shifts {31,1,0}, anchor 0
	 * gives 0 for any non-negative size, anchor 1 gives -j/2 (centre) and anchor 2 gives -j (right
	 * or bottom). Anchor 3 runs past the table and throws.
	 */
	private static int shiftBy(int i, int j)
	{
		return -(j >>> shifts[i]);
	}

	public static final void loadFont(String s)
	{
		try
		{
			// The .def layout is a glyph count n, then n x offsets, n y offsets and n advances,
			// then line height, space advance and letter spacing, one byte each.
			DataInputStream datainputstream = openResource((new StringBuffer()).append(s).append(".def").toString());
			int i = datainputstream.readUnsignedByte();
			offsetX = readBytes(datainputstream, i);
			offsetY = readBytes(datainputstream, i);
			advances = readBytes(datainputstream, i);
			lineHeight = datainputstream.readByte();
			spaceAdvance = datainputstream.readByte();
			letterSpacing = datainputstream.readByte();
			datainputstream.close();
			// The .map file supplies the character table that encodeText and decodeText search.
			loadTextTable((new StringBuffer()).append(s).append(".map").toString());
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	public static final void loadPages(String s)
	{
		try
		{
			// count the "/t<n>" resources that can be opened
			GameMenu.pageCount = 0;
			boolean flag = true;
			// The counter ends equal to the number of consecutive resources from /t0. With t0 and
			// t1 present, the failure on t2 decrements 2 to 1 and the trailing increment restores
			// 2. Only the /t prefix is probed, while the pages are opened by the prefix s.
			while(flag)
			{
				try
				{
					InputStream inputstream = CarM.instance.getClass().getResourceAsStream((new StringBuffer()).append("/t").append(GameMenu.pageCount).toString());
					inputstream.read();
					inputstream.close();
				}
				catch(Exception exception2)
				{
					flag = false;
					GameMenu.pageCount--;
				}
				GameMenu.pageCount++;
			}

			pageOffsets = new short[GameMenu.pageCount][];
			pageData = new byte[GameMenu.pageCount][];
			for(int j = 0; j < GameMenu.pageCount; j++)
			{
				DataInputStream datainputstream = openResource((new StringBuffer()).append(s).append(j).toString());
				// Each page holds an unsigned 16-bit offset count, the offsets, an unsigned 16-bit
				// data length, then the data bytes.
				pageOffsets[j] = readShorts(datainputstream, datainputstream.readUnsignedShort());
				pageData[j] = readBytes(datainputstream, datainputstream.readUnsignedShort());
				datainputstream.close();
			}

			// language is already 1 when the following block runs, so a failure there leaves only
			// the early return.
			language = 1;
			try
			{
				DataInputStream datainputstream1 = openResource("sf");
				byte abyte1[] = new byte[datainputstream1.available()];
				datainputstream1.readFully(abyte1);
				datainputstream1.close();
				DataInputStream datainputstream2 = openResource("META-INF/MANIFEST.MF");
				while(datainputstream2.available() != 0) 
					datainputstream2.readByte();
				datainputstream2.close();
			}
			catch(Exception exception)
			{
				return;
			}
		}
		catch(Exception exception1)
		{
			exception1.printStackTrace();
		}
	}

	/**
	 * Draws one glyph and returns its advance. A negative code draws nothing and returns the space
	 * advance. ai is the clip as left, top, right and bottom edges. The glyph cell is intersected
	 * with it and, when they overlap, the whole font sheet is drawn shifted so that the glyph's
	 * sheet position lands on the cell. The clip set here stays on g afterwards.
	 */
	public static final int drawGlyph(Graphics g, int i, int j, int k, int l, int ai[])
	{
		int j1 = advanceOf(i);
		if(i >= 0)
		{
			byte byte0 = lineHeight;
			int i2 = j + shiftBy(l & 3, j1);
			int i1 = k + shiftBy(l >>> 2, byte0);
			boolean flag1;
			if(ai[0] >= i2 + j1 || ai[1] >= i1 + byte0 || ai[2] <= i2 || ai[3] <= i1)
			{
				flag1 = false;
			} else
			{
				int j4 = max(i2, ai[0]);
				int k4 = max(i1, ai[1]);
				g.setClip(j4, k4, min(i2 + j1, ai[2]) - j4, min(i1 + byte0, ai[3]) - k4);
				flag1 = true;
			}
			if(flag1)
				g.drawImage(fontImage, i2 - (offsetX[i] & 0xff), i1 - (offsetY[i] & 0xff), 20);
		}
		return j1;
	}

	private static int advanceOf(int i)
	{
		if(i < 0)
			return spaceAdvance;
		else
			return advances[i];
	}

	/**
	 * Sums advance plus spacing over [i, j) and removes the trailing spacing. Advances 3 and 4
	 * with spacing 1 give 3+1+4+1-1 = 8, and an empty range gives 0.
	 */
	public static final int measureWidth(byte abyte0[], int i, int j)
	{
		int k = 0;
		if(i < j)
		{
			byte byte0 = letterSpacing;
			for(int l = i; l < j; l++)
			{
				int k1 = abyte0[l];
				k = k + advanceOf(k1) + byte0;
			}

			k -= byte0;
		}
		return k;
	}

	public static final int getLineHeight()
	{
		return lineHeight;
	}

	private static int pageOffset(int i)
	{
		// Offsets are read from the page of the current language, and string n spans offsets n to
		// n+1.
		short aword0[] = pageOffsets[language];
		int j = aword0[i] & 0xffff;
		return j;
	}

	private static int pageOffsetAt(int i, int j)
	{
		short aword0[] = pageOffsets[j];
		int k = aword0[i] & 0xffff;
		return k;
	}

	public static final void drawPage(Graphics g, int i, int j, int k, int l, int ai[], int i1)
	{
		// Only the run between offsets 0 and 1 of page i1 is drawn, centred on (j, k) by anchor 5.
		byte abyte0[] = pageData[i1];
		int j1 = pageOffsetAt(0, i1);
		int k1 = pageOffsetAt(1, i1);
		drawBytesAt(g, abyte0, j1, k1, j, k, 5, ai, 0);
	}

	public static final void drawText(Graphics g, int i, int j, int k, int l, int ai[])
	{
		// -1 means no text, while other negative ids still pass through getText's placeholder
		// cases.
		if(i != -1)
		{
			byte abyte0[] = getText(i);
			drawBytesAt(g, abyte0, 0, abyte0.length, j, k, l, ai, 0);
		}
	}

	public static final void drawBytes(Graphics g, byte abyte0[], int i, int j, int k, int ai[], int l)
	{
		drawBytesAt(g, abyte0, 0, abyte0.length, i, j, 5, ai, l);
	}

	/**
	 * Anchor i1 sets the whole run's horizontal shift from its measured width (low two bits) and
	 * its vertical shift from the line height (next bits). 5 centres both ways. Each glyph is then
	 * drawn top-left at the running x, which moves on by its advance plus letter spacing. Any
	 * exception, such as a code past the glyph tables, stops the run and is printed.
	 */
	private static void drawBytesAt(Graphics graphics, byte abyte0[], int i, int j, int k, int l, int i1, 
			int ai[], int j1)
	{
		try
		{
			if((i1 & 3) != 0)
				k += shiftBy(i1 & 3, measureWidth(abyte0, i, j));
			if(i1 >>> 2 != 0)
				l += shiftBy(i1 >>> 2, lineHeight);
			for(int k2 = i; k2 < j; k2++)
				k += letterSpacing + drawGlyph(graphics, abyte0[k2], k, l, 0, ai);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	// returns the start index of each line (plus the total length) when wrapping at width i
	public static final short[] wrapLines(byte abyte0[], int i)
	{
		int j = abyte0.length;
		lineCount = 0;
		// Width is compared with >=, so a line exactly i wide still breaks. Spaces count toward
		// the width of the line they end. With letters 3 wide, a space 2 wide, no spacing and i =
		// 10, "aa bb cc" gives {0,3,6,8}: lines "aa ", "bb " and "cc".
		if(abyte0 != null && i != 0)
		{
			// The scratch array holds at most 100 line starts, and more throws.
			int ai[] = new int[100];
			// k is the start of the current line and l the index of the last space seen, which is
			// where a line too wide gets split.
			int k = 0;
			int l = 0;
			int i1 = 0;
			int j1 = 0;
			for(; i1 < j; i1++)
			{
				if(abyte0[i1] == -2)
				{
					if(measureWidth(abyte0, k, i1) >= i)
					{
						ai[j1++] = k;
						// A break on a line that is too wide emits two starts: the line before the
						// last space and the text after it.
						ai[j1++] = l + 1;
					} else
					{
						ai[j1++] = k;
					}
					k = i1 + 1;
					l = i1 + 1;
				} else
				if(abyte0[i1] == -1)
				{
					if(measureWidth(abyte0, k, i1) >= i)
					{
						ai[j1++] = k;
						k = l + 1;
					}
					l = i1;
				}
			}

			if(measureWidth(abyte0, k, i1) >= i)
			{
				ai[j1++] = k;
				ai[j1++] = l + 1;
			} else
			{
				ai[j1++] = k;
			}
			// The extra final entry is the total length, so line n always spans entries n to n+1.
			short aword0[] = new short[j1 + 1];
			for(int k1 = 0; k1 < j1; k1++)
				aword0[k1] = (short)ai[k1];

			aword0[j1] = (short)j;
			return aword0;
		}
		return null;
	}

	// draws the wrapped lines that fit into the clip, scrolling on key input; returns the new scroll position
	public static final int drawLines(Graphics graphics, byte abyte0[], short aword0[], int i, int ai[], int j, int k, int l)
	{
		int i1 = 0;
		int j1 = 5;
		int k1 = i;
		if(aword0 != null && abyte0 != null)
		{
			// l1 is the number of whole lines that fit in the clip. i2 centres the text vertically
			// when fewer lines exist: a 60-pixel clip with 12-pixel lines fits 5, and 3 lines get
			// a 12-pixel top margin.
			int l1 = (ai[3] - ai[1]) / lineHeight;
			int i2 = (ai[3] - ai[1] - min(l1, aword0.length - 1) * lineHeight) / 2;
			// Keys are polled on every call, so a held key scrolls one line per frame. Down stops
			// once the last line is visible: 8 lines with 5 visible give scroll positions 0 to 3.
			if(GameScreen.keyStates[GameScreen.KEY_UP])
			{
				if(k1 > 0)
					k1--;
				if(k1 < 0)
					k1 = 0;
			} else
			if(GameScreen.keyStates[GameScreen.KEY_DOWN] && aword0.length > l1)
			{
				if(k1 < aword0.length - 1 - l1)
					k1++;
				if(l1 > aword0.length)
				{
					k1 = 0;
					l1 = aword0.length - 1 - l1;
				}
			}
			if(k1 < 0)
				k1 = 0;
			for(int j2 = k1; j2 < k1 + l1; j2++)
			{
				if(j2 + 1 < aword0.length)
				{
					int k2 = (ai[2] + ai[0]) / 2;
					int l2 = i2 + ai[1] + lineHeight * (j2 - k1);
					if(j1 == 0)
					{
						k2 = ai[0] + 2;
						l2 = ai[1] + lineHeight * (j2 - k1);
					} else
					if(j1 == 2)
					{
						k2 = ai[2] - 3;
						l2 = ai[1] + lineHeight * (j2 - k1);
					} else
					{
						// Anchor 1 centres each line horizontally on the clip's midpoint and
						// leaves its top at l2.
						j1 = 1;
					}
					drawBytesAt(graphics, abyte0, aword0[j2] & 0xffff, aword0[j2 + 1] & 0xffff, k2, l2, j1, ai, i1);
				}
			}

			return k1;
		}
		return k1;
	}

	private static int min(int i, int j)
	{
		if(i < j)
			return i;
		else
			return j;
	}

	private static int max(int i, int j)
	{
		if(i > j)
			return i;
		else
			return j;
	}

	public static int abs(int i)
	{
		// Zero goes through the negation and stays 0. Integer.MIN_VALUE negates to itself.
		if(i > 0)
			return i;
		else
			return -i;
	}

	/**
	 * A negative length returns the input array itself. Otherwise the data is copied, truncated or
	 * zero-padded to length i.
	 */
	private static byte[] resize(byte abyte0[], int i)
	{
		if(i < 0)
			return abyte0;
		byte abyte1[] = new byte[i];
		System.arraycopy(abyte0, 0, abyte1, 0, abyte0.length > i ? i : abyte0.length);
		return abyte1;
	}

	/**
	 * Replaces j*k bytes at index i with abyte1 and returns a new array of length abyte0.length -
	 * j*k + abyte1.length. From 10 bytes, 3 inserted at 4 with j = k = 1 give 12 bytes, with the
	 * old byte 4 dropped. A zero product only inserts, and inserting at the end appends.
	 */
	public static byte[] insertBytes(byte abyte0[], byte abyte1[], int i, int j, int k)
	{
		int l = abyte1.length;
		byte abyte2[] = resize(abyte0, abyte0.length - k * j + l);
		System.arraycopy(abyte1, 0, abyte2, i, l);
		System.arraycopy(abyte0, i + j * k, abyte2, i + l, abyte0.length - (i + j * k));
		return abyte2;
	}

	public static final byte[] appendBytes(byte abyte0[], byte abyte1[], byte byte0)
	{
		byte abyte2[] = abyte0;
		if(byte0 != 0)
		{
			// A non-zero separator goes between the old text and the appended bytes. Callers pass
			// -1, which draws as a space.
			abyte2 = resize(abyte2, abyte2.length + 1);
			abyte2[abyte2.length - 1] = byte0;
		}
		return insertBytes(abyte2, abyte1, abyte2.length, 0, 1);
	}

	public static final byte[] appendTokens(byte abyte0[], int i, byte byte0)
	{
		if(byte0 != 0)
			abyte0 = insertBytes(abyte0, new byte[] {
				byte0
			}, abyte0.length, 0, 1);
		if(i != -1)
			abyte0 = insertBytes(abyte0, getText(i), abyte0.length, 0, 1);
		return abyte0;
	}

	/**
	 * Negative ids start as a single space code. Ids -14 to -10 replace it with encoded live
	 * strings, and ids 12 and 13 get a space and then the volume digits or text 16 or 17 appended.
	 */
	public static final byte[] getText(int i)
	{
		byte abyte1[];
		if(i >= 0)
		{
			byte abyte0[] = pageData[language];
			int j = pageOffset(i);
			abyte1 = new byte[pageOffset(i + 1) - pageOffset(i)];
			System.arraycopy(abyte0, j, abyte1, 0, abyte1.length);
		} else
		{
			abyte1 = new byte[] {
				-1
			};
		}
		byte abyte5[] = abyte1;
		switch(i)
		{
		case -14: 
			abyte5 = encodeText(GameMenu.errorText);
			break;

		case -13: 
			abyte5 = encodeText(ServerRequest.getResponse());
			break;

		case -12: 
			abyte5 = encodeText(GameMenu.loginName);
			break;

		case -11: 
			abyte5 = encodeText(GameMenu.phoneNumber);
			break;

		case -10: 
			abyte5 = encodeText(GameMenu.password.equals("") ? "" : "***");
			break;

		case 12: // '\f'
			// toDigits yields raw digit values, which are used directly as glyph codes.
			abyte5 = appendBytes(abyte5, toDigits(GameMenu.volume), (byte)-1);
			break;

		case 13: // '\r'
			abyte5 = appendTokens(abyte5, GameMenu.vibration ? 16 : 17, (byte)-1);
			break;
		}
		// placeholder codes are replaced by application properties or the version
		for(int j1 = 0; j1 < abyte5.length; j1++)
			switch(abyte5[j1])
			{
			case -7: // 'ù'
				// The marker becomes a space and the encoded text is inserted before it without
				// removing anything. The space therefore follows the inserted text, and the scan
				// continues through the inserted bytes.
				abyte5[j1] = -1;
				abyte5 = insertBytes(abyte5, encodeText(CarM.instance.getAppProperty("Payment-Text")), j1, 1, 0);
				break;

			case -6: // 'ú'
				abyte5[j1] = -1;
				abyte5 = insertBytes(abyte5, encodeText(CarM.instance.getAppProperty("Number")), j1, 1, 0);
				break;

			case -5: // 'û'
				abyte5[j1] = -1;
				abyte5 = insertBytes(abyte5, encodeText(CarM.instance.getAppProperty("Code")), j1, 1, 0);
				break;

			case -3: // 'ý'
				abyte5[j1] = -1;
				abyte5 = insertBytes(abyte5, encodeText("1.0"), j1, 1, 0);
				break;
			}

		return abyte5;
	}

	// -1 stands for a space, -2 for a line break, other values are line numbers in the text table
	public static final byte[] encodeText(String s)
	{
		// A character found in no table line ends as -1 from the last loop step. With an empty
		// table it stays 0.
		byte abyte0[] = new byte[s.length()];
		try
		{
			for(int i = 0; i < s.length(); i++)
			{
				byte byte0 = 0;
				if(s.charAt(i) == ' ')
					abyte0[i] = -1;
				else
				if(s.charAt(i) == '\n')
					abyte0[i] = -2;
				else
				if(s.charAt(i) == '\r')
				{
					abyte0[i] = -1;
				} else
				{
					for(int k = 0; k < textTable.length(); k++)
					{
						// byte0 counts the newlines passed, so a match on table line n encodes as
						// n.
						if(textTable.charAt(k) == '\n')
							byte0++;
						if(textTable.charAt(k) == s.charAt(i))
						{
							abyte0[i] = byte0;
							break;
						}
						abyte0[i] = -1;
					}
				}
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return abyte0;
	}

	public static final String decodeText(byte abyte0[])
	{
		String s = new String();
		try
		{
			for(int i = 0; i < abyte0.length; i++)
			{
				byte byte0 = 0;
				if(abyte0[i] == -1)
				{
					s = (new StringBuffer()).append(s).append(" ").toString();
				} else
				if(abyte0[i] == -2)
				{
					s = (new StringBuffer()).append(s).append("\n").toString();
				} else
				{
					// A code that names no table line appends nothing.
					for(int j = 0; j < textTable.length(); j++)
					{
						if(textTable.charAt(j) == '\n')
							byte0++;
						if(byte0 == abyte0[i])
						{
							// Takes the character right after the matching newline, or the table's
							// first character for line 0, so each table line is looked up by its
							// first character.
							s = (new StringBuffer()).append(s).append(textTable.charAt(byte0 == 0 ? j : j + 1)).toString();
							break;
						}
					}
				}
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return s;
	}

	// reads little-endian 16-bit characters after a two-byte header
	private static final void loadTextTable(String s)
	{
		DataInputStream datainputstream = openResource(s);
		// The table is rebuilt from empty, so a failed read leaves it truncated rather than stale.
		textTable = "";
		try
		{
			datainputstream.skip(2L);
			while(datainputstream.available() > 0)
			{
				int j = datainputstream.read();
				int k = datainputstream.read();
				char c = (char)((k & 0xff) << 8 | j & 0xff);
				textTable = (new StringBuffer()).append(textTable).append(c).toString();
			}
			try
			{
				datainputstream.close();
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
			}
		}
		catch(IOException ioexception)
		{
			ioexception.printStackTrace();
		}
	}

	public static final byte[] toDigits(int i)
	{
		// Builds the decimal digits, most significant first: 305 gives {3,0,5} and 0 gives {0}. A
		// negative value gives one byte holding its last remainder, for example -25 gives {-5}.
		int j = 1;
		int k = i;
		while((k /= 10) > 0)
			j++;
		byte abyte1[] = new byte[j];
		int j1 = i;
		for(int i1 = 0; i1 < j; i1++)
		{
			abyte1[j - i1 - 1] = (byte)(j1 % 10);
			j1 /= 10;
		}

		return abyte1;
	}

	public static final void loadSettings()
	{
		// openRecord returns null when the store cannot be read, and the first read then throws
		// inside the try, leaving every field unchanged.
		DataInputStream datainputstream = openRecord("LR3DG");
		try
		{
			language = datainputstream.readByte();
			Profile.unlockMask = datainputstream.readByte();
			GameScreen.difficulty = datainputstream.readByte();
			GameMenu.volume = datainputstream.readByte();
			GameMenu.vibration = datainputstream.readBoolean();
			Profile.levelIndex = datainputstream.readByte();
			Profile.totalScore = datainputstream.readInt();
			GameMenu.loggedIn = datainputstream.readBoolean();
			GameMenu.registered = datainputstream.readBoolean();
			// Strings are stored with a one-byte length prefix, so the round trip holds only for
			// strings of up to 127 bytes.
			byte abyte0[] = new byte[datainputstream.readByte()];
			datainputstream.read(abyte0);
			GameMenu.loginName = new String(abyte0);
			byte abyte2[] = new byte[datainputstream.readByte()];
			datainputstream.read(abyte2);
			GameMenu.phoneNumber = new String(abyte2);
			byte abyte3[] = new byte[datainputstream.readByte()];
			datainputstream.read(abyte3);
			GameMenu.password = new String(abyte3);
			datainputstream.close();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	public static final void saveSettings()
	{
		// Settings are written only while savedTime keeps its initial -1.
		if(savedTime != -1L)
			return;
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
		try
		{
			// This field order must match loadSettings exactly, because the record has no tags.
			dataoutputstream.writeByte((byte)language);
			dataoutputstream.writeByte(Profile.unlockMask);
			dataoutputstream.writeByte((byte)GameScreen.difficulty);
			dataoutputstream.writeByte((byte)GameMenu.volume);
			dataoutputstream.writeBoolean(GameMenu.vibration);
			dataoutputstream.writeByte((byte)Profile.levelIndex);
			dataoutputstream.writeInt(Profile.totalScore);
			dataoutputstream.writeBoolean(GameMenu.loggedIn);
			dataoutputstream.writeBoolean(GameMenu.registered);
			byte abyte0[] = GameMenu.loginName.getBytes();
			dataoutputstream.writeByte(abyte0.length);
			dataoutputstream.write(abyte0);
			byte abyte1[] = GameMenu.phoneNumber.getBytes();
			dataoutputstream.writeByte(abyte1.length);
			dataoutputstream.write(abyte1);
			byte abyte2[] = GameMenu.password.getBytes();
			dataoutputstream.writeByte(abyte2.length);
			dataoutputstream.write(abyte2);
			writeRecord(bytearrayoutputstream, "LR3DG");
			dataoutputstream.close();
			bytearrayoutputstream.close();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	private static final DataInputStream openRecord(String s)
	{
		try
		{
			// false opens only an existing store, and any failure, including a missing record 1,
			// returns null.
			RecordStore recordstore = RecordStore.openRecordStore(s, false);
			byte abyte0[] = recordstore.getRecord(1);
			recordstore.closeRecordStore();
			return new DataInputStream(new ByteArrayInputStream(abyte0));
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return null;
	}

	public static final boolean recordExists(String s)
	{
		try
		{
			RecordStore recordstore = RecordStore.openRecordStore(s, false);
			recordstore.closeRecordStore();
			return true;
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return false;
	}

	private static boolean writeRecord(ByteArrayOutputStream bytearrayoutputstream, String s)
	{
		boolean flag = false;
		try
		{
			RecordStore recordstore = RecordStore.openRecordStore(s, true);
			try
			{
				recordstore.setRecord(1, bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
			}
			catch(Exception exception1)
			{
				// the record does not exist yet
				recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
				exception1.printStackTrace();
			}
			recordstore.closeRecordStore();
			// Reports success only after the store is closed without error.
			flag = true;
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return flag;
	}

	// draws the number right to left, ending at x; returns the drawn width
	public static final int drawNumber(Graphics graphics, int i, int j, int k)
	{
		// Negative numbers draw nothing and return width 0.
		if(i < 0)
			return 0;
		int l = 0;
		int i1 = 1;
		int j1 = i;
		while((j1 /= 10) > 0)
			i1++;
		int k1 = i;
		for(int l1 = 0; l1 < i1; l1++)
		{
			int i2 = (byte)(k1 % 10);
			k1 /= 10;
			// Each digit d maps to sheet cell (d - 2) mod 10. Cells are 11 pixels wide, except
			// cell 9 (digit 1), which takes 7. Anchor 24 is Graphics.TOP|RIGHT, so each digit ends
			// at x minus the width already drawn. For 120 the digits draw 0, 2, 1 at right edges
			// j, j-11 and j-22, for a total of 29.
			i2 -= 2;
			if(i2 < 0)
				i2 += 10;
			int j2 = i2 == 9 ? 7 : 11;
			// The clip is reset to the full screen because earlier glyph drawing leaves a narrow
			// clip set.
			graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			graphics.drawRegion(GameMenu.images[0], i2 * 11, 0, j2, 12, 0, j - l, k, 24);
			l += j2;
		}

		return l;
	}

	public static final boolean resourceExists(String s)
	{
		boolean flag = true;
		try
		{
			DataInputStream datainputstream = openResource(s);
			// A missing resource leaves a null stream, and this read throws, so the method returns
			// false.
			datainputstream.read();
			datainputstream.close();
		}
		catch(Exception exception)
		{
			flag = false;
			exception.printStackTrace();
		}
		return flag;
	}

	public static final boolean isNearZero(float f)
	{
		// Tests the open interval (-0.001, 0.001).
		return f > -0.001F && f < 0.001F;
	}

	public static final strictfp float absFloat(float f)
	{
		if(f > 0.0F)
			return f;
		else
			return -f;
	}

	/**
	 * Index of the page used by getText. loadPages sets it to 1, and the settings record stores
	 * and restores it.
	 */
	public static int language = 0;
	public static long savedTime = -1L;
	private static final Random random = new Random(System.currentTimeMillis());
	/**
	 * Anchor shift amounts for shiftBy, indexed by two-bit anchor values 0 to 2.
	 */
	private static int shifts[] = {
		31, 1, 0
	};
	/**
	 * Per-glyph x and y of the glyph on fontImage, read as unsigned bytes.
	 */
	private static byte offsetX[];
	private static byte offsetY[];
	/**
	 * Per-glyph advance widths, indexed by text code.
	 */
	private static byte advances[];
	private static byte lineHeight;
	private static byte spaceAdvance;
	public static byte letterSpacing;
	/**
	 * Font sheet drawn whole under a clip for each glyph.
	 */
	public static Image fontImage;
	/**
	 * Per page, the string offsets into pageData, read as unsigned 16-bit values.
	 */
	private static short pageOffsets[][];
	private static byte pageData[][];
	/**
	 * Newline-separated character lines, where a character's code is the number of its line.
	 */
	private static String textTable;
	public static int lineCount = 0;
	public static short lineStarts[] = null;
	public static byte buffer[];

}
