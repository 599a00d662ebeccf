package com.selberix.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Command-line tool for encoding QR codes
 * 
 * Arguments: data outputFileName width height correction charset
 */
public class QREncode {
	/**
	 * Static so that writeExceptionToFile writes the error text to the same path the image would
	 * have gone to.
	 */
	public static String outputFileName;

	public static void main(String[] args) {
		int width = 200; // Options: height/width
		int height = 200;
		String errorCorrectionLevel = null;
		String characterSet = null; // Options: ISO8859-1 or UTF-8
		outputFileName = "qrcode.png";
		String data = "testing";
		
		// Handle the command-line arguments
		if (args.length > 0)
			data = args[0];
		// Arguments are positional, so a later one can only be given if every earlier one is.
		if (args.length > 1)
			outputFileName = args[1];
		if (args.length > 2)
			width = Integer.parseInt(args[2]);
		// Without a height argument the image is square. For example, "data out.png 300" gives 300
		// x 300.
		if (args.length > 3)
			height = Integer.parseInt(args[3]);
		else
			height = width;
		if (args.length > 4)
			errorCorrectionLevel = args[4];
		try {
			// Only these two exact spellings are accepted. Any other sixth argument ends with the
			// message written to the output file and exit status 1.
			if (args.length > 5) {
				if (args[5].equals("ISO8859-1") || (args[5].equals("UTF-8"))) {
					characterSet = args[5];
				}
				else {
					throw new IllegalArgumentException("Unsupported character set specification: " + args[5]);
				}
			}

			BufferedImage image = encode(data, width, height, errorCorrectionLevel, characterSet);
			writeFile(image, "PNG", outputFileName);
		}
		catch (IllegalArgumentException ex) {
			writeExceptionToFile(ex.getMessage());
		}
	}

	/**
	 * writeFile
	 * This method writes a BufferedImage to a file.
	 * 
	 * @param image 			(BufferedImage) The image object.
	 * @param extension (String) The image format of the file to be written, e.g. "PNG".
	 * @param path 				(String) The full path & filename.
	 */
	private static void writeFile(BufferedImage image, String extension, String path) {
		try {
			ImageIO.write(image, extension, new File(path));
		}
		catch (IOException ex) {
			writeExceptionToFile("Caught IOException: " + ex.getMessage());
		}
	}
	
	/**
	 * encode
	 * This method takes the input string in "data" and creates a QR code image from it.
	 * 
	 * @param data 				(String) The data to be converted to a QR code.
	 * @param width 			(int)	 The width of the final image.
	 * @param height 			(int)	 The height of the final image.
	 * @param errorCorrectionLevel (String) The error correction level: L, M, Q, or H (default is L).
	 * @param characterSet		(String) The character set used to encode data: ISO8859-1 (pass null for default) or UTF-8.
	 * @return BufferedImage
	 */
	private static BufferedImage encode(String data, int width, int height, String errorCorrectionLevel, String characterSet) {
		try {
			BarcodeFormat barCodeFormat = BarcodeFormat.QR_CODE;
			// Only the options actually given become hints; a missing key leaves the ZXing default
			// in place.
			Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			if (errorCorrectionLevel != null) {
				ErrorCorrectionLevel correctionLevel;
				// Matching is case-sensitive, so "h" falls back to L like any unrecognized level.
				if (errorCorrectionLevel.equals("L"))
					correctionLevel = ErrorCorrectionLevel.L;
				else if (errorCorrectionLevel.equals("M"))
					correctionLevel = ErrorCorrectionLevel.M;
				else if (errorCorrectionLevel.equals("Q"))
					correctionLevel = ErrorCorrectionLevel.Q;
				else if (errorCorrectionLevel.equals("H"))
					correctionLevel = ErrorCorrectionLevel.H;
				else // Unrecognized levels fall back to L
					correctionLevel = ErrorCorrectionLevel.L;
				hints.put(EncodeHintType.ERROR_CORRECTION, correctionLevel);
			}
			if (characterSet != null) {
				hints.put(EncodeHintType.CHARACTER_SET, characterSet); 
			}
											
			MultiFormatWriter writer = new MultiFormatWriter();
			BitMatrix result = writer.encode(data, barCodeFormat, width, height, hints);
			return MatrixToImageWriter.toBufferedImage(result);
		}
		catch (WriterException ex) {
			writeExceptionToFile("Caught WriterException: " + ex.getMessage());
			return(null);
		}

	}

	/**
	 * writeExceptionToFile
	 * This method is called when an exception is thrown and writes the error message
	 * to the output file.  Then the program ends.
	 * 
	 * @param msg (String) The message to write in the file, generally describing the exception.
	 */
	private static void writeExceptionToFile(String msg) {
		PrintWriter out = null;
		try {
			out = new PrintWriter(outputFileName);
		}
		catch (FileNotFoundException ex) {
			out = new PrintWriter(System.err);
		}
		out.println("EXCEPTION: " + msg);
		out.close();
		// The error text takes the place of the image at outputFileName, or goes to standard error
		// when that file cannot be written, and the process stops with status 1.
		System.exit(1);
	}
}
