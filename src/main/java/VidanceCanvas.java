/*
 * Runs a VNC viewer speaking RFB 3.3 on a MIDP canvas. connect does the handshake and optional
 * authentication, chooses and announces a pixel format, builds the colour tables through
 * calcColors, and then starts run on a new thread. That thread decodes server messages into an
 * off-screen image the size of the screen minus a bottom menu bar, and paint copies that image and
 * draws the bar. Key, pointer and command callbacks on the UI thread send update requests, pointer
 * events and key events; update, sendPointer, sendString and the menu-bar keys write while holding
 * the output stream's lock, which also guards the shared msg buffer. init must run before connect,
 * because it allocates the image and buffers that connect and run use.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class VidanceCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Set by connect, run and the input callbacks when something fails; init resets it to null,
     * and hasError tests it.
     */
    private String error;
    private StreamConnection sc;
    private DataInputStream dis;
    private DataOutputStream dos;
    /**
     * Off-screen copy of the visible part of the server framebuffer, width by height pixels; run
     * draws into it and paint copies it to the screen.
     */
    private Image img;
    private Font font;
    /**
     * tmp is a 128-byte scratch buffer for reads; msg holds outgoing key and pointer messages and
     * is only filled while the output stream's lock is held.
     */
    private byte[] tmp, msg;
    /**
     * xp and yp are the top-left corner of the view in server framebuffer coordinates; incoming
     * rectangles are shifted back by them and pointer positions are offset by them.
     */
    private int colormode, xp, yp;
    /**
     * width and height give the view in device pixels, with the menu bar excluded from height;
     * swidth and sheight are the server framebuffer size from the init message.
     */
    private int width, height, swidth, sheight;
    private int bpp, rmax, gmax, bmax;
    /**
     * mr, mg and mb are the bit counts of each channel maximum; nr, ng and nb are the left shifts
     * that put each channel's top bit at the top of its byte in a 0xRRGGBB value; dr, dg and db
     * stretch a channel value to 0..255. calcColors sets all of them.
     */
    private int mr, mg, mb, nr, ng, nb, dr, dg, db;
    /**
     * pxsize is bytes per pixel; dmode 1 draws through the palette with one byte per pixel, while
     * dmode 0 decodes each pixel with getColor.
     */
    private int rshift, gshift, bshift, truecolor, bigend, depth, pxsize, dmode, devdepth, devcolors;
    private int[] palette;
    /**
     * Set only by the best-guess mode on a grayscale device, so that calcColors fills the start of
     * the palette with a gray ramp.
     */
    private boolean fixpalette = false;
    private boolean running;
    /**
     * ms34 is the width of one menu-bar slot. mousebuttons is the button mask toggled from the bar
     * (bit 0 left, bit 1 middle, bit 2 right). status is 1 while run is decoding an update, which
     * makes paint show a busy box.
     */
    private int menusize, ms34, mousebuttons = 0, lastx, lasty, status = 0;
    private String desktop;
    /**
     * When true, the next update asks for the whole view instead of only the changes; scroll sets
     * it and update clears it.
     */
    private boolean scrolled;
    private Display disp;
    // Text box
    private TextBox tb;
    private Command tbok = new Command("Ok", Command.OK, 1);
    private Command tbnm = new Command("Cancel", Command.CANCEL, 2);
    //Menu
    private Command inpt = new Command("Input", Command.OK, 1);
    private Command dcon = new Command("Disconnect", Command.BACK, 2);

    /**
     * Registers Input and Disconnect on the canvas with itself as listener; commandAction tells
     * the commands apart by identity.
     */
    public VidanceCanvas() {
        addCommand(inpt);
        addCommand(dcon);
        setCommandListener(this);

    }

    /**
     * Reset the canvas state before a new connection.
     */
    public void init() {

        width = getWidth();
        height = getHeight();
        // menusize is an eighth of the screen height clamped to 8..20 pixels. For a 208-pixel
        // screen, 26 is clamped to 20, so the view is 188 pixels high and each menu slot (ms34) is
        // 15 pixels wide.
        menusize = getHeight() / 8;
        menusize = Math.max(8, menusize);
        menusize = Math.min(20, menusize);
        height -= menusize;
        ms34 = (menusize * 3) / 4;
        xp = 0;
        yp = 0;
        img = Image.createImage(width, height);
        tmp = new byte[128];
        msg = new byte[24];
        colormode = 0;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        error = null;
        running = true;
        scrolled = true;
        // Closes any earlier connection; on the first call sc is null, the call throws, and the
        // empty catch absorbs it.
        try {
            sc.close();
        } catch (Exception e) {
        }
        // Input box
        if (tb == null) {
            // The text box is created once and reused across connections; its text is limited to
            // 120 characters.
            tb = new TextBox("Vidance Input", "", 120, TextField.ANY);
            tb.addCommand(tbok);
            tb.addCommand(tbnm);
            tb.setCommandListener(this);
        }
    }

    /**
     * Set color mode. 0 = server default, 1 = auto, 2 = BGR233, 3 = 8bit map, 4 = 16bit, 5 = 24bit
     * @param colormode The new colormode.
     */
    public void setColorMode(int colormode) {
        // Takes effect on the next connect, which reads it to choose the pixel format. With 0 the
        // server's format is kept and no SetPixelFormat is sent; values outside 1..5 also keep the
        // server's format but still send it back.
        this.colormode = colormode;
    }

    /**
     * Set display.
     * @param disp Display.
     */
    public void setDisplay(Display disp) {
        this.disp = disp;
    }

    /**
     * Paint.
     * @param graphics Graphics.
     */
    public void paint(Graphics graphics) {
        // Menubar etc
        graphics.setColor(0xffffff);
        // The menu bar occupies the strip below the view, from y = height to the bottom of the
        // screen.
        graphics.fillRect(0, height, width, menusize);


        // The image is not copied while an update is being decoded; only the bar and a black box
        // at its right end are drawn.
        if (status == 1) {
            graphics.setColor(0x000000);
            graphics.fillRect(width - ms34 + 2, height + 2, ms34 - 2, menusize - 2);
        } else {
            graphics.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Mouse buttons
            graphics.setColor(0x000000);
            // Each button slot is filled when its bit in mousebuttons is set and outlined
            // otherwise; slots are ms34 wide, matching the x / ms34 test in pointerPressed.
            if ((mousebuttons & 1) != 0) {
                graphics.fillArc(0, height, ms34 * 2, menusize * 2, 90, 90);
            } else {
                graphics.drawArc(0, height, ms34 * 2, menusize * 2, 90, 90);
            }
            if ((mousebuttons & 2) != 0) {
                graphics.fillRect(ms34, height, ms34, menusize);
            } else {
                graphics.drawRect(ms34, height, ms34, menusize);
            }
            if ((mousebuttons & 4) != 0) {
                graphics.fillArc(ms34, height, ms34 * 2, menusize * 2, 0, 90);
            } else {
                graphics.drawArc(ms34, height, ms34 * 2, menusize * 2, 0, 90);
            }
            graphics.setFont(font);
            // The E and B labels mark the fourth and fifth slots, which pointerPressed maps to
            // Return and BackSpace keys.
            graphics.drawString("E", ms34 * 3, height, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("B", ms34 * 4, height, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Create connection. 0 - ok, 1 - connection refused, 2 - bad password,
     * 3 - unsupported pixel format, -1 - other error.
     * @param host Hostname + extra.
     * @param password Password.
     * @return Status code.
     */
    public int connect(String host, String password) {
        int major = 0, minor = 0, result = 0;
        try {
            // host is appended as is, so it can carry a ':port' suffix in the socket URL.
            sc = (StreamConnection) Connector.open("socket://" + host);
            dis = sc.openDataInputStream();
            dos = sc.openDataOutputStream();
            // Versions.
            dis.readFully(tmp, 0, 12);
            // The server greets with 12 bytes such as RFB 003.008 plus a newline. Bytes 4 to 6 and
            // 8 to 10 are decimal digits, and subtracting 48, the code of '0', turns 003 and 008
            // into major 3 and minor 8.
            for (int i = 4; i < 7; i++) {
                major = (major * 10) + (tmp[i] - 48);
                minor = (minor * 10) + (tmp[i + 4] - 48);
            }
            System.err.println("Server " + major + "." + minor);
            // The client always answers as version 3.3, in which the server replies with one
            // 4-byte security type: 0 means failure, 2 means VNC authentication, and any other
            // value goes straight on.
            dos.write("RFB 003.003\n".getBytes());
            // Read security type.
            result = dis.readInt();
            // Failed
            if (result == 0) {
                return 1;
            } else if (result == 2) {
                System.err.println("VNC auth");
                // Authentication challenge
                dis.readFully(tmp, 0, 16);
                // vncMagic works on the 16-byte challenge in tmp with the password, and the same
                // 16 bytes of tmp are then sent back as the response.
                VNCEncrypt.vncMagic(tmp, password);
                System.gc();
                dos.write(tmp, 0, 16);
                // Authentication ok?
                result = dis.readInt();
                // A positive result is treated as a rejection of the password.
                if (result > 0) {
                    System.err.println("Auth failed: " + result);
                    return 2;
                }
            }
            // Send shared.
            dos.write(1);
            // Read sizes.
            swidth = dis.readUnsignedShort();
            // The shared flag 1 sent just above asks the server to keep other viewers connected;
            // the server then sends its framebuffer width and height.
            sheight = dis.readUnsignedShort();
            // Read the server's options.
            bpp = dis.read();
            // The server's pixel format follows: bits per pixel, depth, big-endian and true-colour
            // flags, three 16-bit channel maxima and three shifts. The choice below may overwrite
            // these.
            depth = dis.read();
            bigend = dis.read();
            truecolor = dis.read();
            rmax = dis.readUnsignedShort();
            gmax = dis.readUnsignedShort();
            bmax = dis.readUnsignedShort();
            rshift = dis.read();
            gshift = dis.read();
            bshift = dis.read();
            System.err.println(bpp + " bpp");
            System.err.println(depth + " depth");
            System.err.println(bigend + " bigendian");
            System.err.println(truecolor + " truecolor");
            System.err.println(rmax + " redmax");
            System.err.println(gmax + " greenmax");
            System.err.println(bmax + " bluemax");
            System.err.println(rshift + " redshift");
            System.err.println(gshift + " greenshift");
            System.err.println(bshift + " blueshift");
            // 101 marks that the init message has been read. If an exception escapes before result
            // is reassigned from the name length below, the catch adds a hint to try another
            // colour mode.
            result = 101;
            // Select color.
            switch (colormode) {
                // Picks a format from the device. For 2^k colours the loop finds k: 65536 colours
                // give devdepth 16 and the 16-bit format, while a count that is not a power of two
                // leaves devdepth 0 and falls back to BGR233.
                case 1: // Best guess.
                    System.err.println("Best guess");
                    int i = 0, j = 1;
                    // Find the device depth from its color count, 0 if not a power of two.
                    for (int k = 1; k < 32; k++) {
                        // j doubles on each pass, so at pass k it equals 2^k.
                        j *= 2;
                        if (j == disp.numColors()) {
                            i = k;
                            break;
                        }
                    }
                    devdepth = i; // what we found
                    devcolors = disp.numColors();
                    if (devdepth == 0) {
                        bpp = 8;
                        depth = 8;
                        bigend = 1;
                        truecolor = 1;
                        rmax = 7;
                        gmax = 7;
                        bmax = 3;
                        rshift = 0;
                        gshift = 3;
                        bshift = 6;
                    } else if (disp.isColor()) {
                        // On colour devices, more than 18 bits gives 32-bit pixels, 13 to 18 bits
                        // gives 16-bit pixels, 9 to 12 bits gives an 8-bit colour map, and 8 bits
                        // or fewer gives BGR233.
                        if (devdepth > 18) {
                            bpp = 32;
                            depth = 24;
                            bigend = 1;
                            truecolor = 1;
                            rmax = 255;
                            gmax = 255;
                            bmax = 255;
                            rshift = 16;
                            gshift = 8;
                            bshift = 0;
                        } else if (devdepth > 12) {
                            bpp = 16;
                            depth = 16;
                            bigend = 1;
                            truecolor = 1;
                            rmax = 63;
                            gmax = 31;
                            bmax = 31;
                            rshift = 10;
                            gshift = 5;
                            bshift = 0;
                        } else if (devdepth > 8) { // 12bit?
                            bpp = 8;
                            depth = 8;
                            bigend = 1;
                            truecolor = 0;
                        } else { // 8bit color
                            bpp = 8;
                            depth = 8;
                            bigend = 1;
                            truecolor = 1;
                            rmax = 7;
                            gmax = 7;
                            bmax = 3;
                            rshift = 0;
                            gshift = 3;
                            bshift = 6;
                        }
                    } else { // BW
                        // A grayscale device with more than 256 levels gets a 15-bit true-colour
                        // format. Otherwise it gets an 8-bit colour map with depth set to the
                        // device depth; 4 levels give depth 2.
                        if (devdepth > 8) {
                            bpp = 16;
                            depth = 15;
                            bigend = 1;
                            truecolor = 1;
                            rmax = 31;
                            gmax = 31;
                            bmax = 31;
                            rshift = 10;
                            gshift = 5;
                            bshift = 0;
                        } else {
                            // Gray palette mapped to the device depth.
                            fixpalette = true;
                            bpp = 8;
                            depth = devdepth;
                            bigend = 1;
                            truecolor = 0;
                        }
                    }
                    break;
                // Red sits in bits 0-2, green in 3-5 and blue in 6-7 of each byte.
                case 2: // BGR233
                    System.err.println("BGR233");
                    bpp = 8;
                    depth = 8;
                    bigend = 1;
                    truecolor = 1;
                    rmax = 7;
                    gmax = 7;
                    bmax = 3;
                    rshift = 0;
                    gshift = 3;
                    bshift = 6;
                    break;
                case 3: // 8bit map
                    System.err.println("8bit map");
                    bpp = 8;
                    depth = 8;
                    bigend = 1;
                    truecolor = 0;
                    break;
                // Red takes 6 bits at 10-15, and green and blue take 5 bits each at 5-9 and 0-4,
                // filling 16 bits.
                case 4: // 16bit
                    System.err.println("16bit");
                    bpp = 16;
                    depth = 16;
                    bigend = 1;
                    truecolor = 1;
                    rmax = 63;
                    gmax = 31;
                    bmax = 31;
                    rshift = 10;
                    gshift = 5;
                    bshift = 0;
                    break;
                // Each channel is a full byte at bits 16, 8 and 0 of a 32-bit pixel, with depth
                // 24.
                case 5: // true
                    System.err.println("24bit");
                    bpp = 32;
                    depth = 24;
                    bigend = 1;
                    truecolor = 1;
                    rmax = 255;
                    gmax = 255;
                    bmax = 255;
                    rshift = 16;
                    gshift = 8;
                    bshift = 0;
                    break;
            }
            System.err.println(".............");
            System.err.println(bpp + " bpp");
            System.err.println(depth + " depth");
            System.err.println(bigend + " bigendian");
            System.err.println(truecolor + " truecolor");
            System.err.println(rmax + " redmax");
            System.err.println(gmax + " greenmax");
            System.err.println(bmax + " bluemax");
            System.err.println(rshift + " redshift");
            System.err.println(gshift + " greenshift");
            System.err.println(bshift + " blueshift");
            // Read desktop string.
            for (int x = 0; x < 3; x++) {
                // Skips the three padding bytes that end the server's pixel format; the desktop
                // name length follows.
                dis.read();
            }
            result = dis.readInt();
            if (result < 0) {
                throw new IOException("Bad desktop name length: " + result);
            }
            // Only the first 128 bytes of the name, tmp's size, are kept; skipFully consumes the
            // rest so the stream stays aligned with the next message.
            int namelen = Math.min(result, tmp.length);
            dis.readFully(tmp, 0, namelen);
            desktop = new String(tmp, 0, namelen);
            skipFully(result - namelen);
            // Pixel format.
            if (colormode != 0) {
                // SetPixelFormat is message type 0 and three padding bytes, then the 16-byte
                // format in the same layout the server sent, ending in three padding bytes.
                synchronized (dos) {

                    dos.write(0);
                    for (int i = 0; i < 3; i++) {
                        dos.write(0);
                    }
                    dos.write(bpp);
                    dos.write(depth);
                    dos.write(bigend);
                    dos.write(truecolor);
                    dos.writeShort(rmax);
                    dos.writeShort(gmax);
                    dos.writeShort(bmax);
                    dos.write(rshift);
                    dos.write(gshift);
                    dos.write(bshift);
                    for (int i = 0; i < 3; i++) {
                        dos.write(0);
                    }
                }
            }
            // Send encodings.
            synchronized (dos) {
                // SetEncodings is type 2 with one padding byte and a count of 2. It lists CoRRE
                // before Raw, the only encodings run decodes.
                dos.write(2);
                dos.write(0);
                dos.writeShort(2);
                dos.writeInt(4); // CoRRE
                dos.writeInt(0); // Raw

            }
            // Define the color palette (if any).
            result = calcColors();
            // calcColors fails only for pixels wider than 4 bytes, which connect reports as 3,
            // unsupported pixel format.
            if (result == -1) {
                return 3;
            }
            // Thread.
            (new Thread(this)).start();
            // The reader thread started just above receives all further server messages; connect
            // returns without waiting for any of them.
            return 0;
        } catch (Exception e) {
            error = e.toString();
            if (result == 101) {
                error += ", tried another color mode?";
            }
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Get color int.
     * @param pixel The pixel's color.
     * @return The color's value with fixed depth from local settings to Java's
     * 24 bit.
     */
    private int getColor(int pixel) {
        // The server's own format may be little-endian.
        if (bigend == 0) {
            // Pixels are assembled from the stream high byte first, so for a little-endian format
            // the pxsize low bytes are reversed; with pxsize 2, 0x3412 becomes 0x1234.
            int p = 0;
            for (int i = 0; i < pxsize; i++) {
                p = (p << 8) | ((pixel >>> (i * 8)) & 0xFF);
            }
            pixel = p;
        }
        // Each channel is masked with its maximum and moved so its top bit lands at bit 23, 15 or
        // 7. For the 16-bit format, red (6 bits) is shifted left by 18, and green and blue (5
        // bits) by 11 and 3.
        return (((pixel >>> rshift) & rmax) << nr)
                | (((pixel >>> gshift) & gmax) << ng)
                | (((pixel >>> bshift) & bmax) << nb);
    }

    /**
     * Calculate palette. 0 if OK, -1 if error.
     * @return Errorstatus.
     */
    private int calcColors() {
        // Bits per pixel become bytes, so 32 gives 4 and 8 gives 1.
        pxsize = bpp >> 3;
        palette = null;
        // Device palette calculations.
        for (mr = 0; mr < 32 && (((1 << mr) & rmax) != 0); mr++);
        for (mg = 0; mg < 32 && (((1 << mg) & gmax) != 0); mg++);
        for (mb = 0; mb < 32 && (((1 << mb) & bmax) != 0); mb++);
        // The shifts used by getColor follow from these counts; red with 8 bits gets 16, and green
        // with 8 bits gets 8.
        nr = 24 - mr;
        ng = 16 - mg;
        nb = 8 - mb;
        // These factors scale a channel range to 0..255. 255 / 7 = 36, so a red of 7 maps to 252,
        // and 255 / 3 = 85, so a blue of 3 maps to 255.
        dr = 255 / rmax;
        dg = 255 / gmax;
        db = 255 / bmax;
        if (pxsize > 4) {
            System.err.println("Too many colors: " + bpp + "b, " + pxsize);
            return -1;
        }
        // One-byte pixels are looked up in a 256-entry table of 0xRRGGBB values; wider pixels are
        // decoded one by one with getColor.
        if (pxsize == 1) {
            palette = new int[256];
            // Predefine palette.
            if (truecolor == 1) {
                // Each possible byte is split with the format's shifts and masks; under BGR233,
                // 0xFF gives r 7, g 7 and b 3, and the entry 0xFCFCFF.
                for (int idx = 0; idx < 256; idx++) {
                    int r = (idx >>> rshift) & rmax;
                    int g = (idx >>> gshift) & gmax;
                    int b = (idx >>> bshift) & bmax;

                    palette[idx] = (r * dr) << 16 | (g * dg) << 8 | (b * db);
                }
            } else if (fixpalette) { // BW
                int color;
                int idx;
                int step;
                if (devcolors < 256) {
                    step = 256 / devcolors;
                    for (idx = 0; idx < devcolors; idx++) {
                        color = step * idx;
                        palette[idx] = (color << 16) | (color << 8) | color;
                    }

                }
            }
            dmode = 1;
        } else {
            System.err.println("Crazy color scheme");
            dmode = 0;
        }
        System.gc();
        System.err.println("Pixsize: " + pxsize + ", Drawmode: " + dmode);
        return 0;
    }

    /**
     * Send palette entries to the server.
     */
    public void fixPalette(int first, int count) {
        // Writes message type 1 with a padding byte, the first index and the count, then three
        // 16-bit values per entry taken from the local table. first + count must stay within the
        // 256 entries.
        System.err.println("Fixpalette: " + first + ", " + count);
        synchronized (dos) {
            try {
                dos.write(1);
                dos.write(0);
                dos.writeShort(first);
                dos.writeShort(count);
                int j = 0, r = 0, g = 0, b = 0;
                for (j = 0; j < count; j++) {
                    // Each 8-bit channel of the 0xRRGGBB entry is moved into the high byte of a
                    // 16-bit value, so 0x123456 sends 0x1200, 0x3400 and 0x5600.
                    r = (palette[first + j] >>> 8) & 0xff00;
                    g = (palette[first + j]) & 0xff00;
                    b = (palette[first + j] << 8) & 0xff00;
                    dos.writeShort(r);
                    dos.writeShort(g);
                    dos.writeShort(b);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Request update.
     * @throws java.io.IOException IO fails.
     */
    public void update() throws IOException {
        // FramebufferUpdateRequest, type 3, asks for the view rectangle at xp, yp in server
        // coordinates.
        synchronized (dos) {
            dos.write(3);
            // The incremental flag is 0 right after a scroll or on the first request after init,
            // so the whole visible area is sent; afterwards it is 1, so only changes arrive.
            dos.write(scrolled ? 0 : 1);
            dos.writeShort(xp);
            dos.writeShort(yp);
            dos.writeShort(width);
            dos.writeShort(height);
            scrolled = false;
        }
    }

    /**
     * Send pointer event.
     * @param x Posx.
     * @param y Posy.
     * @param buttons Buttons.
     * @throws java.io.IOException IO failed.
     */
    public void sendPointer(int x, int y, int buttons) throws IOException {
        synchronized (dos) {
            lastx = x;
            lasty = y;
            // PointerEvent is type 5 and the button mask, then x and y as big-endian 16-bit
            // values; only the low 16 bits of each coordinate are sent.
            msg[0] = 5;
            msg[1] = (byte) buttons;
            msg[2] = (byte) (x >>> 8);
            msg[3] = (byte) x;
            msg[4] = (byte) (y >>> 8);
            msg[5] = (byte) y;
            dos.write(msg, 0, 6);
        }
    }

    /**
     * Scroll display.
     * @param dir 0 - up, 1 - down, 2 - left, 3 - right
     */
    public void scroll(int dir) {
        // Holding the output lock keeps xp, yp and scrolled from changing while update writes
        // them. Nothing is requested here; the new area arrives after the next FIRE press.
        synchronized (dos) {
            scrolled = true;
            switch (dir) {
                case 0:
                    // Each step moves 4/5 of the view, so a 188-pixel view moves 150 pixels and
                    // part of the old view stays on screen.
                    yp -= height * 4 / 5;
                    yp = Math.max(0, yp);
                    break;
                case 1:
                    yp += height * 4 / 5;
                    // Down and right are clamped to the framebuffer edge. If the framebuffer is
                    // smaller than the view, the inner minimum is negative and the outer max
                    // yields 0; up and left only clamp at 0.
                    yp = Math.max(0, Math.min(yp, sheight - height));
                    break;
                case 2:
                    xp -= width * 4 / 5;
                    xp = Math.max(0, xp);
                    break;
                case 3:
                    xp += width * 4 / 5;
                    xp = Math.max(0, Math.min(xp, swidth - width));
                    break;
            }
        }
    }

    /**
     * Direction game keys only move the view, and FIRE sends the update request; other keys are
     * ignored.
     */
    protected void keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
            case UP:
                scroll(0);
                break;
            case DOWN:
                scroll(1);
                break;
            case LEFT:
                scroll(2);
                break;
            case RIGHT:
                scroll(3);
                break;
            case FIRE:
                // Update
                try {
                    update();
                } catch (Exception e) {
                    // A failed write ends the session: running is cleared and threads waiting on
                    // the canvas monitor are woken.
                    running = false;
                    error = e.toString();
                    e.printStackTrace();
                    synchronized (this) {
                        notifyAll();
                    }
                }
                break;
        }
    }

    protected void pointerDragged(int x, int y) {
        try {
            // Drags over the menu bar are ignored; inside the view, the point is moved to server
            // coordinates and sent with the current button mask.
            if (y < height) {
                sendPointer(x + xp, y + yp, mousebuttons);
            }
        } catch (Exception e) {
            running = false;
            error = e.toString();
            e.printStackTrace();
            synchronized (this) {
                notifyAll();
            }
        }
    }

    /**
     * Taps below the view act on the menu bar; taps inside the view send a pointer event.
     */
    protected void pointerPressed(int x, int y) {
        if (y > height) {
            // Menu bar
            switch (x / ms34) {
                // x / ms34 picks a slot. With 15-pixel slots, x 0-14 toggles left, 15-29 middle
                // and 30-44 right, 45-59 sends Return and 60-74 sends BackSpace; taps further
                // right only repaint.
                case 0: // Left
                    // Buttons toggle, so a tap in the view after selecting a button sends that
                    // button as held.
                    mousebuttons ^= 1;
                    break;
                case 1: // Middle
                    mousebuttons ^= 2;
                    break;
                case 2: // Right
                    mousebuttons ^= 4;
                    break;
                case 3: // Enter
                    // setupChars and sendChar fill msg, so they run under the output lock like
                    // sendString.
                    synchronized (dos) {
                        try {
                            setupChars();
                            sendChar(0xff0d);
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 4: // Backspace
                    synchronized (dos) {
                        try {
                            setupChars();
                            sendChar(0xff08);
                        } catch (Exception e) {
                        }
                    }
                    break;
            }
            // Repaints at once so the button state drawn in the bar matches mousebuttons.
            repaint();
            serviceRepaints();
        } else {
            // Mouse
            try {
                sendPointer(x + xp, y + yp, mousebuttons);
            } catch (Exception e) {
                running = false;
                error = e.toString();
                e.printStackTrace();
                synchronized (this) {
                    notifyAll();
                }
            }
        }
    }

    protected void pointerReleased(int x, int y) {
        try {
            if (y < height) {
                // A release always reports no buttons, while mousebuttons keeps its toggled bits
                // for the next press.
                sendPointer(x + xp, y + yp, 0);
            }
        } catch (Exception e) {
            running = false;
            error = e.toString();
            e.printStackTrace();
            synchronized (this) {
                notifyAll();
            }
        }
    }

    /**
     * Get error string.
     * @return The error string.
     */
    public String getError() {
        return error;
    }

    /**
     * Check if error exists.
     * @return true if error exists, false if not.
     */
    public boolean hasError() {
        return error != null;
    }

    /**
     * Check if the session runs.
     * @return true while it runs.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Reader thread body: decodes server messages into img until running is cleared, the stream
     * ends or an exception occurs, then wakes waiters on the canvas.
     */
    public void run() {
        int idx = 0, msgtype = -1;
        int rects, x, y, w, h, tmpi, encoding, fill;
        int rval = -1, bval = -1, gval = -1;
        int right, bottom;

        // Draws a placeholder and the desktop name so the connection shows before the first
        // update, which FIRE requests.
        Graphics graphics = img.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(10, 10, 20, 20);
        graphics.setFont(font);
        graphics.drawString("Connected to", 0, 34, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(desktop, 0, 48, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("Press fire.", 0, 62, Graphics.TOP | Graphics.LEFT);
        repaint();
        serviceRepaints();
        try {
            while (running) {
                // read returns one message-type byte, or -1 at end of stream.
                msgtype = dis.read();
                if (msgtype == 0) {
                    // Frame buffer update.
                    status = 1;
                    // Marks the update as in progress so paint shows the busy box instead of the
                    // half-drawn image.
                    repaint();

                    // After the padding byte comes the rectangle count; each rectangle has x, y, w
                    // and h as 16-bit values and a 32-bit encoding.
                    dis.read(); // pad
                    rects = dis.readUnsignedShort();
                    for (int r = 0; r < rects; r++) {
                        // Positions are made relative to the view; a rectangle lying partly
                        // outside img is still read in full so the stream stays aligned.
                        x = dis.readUnsignedShort() - xp;
                        y = dis.readUnsignedShort() - yp;
                        w = dis.readUnsignedShort();
                        h = dis.readUnsignedShort();
                        encoding = dis.readInt();
                        if (encoding == 0) { // Raw
                            // draw directly from dis
                            right = w + x;
                            bottom = h + y;
                            switch (dmode) {
                                case 0:
                                    // Draw.
                                    for (int yi = y; yi < bottom; yi++) {
                                        // Each pixel's pxsize bytes are read high byte first and
                                        // drawn as a 1x1 rectangle.
                                        for (int xi = x; xi < right; xi++) {
                                            // Calculate pixel's color.
                                            int pixel = 0;
                                            dis.readFully(tmp, 0, pxsize);
                                            for (int i = 0; i < pxsize; i++) {
                                                pixel = (pixel << 8) | (tmp[i] & 0xFF);
                                            }
                                            graphics.setColor(getColor(pixel));
                                            graphics.fillRect(xi, yi, 1, 1);
                                        }
                                    }
                                    break;
                                case 1: {
                                    // Draw.
                                    idx = h * w;
                                    int cnt = 0;
                                    int xi = x, yi = y;
                                    while (cnt < idx) {
                                        // read may return fewer bytes than asked, so the count
                                        // actually read drives the loop.
                                        tmpi = dis.read(tmp, 0, Math.min(tmp.length, idx - cnt));
                                        if (tmpi < 0) {
                                            throw new IOException("End of stream.");
                                        }
                                        for (int i = 0; i < tmpi; i++) {
                                            graphics.setColor(palette[tmp[i] & 0xFF]);
                                            graphics.fillRect(xi, yi, 1, 1);
                                            cnt++;
                                            xi++;
                                            if (xi == right) {
                                                xi = x;
                                                yi++;
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        } else if (encoding == 4) { // CoRRE
                            // CoRRE sends a 32-bit subrectangle count and a background pixel that
                            // fills the whole rectangle, then for each subrectangle a pixel and
                            // one-byte x, y, w and h relative to the rectangle.
                            tmpi = dis.readInt();
                            // Fill background.
                            fill = 0;
                            switch (dmode) {
                                case 0:
                                    for (int i = 0; i < pxsize; i++) {
                                        fill = (fill << 8) | dis.read();
                                    }
                                    fill = getColor(fill);
                                    break;
                                case 1:
                                    // In palette mode the background is a single index byte.
                                    fill = palette[dis.read()];
                                    break;
                            }
                            graphics.setColor(fill);
                            graphics.fillRect(x, y, w, h);

                            // Do in order.
                            switch (dmode) {
                                case 0:
                                    for (int i = 0; i < tmpi; i++) {
                                        int pixel = 0;
                                        dis.readFully(tmp, 0, pxsize);
                                        for (int j = 0; j < pxsize; j++) {
                                            pixel = (pixel << 8) | (tmp[j] & 0xFF);
                                        }
                                        graphics.setColor(getColor(pixel));
                                        // Java evaluates arguments left to right, so the four read
                                        // calls take x, y, w and h in stream order.
                                        graphics.fillRect(
                                                dis.read() + x, dis.read() + y, dis.read(), dis.read());
                                    }
                                    break;
                                case 1:
                                    for (int i = 0; i < tmpi; i++) {
                                        // The index byte and four geometry bytes are read
                                        // together; bytes 5, 2, 3, 4, 1 draw palette[5] as a 4 by
                                        // 1 box at offset 2, 3.
                                        dis.readFully(tmp, 0, 5);
                                        graphics.setColor(palette[tmp[0] & 0xFF]);
                                        graphics.fillRect(
                                                (tmp[1] & 0xFF) + x, (tmp[2] & 0xFF) + y,
                                                (tmp[3] & 0xFF), (tmp[4] & 0xFF));
                                    }
                                    break;
                            }
                        } else {
                            System.err.println("Unknown encoding: " + encoding);
                        }
                    }
                    // Clears status so paint shows img again, then refreshes the screen once for
                    // all rectangles of the update.
                    status = 0;
                    repaint();
                    serviceRepaints();
                } else if (msgtype == 1) {
                    // Set palette.
                    dis.read();
                    // SetColourMapEntries: after the padding byte, the first index and the count
                    // give the range first..first+count-1.
                    tmpi = dis.readUnsignedShort();
                    int end = tmpi + dis.readUnsignedShort();
                    for (int c = tmpi; c < end; c++) {
                        // Each 16-bit channel is divided by 257, mapping 65535 to 255 and 0x8080
                        // to 128, and the three bytes are packed as 0xRRGGBB.
                        rval = dis.readUnsignedShort() / 257;
                        gval = (dis.readUnsignedShort() / 257) | (rval << 8);
                        bval = (dis.readUnsignedShort() / 257) | (gval << 8);
                        // Entries are consumed even when they can't be stored, so the stream stays
                        // aligned.
                        if (palette != null && c < palette.length) {
                            palette[c] = bval;
                        }
                    }
                } else if (msgtype == 2) {
                    System.err.println("Bell!");
                } else if (msgtype == 3) {
                    // Cut text.
                    System.err.println("Server cut text.");
                    // ServerCutText has three padding bytes, a 32-bit length and the text, which
                    // is skipped.
                    for (int k = 0; k < 3; k++) {
                        dis.read();
                    }
                    tmpi = dis.readInt();
                    if (tmpi < 0) {
                        throw new IOException("Bad cut text length: " + tmpi);
                    }
                    skipFully(tmpi);
                } else if (msgtype == -1 && running) {
                    // -1 means the stream ended; it is reported only if the session was still
                    // running.
                    error = "End of stream.";
                    running = false;
                } else {
                    System.out.println("Unknown packet" + msgtype);
                }
            }
        } catch (Exception e) {
            // After Disconnect the closed connection is no error.
            if (running) {
                // Disconnect clears running before closing the socket, so the failure that follows
                // is not recorded as an error.
                error = e.toString() + " in run()";
            }
            running = false;
            e.printStackTrace();
        } finally {
            // Waiters on the canvas are woken whichever way the loop ends.
            synchronized (this) {
                notifyAll();
            }
        }
    }

    /**
     * Send the string as X keys,
     * @param s The text to send.
     * @throws java.io.IOException IO failed.
     */
    public void sendString(String s) throws IOException {
        // The whole string is sent under one lock, so pointer events from the UI can't interleave
        // with its keys.
        synchronized (dos) {
            setupChars();
            char c;
            for (int i = 0; i < s.length(); i++) {
                c = s.charAt(i);
                switch (c) {
                    // Newline is sent as Return.
                    case '\n':
                    case '\r':
                        sendChar(0xff0d);
                        break;
                    default:
                        // Other characters are sent with their char code as the keysym; sendChar
                        // keeps only its low 16 bits.
                        sendChar(c);
                        break;
                }
            }
        }
    }

    /**
     * Reads and discards count bytes through tmp and throws on end of stream; a zero or negative
     * count reads nothing.
     */
    private void skipFully(int count) throws IOException {
        while (count > 0) {
            int n = dis.read(tmp, 0, Math.min(tmp.length, count));
            if (n < 0) {
                throw new IOException("End of stream.");
            }
            count -= n;
        }
    }

    /**
     * Prepares msg as two 8-byte KeyEvent messages of type 4: bytes 0-7 are the press (down flag
     * 1) and bytes 8-15 the release (down flag 0). The keysym bytes are zeroed for sendChar to
     * fill.
     */
    private void setupChars() {
        for (int i = 0; i < 16; i++) {
            msg[i] = 0;
        }
        // Key down event followed by key up event.
        msg[0] = msg[8] = 4;
        msg[1] = 1;
        msg[9] = 0;
    }

    /**
     * Must follow setupChars under the output lock. It writes the low 16 bits of keysym into the
     * last two bytes of both events, so 0xff0d fills bytes 6, 7, 14 and 15 with 0xff, 0x0d, 0xff,
     * 0x0d, then sends press and release together. Write failures are only printed.
     */
    private void sendChar(int keysym) throws IOException {
        msg[6] = msg[14] = (byte) ((keysym >>> 8) & 0xff);
        msg[7] = msg[15] = (byte) (keysym & 0xff);
        try {
            dos.write(msg, 0, 16);
            System.err.println("Cow!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        System.gc(); // Garbage collect even if no action.
        // For the text box, Ok sends its text, and either command returns the display to the
        // canvas.
        if (displayable == tb) {
            if (command == tbok) {
                try {
                    sendString(tb.getString());
                } catch (Exception e) {
                }
            }
            disp.setCurrent(this);
        } else if (displayable == this) {
            if (command == inpt) {
                displayTextInput();
            } else if (command == dcon) {
                // Disconnect
                running = false;
                // Clearing running first lets run treat the exception from the closed socket as a
                // normal end; a single byte 255 is written before the socket is closed.
                try {
                    dos.write(255);
                    sc.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Text input.
     */
    public void displayTextInput() {
        // The box is emptied before it is shown, so each input starts blank.
        tb.setString("");
        disp.setCurrent(tb);
    }
}
