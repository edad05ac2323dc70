/*
 * Feeds an AdapterView from a list of records supplied by the caller. It inflates a row layout
 * only when no recycled row is offered, and it refills the icon and the title each time getView
 * runs.
 */
package com.dalretro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalretro.R;
import com.dalretro.model.Record;

import java.util.List;

/**
 * Read-only list adapter. Each row shows a record's name and marks the playing record with an icon.
 */
public class PlayerListAdapter extends BaseAdapter{

    private List<Record> records;
    private Context context;

    /**
     * Private so that instances come from create(); the list is kept by reference.
     */
    private PlayerListAdapter(Context context, List<Record> records) {
        this.context = context;
        setRecords(records);
    }

    public static PlayerListAdapter create(Context context, List<Record> records){
        return new PlayerListAdapter(context, records);
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return getRecord(position);
    }

    public Record getRecord(int position){
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the records' local row ids, so two records with the same one share an id.
        return records.get(position).getRowId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_archive_player_list, null);
            view = convertView;
        }
        Record record = getRecord(position);
        ImageView playingIcon = view.findViewById(R.id.archive_player_item_imageView);
        // Visibility is set both ways because rows are recycled; INVISIBLE rather than GONE keeps
        // the icon's space in the row.
        playingIcon.setVisibility(record.isPlaying() ? View.VISIBLE : View.INVISIBLE);
        TextView titleTextView = convertView.findViewById(R.id.archive_player_item_title_textView);
        titleTextView.setText(record.getName());
        titleTextView.setSelected(true);

        return convertView;

    }

    /**
     * Only the list reference is replaced; notifyDataSetChanged() is needed for the rows to
     * refresh.
     */
    public void setRecords(List<Record> records) {
        this.records = records;
    }
}
