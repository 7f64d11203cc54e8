/*
 * Inflates the poll list layout and looks up its RecyclerView. No layout manager, adapter or data
 * is attached, so the list shows nothing.
 */
package com.lorretix.cse.arkenstone.safe_beta.clicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorretix.cse.arkenstone.safe_v2.R;

public class PollFragment extends Fragment {
    public PollFragment() {}

    /**
     * Kept as a field, but nothing in this class uses it after the lookup.
     */
    RecyclerView pollList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poll_create, container, false);
        pollList = (RecyclerView) view.findViewById(R.id.rv_list);

        return view;
    }
}
