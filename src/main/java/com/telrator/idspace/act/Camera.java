/*
 * Records a photo or a video through the device's camera app and hands the result to the statut
 * editor. A tap on btn_action reads the spinner into video. It then calls capture() at once, or
 * first asks for the camera permission, whose grant leads to capture() in
 * onRequestPermissionsResult. capture() creates the target file and launches the camera for a
 * result, and onActivityResult turns that file into the Uri it publishes. capture and video are
 * saved and restored with the instance state, so a recreated activity still finds its file when
 * the result arrives.
 */
package com.telrator.idspace.act;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.telrator.idspace.AppSession;
import com.telrator.idspace.R;
import com.telrator.idspace.add_post.AddStatuts;

import java.io.File;

/**
 * Statut capture. The spinner (R.array.type_camera: position 0 photo, 1 video) picks what the
 * system camera records; the file goes to the cache and is shared with the camera through the
 * FileProvider. On success its Uri goes to AppSession.final_cam and AddStatuts opens with "type"
 * "image" or "video", as Index does for a gallery pick; a cancelled capture clears final_cam and
 * stays here.
 */
public class Camera extends AppCompatActivity {
    /**
     * Matched in onRequestPermissionsResult; answers to any other request code are ignored there.
     */
    private static final int CAMERA_PERMISSION_CODE = 101;
    /**
     * Only results carrying this code are handled by onActivityResult.
     */
    private static final int CAPTURE_REQUEST = 1325;
    Spinner type_selector;
    // The file being recorded; kept across a restart while the camera app is in front.
    File capture;
    /**
     * Chooses the capture action, the file extension and the "type" extra; it is set on each tap
     * and restored after recreation.
     */
    boolean video = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_camera);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        findViewById(R.id.return_camera).setOnClickListener(view -> finish());

        type_selector = findViewById(R.id.type_selector);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.type_camera, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        type_selector.setAdapter(adapter);

        // A path is saved only when onSaveInstanceState saw a started capture, so a first launch
        // keeps capture null and video false.
        if (savedInstanceState != null && savedInstanceState.getString("capture") != null) {
            capture = new File(savedInstanceState.getString("capture"));
            video = savedInstanceState.getBoolean("video");
        }

        findViewById(R.id.btn_action).setOnClickListener(view -> {
            // Read here rather than in capture(), so the choice made before a permission dialog
            // still holds when the grant arrives.
            video = type_selector.getSelectedItemPosition() == 1;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_CODE);
            } else {
                capture();
            }
        });
    }

    private void capture() {
        File dir = new File(getCacheDir(), "camera");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The millisecond timestamp gives each attempt its own file, for example cam_<millis>.mp4
        // when video is true.
        capture = new File(dir, "cam_" + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", capture);
        Intent intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The grants let the camera app write into this app's private cache through the content
        // Uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(intent, CAPTURE_REQUEST);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_CODE) {
            // An empty result array, as when the request is interrupted, counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                capture();
            } else {
                Toast.makeText(this, getString(R.string.acces_refus), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CAPTURE_REQUEST) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && capture != null) {
            // Rebuilt from the same path with the same authority, so it names the file the camera
            // was told to write.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", capture);
            // A camera app that ignores EXTRA_OUTPUT for a video returns its own Uri instead.
            if (capture.length() == 0 && data != null && data.getData() != null) {
                uri = data.getData();
            }
            AppSession.getInstance(this).final_cam = uri;
            Intent addStatut = new Intent(this, AddStatuts.class);
            addStatut.putExtra("type", video ? "video" : "image");
            startActivity(addStatut);
            // Closing here means backing out of AddStatuts skips this screen.
            finish();
        } else {
            // Clearing final_cam keeps a Uri from an earlier capture or pick from being reused
            // after a cancel.
            AppSession.getInstance(this).final_cam = null;
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (capture != null) {
            outState.putString("capture", capture.getAbsolutePath());
            outState.putBoolean("video", video);
        }
    }
}
