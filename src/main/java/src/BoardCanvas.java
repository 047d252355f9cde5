import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class BoardCanvas extends GameCanvas
{
	static BoardCanvas instance;

	static int screenHeight, centerX, canvasWidth, canvasHeight;

	static boolean paused = false, isLoading = false;
	static int dropSpeed = 1;
	static int count = 0;

	// text & themes
	static String[] labelTable = new String[175];
	static int highlightColor = 0xFFFFFF;

	static int cursorY;
	static int lastLevel;

	static int frameCounter2;

	private static boolean clipEnabled;
	static String[] glyphRangeTable;

	static int[] fontColors;
	static int bitmapGlyphCount;

	static int cursor;

	static final int START_INDEX = "".length();
	static final int NO_INDEX = "".length() - 1;
	static final int BASE_INDEX = BoardCanvas.START_INDEX;
	static final int BOARD_BOTTOM_PLUS_1 = BoardCanvas.boardBottom + 1;
	static final int HEAD_BASE_PLUS_1 = BoardCanvas.headBase + 1;
	static final int END_ROW_PLUS_1 = BoardCanvas.endRow + 1;
	static final int END_ROW_PLUS_2 = BoardCanvas.END_ROW_PLUS_1 + 1, END_ROW_PLUS_3 = BoardCanvas.END_ROW_PLUS_2 + 1, END_ROW_PLUS_4 = BoardCanvas.END_ROW_PLUS_3 + 1, END_ROW_PLUS_5 = BoardCanvas.END_ROW_PLUS_4 + 1;

	static final int[] keyBits = new int[36];

	static final long[] stateBits = new long[BoardCanvas.stateCount];

	static final boolean[] enabledChannels = new boolean[13];

	static final boolean[] blockFixed = new boolean[30];

	static boolean hintsEnabled = true;

	static boolean dirty = false;
	static long startTime = 0, lastTick = 0;

	static int charsPerRow = 3;


    static int currentIndex = -1;


    static final int[] gridOwners = new int[16]; // 4 particles * 4 values

	// sound

	//true if on
	public static boolean soundEnabled = true;
	
	private static Player musicPlayer = null;
	
	// sound instances
	private static Sound[] sounds = new Sound[2];

	// media start / end times per sound index
	public static int[] mediaStartTimes = new int[2];
	public static int[] mediaEndTimes = new int[2];
	
	private static int currentSoundIndex = -1;
	
	private static int pausedSoundIndex = -1;
	
	// loops
	private static boolean loopEnabled = false;

	// key state
	private static int heldKeys = 0;
	private static int pressedKeys = 0;
	private static boolean numericKeysMode = false;

	// soft keys
	private static int softkeyMargin = 0;
	static String[] menuLabels2;
	static int[] menuOrder;
	static int[] selectedIndex = new int[2];
	static int[] savedSelectedIndex = new int[2];

	static int fontHeight;

	///////////////////////////////////////////


	// draws a sprite frame with an overlay and two marks; when emitting, small particles fall from the marks
	private static void drawSpriteWithParticles(Graphics g, int x, int y, int frame, int topIndex, int markType, boolean emitting)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		boolean blink = randomInt(80) == 0;
		char bodySprite = "".charAt(frame);
		int bodyX = x - (spriteWidth(bodySprite) >> 1);
		int bodyHeight = spriteHeight(bodySprite);
		int bodyY = y - (bodyHeight >> 1);
		short topOffset = (short) "".charAt(topIndex * 2 + 1);
		short topWidth = (short) "".charAt(topIndex * 2 + 0);
		short topHeight = (short) "".charAt(topIndex * 2 + 1);
		int topX = x - (spriteWidth(132) >> 1);
		int topY = bodyY + bodyHeight - topHeight - topHeight / 5;
		short markOffset = (short) "".charAt(markType * 2 + 1);
		short markWidth = (short) "".charAt(markType * 2 + 0);
		short markHeight = (short) "".charAt(markType * 2 + 1);
		int firstSlot = topIndex * ("".length() / charsPerRow) + markType * 2;
		int firstX = topX + (short) "".charAt(firstSlot + 0);
		int firstY = topY + (short) "".charAt(firstSlot + 1);
		int secondSlot = topIndex * ("".length() / charsPerRow) + markType * 2;
		int secondX = topX + (short) "".charAt(secondSlot + 0);
		int secondY = topY + (short) "".charAt(secondSlot + 1);
		g.setClip(bodyX, bodyY, spriteWidth(bodySprite), bodyHeight);
		drawSprite(g, (int) bodySprite, bodyX, bodyY, 20);
		if (!blink)
		{
			g.setClip(topX, topY, topWidth, topHeight);
			drawSprite(g, emitting ? 7 : 132, topX, topY - topOffset, 20);
			g.setClip(firstX, firstY, markWidth, markHeight);
			drawSprite(g, 18, firstX, firstY - markOffset, 20);
			g.setClip(secondX, secondY, markWidth, markHeight);
			drawSprite(g, 18, secondX, secondY - markOffset, 20);
		}
		else
		{
			g.setClip(topX, topY, spriteWidth(82), spriteHeight(82));
			drawSprite(g, 82, topX, topY, 20);
		}
		if (emitting)
		{
			// each particle: x, y, lifetime, age (age < 0 means free)
			for (int k = 0; k < 16; k += 4)
			{
				if (gridOwners[k + 3] < 0 && randomInt(20) == 0)
				{
					if (randomInt(2) == 0)
					{
						gridOwners[k + 0] = firstX;
						gridOwners[k + 1] = firstY + markHeight;
						gridOwners[k + 2] = randomInt(20) + 20;
						gridOwners[k + 3] = 0;
					}
					else
					{
						gridOwners[k + 0] = secondX;
						gridOwners[k + 1] = secondY + markHeight;
						gridOwners[k + 2] = randomInt(20) + 20;
						gridOwners[k + 3] = 0;
					}
				}
				if (gridOwners[k + 3] >= 0)
				{
					gridOwners[k + 1]++;
					gridOwners[k + 3]++;
					if (gridOwners[k + 3] >= gridOwners[k + 2])
					{
						gridOwners[k + 3] = -1;
					}
					else
					{
						int stage;
						if ((stage = gridOwners[k + 3] / (gridOwners[k + 2] / 3)) > 2)
						{
							stage = 2;
						}
						char particleHeight = "".charAt(stage * 2 + 0);
						char particleOffset = "".charAt(stage * 2 + 1);
						g.setClip(gridOwners[k + 0], gridOwners[k + 1], spriteWidth(111), particleHeight);
						drawSprite(g, 111, gridOwners[k + 0], gridOwners[k + 1] - particleOffset, 20);
						g.setClip(gridOwners[k + 0], gridOwners[k + 1], spriteWidth(111), particleHeight);
						drawSprite(g, 111, gridOwners[k + 0], gridOwners[k + 1] - particleOffset, 20);
					}
				}
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static void setSoundEnabled(boolean enabled) 
	{
		soundEnabled = enabled;
	}

	public static boolean isSoundEnabled() 
	{
        return soundEnabled;
    }

	
	public static void releaseSound() 
	{
		sendSoundCommand(-1, 1);
		if (musicPlayer != null) 
		{
			musicPlayer.close();
			musicPlayer = null;
		}
	}

	public static void updateSound() 
	{
		if (currentSoundIndex == -1) return;
		if ("".charAt(currentSoundIndex) == '\0') 
        {
            if (musicPlayer != null) 
            {
            	long time = musicPlayer.getMediaTime();
            	
				if (time >= mediaEndTimes[currentSoundIndex]) 
                {
					if (loopEnabled) 
					{
						handleSoundCommand(currentSoundIndex, 0, 1);
						return;
					}
					sendSoundCommand(-1, 1);
				}
				return;
			}
		}
		else if (sounds[currentSoundIndex].getState() == 1) 
			currentSoundIndex = -1;
	}

	public static void sendSoundCommand(int soundIndex, int command) 
	{ 
		handleSoundCommand(soundIndex, command, 0); 
	}

	// commands: 0 = play, 1 = stop, 2 = pause, 3 = resume
	public static void handleSoundCommand(int soundIndex, int command, int flags) 
	{
		switch (command) 
        {
			case 0:
				if (!soundEnabled || soundIndex < 0 || soundIndex >= sounds.length) 
                {
                    break;
                }
                try
                {
                    loopEnabled = ((flags & 1) != 0);

                    char type = "".charAt(soundIndex);
                    if (type != -1)
                    {
                        sendSoundCommand(-1, 1);
                        if (type == '\0') 
                        {
                            if (musicPlayer != null) 
                            {
                                musicPlayer.setMediaTime(mediaStartTimes[soundIndex]);
								musicPlayer.start();
                            }
                        }
                        else if ((flags & 1) != 0) 
                            sounds[soundIndex].play(0);
                        else 
                            sounds[soundIndex].play(1);
                        
                        currentSoundIndex = soundIndex;
                    }
                }
                catch (Exception ex) {}
				break;
            case 1: 
				pausedSoundIndex = -1;
				// fall through
			case 2:
                if (currentSoundIndex != -1) 
                {
                    try 
                    {
                        if ("".charAt(currentSoundIndex) == '\0') 
                        {
                            if (musicPlayer != null) 
                                musicPlayer.stop();
                        }
                        else if (sounds[currentSoundIndex].getState() == 0) 
                            sounds[currentSoundIndex].stop(); 
                        
                        pausedSoundIndex = currentSoundIndex;
                        currentSoundIndex = -1;
                    } 
                    catch (Exception e) {}
                }
			
            break;


            case 3:
                if (soundEnabled) 
                {
                    if (pausedSoundIndex != -1) 
                    {
                        if ("".charAt(pausedSoundIndex) == '\0') 
                        {
                            if (musicPlayer != null) 
                            {
                                try 
                                {
                                    musicPlayer.start();
                                }
                                catch (Exception ex) {}
                            }
                        }
                        else if (sounds[pausedSoundIndex].getState() != 0) 
                        {
                            if (loopEnabled) 
                                sounds[pausedSoundIndex].play(0);
                            else 
                                sounds[pausedSoundIndex].play(1);
                        }
                        currentSoundIndex = pausedSoundIndex;
                        pausedSoundIndex = -1;
                    }
                }
                else    
                    sendSoundCommand(-1, 1);
                
                break;
		}
	}

	// colours are stepped in fixed point scaled by 10000
	private static void fillGradient(Graphics g, int x, int y, int w, int h, int r1, int g1, int b1, int r2, int g2, int b2, boolean vertical) 
	{
		int steps = vertical ? h : w;
		int dr = 10000 * (r2 - r1) / steps;
		int dg = 10000 * (g2 - g1) / steps;
		int db = 10000 * (b2 - b1) / steps;
		int r = 10000 * r1, gg = 10000 * g1, b = 10000 * b1;
		for (int i = 0; i < steps; i++) 
        {
			g.setColor(r / 10000, gg / 10000, b / 10000);
			if (vertical) g.drawLine(x, y + i, x + w, y + i);
			else g.drawLine(x + i, y, x + i, y + h);
			r += dr; gg += dg; b += db;
		}
	}

	static void setLayout(boolean paused, int speed, int count) 
	{
		BoardCanvas.paused = paused;
		BoardCanvas.dropSpeed = speed;
		BoardCanvas.count = count;
		updateSize();
	}

	private static int keyToMask(int keyCode) 
	{
		int mask = 0;
		switch (keyCode) 
        {
			case KEY_NUM0: case KEY_NUM1: case KEY_NUM2: case KEY_NUM3: case KEY_NUM4:
			case KEY_NUM5: case KEY_NUM6: case KEY_NUM7: case KEY_NUM8: case KEY_NUM9:
				mask |= 1 << (keyCode - KEY_NUM0);
				break;
			case KEY_STAR: mask |= 1 << 10; break;
			case KEY_POUND: mask |= 1 << 11; break;
		}
		if (!numericKeysMode || keyCode < KEY_NUM0 || keyCode > KEY_NUM9) 
        {
			boolean matched = false;
			for (int i = 0; i < "".length(); i++) 
            {
				if (keyCode == (short) "".charAt(i)) 
                {
					mask |= 1 << "".charAt(i);
					matched = true;
				}
			}
			int action = 0;
			if (instance != null) 
            {
				try 
                {
					action = ((Canvas) instance).getGameAction(keyCode);
				}
                catch (IllegalArgumentException e) {}
			}
			if (!matched) 
            {
				switch (action) 
                {
					case Canvas.UP: mask |= 1 << 14; break;
					case Canvas.LEFT: mask |= 1 << 12; break;
					case Canvas.RIGHT: mask |= 1 << 13; break;
					case Canvas.DOWN: mask |= 1 << 15; break;
					case Canvas.FIRE: mask |= 1 << 16; break;
				}
			}
		}
		// soft key bits only count while that soft key has a label
		if ((mask & 0x400000) != 0 && selectedIndex[0] < 0) mask &= ~0x400000;
		if ((mask & 0x800000) != 0 && selectedIndex[1] < 0) mask &= ~0x800000;
		return mask;
	}

	private static void pressKey(int keyCode) 
	{
		int mask = keyToMask(keyCode);
		pressedKeys |= mask;
		heldKeys |= mask;
	}

	static int takePressedKeys()
	{ 
		int result = pressedKeys;
		pressedKeys = 0;
		return result; 
	}
    
	static int getHeldKeys() 
	{
		return heldKeys; 
	}

	private static void releaseKey(int keyCode) 
	{
		heldKeys &= ~keyToMask(keyCode);
	}

	static void setMenuItems(int[] labelIds, int[] softkeys) 
	{
		if (menuLabels2 == null || menuLabels2.length != labelIds.length) 
			menuLabels2 = new String[labelIds.length];
		menuOrder = softkeys;
		for (int i = 0; i < labelIds.length; i++) menuLabels2[i] = labelTable[labelIds[i]];
		System.arraycopy(softkeys, 0, menuOrder, 0, menuOrder.length);
	}

	static void resetSelections() 
	{
		for (int i = 0; i < 2; i++) selectedIndex[i] = -1;
	}

	private static void backupSelections() 
	{
		for (int i = 0; i < 2; i++) savedSelectedIndex[i] = selectedIndex[i];
	}

	static void restoreSelections() 
	{
		for (int i = 0; i < 2; i++) selectedIndex[i] = savedSelectedIndex[i];
	}

	static void setSelection(int keySlot) 
	{
		selectedIndex[menuOrder[keySlot]] = keySlot;
	}

	private static void drawSoftkeys(Graphics g, int bandColor, int style, int textColor) 
	{
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, canvasWidth, canvasHeight);
		if (textColor > -1 && style == 1) 
		{
			g.setColor(textColor);
			g.fillRect(0, canvasHeight - getBarHeight(), canvasWidth, getBarHeight());
		}

		int softkeysBack = selectedIndex[0];
		if (softkeysBack != -1) 
		{
			String label = menuLabels2[softkeysBack];
			int x = softkeyMargin;
			int y = canvasHeight - fontHeight - softkeyMargin;
			if (style == 3 && textColor >= 0) 
			{
				int w = stringWidth(label, 0);
                g.setColor(textColor);
				g.fillRect(x, y, w + 2, fontHeight);
			}
			g.setColor(bandColor);
			drawAlignedText(g, label, 0, label.length(), x + 0, y, 0, 1);
		}
		int softkeysOk = selectedIndex[1];
		if (softkeysOk != -1) 
		{
			String label = menuLabels2[softkeysOk];
			int x = canvasWidth - 1 - softkeyMargin;
			int y = canvasHeight - fontHeight - softkeyMargin;
			if (style == 3 && textColor >= 0) 
			{
				int w = stringWidth(label, 0);
                g.setColor(textColor);
				g.fillRect(x - 1 - w, y, w + 2, fontHeight);
			}
			g.setColor(bandColor);
			drawAlignedText(g, label, 0, label.length(), x, y, 0, 3);
		}
	}

	private static int getBarHeight() 
	{
		if (!paused) return 0;
		return fontHeight + softkeyMargin * 2;
	}

	private static void clearKeys() 
	{
		heldKeys = 0; pressedKeys = 0;
	}

	static boolean isSelected(int index, int slot) 
	{
		if (selectedIndex[index] == slot) return true;
		return false;
	}

	public static void init() 
	{
		computeLayout();
		reset();
		loadSounds();
		loadChunkTable();
		loadImages(0, true);
		initFontHeight();
		updateSize();
		completeInit();
	}

	private static void initFontHeight() 
	{
		fontHeight = getFontHeight(0);
	}


	private static void setProgress(int percent) 
	{
		if (progressPercent < 0 && percent >= 0) 
			progressStartTime = System.currentTimeMillis();
		
		if (percent >= 0 && !isLoading) 
		{
			progressPercent = percent;
			long now = System.currentTimeMillis();
			long wait = 5000 * percent / 100 - (now - progressStartTime);
			if (wait > 0) 
            {
				try 
                {
                    Thread.sleep(wait);
                } 
                catch (Exception e) {}
			}
			if (now - lastRepaintTime > 100L) 
            {
				((Canvas) instance).repaint();
				((Canvas) instance).serviceRepaints();
				lastRepaintTime = now;
			}
		}
		if (percent < 0) 
		{
			progressPercent = 100;
			((Canvas) instance).repaint();
			((Canvas) instance).serviceRepaints();
			progressPercent = percent;
			unloadLogos();
		}
	}



	// progress
    static int progressPercent;

    static long lastRepaintTime;

	static long progressStartTime;

	// resource paths
	private static String resourcePath = "";

    private static void loadSounds() 
	{
        try 
        {
			DataInputStream in = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
           
			int entryCount = in.readUnsignedByte();
			in.readUnsignedShort();
			
			for (int i = 0; i < entryCount; i++) 
			{
				in.readInt();
				int aliasCount = in.readUnsignedByte();
				int[] soundChannel = new int[aliasCount];
				int skipDelta = 0;
				int flags = in.readUnsignedByte();
				int srcRate = in.readUnsignedByte();
				for (int j = 0; j < aliasCount; j++) 
				{
					soundChannel[j] = in.readUnsignedByte();
					if (flags == 1 && srcRate == 8) 
					{
						mediaStartTimes[soundChannel[j]] = in.readInt();
						mediaEndTimes[soundChannel[j]] = in.readInt();
					} 
					else 
					{
						skipDelta = srcRate;
						in.skip(skipDelta);
					}
				}
				int dataLength = in.readUnsignedShort();
				Sound sndInst = null;
				byte[] buffer = new byte[dataLength];
				readFully(in, buffer, 0, dataLength);
				switch ("".charAt(soundChannel[0])) 
				{
					case '\0': 
						musicPlayer = Manager.createPlayer(new ByteArrayInputStream(buffer), "");
					
						if (musicPlayer != null) 
						{
							musicPlayer.addPlayerListener(new PlayerListener() 
							{ 
								public final void playerUpdate(Player player, String event, Object data) 
								{
									if (event == "") 
									{
										BoardCanvas.sendSoundCommand(-1, 2);
										BoardCanvas.sendSoundCommand(-1, 3);
									}
								}
							});
							musicPlayer.realize();
							musicPlayer.prefetch();
							musicPlayer.setLoopCount(1);
							musicPlayer.start();
							musicPlayer.stop();
						}
						break;
						
					case '\u0002': sndInst = new Sound(buffer, 1); break;
					case '\u0004': sndInst = new Sound(buffer, 5); break;
					default: break;
				}
				for (int j = 0; j < soundChannel.length; ++j) 
				{
					sounds[soundChannel[j]] = sndInst;
					
					sounds[soundChannel[j]].setSoundListener(new SoundListener() 
					{
						public final void soundStateChanged(Sound sound, int state) {}
					});
					
				}
			}
            
			in.close();
            
        } catch (Exception e) {}
    }

    static final Random random;

	///////////////////////////////////////////////////////////////////////////
	// get a positive random number below the specified maximum limit.       //
	///////////////////////////////////////////////////////////////////////////

	private static int nextRandom(int boundary, Random rng) 
	{
		return ((rng.nextInt() & 0x7FFFFFFF) % boundary);
	}

	
	static int randomInt(int boundary) 
	{
		return nextRandom(boundary, random);
	}

	



	/**
	 * 'saveRecord()' deletes the specified RMS record store, creates
	 * it anew and adds the specified data as its first record.
	 *
	 * @param recordName The RMS record name to write data into.
	 * @param buffer The byte array containing the data to be written.
	 * @param offset Offset into the byte array to be written.
	 * @param length The amount of data (bytes) to be written.
	 *
	 * @return 'true' if successful, 'false' if not.
	 */
	public static boolean saveRecord(String recordName, byte[] buffer, int offset, int length)
	{
		boolean success = false;
		RecordStore store = null;
		try { RecordStore.deleteRecordStore(recordName); } catch (Exception e) {}
		try
		{
			store = RecordStore.openRecordStore(recordName, true);
			store.addRecord(buffer, offset, length);
			store.closeRecordStore();
			success = true;
		}
		catch (Exception e) {}
		return success;
	}


	/**
	 * 'deleteRecord()' deletes the specified RMS record.
	 *
	 * @param recordName The RMS record name to be deleted.
	 *
	 * @return 'true' if successful, 'false' if not.
	 */
	public static boolean deleteRecord(String recordName)
	{
		boolean success = false;
		try
		{
			RecordStore.deleteRecordStore(recordName);
			success = true;
		}
		catch (Exception e) {}
		return success;
	}


	/**
	 * 'loadRecord()' returns a byte array containing the data
	 * retrieved from the record store's first entry. If a such
	 * data was not found, 'null' reference is returned.
	 *
	 * @param recordName Name of the record store to load data.
	 *
	 * @return The loaded data, or 'null' if failed.
	 */
	public static byte[] loadRecord(String recordName)
	{
		RecordStore store = null;
		byte[] data = null;
		try
		{
			store = RecordStore.openRecordStore(recordName, false);
			data = store.getRecord(1);
			store.closeRecordStore();
		}
		catch (Exception e) {}
		return data;
	}


	/**
	 * 'recordExists()' returns 'true' if the specified record
	 * store exists.
	 *
	 * @param recordName Name of the record store to check.
	 *
	 * @return 'true' if the specified record store exists, otherwise 'false'.
	 */
	private static boolean recordExists(String recordName)
	{
		RecordStore store = null;
		boolean success = false;
		try
		{
			store = RecordStore.openRecordStore(recordName, false);
			store.closeRecordStore();
			success = true;
		}
		catch (Exception e) {}
		return success;
	}


	// reads up to 'length' bytes; returns the number read, or -1 if none
	private static int readFully(InputStream in, byte[] buffer, int offset, int length)
	{
		int bytesRead = 0;
		try
		{
			if (!(in == null || buffer == null || offset + length > buffer.length))
			{
				int read = 0;

				while (bytesRead < length)
				{
					read = in.read(buffer, offset + bytesRead, length - bytesRead);
					if (read <= 0) break;
					bytesRead += read;
				}
			}
		}
		catch (Exception e) {}

		return (bytesRead > 0) ? bytesRead : -1;
	}
}
