package com.telrator.idspace.act;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.telrator.idspace.AppSession;
import com.telrator.idspace.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Frames the image in AppSession.croped_image: extra "ratio" "m" crops its centre to a square
 * (profile picture), "l" to 16:9 (cover); without a ratio the whole image is kept. The preview
 * shows the result. Validating (check) writes it as a JPEG in the cache, puts that file's Uri in
 * AppSession.final_cam, calls AppSession.CropFinish() so the caller's listener runs, and closes.
 * back_finish and the back key close without touching final_cam or calling the listener.
 */
public class ImageEditView extends AppCompatActivity {
    ImageView cropImageView;
    Bitmap cropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_image_edit_view);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        findViewById(R.id.back_finish).setOnClickListener(view -> finish());
        cropImageView = findViewById(R.id.cropImageView);

        Uri source = AppSession.getInstance(this).croped_image;
        Bitmap bitmap = source == null ? null : decode(source);
        if (bitmap == null) {
            Toast.makeText(this, getString(R.string.image_ouvert_erreur), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        cropped = crop(bitmap, getIntent().getStringExtra("ratio"));
        cropImageView.setImageBitmap(cropped);
        findViewById(R.id.check).setOnClickListener(view -> validate());
    }

    private void validate() {
        File dir = new File(getCacheDir(), "image_edit");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, "edit_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            Log.d("edit", e.toString());
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            return;
        }
        AppSession.getInstance(this).final_cam = Uri.fromFile(file);
        AppSession.getInstance(this).CropFinish();
        finish();
    }

    /**
     * Centre crop to the ratio's width/height: 1 for "m", 16/9 for "l"; any other value keeps the
     * bitmap as it is.
     */
    static Bitmap crop(Bitmap bitmap, String ratio) {
        float target;
        if ("m".equals(ratio)) {
            target = 1f;
        } else if ("l".equals(ratio)) {
            target = 16f / 9f;
        } else {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if ((float) width / height > target) {
            cropWidth = Math.max(1, Math.round(height * target));
        } else {
            cropHeight = Math.max(1, Math.round(width / target));
        }
        return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
    }

    /**
     * Reads the image at about 2048 pixels at most on its longer side; null when it cannot be read.
     */
    private Bitmap decode(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / sample > 2048) {
                sample *= 2;
            }
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = sample;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, decode);
            }
        } catch (Exception e) {
            Log.d("edit", e.toString());
            return null;
        }
    }
}
