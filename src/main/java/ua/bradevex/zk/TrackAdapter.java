/*
 * Binds each String[] track to a track_row view, reusing recycled views, and sends the row's
 * playlist and download button clicks to the listener. setPlayingPosition only stores an index:
 * getView reads it every time a row is bound, and nothing here refreshes the list, so the caller
 * must redraw it for the highlight to move.
 */
package ua.bradevex.zk;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import player.zk.fm.R;

/**
 * Rows of {name, subtitle, stream url, image url, info, id}. The playing row is drawn on
 * AppConfig.accentColor, the others in AppConfig.textColor. The context is the activity that
 * gets the rows' button clicks.
 */
public class TrackAdapter extends ArrayAdapter<String[]> {
    private final TrackActionListener listener;
    /**
     * -1 matches no position, so no row is highlighted until setPlayingPosition is called.
     */
    private int playingPosition = -1;

    public TrackAdapter(Context context, List<String[]> tracks) {
        super(context, R.layout.track_row, tracks);
        // Throws ClassCastException unless the context implements TrackActionListener.
        listener = (TrackActionListener) context;
    }

    public void setPlayingPosition(int position) {
        playingPosition = position;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        // A recycled row keeps its old texts, colours and listeners; all of them are set again
        // below so nothing from the previous track remains.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.track_row, parent, false);
        }
        String[] track = getItem(position);
        boolean playing = position == playingPosition;
        // The playing row gets white text on accentColor; every other row gets textColor on a
        // transparent background.
        int textColor = playing ? Color.WHITE : AppConfig.textColor;
        TextView name = (TextView) row.findViewById(R.id.name);
        TextView subtitle = (TextView) row.findViewById(R.id.subtitle);
        TextView info = (TextView) row.findViewById(R.id.info);
        // Indexes 2, 3 and 5 are not shown; an array with fewer than five entries throws
        // ArrayIndexOutOfBoundsException here.
        name.setText(track[0]);
        subtitle.setText(track[1]);
        info.setText(track[4]);
        for (TextView text : new TextView[]{name, subtitle, info}) {
            text.setTextColor(textColor);
        }
        row.setBackgroundColor(playing ? AppConfig.accentColor : Color.TRANSPARENT);
        // The listeners are replaced on every bind, so a recycled view reports the position it now
        // shows, captured through the final parameter.
        row.findViewById(R.id.to_playlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPlaylistToggle(position);
            }
        });
        row.findViewById(R.id.to_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDownloadClick(position);
            }
        });
        return row;
    }
}
