/*
 * Provides a filter row fragment that gets its value and list position from its arguments and
 * reports changes to the host activity. onCreate reads the value and index, onAttach requires the
 * host to implement OnValueChangeListener, and onCreateView builds the titled row and keeps its
 * button. setValue updates the value, the button text and the host's entry at that index. It
 * therefore needs both an inflated view and an attached host.
 */
package com.privirex.bizcloud.filter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.privirex.bizcloud.R;

//Base filter fragment: a titled filter row with a single button showing the value,
//reporting value changes to the hosting activity.
public class FilterBaseFragment extends Fragment {
    public static final String ARG_PARAMETER = "com.privirex.bizcloud.filter.FilterBase.ARG_PARAMETER";
    public static final String ARG_VALUE = "com.privirex.bizcloud.filter.FilterBase.ARG_VALUE";
    public static final String ARG_INDEX = "com.privirex.bizcloud.filter.FilterBase.ARG_INDEX";
    protected Button button;
    protected String value;
    private OnValueChangeListener listener;
    private int index;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments give an empty value and index 0; a subclass may replace value after
        // calling this.
        value = requireArguments().getString(ARG_VALUE, "");
        index = requireArguments().getInt(ARG_INDEX, 0);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast failure is rethrown with a message naming the host, so a host without the
        // listener fails when the fragment attaches.
        try {
            listener = (OnValueChangeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement " + OnValueChangeListener.class.getSimpleName());
        }
    }

    //Every extended class has the same layout,
    // begin with the filter row, with a single button
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.activity_filter_row, container, false);
        TextView textView = rootView.findViewById(R.id.filter_title);
        textView.setText(requireArguments().getString(ARG_PARAMETER));
        // The base row sets no text and no click handling on the button; subclasses add those.
        button = rootView.findViewById(R.id.filter_button);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        button.setText(value);
        // listener is cleared in onDetach and button is set only in onCreateView, so this call
        // works only between those points.
        listener.onValueChanged(value, index);
    }

    public interface OnValueChangeListener {
        void onValueChanged(String newValue, int index);
    }
}
