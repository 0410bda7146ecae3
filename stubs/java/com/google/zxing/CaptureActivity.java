/*
 * Stand-in for the QR scanner screen com.google.zxing.CaptureActivity (zxing core, which is on the
 * class path, has no such Activity; the camera screen is not served by any registry). UIhelper
 * starts it for result 4 and Main reads the extra "result" when it returns RESULT_OK.
 * Here the camera is replaced by a picture file: the path comes from the Intent extra
 * "scan_image", else from the system property "clover.scan.image". The picture is decoded with
 * zxing core's QRCodeReader; the activity finishes with RESULT_OK and "result" = the decoded text,
 * or with RESULT_CANCELED when there is no picture or no QR code in it. It has no layout.
 */
package com.google.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lidroid.xutils.util.LogUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {

    public static final String EXTRA_SCAN_IMAGE = "scan_image";
    public static final String PROPERTY_SCAN_IMAGE = "clover.scan.image";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = decode(imagePath());
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra("result", text);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    private String imagePath() {
        String path = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_SCAN_IMAGE);
        if (TextUtils.isEmpty(path))
            path = System.getProperty(PROPERTY_SCAN_IMAGE);
        return path;
    }

    /**
     * The text of the QR code in the picture at path, or null.
     */
    private String decode(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            LogUtils.w("no picture to scan: " + path);
            return null;
        }
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            LogUtils.e("cannot read " + path, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        if (bitmap == null) {
            LogUtils.w("not a picture: " + path);
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new QRCodeReader().decode(image, hints).getText();
        } catch (NotFoundException e) {
            LogUtils.w("no QR code in " + path);
        } catch (ChecksumException e) {
            LogUtils.w("unreadable QR code in " + path);
        } catch (FormatException e) {
            LogUtils.w("unreadable QR code in " + path);
        }
        return null;
    }
}
