/*
 * Runs the QR encoder's main class in a separate JVM inside a fresh temporary folder and checks
 * the results from outside: the exit code, the image size, and the text, error-correction level
 * and character set that a ZXing reader recovers from the PNG. The arguments are positional (text,
 * file, width, height, level, charset), and the tests add them one at a time so each default
 * shows. A failure exits with 1 and puts its message either into the requested output file or onto
 * the merged console output.
 */
package com.selberix.qrcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.selberix.GatewayRun;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The QR encoder run as its README command does, in its own JVM. */
class QREncodeTest
{
  /**
   * Returns the child's exit code, and waitFor blocks until the child ends. Standard error is
   * merged into standard output and both go to output.txt in the folder, so the child never stalls
   * on an unread pipe and failure messages can be read back afterwards.
   */
  private static int run(File folder, String... args) throws Exception
  {
    List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp", GatewayRun.runtimeClassPath(), "com.selberix.qrcode.QREncode"));
    command.addAll(Arrays.asList(args));
    return new ProcessBuilder(command).directory(folder).redirectErrorStream(true)
        .redirectOutput(new File(folder, "output.txt")).start().waitFor();
  }

  private static Result decode(File png) throws Exception
  {
    BufferedImage image = ImageIO.read(png);
    // The UTF-8 hint lets the umlaut and euro text of the charset case decode exactly as it was
    // written.
    return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image))),
        Map.of(DecodeHintType.CHARACTER_SET, "UTF-8"));
  }

  @Test
  void encodesTextToPng() throws Exception
  {
    File folder = Files.createTempDirectory("qr").toFile();
    // With no arguments the encoder writes "testing" to qrcode.png at 200 by 200.
    assertEquals(0, run(folder));
    BufferedImage image = ImageIO.read(new File(folder, "qrcode.png"));
    assertEquals(200, image.getWidth());
    assertEquals(200, image.getHeight());
    assertEquals("testing", decode(new File(folder, "qrcode.png")).getText());

    // One size gives a square image, and two sizes give width then height, so 320 240 yields a
    // height of 240.
    assertEquals(0, run(folder, "square", "s.png", "300"));
    assertEquals(300, ImageIO.read(new File(folder, "s.png")).getHeight());
    assertEquals(0, run(folder, "wide", "w.png", "320", "240"));
    assertEquals(240, ImageIO.read(new File(folder, "w.png")).getHeight());
    for (String level : new String[] {"L", "M", "Q", "H"}) {
      // The level is the fifth argument, and the reader's metadata reports it back as the same
      // letter.
      assertEquals(0, run(folder, "level " + level, level + ".png", "250", "250", level));
      Result result = decode(new File(folder, level + ".png"));
      assertEquals("level " + level, result.getText());
      assertEquals(level, result.getResultMetadata().get(com.google.zxing.ResultMetadataType.ERROR_CORRECTION_LEVEL));
    }
    assertEquals(0, run(folder, "gr\u00fc\u00dfe \u20ac", "u.png", "250", "250", "M", "UTF-8"));
    assertEquals("gr\u00fc\u00dfe \u20ac", decode(new File(folder, "u.png")).getText());
  }

  @Test
  void anUnsupportedCharsetIsWrittenToTheOutputFile() throws Exception
  {
    File folder = Files.createTempDirectory("qr").toFile();
    // An unknown charset exits with 1, and the message is written as text at the PNG's path
    // instead of an image.
    assertEquals(1, run(folder, "x", "bad.png", "100", "100", "L", "latin9"));
    assertEquals("EXCEPTION: Unsupported character set specification: latin9",
        new String(Files.readAllBytes(new File(folder, "bad.png").toPath())).trim());
    // an output file that cannot be written: the message goes to standard error
    assertEquals(1, run(folder, "x", "missing/q.png"));
    String output = new String(Files.readAllBytes(new File(folder, "output.txt").toPath()));
    assertTrue(output.contains("EXCEPTION: Caught IOException: Can't create an ImageOutputStream!"), output);
  }
}
