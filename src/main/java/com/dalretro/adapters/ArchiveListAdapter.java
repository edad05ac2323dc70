/*
 * Backs a list of records in which each row shows name, date, duration, whether the record is on
 * the device and remotely, and an add/remove button. The selection is held twice, as the selected
 * records and as their row ids. toggleSelection, setSelectedRecords and clearSelection change the
 * two together. getView compares each row's record with selectedRecords to pick its icon. Every
 * button click reaches the ToggleListener, so setListener has to be called before rows can be
 * clicked.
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

import java.util.ArrayList;
import java.util.List;

public class ArchiveListAdapter extends BaseAdapter {

    private List<Record> records;
    private Context context;
    private ToggleListener listener;
    /**
     * Holds the same selection as selectedIds, so the two lists have to change together.
     */
    private List<Record> selectedRecords;
    private List<Long> selectedIds;
    private boolean selectionEnabled;

    /**
     * Private so that instances come from create(); the records list is kept by reference, not
     * copied.
     */
    private ArchiveListAdapter(Context context, List<Record> records) {
        this.context = context;
        selectedRecords = new ArrayList<>();
        selectedIds = new ArrayList<>();
        setRecords(records);
    }

    public static ArchiveListAdapter create(Context context, List<Record> records){
        return new ArchiveListAdapter(context, records);
    }

    public ArchiveListAdapter setListener(ToggleListener listener) {
        this.listener = listener;
        return this;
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
        // Local row ids serve as list row ids and as selection keys.
        return records.get(position).getRowId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // The layout is inflated only when no recycled row is offered; both view and convertView
        // then point at the new row.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(R.layout.item_archive_list, null);
            view = convertView;
        }
        final Record record = getRecord(position);
        ImageView addRemove = view.findViewById(R.id.archive_item_add_remove_imageView);
        TextView titleTextView = convertView.findViewById(R.id.archive_item_title_textView);
        TextView dateTextView = convertView.findViewById(R.id.archive_item_date_textView);
        ImageView cloudImage = convertView.findViewById(R.id.archive_item_cloud_imageView);
        ImageView localImage = convertView.findViewById(R.id.archive_item_local_imageView);
        TextView durationTextView = convertView.findViewById(R.id.archive_item_duration_textView);
        titleTextView.setText(record.getName());
        titleTextView.setSelected(true);
        dateTextView.setText(record.getFormattedDate());
        durationTextView.setText(record.getDuration());

        addRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click toggles this row's selection only while selectionEnabled is false; while
                // it is true, the click only notifies the listener.
                if(!selectionEnabled){
                    toggleSelection(record, view);
                }
                listener.onToggle(record.getRowId(), position);
            }
        });

        // The icon is reset to add first because a recycled row may still show the previous
        // record's remove icon; it then switches to remove if selectedRecords holds an equal
        // record.
        addRemove.setImageResource(R.drawable.add);
        for (int i = 0; i < selectedRecords.size(); i++) {
            if(selectedRecords.get(i).equals(record)){
                addRemove.setImageResource(R.drawable.remove);
                break;
            }
        }

        // Both branches set an image, so a recycled row never keeps the previous record's state.
        if(record.isLocal()){
            localImage.setImageResource(R.drawable.phone_on);
        } else {
            localImage.setImageResource(R.drawable.phone_off);
        }

        if(record.isRemote()){
            cloudImage.setImageResource(R.drawable.cloud_on);
        } else {
            cloudImage.setImageResource(R.drawable.cloud_off);
        }

        return convertView;
    }

    /**
     * Only the reference is swapped; notifyDataSetChanged() is needed for the list to redraw.
     */
    public void setRecords(List<Record> records) {
        this.records = records;
    }

    private void toggleSelection(Record record, View view){
        // Membership is checked by row id but removal is by equals(). If the two disagree,
        // nothing is removed and the icon stays as it was.
        if(selectedIds.contains(record.getRowId())){
            for (int i = 0; i < selectedRecords.size(); i++) {
                if(selectedRecords.get(i).equals(record)){
                    selectedRecords.remove(i);
                    // Boxing to Long removes the value itself; remove(int) would treat the
                    // row id as an index.
                    selectedIds.remove(Long.valueOf(record.getRowId()));
                    ((ImageView) view).setImageResource(R.drawable.add);
                    break;
                }
            }
        } else {
            // The record and its row id are added together, so a later contains() check by id
            // finds the record.
            selectedRecords.add(record);
            selectedIds.add(record.getRowId());
            ((ImageView) view).setImageResource(R.drawable.remove);
        }
    }

    /**
     * The live list is returned, so changes made through it do not update selectedIds.
     */
    public List<Record> getSelectedRecords() {
        return this.selectedRecords;
    }

    /**
     * Takes over the given list and rebuilds the ids from it; for records with row ids 3 and 7,
     * selectedIds becomes [3, 7].
     */
    public void setSelectedRecords(List<Record> selectedRecords) {
        this.selectedRecords = selectedRecords;
        this.selectedIds = new ArrayList<>();
        for (Record record: this.selectedRecords) {
            this.selectedIds.add(record.getRowId());
        }
    }

    /**
     * Both lists are replaced with empty ones; rows keep their remove icons until they are
     * redrawn.
     */
    public void clearSelection(){
        selectedRecords = new ArrayList<>();
        selectedIds = new ArrayList<>();
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    /**
     * Called on every button click with the record's row id and its list position, after any
     * toggle.
     */
    public interface ToggleListener{
        void onToggle(long rowId, int position);
    }
}
