/*
 * Help screen with four entries that each open Nav on a fixed portal page, and a share button that
 * sends the portal link with the app description through the system chooser. The header is sized
 * to the status bar, and closing the screen slides it back to the right.
 */
package com.telrator.idspace.act.setting;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.telrator.idspace.R;
import com.telrator.idspace.act.Nav;
import com.telrator.idspace.moteur.LinkUtils;

public class Help extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_help);
        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar),this);
        findViewById(R.id.back_finish).setOnClickListener(view -> {
            finish();
        });
        // Each help entry passes the page address as the "url" extra and passes "admin" as the
        // string "true", not as a boolean extra.
        findViewById(R.id.confid).setOnClickListener(view -> {
            Intent intent = new Intent(this, Nav.class);
            try {
                intent.putExtra("url","https://portal.example/space/confident/");
                intent.putExtra("admin", "true");
            } catch (Exception e) {}
            startActivity(intent);
        });
        findViewById(R.id.droit).setOnClickListener(view -> {
            Intent intent = new Intent(this, Nav.class);
            try {
                intent.putExtra("url","https://portal.example/space/licence_contenu/");
                intent.putExtra("admin", "true");
            } catch (Exception e) {}
            startActivity(intent);
        });
        findViewById(R.id.msg_help).setOnClickListener(view -> {
            Intent intent = new Intent(this, Nav.class);
            try {
                intent.putExtra("url","https://portal.example/space/help_msg");
                intent.putExtra("admin", "true");
            } catch (Exception e) {}
            startActivity(intent);
        });
        findViewById(R.id.search_help).setOnClickListener(view -> {
            Intent intent = new Intent(this, Nav.class);
            try {
                intent.putExtra("url","https://portal.example/space/help");
                intent.putExtra("admin", "true");
            } catch (Exception e) {}
            startActivity(intent);
        });
        Button shareButton =findViewById(R.id.btn_share);
        shareButton.setOnClickListener(v -> {
            // ACTION_SEND with text/plain offers the link to any app that accepts plain text, and
            // createChooser shows the picker each time instead of using a remembered default.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            shareIntent.putExtra(Intent.EXTRA_TEXT, "https://portal.example" + " - " + getString(R.string.app_description));
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
        });
    }
    /**
     * Plays a slide-in-left and slide-out-right transition on close, matching the other settings
     * screens.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
