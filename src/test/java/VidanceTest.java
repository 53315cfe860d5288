/*
 * Drives the Vidance MIDlet end to end. MicroEmulator is started headless once per class, and each
 * test opens a loopback ServerSocket, fills in the options form and presses its commands by
 * reflection. The test then plays the server side of an RFB 3.3 session over the accepted socket.
 * open handles the version and security type, and init handles ClientInit and ServerInit and reads
 * back the client's SetPixelFormat and SetEncodings. update, rect, corre and pixel then write
 * framebuffer updates in the format the client chose. The shared fields peer, in, out, vc, format
 * and mode are set by open and init and must be in place before the update helpers run. Screen
 * checks poll, because the MIDlet reads the socket on its own thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * The jobs of Vidance: the MIDlet runs in MicroEmulator's Headless, and the test answers it as a
 * small RFB 3.3 server on 127.0.0.1.
 */
public class VidanceTest {
    /**
     * Colours are 0xRRGGBB, and pixel, corre and the screen checks all name them by their index
     * into COLORS.
     */
    private static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff;
    private static final int[] COLORS = {RED, GREEN, BLUE};
    // Server's pixel format: 32 bpp, depth 24, little-endian, true colour, 255/255/255, 16/8/0.
    private static final byte[] XRGB_LE = {32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0};

    /**
     * Static because the emulator is started once for the class; start replaces it when the MIDlet
     * is launched again.
     */
    private static Vidance midlet;
    private ServerSocket server;
    private Socket peer;
    private DataInputStream in;
    private DataOutputStream out;
    private VidanceCanvas vc;
    /**
     * The 16 pixel-format bytes in use: byte 0 bits per pixel, 1 depth, 2 big-endian flag, 3
     * true-colour flag, 4 to 9 the 16-bit red, green and blue maxima, 10 to 12 their shifts.
     */
    private byte[] format;
    /**
     * The colour mode chosen on the form; init treats 0 as the one mode that sends no
     * SetPixelFormat.
     */
    private int mode;

