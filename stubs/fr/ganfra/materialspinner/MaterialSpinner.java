/*
 * Stand-in for MaterialSpinner (not served): a spinner whose hint (android:hint) sits at position
 * 0. getSelectedItem() gives the hint while nothing is chosen, setSelection counts the hint, and
 * item-selected listeners get the position without it, so the hint is -1.
 */
package fr.ganfra.materialspinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * Draws no floating label, underline or error text, unlike MaterialSpinner, which paints these
 * itself; this stub keeps only the hint row and the shifted positions.
 */
public class MaterialSpinner extends Spinner {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private CharSequence mHint;

    public MaterialSpinner(Context context) {
        super(context);
    }

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        int hint = attrs.getAttributeResourceValue(ANDROID, "hint", 0);
        mHint = hint != 0 ? context.getText(hint) : attrs.getAttributeValue(ANDROID, "hint");
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(new HintAdapter(adapter));
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(listener == null ? null : new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(parent, view, position - 1, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }

    private class HintAdapter extends BaseAdapter {
        private final SpinnerAdapter mAdapter;

        HintAdapter(SpinnerAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? String.valueOf(mHint) : mAdapter.getItem(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                TextView hint = new TextView(parent.getContext());
                hint.setText(mHint);
                return hint;
            }
            return mAdapter.getView(position - 1, null, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                return getView(0, null, parent);
            }
            return mAdapter.getDropDownView(position - 1, null, parent);
        }
    }
}
