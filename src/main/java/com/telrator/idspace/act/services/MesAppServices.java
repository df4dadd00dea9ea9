/*
 * Opens an edge-to-edge screen whose root view is padded left, right and bottom by the system
 * bars, sizes the head bar to the status bar, makes the back button finish the activity, and shows
 * a new Frag_watch in the fragment container.
 */
package com.telrator.idspace.act.services;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telrator.idspace.R;
import com.telrator.idspace.frag.home.Frag_watch;
import com.telrator.idspace.moteur.LinkUtils;

public class MesAppServices extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_mes_app_services);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Top padding is left at 0 because head_bar is sized to the status bar height and
            // fills that gap itself.
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });

        // head_bar
        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar), this);

        findViewById(R.id.back_finish).setOnClickListener(view -> { finish(); });

        // fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Frag_watch frag_watch = new Frag_watch();
        // replace() swaps out whatever fragment the container holds, so only one fragment is shown
        // there after each onCreate.
        fragmentTransaction.replace(R.id.fragment_container, frag_watch);
        fragmentTransaction.commit();

    }
}
