/*
 * Turns one camera preview frame into text. The constructor fixes which formats a ZXing
 * MultiFormatReader looks for, decode wraps the frame's first width*height bytes as luminance and
 * tries them, and format turns a hit into the "type=N|data=..." string. In barcode modes a miss is
 * retried on a copy of the frame turned 90 degrees. The reader is reused across frames and reset
 * after each attempt.
 */
package com.valrivel.register.decode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 从相机预览帧（NV21/YUV420，前 width*height 字节是亮度）中识别条码或二维码。
 * 结果写成扫描页面解析的形式 "type=N|data=内容"，N 沿用 ZBar 的符号类型编号（二维码 64、Code128 128、
 * ISBN13 14 …），扫描页面据此记录码的种类。
 */
public class FrameDecoder {
	/** 只识别一维条码。 */
	public static final int BARCODE_MODE = 0x100;
	/** 只识别二维码。 */
	public static final int QRCODE_MODE = 0x200;
	/** 条码与二维码都识别。 */
	public static final int ALL_MODE = 0x300;

	private final MultiFormatReader reader = new MultiFormatReader();
	private final boolean oneDimensional;

	public FrameDecoder(int decodeMode) {
		List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
		// The mode bits are tested separately: BARCODE_MODE 0x100 and ALL_MODE 0x300 both have
		// 0x100 set, while QRCODE_MODE 0x200 does not.
		oneDimensional = (decodeMode & BARCODE_MODE) != 0;
		if (oneDimensional) {
			formats.add(BarcodeFormat.EAN_13);
			formats.add(BarcodeFormat.EAN_8);
			formats.add(BarcodeFormat.UPC_A);
			formats.add(BarcodeFormat.UPC_E);
			formats.add(BarcodeFormat.CODE_39);
			formats.add(BarcodeFormat.CODE_93);
			formats.add(BarcodeFormat.CODE_128);
			formats.add(BarcodeFormat.CODABAR);
			formats.add(BarcodeFormat.ITF);
		}
		// QR is also the fallback, so a mode with neither bit, such as 0, still reads QR codes.
		if ((decodeMode & QRCODE_MODE) != 0 || formats.isEmpty()) {
			formats.add(BarcodeFormat.QR_CODE);
		}
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		reader.setHints(hints);
	}

	/**
	 * 识别一帧；找不到码时返回 null。一维条码只能横着读，所以竖屏拍到的帧找不到时再转 90 度试一次。
	 */
	public String decode(byte[] yuv, int width, int height) {
		// Rejects frames too short for their stated size; for example, 640x480 needs at least
		// 307200 bytes.
		if (yuv == null || width <= 0 || height <= 0 || yuv.length < width * height) {
			return null;
		}
		Result result = decode(new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false));
		if (result == null && oneDimensional) {
			// The turned frame swaps the sizes, so height is passed as the width and width as the
			// height.
			result = decode(new PlanarYUVLuminanceSource(rotate(yuv, width, height), height, width,
					0, 0, height, width, false));
		}
		return result == null ? null : format(result);
	}

	private Result decode(LuminanceSource source) {
		try {
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return null;
		} finally {
			// Reset in finally, so neither a hit nor a miss leaves reader state behind for the
			// next frame.
			reader.reset();
		}
	}

	/** The luminance plane turned 90 degrees clockwise. */
	private static byte[] rotate(byte[] yuv, int width, int height) {
		byte[] rotated = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Column x becomes row x, read bottom to top: in a 4x2 frame, pixel (0,0) lands at
				// index 1 and pixel (0,1) at index 0.
				rotated[x * height + height - y - 1] = yuv[x + y * width];
			}
		}
		return rotated;
	}

	static String format(Result result) {
		return "type=" + symbolType(result) + "|data=" + result.getText();
	}

	/**
	 * ZBar 的符号类型编号。
	 */
	static int symbolType(Result result) {
		switch (result.getBarcodeFormat()) {
			case QR_CODE: return 64;
			case CODE_128: return 128;
			case EAN_13: {
				String text = result.getText();
				// For example, text "9780000000002" gives 14 and "4000000000006" gives 13.
				return text != null && (text.startsWith("978") || text.startsWith("979")) ? 14 : 13;
			}
			case EAN_8: return 8;
			case UPC_A: return 12;
			case UPC_E: return 9;
			case CODE_39: return 39;
			case CODE_93: return 93;
			case CODABAR: return 38;
			case ITF: return 25;
			case PDF_417: return 57;
			// Formats with no number listed here give 0.
			default: return 0;
		}
	}
}
