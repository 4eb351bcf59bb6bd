/*
 * Stand-in for the image cropper library's CropImageActivity, which no registry here serves. It
 * has no crop window: the crop is the whole picture, decoded and written in the requested format
 * (JPEG unless set) to a file in the cache folder, returned with RESULT_OK as the result's Uri. A
 * source that can't be read or decoded returns CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the
 * exception.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        try {
            Uri source = getIntent().getData();
            Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(source)) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            if (bitmap == null) {
                throw new IOException("Failed to decode the image " + source);
            }
            Bitmap.CompressFormat format = (Bitmap.CompressFormat) getIntent().getSerializableExtra(CropImage.EXTRA_OUTPUT_FORMAT);
            if (format == null) {
                format = Bitmap.CompressFormat.JPEG;
            }
            File output = File.createTempFile("cropped", "." + format.name().toLowerCase(), getCacheDir());
            try (OutputStream out = new FileOutputStream(output)) {
                bitmap.compress(format, 90, out);
            }
            setResult(RESULT_OK, result.setData(Uri.fromFile(output)));
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result.putExtra(CropImage.EXTRA_ERROR, e));
        }
        finish();
    }
}
