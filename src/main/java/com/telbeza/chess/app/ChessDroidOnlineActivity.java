package com.telbeza.chess.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.telbeza.chess.OnlineActivity;
import com.telbeza.chess.R;
import com.telbeza.chess.server.SeekInfoAdapter;

/**
 * This class is the main screen in online play.
 * <p/>
 * It shows the seeks of the other players, polled from the server, which
 * can be filtered and sorted; a tap on a seek accepts it.
 */
public class ChessDroidOnlineActivity extends OnlineActivity implements AdapterView.OnItemClickListener {

    public static final int MESSAGE_UPDATE_SEEKS = 101;

    /** Seeks raise no callback, so the list is refreshed this often */
    static final int SEEKS_POLL_MILLIS = 1000;

    SeekInfoAdapter seekInfoAdapter;

    AlertDialog filterDialog;
    AlertDialog sortDialog;
    AlertDialog playObserveFingerDialog;
    View filterView;
    View sortView;
    View playObserveFingerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_view_seeks_lite);
        // The main online screen leads to the chat
        showMenuChat = true;

        seekInfoAdapter = new SeekInfoAdapter(this);
        // Sorting needs a criterion: the first of the sort dialog's list
        seekInfoAdapter.setSortingCriteria(getResources().getStringArray(R.array.online_seek_sort_criteria_values)[0], true);
        ListView seekList = (ListView) findViewById(R.id.SeekList);
        seekList.setAdapter(seekInfoAdapter);
        seekList.setOnItemClickListener(this);
    }

    /**
     * A tap on a seek accepts it
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        chessServer.sendCommand("play " + seekInfoAdapter.getObject(position).getIndex());
    }

    /**
     * Back leaves online play: the connection is closed, so the next visit logs in anew
     */
    @Override
    public void onBackAction(View view) {
        chessServer.close();
        super.onBackAction(view);
    }

    /**
     * Filter button listener
     */
    public void onFilterAction(View view) {
        if (filterDialog == null) {
            filterView = LayoutInflater.from(this).inflate(R.layout.online_filter, null);
            filterDialog = buildDialog(R.string.online_seek_filter, filterView);
        }
        filterDialog.show();
    }

    /**
     * Sort button listener
     */
    public void onSortAction(View view) {
        if (sortDialog == null) {
            sortView = LayoutInflater.from(this).inflate(R.layout.online_sort, null);
            sortDialog = buildDialog(R.string.online_seek_sort, sortView);
        }
        sortDialog.show();
    }

    /**
     * Play / observe / finger button listener
     */
    public void onPlayObserveFingerAction(View view) {
        if (playObserveFingerDialog == null) {
            playObserveFingerView = LayoutInflater.from(this).inflate(R.layout.online_play_observe_finger, null);
            playObserveFingerDialog = buildDialog(R.string.online_play_observe_finger, playObserveFingerView);
        }
        playObserveFingerDialog.show();
    }

    /**
     * The dialogs are built once and keep the user's last choices. Their buttons come back
     * through OnlineActivity.onClick to customOnClick.
     */
    private AlertDialog buildDialog(int title, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_yes, this);
        builder.setNegativeButton(R.string.dialog_no, this);
        return builder.create();
    }

    @Override
    public void customOnClick(DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE) {
            return;
        }
        if (dialog.equals(filterDialog)) {
            seekInfoAdapter.setFilter(
                    ((CheckBox) filterView.findViewById(R.id.SeekFilterBullet)).isChecked(),
                    ((CheckBox) filterView.findViewById(R.id.SeekFilterBlitz)).isChecked(),
                    ((CheckBox) filterView.findViewById(R.id.SeekFilterStandard)).isChecked(),
                    ((CheckBox) filterView.findViewById(R.id.SeekFilterVariants)).isChecked(),
                    ((CheckBox) filterView.findViewById(R.id.SeekFilterRated)).isChecked(),
                    ((CheckBox) filterView.findViewById(R.id.SeekFilterUnrated)).isChecked(),
                    ((CheckBox) filterView.findViewById(R.id.SeekFilterHuman)).isChecked(),
                    ((CheckBox) filterView.findViewById(R.id.SeekFilterComputer)).isChecked(),
                    ((CheckBox) filterView.findViewById(R.id.SeekFilterWithin200)).isChecked(),
                    chessServer.getRatings());
            updateSeeks();
        } else if (dialog.equals(sortDialog)) {
            int criteria = ((Spinner) sortView.findViewById(R.id.SeekSortCriteria)).getSelectedItemPosition();
            seekInfoAdapter.setSortingCriteria(
                    getResources().getStringArray(R.array.online_seek_sort_criteria_values)[criteria],
                    ((CheckBox) sortView.findViewById(R.id.SeekSortAscending)).isChecked());
            updateSeeks();
        } else if (dialog.equals(playObserveFingerDialog)) {
            String playerOrGame = ((EditText) playObserveFingerView.findViewById(R.id.ObservePlayerOrGame)).getText().toString();
            int action = ((RadioGroup) playObserveFingerView.findViewById(R.id.RadioGroup01)).getCheckedRadioButtonId();
            if (action == R.id.Play) {
                chessServer.sendCommand("play " + playerOrGame);
            } else if (action == R.id.Observe) {
                chessServer.sendCommand("observe " + playerOrGame);
            } else if (action == R.id.FingerPlayer) {
                chessServer.sendCommand("finger " + playerOrGame);
            }
        }
    }

    /**
     * Runs on the worker thread after the login, until onPause interrupts it
     */
    @Override
    public void customRun() throws InterruptedException {
        while (true) {
            handler.sendMessage(Message.obtain(handler, MESSAGE_UPDATE_SEEKS));
            Thread.sleep(SEEKS_POLL_MILLIS);
        }
    }

    @Override
    public void customUpdate(Message msg) {
        if (msg.what == MESSAGE_UPDATE_SEEKS) {
            updateSeeks();
        }
    }

    void updateSeeks() {
        seekInfoAdapter.changed(chessServer.getSeeks());
    }

}
