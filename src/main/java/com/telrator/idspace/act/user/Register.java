package com.telrator.idspace.act.user;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.telrator.idspace.R;

/**
 * Sign-up screen opened from Login. It shows the form only: the app has no sign-up endpoint, so
 * nothing is sent. Leaving, by back_finish or the back key, asks for confirmation first.
 */
public class Register extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_register);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        findViewById(R.id.back_finish).setOnClickListener(view -> askLeave());
    }

    @Override
    public void onBackPressed() {
        askLeave();
    }

    private void askLeave() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.quittez_l_inscription)
                .setMessage(R.string.voulez_vous_vraiment_quittez_l_inscription)
                .setPositiveButton(R.string.oui, (dialog, which) -> finish())
                .setNegativeButton(R.string.non, (dialog, which) -> dialog.dismiss())
                .show();
    }
}
