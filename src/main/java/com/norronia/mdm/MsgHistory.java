/*
 * Shows a checkable list of stored message entries, lets the user delete the checked ones or all
 * of them, and opens links embedded in entries. onCreate binds the views, then loadHistory fills
 * history from the history file, and only if that found entries does setupAdapter wrap history in
 * a HistoryAdapter. The adapter keeps one checked flag per row, and removeSelected uses those
 * flags to delete from history, rebuilds the adapter and calls saveHistory to rewrite the file.
 * The state string is shared by all the handlers: once it is "EMPTY", the delete buttons only show
 * a toast and the select-all box does nothing.
 */
package com.norronia.mdm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MsgHistory extends Activity {

    private String TAG = "MsgHistory";
    /**
     * Replaced by a new instance on every setupAdapter call, and stays null when onCreate finds no
     * entries, a case the state checks cover.
     */
    private HistoryAdapter adapter = null;
    /**
     * Entries in display order, shared by reference with the adapter, so removals here change what
     * the adapter shows.
     */
    private ArrayList<String> history = new ArrayList<String>();
    private ListView listView = null;

    private CheckBox allCheckBox = null;
    private Button delAllButton = null;
    private Button delSelectButton = null;

    private View emptyView = null;
    private String state = "not";//EMPTY = 리스트가 없음, not = 리스트가 있음

    /**
     * A row tap flips that row's checked flag. This works because getView makes the row check box
     * neither clickable nor focusable, so the tap reaches the list row.
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View view, int position, long id) {
            MdmHelper.logMessage(TAG, "onItemClick| position: " + position);
            adapter.toggle(position);
            adapter.notifyDataSetChanged();
        }
    };

    private void removeSelected() {
        // Checked positions come back in ascending order, and the flags are not changed while
        // removing, so every call in the loop returns the same list.
        int listSize = adapter.getCheckedPositions().size();
        int count = 0;
        for(int i=0;i<listSize;i++){
            int pos = adapter.getCheckedPositions().get(i);
            // Each earlier removal shifts later entries down by one, so count is subtracted. For
            // example, checked positions 1 and 3 first remove index 1, then index 3 - 1 = 2, which
            // now holds the entry that was at 3.
            history.remove(pos - count);
            count++;
        }

        adapter.setAllChecked(false);
        adapter.notifyDataSetChanged();
        allCheckBox.setChecked(false);

        // A new adapter is needed because the old one's checked array was sized for the old list
        // length; the fresh one gets an all-false array that matches the shortened list.
        setupAdapter();
        saveHistory(history, this);//로컬 파일 업데이트
    }

    private void saveHistory(ArrayList<String> history, Context context){
        MdmHelper.logMessage(TAG, "DelHistory");

        // Marks the screen as empty so later delete taps show the no-list toast instead of a
        // dialog.
        if(history.size() == 0){
            state = "EMPTY";
        }

        String historyString = "";
        // Entries are written last to first, each followed by "@@", and loadHistory reverses them
        // again, so [A, B] is written as "B@@A@@" and reads back as [A, B].
        for(int i = history.size() - 1; i > -1; i--){
            historyString += history.get(i) + "@@";
        }

        try {
            File f = MdmHelper.historyFile(context);
            FileOutputStream fos = new FileOutputStream(f);
            try {
                // getBytes uses the platform default charset, the same one the InputStreamReader
                // in loadHistory decodes with.
                fos.write(historyString.getBytes());
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            MdmHelper.logMessage(TAG, "DelHistory| catch:"+e.toString());
        }
    }

    private void initViews(){

        listView = findViewById(R.id.main_listview);
        emptyView = this.findViewById(R.id.emptytxt_main);
        // The list shows emptyView whenever it has no adapter or its adapter has no rows.
        listView.setEmptyView(emptyView);

        delSelectButton = findViewById(R.id.del_select);
        delSelectButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(state.equals("EMPTY")){
                    Toast.makeText(MsgHistory.this, getString(R.string.msg_del_nolist), Toast.LENGTH_LONG).show();
                }else{
                    // Only the positive button deletes; the negative listener does nothing, and
                    // the dialog just closes.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MsgHistory.this);
                    AlertDialog dialog = builder
                            .setTitle(getString(R.string.lbl_del_select))
                            .setMessage(getString(R.string.msg_del_select_desc))
                            .setPositiveButton(
                                    getString(R.string.lbl_confirm),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            removeSelected();
                                        }
                                    })
                            .setNegativeButton(
                                    getString(R.string.lbl_cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    }).create();

                    dialog.show();
                }
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Any touch on the list counts as user activity for the app's idle counter, and
                // returning false leaves scrolling and item clicks to the list.
                CoviMobileApp.resetIdleCounter();
                return false;
            }

        });

        delAllButton = findViewById(R.id.del_all);
        delAllButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(state.equals("EMPTY")){
                    Toast.makeText(MsgHistory.this, getString(R.string.msg_del_nolist), Toast.LENGTH_LONG).show();
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(MsgHistory.this);
                    AlertDialog dialog = builder
                                          .setTitle(getString(R.string.lbl_del_all))
                                          .setMessage(getString(R.string.msg_del_all_desc))
                                          .setPositiveButton(
                                                getString(R.string.lbl_confirm),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // Checking every row first turns delete-all into
                                                        // removeSelected over positions 0..n-1, where each
                                                        // pass removes index i - i = 0.
                                                        adapter.setAllChecked(true);
                                                        removeSelected();
                                                    }
                                                })
                                          .setNegativeButton(
                                                getString(R.string.lbl_cancel),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                    }
                                                }).create();

                    dialog.show();
                }
            }
        });

        allCheckBox = findViewById(R.id.main_all_check_box);
        allCheckBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // When loading found nothing, the adapter was never created, so this check also
                // keeps adapter from being used while null.
                if(!state.equals("EMPTY")){
                    adapter.setAllChecked(allCheckBox.isChecked());
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void setupAdapter() {
        adapter = new HistoryAdapter(this, history);
        listView.setAdapter(adapter);
        // The click listener is attached again with each new adapter, and it reads the adapter
        // field, so it always toggles the current adapter.
        listView.setOnItemClickListener(itemClickListener);
    }

    private void loadHistory(){
        try {
            FileInputStream fis = new FileInputStream(MdmHelper.historyFile(this));
            BufferedReader reader = null;
            reader = new BufferedReader(new InputStreamReader(fis));
            String line;

            // Lines are joined without any separator, so only "@@" divides one entry from the
            // next.
            String rtnVal = "";
            while( ( line = reader.readLine() ) != null ) {
                rtnVal = rtnVal + line;
            }
            reader.close();

            // String.split drops trailing empty strings, so the "@@" after the last entry adds no
            // blank item, and the loop then undoes the file's last-to-first order.
            String[] splitVal = rtnVal.split("@@");
            for(int i = splitVal.length - 1; i>-1; i--){
                history.add(splitVal[i]);
            }

            // An empty file still gives one empty string from split, but state becomes "EMPTY", so
            // onCreate skips the adapter.
            if(rtnVal.equals("")){
                state = "EMPTY";
            }
        } catch ( Exception e ) {
            // A missing or unreadable file is treated as having no history.
            MdmHelper.logMessage(TAG, "ReadHistory| catch:"+e.toString());
            state = "EMPTY";
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        emptyView = this.findViewById(R.id.emptytxt_main);
        ListView listView = findViewById(R.id.main_listview);
        listView.setEmptyView(emptyView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_history);
        MdmHelper.logMessage(TAG, "onCreate");

        initViews();
        // Must follow initViews because setupAdapter uses listView.
        loadHistory();

        if(!state.equals("EMPTY")){
            setupAdapter();
        }

    }

    class HistoryAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private ViewHolder holder = null;
        private ArrayList<String> items = new ArrayList<String>();
        /**
         * One flag per entry, fixed when the adapter is built; its length decides which positions
         * getCheckedPositions and setAllChecked cover.
         */
        private boolean[] checked;

        public HistoryAdapter(Context context, ArrayList<String> c){
            this.inflater = LayoutInflater.from(context);
            this.items = c;
            this.checked = new boolean[c.size()];

        }

        public ArrayList<Integer> getCheckedPositions(){
            int length = checked.length;
            ArrayList<Integer> checkedPositions = new ArrayList<Integer>();
            for (int i = 0; i < length; i++) {
                if(checked[i]){
                    checkedPositions.add(i);
                }
            }
            return checkedPositions;
        }

        public void toggle(int position){
            checked[position] = !checked[position];
        }

        public void setAllChecked(boolean checkedValue){
            int length = checked.length;
            for (int i = 0; i < length; i++) {
                checked[i] = checkedValue;
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parentView) {
            View rowView =convertView;

            try {
                // A new row is inflated on every call instead of reusing convertView, so the
                // holder and the tag describe only this row.
                holder = new ViewHolder();
                rowView = inflater.inflate(R.layout.push_history_row, null);

                holder.checkBox = rowView.findViewById(R.id.main_check_box);
                holder.titleView = rowView.findViewById(R.id.textView1);
                holder.contentView = rowView.findViewById(R.id.textView2);
                holder.linkButton = rowView.findViewById(R.id.button1);
                rowView.setTag(holder);
                holder.checkBox.setClickable(false);
                holder.checkBox.setFocusable(false);

                // 항목 형식: LINK|제목|링크|내용 또는 제목|내용
                final String item = items.get(position);
                // For example, "LINK|Title|target|Body" has four fields and a first field
                // containing LINK, so it shows Title, shows Body and makes the link button
                // visible, while "Title|Body" takes the else branch.
                String[] tmp_val = item.split("\\|");
                if(tmp_val.length>3 && tmp_val[0].contains("LINK")){
                    holder.titleView.setText(item.split("\\|")[1]);
                    holder.contentView.setText(item.split("\\|")[3]);
                    holder.linkButton.setVisibility(View.VISIBLE);
                    holder.linkButton.setFocusable(false);
                    holder.linkButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                // An app link closes this screen and loads the target in the app's
                                // own web view. Any other target opens in an external viewer only
                                // if it contains an http or https scheme, and anything else is
                                // ignored.
                                if(MdmHelper.isAppLink(item.split("\\|")[2], MsgHistory.this)){
                                    finish();
                                    MdmHelper.app.webView.loadUrl(item.split("\\|")[2]);
                                }else if(item.split("\\|")[2].contains("http://") || item.split("\\|")[2].contains("https://")){
                                    Intent linkIntent = new Intent(android.content.Intent.ACTION_VIEW,
                                            Uri.parse(item.split("\\|")[2]));
                                    startActivity(linkIntent);
                                }
                            } catch (Exception e) {
                                MdmHelper.logMessage(TAG, "CustomAdapter| getView|catch:"+e.toString());
                            }
                        }
                    });
                }else{
                    holder.titleView.setText(item.split("\\|")[0]);
                    // An entry with no "|" makes index 1 throw; the outer catch logs it and
                    // returns the row with only the title set.
                    holder.contentView.setText(item.split("\\|")[1]);
                }
            // Restores the row's checked state each time it is drawn, because rows are rebuilt on
            // every getView call.
            holder.checkBox.setChecked(checked[position]);
            } catch (Exception e) {
                e.printStackTrace();
                MdmHelper.logMessage(TAG, "CustomAdapter| getView|catch2:"+e.toString());
            }
            return rowView;
        }
    }


    class ViewHolder{
        private CheckBox checkBox = null;
        private TextView titleView = null;
        private TextView contentView = null;
        private Button linkButton = null;
    }
}
