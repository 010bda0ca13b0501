/*
 * Base canvas that runs the game's frame loop on its own thread and turns raw key codes into the
 * KEY_ constants. It also holds the menu, soft-key and scrolling-text state that subclasses read,
 * and it provides text layout, the resource pack reader, string files, random numbers and MIDI
 * playback. Keys and pointer taps are stored in pending fields, and each frame run() takes and
 * clears them under the lock, then calls tick and handleInput, then repaints. While hidden, the
 * loop keeps repainting the title but skips tick and input until a key resumes it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public abstract class GameCanvas extends Canvas implements Runnable {

    /**
     * Internal key codes, independent of the device's codes.
     */
    public static final int KEY_UP = 1;
    public static final int KEY_DOWN = 2;
    public static final int KEY_LEFT = 3;
    public static final int KEY_RIGHT = 4;
    public static final int KEY_FIRE = 5;
    public static final int KEY_SOFT_LEFT = 6;
    public static final int KEY_SOFT_RIGHT = 7;
    public static final int KEY_OTHER = 8;

    private static Random random = new Random();

    public Display display;

    public int width;
    public int height;
    public int centerX;
    public int middleY;

    public boolean done;

    public int mode;
    public int[] optionIndexes;
    public int optionCount;
    public int optionSelected;
    public String[] optionStrings;

    public int helpTopic;
    public int pageHeight;
    public int textHeight;

    public int soundLevel;
    public boolean vibrationOn;

    /**
     * The thread that owns the loop; stop() clears it so run() exits after its current frame.
     */
    private Thread loop;
    private boolean paused;
    private int pendingKey;
    protected int pendingPointer = -1;
    private int leftCommand = -1;
    private int rightCommand = -1;

    private BitmapFont pageFont;
    private String pageText;
    private int[] pageLayout;
    private int scrollY;

    private DataInputStream pack;

    private Player player;
    private int playingTheme = -1;

    public GameCanvas(Display display) {
        this.display = display;
    }

    public abstract void tick(int elapsed);

    public abstract void handleInput(int key, int pointer);

    public abstract void paintScreen(Graphics g);

    public abstract void paintTitle(Graphics g);

    public void run() {
        Thread self = Thread.currentThread();
        long last = System.currentTimeMillis();
        loop = self;

        // Runs only while loop is this thread, so a later run() on another thread ends this one.
        while (loop == self) {
            long now = System.currentTimeMillis();

            if (!paused) {
                int key;
                int pointer;

                // The key and pointer are taken and cleared under the lock, so input arriving
                // during a frame waits for the next one.
                synchronized (this) {
                    key = pendingKey;
                    pointer = pendingPointer;
                    pendingKey = 0;
                    pendingPointer = -1;
                }

                // tick gets the milliseconds since the previous frame, and last is advanced even
                // while paused, so resuming does not give one large step.
                tick((int) (now - last));
                handleInput(key, pointer);
            }

            last = now;
            repaint();
            serviceRepaints();

            // Sleeps for the rest of the baseSpeed frame, at least 1 ms; with baseSpeed 10 and 4
            // ms of work, it sleeps 6.
            long wait = GameScreen.baseSpeed - (System.currentTimeMillis() - now);

            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    public void stop() {
        loop = null;
    }

    public boolean isAlive() {
        return !paused;
    }

    protected void paint(Graphics g) {
        if (paused) {
            paintTitle(g);
        } else {
            paintScreen(g);
        }
    }

    protected void hideNotify() {
        paused = true;
    }

    public void keyPressed(int code) {
        // The first key after a pause only resumes the loop and is then dropped.
        if (paused) {
            paused = false;
            return;
        }

        int key = KEY_OTHER;

        // Soft keys are matched by raw codes -6 and -7; other keys go through getGameAction, and
        // unmatched ones become KEY_OTHER.
        if (code == -6) {
            key = KEY_SOFT_LEFT;
        } else if (code == -7) {
            key = KEY_SOFT_RIGHT;
        } else {
            switch (getGameAction(code)) {
                case UP:
                    key = KEY_UP;
                    break;

                case DOWN:
                    key = KEY_DOWN;
                    break;

                case LEFT:
                    key = KEY_LEFT;
                    break;

                case RIGHT:
                    key = KEY_RIGHT;
                    break;

                case FIRE:
                    key = KEY_FIRE;
                    break;

                default:
                    break;
            }
        }

        synchronized (this) {
            // Replaces any key not yet read, so only the latest key per frame is seen.
            pendingKey = key;
        }
    }

    public void prepareScreen() {
        // Full-screen mode is set before reading the size, so width and height match the full
        // screen.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        centerX = width >> 1;
        middleY = height >> 1;
    }

    public void resetClip(Graphics g) {
        g.setClip(0, 0, width, height);
    }

    public void changeScreen(int cmd) {
        // Commands below 4 go to the left soft key and the rest to the right; for example, 2 goes
        // left and 6 goes right.
        if (cmd < 4) {
            leftCommand = cmd;
        } else {
            rightCommand = cmd;
        }
    }

    public int softKeyIcon(int side) {
        return side == 0 ? leftCommand : rightCommand;
    }

    /**
     * Synchronized because run() reads and clears the same pending fields.
     */
    public synchronized void clearInput() {
        leftCommand = -1;
        rightCommand = -1;
        pendingKey = 0;
        pendingPointer = -1;
    }

    public void setOptions(int mode, int[] options, int count) {
        this.mode = mode;
        optionIndexes = options;
        optionCount = count;
        // A new option list always starts on row 0.
        optionSelected = 0;
    }

    public void showText(int index, BitmapFont font, String text, int[] layout, int width, int lines) {
        // The layout array must hold 3 entries plus one per wrapped line.
        layoutText(font, text, width, layout);
        helpTopic = index;
        pageFont = font;
        pageText = text;
        pageLayout = layout;
        pageHeight = font.linesHeight(lines);
        textHeight = layout[1];
    }

    public int scrollPosition() {
        return scrollY;
    }

    public void scrollText(int direction) {
        scrollY += direction * pageFont.lineHeight;

        // Scrolling is capped at textHeight - pageHeight, then at 0, so text shorter than the page
        // never scrolls; 100 of text on a 60 page allows 0-40.
        if (scrollY > textHeight - pageHeight) {
            scrollY = textHeight - pageHeight;
        }

        if (scrollY < 0) {
            scrollY = 0;
        }
    }

    public void resetView() {
        scrollY = 0;
    }

    public void drawPageText(Graphics g, int x, int y, int gap) {
        g.setClip(x - gap, y, width, pageHeight);
        drawText(g, pageFont, pageText, pageLayout, -1, x, y - scrollY, Graphics.LEFT, false);
    }

    /**
     * Word-wraps text: layout[0] widest line, layout[1] height, layout[2] line
     * count, then the end of each line.
     */
    public static void layoutText(BitmapFont font, String text, int maxWidth, int[] layout) {
        int lines = 0;
        int widest = 0;
        int start = 0;
        int length = text.length();

        // Using <= makes empty text, or text ending in a newline, produce a final empty line.
        while (start <= length) {
            int end = start;
            int cut = -1;

            while (end < length && text.charAt(end) != '\n') {
                if (text.charAt(end) == ' ') {
                    cut = end;
                }

                // Breaks at the last space once the line exceeds maxWidth. A word with no earlier
                // space stays on its line even if too wide, and a newline always breaks.
                if (font.stringWidth(text.substring(start, end + 1)) > maxWidth && cut > start) {
                    end = cut;
                    break;
                }

                end++;
            }

            int w = font.stringWidth(text.substring(start, end));

            if (w > widest) {
                widest = w;
            }

            // Each stored end is the index of the break character, and the next line starts after
            // it, so the space or newline is not drawn.
            layout[3 + lines++] = end;
            start = end + 1;
        }

        layout[0] = widest;
        layout[1] = font.linesHeight(lines);
        layout[2] = lines;
    }

    public static void drawText(Graphics g, BitmapFont font, String text, int[] layout, int cursor, int x, int y, int anchor, boolean flag) {
        int start = 0;

        // A negative cursor draws all the text; otherwise, drawing stops at the cursor index, even
        // mid-line.
        if (cursor < 0) {
            cursor = text.length();
        }

        for (int i = 0; i < layout[2] && start < cursor; i++) {
            int end = layout[3 + i];

            font.drawString(g, text.substring(start, end < cursor ? end : cursor), x, y, anchor | Graphics.TOP);
            y += font.lineHeight;
            start = end + 1;
        }
    }

    public static String formatTokens(String text, String[] tokens, int[] values) {
        for (int i = tokens.length; --i >= 0; ) {
            text = replaceToken(text, tokens[i], Integer.toString(values[i]));
        }

        return text;
    }

    public static String replaceToken(String text, String token, String value) {
        int at;

        // Replaces every occurrence, searching again from the start after each replacement.
        while ((at = text.indexOf(token)) >= 0) {
            text = text.substring(0, at) + value + text.substring(at + token.length());
        }

        return text;
    }

    public void openResources(String path) {
        // The pack is a sequence of blocks, each an int length followed by that many bytes, read
        // strictly in order.
        pack = new DataInputStream(getClass().getResourceAsStream(path));
    }

    public byte[] loadBytes() {
        try {
            // Returns null if the pack cannot be read.
            byte[] data = new byte[pack.readInt()];
            pack.readFully(data);
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    public Image loadImage() {
        byte[] data = loadBytes();
        return Image.createImage(data, 0, data.length);
    }

    public SpriteSheet loadSprite(int frameW, int frameH) {
        return new SpriteSheet(loadImage(), frameW, frameH);
    }

    public void closeResources() {
        try {
            pack.close();
        } catch (IOException e) {
        }

        pack = null;
    }

    /**
     * Reads a UTF-8 text file, one string a line; "\n" in a line breaks it.
     */
    public String[] loadStrings(String path) {
        InputStream in = getClass().getResourceAsStream(path);

        // Returns null if the file is missing or cannot be read.
        if (in == null) {
            return null;
        }

        Vector lines = new Vector();

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int c;

            while ((c = in.read()) >= 0) {
                bytes.write(c);
            }

            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;

            // Splits at each newline, and a final newline adds no empty string; a literal
            // backslash-n inside a line becomes a real line break.
            while (start < text.length()) {
                int end = text.indexOf('\n', start);

                if (end < 0) {
                    end = text.length();
                }

                lines.addElement(replaceToken(text.substring(start, end), "\\n", "\n"));
                start = end + 1;
            }
        } catch (IOException e) {
            return null;
        }

        String[] strings = new String[lines.size()];
        lines.copyInto(strings);
        return strings;
    }

    public static void flushCache() {
        System.gc();
    }

    public static int randomInt(int n) {
        return random.nextInt(n);
    }

    public static int roll(int n) {
        return randomInt(n);
    }

    public void playSound(int theme, int loops) {
        // With sound on, asking for the theme already playing does nothing; otherwise any old
        // player is closed first.
        if (theme == playingTheme && soundLevel > 0) {
            return;
        }

        if (player != null) {
            player.close();
            player = null;
        }

        playingTheme = -1;

        if (soundLevel <= 0) {
            return;
        }

        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/music" + theme + ".mid"), "audio/midi");
            // A loop count of 0 or less plays endlessly.
            player.setLoopCount(loops > 0 ? loops : -1);
            player.start();
            playingTheme = theme;
        } catch (Exception e) {
            player = null;
        }
    }
}
