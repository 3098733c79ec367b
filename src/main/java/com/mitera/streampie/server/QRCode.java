/*
 * Encodes text as a QR code with ZXing and writes it to disk as a PNG image.
 */
package com.mitera.streampie.server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.file.Paths;
import java.util.Map;

public class QRCode {

    /**
     * Writes the QR code of data as a PNG file
     */
    public static void createQRCode(String data, String filePath, String charset, Map<EncodeHintType, ?> hintMap, int height, int width) throws Exception {
        // The text is turned into bytes in charset and back, so it keeps only what that charset
        // can represent. Height and width are taken in that order but handed to encode as width,
        // then height.
        BitMatrix matrix = new QRCodeWriter().encode(new String(data.getBytes(charset), charset), BarcodeFormat.QR_CODE, width, height, hintMap);
        MatrixToImageWriter.writeToPath(matrix, "png", Paths.get(filePath));
    }
}
