/*
 * Lists rows through SimpleAdapter and marks the row at FileDialog.CurrentSel with a green
 * background.
 */
package com.evtenia.SchemataCAD;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

class SelectableListAdapter extends SimpleAdapter
    {

    public SelectableListAdapter(Context context,
            List<? extends Map<String, ?>> data, int resource, String[] from,
            int[] to)
        { super(context, data, resource, from, to); }

    public @Override View getView(int position, View convertView, ViewGroup parent)
        {
        View v = super.getView(position, convertView, parent);
        
        boolean is_current=position==FileDialog.CurrentSel;

        // Both branches set the color because rows are recycled through convertView; without the
        // transparent reset, a reused row would keep an earlier selection's green.
        if (is_current)
            v.setBackgroundColor(Color.GREEN);
         else
            v.setBackgroundColor(Color.TRANSPARENT);
        
        return v;
        
        }

    }
