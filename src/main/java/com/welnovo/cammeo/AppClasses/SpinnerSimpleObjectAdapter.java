/*
 * Supplies spinner rows from a list of SimpleObject items, each showing the item's name in the
 * dropdown item layout. The count is the size of the list, and a null list makes getCount throw.
 * getView inflates a new row on every call.
 */
package com.welnovo.cammeo.AppClasses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnovo.cammeo.R;

import java.util.List;

public class SpinnerSimpleObjectAdapter extends BaseAdapter
    {
        private List<SimpleObject> data;
        private LayoutInflater inflater;
    public SpinnerSimpleObjectAdapter(Context context, List<SimpleObject> data){
        this.data = data;
        inflater = LayoutInflater.from(context);
    }
        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public SimpleObject getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            // The recycled view passed in is ignored and a new view is inflated with no parent on
            // every call.
            view = inflater.inflate(R.layout.layout_spinner_dropdown_item, null);
            ((TextView) view.findViewById(R.id.tvDropdownItem)).setText(data.get(i).name);
            return view;
        }
    }
