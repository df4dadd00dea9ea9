/*
 * Shows the pack-image screen: it enables edge-to-edge drawing, loads its layout and pads the root
 * view by the system bar insets so nothing is drawn under the status or navigation bars.
 */
package com.telrator.idspace.add_post.post_plus;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.telrator.idspace.R;

public class AddP_PackImage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Active le mode edge-to-edge
        EdgeToEdge.enable(this);

        // Utilise le layout : activity_add_ppack_image
        setContentView(R.layout.activity_add_ppack_image);

        // Applique des paddings adaptatifs via Insets
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            // Returning the insets unchanged lets the child views of the root still receive them.
            return insets;
        });
    }
}
