package com.telbeza.chess.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.telbeza.chess.ChessActivity;
import com.telbeza.chess.ChessApplication;
import com.telbeza.chess.FileManagerActivity;
import com.telbeza.chess.OfflinePlayActivity;
import com.telbeza.chess.PgnActivity;
import com.telbeza.chess.PreferencesActivity;
import com.telbeza.chess.ProblemActivity;
import com.telbeza.chess.R;

import java.io.File;

/**
 * This is the main Activity: it shows the dashboard and leads to offline play,
 * the PGN viewer, problems, settings and online play.
 */
public class ChessDroidActivity extends ChessActivity
implements DialogInterface.OnClickListener {

    static final int REQUEST_OPEN_PGN = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.intro_lite);

        // The login box shows the stored online account
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        ((EditText) findViewById(R.id.UserName)).setText(settings.getString("online_login", ""));
        ((EditText) findViewById(R.id.Password)).setText(settings.getString("online_password", ""));
    }

    /**
     * Play offline button listener
     */
    public void onOfflineAction(View view) {
        startActivity(new Intent(getApplicationContext(), OfflinePlayActivity.class));
    }

    /**
     * PGN viewer button listener: the viewer goes on with the last PGN source; the first time a
     * file is picked first, and the viewer opens on its game list.
     */
    public void onPgnAction(View view) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        if (settings.getString("pgn_file", null) == null && settings.getString("pgn_content_uri", null) == null) {
            startActivityForResult(new Intent(getApplicationContext(), FileManagerActivity.class), REQUEST_OPEN_PGN);
        } else {
            startActivity(new Intent(getApplicationContext(), PgnActivity.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OPEN_PGN && resultCode == RESULT_OK) {
            Intent intent = new Intent(getApplicationContext(), PgnActivity.class);
            intent.setData(Uri.fromFile(new File(data.getStringExtra("com.telbeza.file"))));
            startActivity(intent);
        }
    }

    /**
     * Problems button listener
     */
    public void onProblemsAction(View view) {
        startActivity(new Intent(getApplicationContext(), ProblemActivity.class));
    }

    /**
     * Settings button listener
     */
    public void onSettingsAction(View view) {
        startActivity(new Intent(getApplicationContext(), PreferencesActivity.class));
    }

    /**
     * Go to play online button listener
     */
    public void onOnlineAction(View view) {
        // when online games are saved, a permission may be requested first (request code 1)
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The login box's account is the one the online screens use
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("online_login", ((EditText) findViewById(R.id.UserName)).getText().toString());
        editor.putString("online_password", ((EditText) findViewById(R.id.Password)).getText().toString());
        editor.commit();
        boolean onlineSavePGN = settings.getBoolean("online_save_pgn", false);

        // Request code 1 must match case 1 in onRequestPermissionsResult, which retries this
        // action once permission is granted.
        if (!onlineSavePGN ||
                storagePermission(1)) {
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
        String server = prefs.getString("online_server", ((ChessApplication) getApplication()).getDefaultChessServer());
        // This activity listens to both dialog buttons, but onClick acts only on the positive one.
        if ("icc".equals(server)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.dialog_yes, this);
            builder.setNegativeButton(R.string.dialog_no, this);
            builder.setTitle(R.string.get_chess_at_icc_title);
            builder.setMessage(R.string.get_chess_at_icc_message);
            builder.create().show();
        } else {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://www.freechess.org/Register/index.html"));
            startActivity(intent);
        }
    }

    /**
     * Displays the changelog over the dashboard
     */
    public void onChangelogAction(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.changelog);
        builder.setView(getLayoutInflater().inflate(R.layout.changelog, null));
        builder.setPositiveButton(R.string.dialog_yes, null);
        builder.create().show();
    }

    /**
     * Opens the ICC app in the store when the dialog is answered with yes
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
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
        // An empty result, as on a cancelled request, is ignored.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
     * True when the storage permission is held, else requests it with the given request code
     */
    private boolean storagePermission(int requestCode) {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        return false;
    }

}
