/*
 * Turns a non-editable EditText into a drop-down picker: a click shows a PopupWindow holding a
 * ListView, and choosing a row copies that row's text into the field and closes the popup.
 * setAdapter must supply the rows before the first click, otherwise the popup lists nothing.
 * createItemAdapter builds an ArrayAdapter whose rows fit what the item click expects.
 */
package com.lorretix.cse.arkenstone.safe_beta.utils.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SafeSpinner extends EditText {
    private PopupWindow popupWindow;
    private ListView listView;

    private void init(Context context) {
        // With focus, long click and cursor turned off, the field can't be typed into and a tap
        // reaches only the click listener.
        setFocusable(false);
        setLongClickable(false);
        setCursorVisible(false);
        // hide Cursor when touched on
        popupWindow = new PopupWindow(context);

        listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);

        popupWindow.setFocusable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(listView);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.showAsDropDown(v, 0, 0);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Animation animation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
                // The fade-in is shortened to 10 ms, so the tapped row flashes just before the
                // popup closes.
                animation.setDuration(10);
                view.startAnimation(animation);
                popupWindow.dismiss();
                // The row view is cast to TextView, so any adapter passed to setAdapter must
                // return TextView rows.
                String text = ((TextView) view).getText().toString();
                setText(text);
            }
        });

    }

    public SafeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public final void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);

    }

    public static ArrayAdapter<String> createItemAdapter(Context context) {
        return new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String item = getItem(position);
                // A new TextView is built on every call without using convertView, sized to the
                // list's current width.
                TextView textView = new TextView(getContext());
                textView.setWidth(parent.getWidth());
                textView.setBackgroundColor(Color.WHITE);
                textView.setTextColor(Color.BLACK);
                textView.setSingleLine(true);
                textView.setPadding(17, 17, 17, 17);
                textView.setText(item);
                return textView;
            }
        };
    }
}
