/*
 * Draws ZXing-encoded codes into synthetic camera frames and checks that FrameDecoder returns them
 * as "type=N|data=text". The frame helper builds a frame from any BitMatrix, and each test encodes
 * a code, decodes it through FrameDecoder in a chosen mode and compares the returned string.
 */
package com.valrivel.register.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

/**
 * ScanActivity reads the card SN from "type=N|data=…": N from the 6th character to "|data=".
 */
public class FrameDecoderTest {

    /** A camera frame's luminance plane with the code drawn in its middle, black on white. */
    private static byte[] frame(BitMatrix code, int width, int height) {
        // The buffer has the 4:2:0 size, but only the first width*height luminance bytes are
        // written: for 320x240, 76800 of 115200 bytes.
        byte[] yuv = new byte[width * height * 3 / 2];
        // Offsets centre the code: a 200x200 code in a 320x240 frame starts at left 60, top 20.
        int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cx = x - left, cy = y - top;
                boolean black = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
                yuv[y * width + x] = (byte) (black ? 20 : 235);
            }
        }
        return yuv;
    }

    @Test
    public void qrCodeOfACardIsReadAsType64() throws Exception {
        BitMatrix qr = new QRCodeWriter().encode("8600123456789", BarcodeFormat.QR_CODE, 200, 200);
        String text = new FrameDecoder(FrameDecoder.ALL_MODE).decode(frame(qr, 320, 240), 320, 240);
        assertEquals("type=64|data=8600123456789", text);
        // Index 5 is just past "type=", so this yields "64".
        assertEquals("64", text.substring(5, text.indexOf("|data=")));
    }

    /** In portrait the preview frame is sideways; a bar code is still read. */
    @Test
    public void sidewaysBarCodeIsReadInAllMode() throws Exception {
        BitMatrix bars = new Code128Writer().encode("SN20261216", BarcodeFormat.CODE_128, 240, 60);
        // Swapping x and y turns the 240x60 bars into a 60x240 matrix that fits the 240x320
        // portrait frame.
        BitMatrix sideways = new BitMatrix(bars.getHeight(), bars.getWidth());
        for (int x = 0; x < bars.getWidth(); x++) {
            for (int y = 0; y < bars.getHeight(); y++) {
                if (bars.get(x, y)) {
                    sideways.set(y, x);
                }
            }
        }
        assertEquals("type=128|data=SN20261216",
                new FrameDecoder(FrameDecoder.ALL_MODE).decode(frame(sideways, 240, 320), 240, 320));
        // The same bars, upright, give null in QRCODE_MODE.
        assertNull(new FrameDecoder(FrameDecoder.QRCODE_MODE).decode(frame(bars, 320, 240), 320, 240));
    }
}