    @BeforeClass
    public static void startEmulator() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Vidance"});
        // The MIDlet Headless started is the current one, so the cast holds and current() can
        // reach its Display.
        midlet = (Vidance) MIDletBridge.getCurrentMIDlet();
    }

    @Before
    public void listen() throws Exception {
        // Port 0 picks a free port, and the backlog is 1 on the loopback address; open reads the
        // port back, so the form always points at this test's server.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void close() throws Exception {
        // peer stays null in tests that never call open, such as the first two.
        if (peer != null) {
            peer.close();
        }
        server.close();
        // The session ends; an alert is dismissed, so that the next test begins at the form.
        for (int i = 0; i < 250 && !(current() instanceof ServerOptions); i++) {
            if (current() instanceof Alert) {
                press(current(), Alert.DISMISS_COMMAND);
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void job01StartShowsOptionsFromStoreOrDefaults() throws Exception {
        try {
            // Deleting a store that does not exist throws, so the exception is ignored and the
            // test starts from defaults either way.
            RecordStore.deleteRecordStore("opts");
        } catch (Exception e) {
        }
        // The MIDlet is relaunched so that it reads its options at start, now with no store.
        restart();
        ServerOptions so = waitFor(ServerOptions.class);
        assertEquals("Vidance Options", so.getTitle());
        assertEquals("host:port", so.host.getString());
        assertEquals("", so.pass.getString());
        assertEquals("Best guess", so.mode.getString(so.mode.getSelectedIndex()));
    }

    @Test
    public void job02ExitEndsTheMidlet() throws Exception {
        exit();
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        start();
    }

    @Test
    public void job03OkSavesOptionsAndConnectsWithVncAuthentication() throws Exception {
        // Security type 2 makes the client answer a 16-byte challenge.
        open("secret", 5, 2);
        byte[] challenge = new byte[16];
        // The challenge is bytes 0 to 15, and the client's answer must equal the fixed 16-byte
        // value below.
        for (int i = 0; i < 16; i++) {
            challenge[i] = (byte) i;
        }
        out.write(challenge);
        assertEquals("ee22539f33a5983ec12f9c2edbc995dd", hex(read(16)));
        // SecurityResult 0 lets the session go on to ClientInit.
        out.writeInt(0);
        // SetPixelFormat (24bit, big-endian), then SetEncodings (CoRRE, Raw).
        assertEquals("00000000" + "2018010100ff00ff00ff100800000000" + "020000020000000400000000",
                init(176, 156, XRGB_LE, "Test desk"));
        // "Connected to" and the desktop name, as the canvas's font draws them.
        Image expected = Image.createImage(vc.getWidth(), vc.getHeight());
        Graphics g = expected.getGraphics();
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0);
        g.drawString("Connected to", 0, 34, Graphics.TOP | Graphics.LEFT);
        g.drawString("Test desk", 0, 48, Graphics.TOP | Graphics.LEFT);
        // 28 rows from y 34 cover both lines of text, drawn at 34 and 48; rows outside that band
        // are not compared.
        int[] want = new int[vc.getWidth() * 28], got = new int[want.length];
        expected.getRGB(want, 0, vc.getWidth(), 0, 34, vc.getWidth(), 28);
        screen().getRGB(got, 0, vc.getWidth(), 0, 34, vc.getWidth(), 28);
        assertArrayEquals(want, got);

        press(vc, "Disconnect");
        // A fresh launch rebuilds the form from what Ok stored, so host, password and mode must
        // come back as open set them.
        restart();
        ServerOptions so = waitFor(ServerOptions.class);
        assertEquals("127.0.0.1:" + server.getLocalPort(), so.getHost());
        assertEquals("secret", so.getPass());
        assertEquals(5, so.getMode());
    }

    @Test
    public void job04ConnectErrorsShowAlertsThenTheForm() throws Exception {
        // Security type 0 is expected to end in the "Connection failed" alert.
        open("", 0, 0);
        assertEquals("Connection failed", waitFor(Alert.class).getTitle());
        // close tears down the server socket and waits for the form; listen then gives the next
        // case a new one.
        close();

        listen();
        open("wrong", 0, 2);
        // An all-zero challenge; the answer is read and ignored, and SecurityResult 1 is expected
        // to fail authentication.
        out.write(new byte[16]);
        read(16);
        out.writeInt(1);
        assertEquals("Authentication failed", waitFor(Alert.class).getTitle());
        close();

        listen();
        open("", 0, 1);
        // With security type 1 there is no challenge, so the next byte is ClientInit's shared
        // flag.
        read(1);
        byte[] wide = XRGB_LE.clone();
        // 64 bits per pixel is expected to be refused with "Bad color mode".
        wide[0] = 64;
        serverInit(176, 156, wide, "x");
        assertEquals("Bad color mode", waitFor(Alert.class).getTitle());
        close();

        // An empty host, and a port where nothing listens.
        for (String host : new String[] {"", "127.0.0.1:" + server.getLocalPort()}) {
            ServerOptions so = waitFor(ServerOptions.class);
            so.host.setString(host);
            press(so, "Ok");
            assertEquals("Exception", waitFor(Alert.class).getTitle());
            press(current(), Alert.DISMISS_COMMAND);
        }
    }

    @Test
    public void job05ColorModesDrawTheServersColors() throws Exception {
        // Modes 0 to 5 each get a new session; in mode 0 format stays the server's own XRGB_LE.
        for (int mode = 0; mode <= 5; mode++) {
            open("", mode, 1);
            init(176, 156, XRGB_LE, "desk");
            assertTrue("mode " + mode + ": depth over bits per pixel", format[1] <= format[0]);
            // Format byte 3 is 0, so pixels are indices and need a colour map.
            if (format[3] == 0) {
                // Colour map: entries 0, 1, 2 are red, green and blue.
                out.write(new byte[] {1, 0, 0, 0, 0, 3});
                // Three 6-byte entries of 16-bit red, green and blue, each channel 0xffff or 0.
                out.write(new byte[] {-1, -1, 0, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, -1, -1});
            }
            // A 3×1 Raw rectangle of red, green and blue at 0,0, then a 2×2 CoRRE one at 3,0 with
            // a blue background and one red 1×1 subrectangle at offset 1,1, so 3,1 stays blue and
            // 4,1 turns red.
            update(2);
            rect(0, 0, 3, 1, 0);
            for (int i = 0; i < 3; i++) {
                out.write(pixel(i));
            }
            corre(3, 0, 2, 2, 2);
            out.write(pixel(0));
            out.write(new byte[] {1, 1, 1, 1});
            for (int i = 0; i < 3; i++) {
                assertColor("mode " + mode, COLORS[i], i, 0);
            }
            assertColor("mode " + mode + " CoRRE", BLUE, 3, 1);
            assertColor("mode " + mode + " CoRRE", RED, 4, 1);
            close();
            listen();
        }
    }

    @Test
    public void job06FireRequestsAnUpdateAndDrawsRawAndCorre() throws Exception {
        session(176, 156);
        fire();
        // FramebufferUpdateRequest: type 3, incremental 0, x 0, y 0, width 0xb0 = 176, height 0x9c
        // = 156, the whole 176×156 screen.
        assertEquals("0300" + "0000" + "0000" + "00b0" + "009c", hex(read(10)));
        fire();
        // The second request is incremental, flag 1; its other 8 bytes are read and dropped.
        assertEquals("0301", hex(read(2)));
        read(8);
        // A CoRRE rectangle, then a Raw pixel at its left.
        update(2);
        // A 4×4 green rectangle at 21,20 with a blue 2×2 at offset 2,2, covering 23 to 24 by 22 to
        // 23; the Raw pixel at 20,20 is red.
        corre(21, 20, 4, 4, 1);
        out.write(pixel(2));
        out.write(new byte[] {2, 2, 2, 2});
        rect(20, 20, 1, 1, 0);
        out.write(pixel(0));
        assertColor("Raw", RED, 20, 20);
        assertColor("CoRRE background", GREEN, 21, 20);
        assertColor("CoRRE background", GREEN, 21, 21);
        assertColor("CoRRE subrectangle", BLUE, 24, 23);
    }

    @Test
    public void job07ArrowsScrollOverALargerScreen() throws Exception {
        session(400, 300);
        key(Canvas.RIGHT);
        key(Canvas.DOWN);
        fire();
        // On a 400×300 screen, one right and one down move the view to x 0x8c = 140 and y 0x7c =
        // 124, still asking for a 176×156 area.
        assertEquals("0300" + "008c" + "007c" + "00b0" + "009c", hex(read(10)));
        // Down again stops at the bottom.
        key(Canvas.DOWN);
        fire();
        // y stops at 0x90 = 144, which is 300 minus 156.
        assertEquals("0300" + "008c" + "0090", hex(read(6)));
        read(4);
        update(1);
        // With the view at 140,144, this pixel is drawn at the canvas's 0,0.
        rect(140, 144, 1, 1, 0);
        out.write(pixel(2));
        assertColor("scrolled", BLUE, 0, 0);
        key(Canvas.LEFT);
        key(Canvas.UP);
        fire();
        // Left returns x to 0, and up takes y from 144 to 0x14 = 20.
        assertEquals("0300" + "0000" + "0014", hex(read(6)));
    }

    @Test
    public void job08PointerSendsButtonsFromTheMenuBar() throws Exception {
        session(176, 156);
        // The menu bar: left, middle and right button, E, B; each 15 pixels wide.
        int bar = vc.getHeight() - 5;
        // At x 7, 22, 37, 52 and 67 the bar gives left, middle, right, E and B.
        vc.pointerPressed(10, 20);
        // PointerEvent: type 5, mask 0, x 10, y 20; no button has been chosen yet.
        assertEquals("0500" + "000a" + "0014", hex(read(6)));
        vc.pointerPressed(7, bar);
        vc.pointerPressed(37, bar);
        vc.pointerPressed(30, 40);
        // Left and right chosen give mask 5, bits 1 and 4.
        assertEquals("0505" + "001e" + "0028", hex(read(6)));
        vc.pointerDragged(31, 41);
        assertEquals("0505" + "001f" + "0029", hex(read(6)));
        vc.pointerReleased(31, 41);
        assertEquals("0500" + "001f" + "0029", hex(read(6)));
        vc.pointerPressed(22, bar);
        vc.pointerPressed(7, bar);
        vc.pointerPressed(1, 1);
        // Middle and then left again give mask 6, bits 2 and 4: left was turned off, middle on,
        // and right stayed on.
        assertEquals("0506" + "0001" + "0001", hex(read(6)));
        vc.pointerPressed(52, bar);
        // E sends the keysym 0xff0d as a press and a release, and B sends 0xff08.
        assertEquals(keys(0xff0d), hex(read(16)));
        vc.pointerPressed(67, bar);
        assertEquals(keys(0xff08), hex(read(16)));
    }

    @Test
    public void job09InputSendsTextAsKeys() throws Exception {
        session(176, 156);
        press(vc, "Input");
        TextBox tb = waitFor(TextBox.class);
        // Three keys of 16 bytes each make 48; the newline is sent as 0xff0d.
        tb.setString("a\nB");
        press(tb, "Ok");
        assertEquals(keys('a') + keys(0xff0d) + keys('B'), hex(read(48)));
        waitFor(VidanceCanvas.class);
        press(vc, "Input");
        // Cancel sends nothing, so the next byte is fire's request type 3.
        press(waitFor(TextBox.class), "Cancel");
        waitFor(VidanceCanvas.class);
        fire();
        assertEquals("03", hex(read(1)));
    }

    @Test
    public void job10ServerMessagesAndTheServerClosing() throws Exception {
        open("", 3, 1);
        init(176, 156, XRGB_LE, "desk");
        // A Bell, type 2, then ServerCutText: type 3, three pad bytes, length 5 and the text; the
        // client must skip both.
        out.write(2);
        out.write(new byte[] {3, 0, 0, 0, 0, 0, 0, 5});
        out.write("abcde".getBytes());
        // Colour map entry 7 is green.
        out.write(new byte[] {1, 0, 0, 7, 0, 1, 0, 0, -1, -1, 0, 0});
        update(1);
        rect(0, 0, 1, 1, 0);
        // One byte per pixel, which this test expects in mode 3, naming entry 7.
        out.write(7);
        assertColor("colour map entry 7", GREEN, 0, 0);
        peer.close();
        Alert alert = waitFor(Alert.class);
        assertEquals("Terminated", alert.getTitle());
        assertTrue(alert.getString(), alert.getString().contains("End of stream."));
        close();

        // The server closes at once; while the test holds the canvas, the session ends before
        // runApp waits for it.
        listen();
        // The 500 ms sleep while the canvas's monitor is held gives the client time to meet the
        // closed stream first.
        synchronized (vc) {
            open("", 3, 1);
            init(176, 156, XRGB_LE, "desk");
            peer.close();
            Thread.sleep(500);
        }
        assertEquals("Terminated", waitFor(Alert.class).getTitle());
    }

    @Test
    public void job11DisconnectReturnsToTheForm() throws Exception {
        session(176, 156);
        press(vc, "Disconnect");
        // On Disconnect the client is expected to send one byte of 255.
        assertEquals(255, in.read());
        waitFor(ServerOptions.class);
        // A Disconnect chosen by the user must not count as an error; getError is the failure
        // message.
        assertFalse(vc.getError(), vc.hasError());
    }

    @Test
    public void droppedConnectionEndsInTerminated() throws Exception {
        // The connection breaks in the middle of an update, in true colour and with a palette.
        for (int mode : new int[] {5, 2}) {
            open("", mode, 1);
            init(176, 156, XRGB_LE, "desk");
            update(1);
            // A 100×100 Raw rectangle announced, then closed before any pixel data.
            rect(0, 0, 100, 100, 0);
            peer.close();
            assertEquals("Terminated", waitFor(Alert.class).getTitle());
            assertTrue(vc.hasError());
            close();
            listen();
        }
    }

    /** The form's fields, Ok, and the server's version and security type. */
    private void open(String password, int mode, int security) throws Exception {
        ServerOptions so = waitFor(ServerOptions.class);
        so.host.setString("127.0.0.1:" + server.getLocalPort());
        so.pass.setString(password);
        so.mode.setSelectedIndex(mode, true);
        this.mode = mode;
        press(so, "Ok");
        peer = server.accept();
        // A 5-second timeout makes a client that sends too little fail the read instead of hanging
        // the test.
        peer.setSoTimeout(5000);
        in = new DataInputStream(peer.getInputStream());
        out = new DataOutputStream(peer.getOutputStream());
        // The server sends its version first, then reads the client's 12 bytes, and then sends the
        // security type as a 32-bit int.
        out.write("RFB 003.003\n".getBytes());
        assertEquals("RFB 003.003\n", new String(read(12)));
        out.writeInt(security);
    }

    /** A session with no authentication in colour mode 5, at the canvas. */
    private void session(int width, int height) throws Exception {
        open("", 5, 1);
        init(width, height, XRGB_LE, "desk");
    }

    /**
     * ClientInit, ServerInit, then what the client sends: SetPixelFormat, which the server then
     * uses, unless the mode is the server's own, and SetEncodings.
     * @return The client's messages in hex.
     */
    private String init(int width, int height, byte[] pixelFormat, String name) throws Exception {
        // ClientInit's shared flag is expected to be 1.
        assertEquals(1, in.read());
        serverInit(width, height, pixelFormat, name);
        vc = waitFor(VidanceCanvas.class);
        format = pixelFormat;
        String sent = "";
        if (mode != 0) {
            // 20 bytes: type 0, three pad bytes, then the 16 format bytes that the server uses
            // from now on.
            byte[] setPixelFormat = read(20);
            format = java.util.Arrays.copyOfRange(setPixelFormat, 4, 20);
            sent = hex(setPixelFormat);
        }
        // SetEncodings is 12 bytes: type 2, a pad byte, a count of 2 and two 32-bit encodings.
        return sent + hex(read(12));
    }

    private void serverInit(int width, int height, byte[] pixelFormat, String name) throws Exception {
        // ServerInit: 16-bit width and height, 16 format bytes, then the name's length and bytes.
        out.writeShort(width);
        out.writeShort(height);
        out.write(pixelFormat);
        out.writeInt(name.length());
        out.write(name.getBytes());
    }

    private void update(int rects) throws Exception {
        // FramebufferUpdate: type 0, a pad byte and a 16-bit rectangle count.
        out.write(0);
        out.write(0);
        out.writeShort(rects);
    }

    private void rect(int x, int y, int width, int height, int encoding) throws Exception {
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(width);
        out.writeShort(height);
        // Encoding 0 is Raw and 4 is CoRRE.
        out.writeInt(encoding);
    }

    /** A CoRRE rectangle's header, one subrectangle, and the background: colour i of COLORS. */
    private void corre(int x, int y, int width, int height, int background) throws Exception {
        rect(x, y, width, height, 4);
        // After this the caller writes the subrectangle's pixel and its x, y, width and height as
        // one byte each.
        out.writeInt(1);
        out.write(pixel(background));
    }

    /** Colour i of COLORS in the format in use: its index where the format has a colour map. */
    private byte[] pixel(int i) {
        // Red in XRGB_LE gives 0xff × 255 / 255 shifted by 16, or 0xff0000, written little-endian
        // as 00 00 ff 00.
        int bytes = format[0] / 8;
        int value = i;
        if (format[3] != 0) {
            value = 0;
            for (int c = 0; c < 3; c++) {
                int max = ((format[4 + 2 * c] & 0xff) << 8) | (format[5 + 2 * c] & 0xff);
                // Each channel is scaled to its maximum before the shift; a maximum of 7 turns 255
                // into 7.
                value |= ((COLORS[i] >> (16 - 8 * c)) & 0xff) * max / 255 << format[10 + c];
            }
        }
        byte[] b = new byte[bytes];
        for (int k = 0; k < bytes; k++) {
            // With the big-endian flag set, the most significant byte comes first.
            b[format[2] != 0 ? bytes - 1 - k : k] = (byte) (value >> (8 * k));
        }
        return b;
    }

    private Image screen() {
        Image shot = Image.createImage(vc.getWidth(), vc.getHeight());
        // The canvas paints into an offscreen Image, so pixels can be read back without the
        // display.
        vc.paint(shot.getGraphics());
        return shot;
    }

    /** Waits for the colour at x, y; colours are compared by the top bit of each channel. */
    private void assertColor(String what, int rgb, int x, int y) throws Exception {
        int[] got = new int[1];
        if (!until(() -> {
            screen().getRGB(got, 0, 1, x, y, 1, 1);
            // The mask keeps each channel's top bit, so 0xff0000 and 0x800000 both pass as red.
            return ((got[0] ^ rgb) & 0x808080) == 0;
        })) {
            fail(what + ": " + Integer.toHexString(got[0] & 0xffffff) + " at " + x + "," + y);
        }
    }

    private void fire() {
        key(Canvas.FIRE);
    }

    private void key(int gameAction) {
        // The canvas maps the game action to its own key code, the one a phone key would send.
        vc.keyPressed(vc.getKeyCode(gameAction));
    }

    private static String keys(int keysym) {
        String k = String.format("%08x", keysym);
        // A KeyEvent is type 4, a down flag, two pad bytes and a 32-bit keysym: a press with 1,
        // then a release with 0.
        return "0401" + "0000" + k + "0400" + "0000" + k;
    }

    private byte[] read(int n) throws Exception {
        byte[] b = new byte[n];
        // Blocks until n bytes have come; the socket timeout or the end of the stream makes it
        // throw.
        in.readFully(b);
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    private static <T> T waitFor(Class<T> type) throws Exception {
        // Fails with the displayable that is current when the wait runs out.
        if (!until(() -> type.isInstance(current()))) {
            fail("waiting for " + type.getSimpleName() + ", at " + current());
        }
        return type.cast(current());
    }

    private static boolean until(BooleanSupplier done) throws Exception {
        // Up to 250 polls of 20 ms, about five seconds; a final check decides the result.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    /** Exit, which leaves MicroEmulator's launcher. */
    private static void exit() throws Exception {
        press(waitFor(ServerOptions.class), "Exit");
        // Exit is expected to leave MicroEmulator's Launcher as the current MIDlet.
        assertTrue(until(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher));
    }

    /** Starts the MIDlet again in the same emulator, as its launcher's Start does. */
    private static void start() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The new launch is a new MIDlet object, which current() then uses.
        midlet = (Vidance) MIDletBridge.getCurrentMIDlet();
    }

    private static void restart() throws Exception {
        exit();
        start();
    }

    /** A command of the displayable, by its label, as the phone's soft key gives it. */
    private static void press(Displayable d, String label) throws Exception {
        // Displayable's commands and listener are reached through its declared methods made
        // accessible; the commands come as a Vector.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d)) {
            // The first command whose label matches is used.
            if (((Command) c).getLabel().equals(label)) {
                press(d, (Command) c);
                return;
            }
        }
        fail("no command " + label + " on " + d);
    }

    private static void press(Displayable d, Command c) throws Exception {
        // The command goes straight to the listener the MIDlet set, with the displayable as its
        // source.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(d)).commandAction(c, d);
    }
}
