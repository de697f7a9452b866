package com.telbeza.chess.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import b.b.c.k;

import app.chess.core.BaseChessActivity;
import app.chess.core.ChessApplication;
import app.chess.core.ui.ChangelogFragment;
import app.chess.core.ui.IntroFragment;
import app.chess.core.ui.SidebarFragment;
import app.common.core.util.StartupLoader;

import com.prireto.chessdroid.lite.R;

/**
 * This is the main Activity: it shows the sidebar and the intro fragment and
 * leads to online play.
 */
public class ChessDroidActivity extends BaseChessActivity
implements Runnable, DialogInterface.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fragments are added only on a fresh start. After recreation the fragment manager
        // restores them, and adding them again would duplicate the sidebar and intro.
        if (savedInstanceState == null) {
            b.m.b.a_2 sidebarTransaction = new b.m.b.a_2(w());
            sidebarTransaction.h(R.id.Drawer, new SidebarFragment(), "sidebar");
            sidebarTransaction.k();
            b.m.b.a_2 introTransaction = new b.m.b.a_2(w());
            introTransaction.h(R.id.Fragment, new IntroFragment(), "intro");
            introTransaction.k();
        }

        // Runs run() on a background thread so start-up loading does not block the UI thread.
        new Thread(this).start();
    }

    /**
     * Go to play online button listener
     */
    public void onOnlineAction(View view) {
        // when online games are saved, a permission may be requested first (request code 1)
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean onlineSavePGN = settings.getBoolean("online_save_pgn", false);

        // Request code 1 must match case 1 in onRequestPermissionsResult, which retries this
        // action once permission is granted.
        if (!onlineSavePGN ||
                c.c.b.b.a_2.b(this, 1)) {
            Intent intent = new Intent(getApplicationContext(), ChessDroidOnlineActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Go to register button action
     */
    public void onRegisterAction(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With no saved choice, this falls back to the application's default server, which is
        // "fics" in the lite version.
        String server = prefs.getString("online_server", ((ChessApplication) getApplication()).getDefaultServer());
        // This activity listens to both dialog buttons, but onClick acts only on the positive one.
        if ("icc".equals(server)) {
            k.a_2 builder = new k.a_2(
                    this);
            builder.a.m = true;
            builder.f(R.string.dialog_yes, this);
            builder.d(R.string.dialog_no, this);
            builder.g(R.string.get_chess_at_icc_title);
            builder.c(R.string.get_chess_at_icc_message);
            builder.a().show();
        } else {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://www.freechess.org/Register/index.html"));
            startActivity(intent);
        }
    }

    /**
     * Displays the changelog fragment
     */
    public void onChangelogAction(View view) {
        String tag = "changelog";
        // Skips reopening the changelog when it is already the current fragment, so it is not
        // stacked twice.
        if (!tag.equals(getCurrentFragmentTag())) {
            showFragment(new ChangelogFragment(), tag);
        }
    }

    /**
     * Opens the ICC app in the store when the dialog is answered with yes
     */
    @Override
    public void onClick(DialogInterface interf, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.chessclub.android"));
            startActivity(intent);
        }
    }

    /**
     * Get full version button listener
     */
    public void onGetFullVersionAction(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.example.chessdroid"));
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // A result of 0 means granted. An empty result, as on a cancelled request, is ignored.
        if (grantResults.length > 0 && grantResults[0] == 0) {
            switch (requestCode) {
                case 1: {
                    // Passing null works because onOnlineAction never reads its view argument.
                    onOnlineAction(null);
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Start-up loading, done off the UI thread
     */
    @Override
    public void run() {
        StartupLoader.load();
    }

}
