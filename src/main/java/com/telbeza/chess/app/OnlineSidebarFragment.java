/*
 * Builds the sidebar menu for the online screen. Its entries depend on whether the "online_server"
 * preference, or the application's default, equals "icc". c picks the label list, and a(ListView,
 * ...) maps a clicked position back to an action on t. The ICC list has an extra events entry at
 * position 4, so later positions shift by one.
 */
package com.telbeza.chess.app;

import android.os.Bundle;
import android.support.v4.app.aj;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prireto.chessdroid.lite.R;
import com.telbeza.chess.ChessActivity;
import com.telbeza.chess.ChessApplication;
import com.telbeza.chess.MenuAdapter;

public class OnlineSidebarFragment extends aj {
    /**
     * Set only by the inflating a; setUsername ignores calls while this is null.
     */
    View rootView;
    String username;
    /**
     * Decided once in c; the label arrays and the click switches both depend on it and must stay
     * in step.
     */
    boolean isIccServer;

    public final String getUsername() {
        return username;
    }

    @Override
    public final View a(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.online_sidebar, container, false);

        return rootView;
    }

    @Override
    public final void a(ListView l, View v, int position, long id) {
        super.a(l, v, position, id);

        // Positions 0 to 3 mean the same in both menu layouts.
        switch (position) {
            case 0:
                ((ChessDroidOnlineActivity) t).showSeeks();
                break;
            case 1:
                ((ChessDroidOnlineActivity) t).showObserve();
                break;
            case 2:
                ((ChessDroidOnlineActivity) t).showChat();
                break;
            case 3:
                ((ChessDroidOnlineActivity) t).showMessages();
                break;
        }

        // The events entry only exists on ICC, so the remaining positions shift
        if (isIccServer) {
            // ICC layout: 4 is events, 5 is history, 6 is logout.
            switch (position) {
                case 4:
                    ((ChessDroidOnlineActivity) t).showEvents();
                    break;
                case 5:
                    ((ChessActivity) t).showGamesHistory(null, false);
                    break;
                case 6:
                    t.finish();
                    break;
            }
        } else {
            // Non-ICC layout: tapping the sixth row (position 5) calls finish on t.
            switch (position) {
                case 4:
                    ((ChessActivity) t).showGamesHistory(null, false);
                    break;
                case 5:
                    t.finish();
                    break;
            }
        }

        ((ChessDroidOnlineActivity) t).onSidebarItemClicked();
    }

    public final void setUsername(String username) {
        // A call before inflation drops the value, so getUsername keeps returning the previous
        // one.
        if (rootView != null) {
            this.username = username;
            ((TextView) rootView.findViewById(R.id.Username)).setText(username);
        }
    }

    @Override
    public final void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);

        // Putting the constant first makes a null preference give false instead of throwing.
        isIccServer = "icc".equals(((ChessActivity) t).getPrefs().getString(
                "online_server", ((ChessApplication) t.getApplication()).getDefaultOnlineServer()));

        // The order of these labels must match the positions handled in a(ListView, ...).
        if (isIccServer) {
            a(new MenuAdapter(t, new int[]{R.string.online_list_seeks, R.string.online_observe,
                    R.string.online_chat, R.string.online_messages, R.string.online_list_events,
                    R.string.online_list_games_history, R.string.online_logout}));
        } else {
            a(new MenuAdapter(t, new int[]{R.string.online_list_seeks, R.string.online_observe,
                    R.string.online_chat, R.string.online_messages, R.string.online_list_games_history,
                    R.string.online_logout}));
        }
    }
}
