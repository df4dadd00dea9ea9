package com.telrator.idspace.act;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.telrator.idspace.R;

import java.io.File;

/**
 * Full-screen viewer for a local image file. The "image" extra is the path that
 * DatabaseManager.getFile gives, which is the string "null" when no local copy exists; then, or
 * when the file cannot be decoded, a message is shown and the screen closes.
 */
public class PictureVisio extends AppCompatActivity {
    ImageView photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_picture_visio);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        findViewById(R.id.back_finish).setOnClickListener(view -> finish());
        photoView = findViewById(R.id.photoView);

        String image = getIntent().getStringExtra("image");
        Bitmap bitmap = null;
        if (image != null && !image.equals("null") && new File(image).isFile()) {
            bitmap = decode(image);
        }
        if (bitmap == null) {
            Toast.makeText(this, getString(R.string.image_ouvert_erreur), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        photoView.setImageBitmap(bitmap);
    }

    /**
     * Decodes at most about 2048 pixels on the longer side, halving the size as often as needed.
     */
    private Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > 2048) {
            sample *= 2;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, decode);
    }
}
