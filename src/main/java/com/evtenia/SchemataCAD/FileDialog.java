/*
 * Builds a folder browser as a ListActivity whose adapter rows and the rowFiles list are filled
 * together by ShowFolder, so a row's position is also its index into rowFiles. onCreate reads the
 * filter and language from the intent, wires the Open button and shows the start folder. A tap on
 * a folder calls ShowFolder again, and a tap on a file stores its position in the static
 * CurrentSel. Every ShowFolder resets CurrentSel, so Open can only return a file from the listing
 * on screen.
 */
package com.evtenia.SchemataCAD;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.umeng.umcrash.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * File chooser started by SchemataCAD's Open command. It shows START_PATH's sub-folders and the
 * files whose extension is in FORMAT_FILTER. A tapped folder is opened, a tapped file is selected,
 * and Open returns the selected file's full path as RESULT_PATH. Back leaves RESULT_CANCELED.
 */
public class FileDialog extends ListActivity {

    /** Index of the selected row, painted green by SelectableListAdapter; -1 for none. */
    static int CurrentSel = -1;

    /**
     * Extensions to show, as passed in FORMAT_FILTER; each is compared without a leading dot and
     * without regard to case.
     */
    private String[] formatFilter;
    /**
     * Picks between the English strings and the other language's strings for the title, the Open
     * button and the up row; true when the intent has no IS_ENGLISH extra.
     */
    private boolean isEnglish;
    /** Full path of each row, in list order. */
    private final List<File> rowFiles = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog);
        Intent intent = getIntent();
        formatFilter = intent.getStringArrayExtra("FORMAT_FILTER");
        isEnglish = intent.getBooleanExtra("IS_ENGLISH", true);
        setTitle(isEnglish ? "Select file" : "Vyberte soubor");
        Button open = findViewById(R.id.fd_open);
        open.setText(isEnglish ? "Open" : "Otevřít");
        open.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no file tapped since the last listing, Open does nothing and the dialog
                // stays open.
                if (CurrentSel < 0) return;
                setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", rowFiles.get(CurrentSel).getPath()));
                finish();
            }
        });
        ShowFolder(new File(intent.getStringExtra("START_PATH")));
    }

    /**
     * True when the name ends with a dot and one of the filter's extensions, both lower-cased with
     * Locale.ROOT so the device language can't change the result; for example "OLD.DWG" is shown
     * when the filter holds "dwg".
     */
    boolean IsShownFile(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ext : formatFilter)
            if (lower.endsWith("." + ext.toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    /** Lists the folder: the row to go up when there is a parent, the folders, then the files. */
    void ShowFolder(File folder) {
        // Clearing the selection first keeps an index from the old listing from pointing at an
        // unrelated row of the new one.
        CurrentSel = -1;
        rowFiles.clear();
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        File parent = folder.getParentFile();
        // At a file system root getParentFile is null, so no up row is added.
        if (parent != null) {
            rowFiles.add(parent);
            rows.add(Row(isEnglish ? "../ (up)" : "../ (nahoru)"));
        }
        File[] children = folder.listFiles();
        // listFiles gives null when the folder can't be read, and then only the up row is listed.
        if (children == null) children = new File[0];
        // Sorting once gives both passes below the same name order: folders first, then the shown
        // files.
        Arrays.sort(children);
        for (File f : children)
            if (f.isDirectory()) {
                rowFiles.add(f);
                rows.add(Row(f.getName() + "/"));
            }
        for (File f : children)
            if (f.isFile() && IsShownFile(f.getName())) {
                rowFiles.add(f);
                rows.add(Row(f.getName()));
            }
        setListAdapter(new SelectableListAdapter(this, rows, R.layout.file_dialog_row,
                new String[] { "name" }, new int[] { R.id.fd_row_name }));
    }

    private static Map<String, String> Row(String name) {
        Map<String, String> row = new HashMap<String, String>();
        row.put("name", name);
        return row;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The up row holds the parent folder, so it opens like any other folder.
        File f = rowFiles.get(position);
        if (f.isDirectory()) {
            ShowFolder(f);
        } else {
            CurrentSel = position;
            // Repaints the rows so the adapter draws the highlight at the new CurrentSel.
            getListView().invalidateViews();
        }
    }
}
