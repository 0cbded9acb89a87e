/*
 * Gives subclasses a screen that shows a vertical list of form rows built from the FormParameter
 * objects returned by populateFormParameters. onCreate sets the layout, finds the progress bar and
 * the list, and installs a FormAdapter over that list. The adapter maps each parameter's type to a
 * text field, a spinner or a button row. Text rows write what the user types back into their
 * FormParameter, so a subclass holding the same list reads current values from it. Spinner rows
 * show the parameter's own ArrayAdapter, and button rows run the parameter's click listener.
 */
package com.privirex.bizcloud.helper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.privirex.bizcloud.R;

import java.util.List;

public abstract class BaseFormActivity extends BaseActivity {

    protected RecyclerView mRecyclerView;
    protected ProgressBar mProgressBar;
    protected FormAdapter mAdapter;
    protected List<FormParameter> formParameters;

    /**
     * Chooses the row kind. SPINNER and BUTTON entries must be FormSpinnerParameter and
     * FormButtonParameter instances, because their holders cast to those classes.
     */
    protected enum FormParameterType {
        EDIT_TEXT, SPINNER, BUTTON
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_form);

        mProgressBar = findViewById(R.id.base_form_progress);
        mRecyclerView = findViewById(android.R.id.list);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mAdapter = new FormAdapter();
        // populateFormParameters is called inside this onCreate, so any subclass state set after
        // the subclass's call to super.onCreate is not yet available to it.
        mAdapter.setFormParameters(populateFormParameters());
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyItemRangeChanged(0, mAdapter.getItemCount());
    }

    protected abstract List<FormParameter> populateFormParameters();

    /**
     * One form row: a label in parameter, a value that can change, and a row type that cannot.
     */
    protected static class FormParameter {
        private final String parameter;
        private String value;
        private final FormParameterType formParameterType;

        public FormParameter(String parameter, String value, FormParameterType formParameterType) {
            this.parameter = parameter;
            this.value = value;
            this.formParameterType = formParameterType;
        }

        /**
         * The value starts as an empty string, so text rows start blank and button rows show no
         * button text unless setValue is called.
         */
        public FormParameter(String parameter, FormParameterType formParameterType) {
            this(parameter, "", formParameterType);
        }

        public String getParameter() {
            return parameter;
        }

        public String getValue() {
            return value;
        }

        public FormParameterType getFormParameterType() {
            return formParameterType;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Carries the ArrayAdapter that the spinner row installs on every bind.
     */
    protected static class FormSpinnerParameter extends FormParameter {

        private List<String> values;
        private ArrayAdapter<String> arrayAdapter;

        public FormSpinnerParameter(String parameter, String value, List<String> values, ArrayAdapter<String> arrayAdapter) {
            super(parameter, value, FormParameterType.SPINNER);
            this.values = values;
            this.arrayAdapter = arrayAdapter;
        }

        public List<String> getValues() {
            return values;
        }

        public ArrayAdapter<String> getArrayAdapter() {
            return arrayAdapter;
        }

        public void setValues(List<String> values) {
            this.values = values;
        }

        public void setArrayAdapter(ArrayAdapter<String> arrayAdapter) {
            this.arrayAdapter = arrayAdapter;
        }
    }

    /**
     * The label is the parameter name and the click goes to the given listener. Its value starts
     * empty and becomes the button text.
     */
    protected static class FormButtonParameter extends FormParameter {

        private final View.OnClickListener onClickListener;
        public FormButtonParameter(String parameter, View.OnClickListener onClickListener) {
            super(parameter, FormParameterType.BUTTON);
            this.onClickListener = onClickListener;
        }

        public View.OnClickListener getOnClickListener() {
            return onClickListener;
        }
    }

    /**
     * The list is stored as the same object the caller passes in, so the rows and the activity
     * share the same FormParameter instances.
     */
    protected static class FormAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<FormParameter> formParameters;
        /**
         * getItemViewType turns FormParameterType into these values, and onCreateViewHolder turns
         * them back into layouts.
         */
        private static final int VIEW_TYPE_TEXT = 0;
        private static final int VIEW_TYPE_SPINNER = 1;
        private static final int VIEW_TYPE_BUTTON = 2;

        class ButtonViewHolder extends RecyclerView.ViewHolder implements ViewHolderInterface {

            private final TextView textView;
            private final Button button;

            public ButtonViewHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.form_button_parameter);
                button = itemView.findViewById(R.id.form_button_button);
            }

            @Override
            public void bindData(int position) {
                FormButtonParameter formButtonParameter = (FormButtonParameter) formParameters.get(position);

                textView.setText(formButtonParameter.getParameter());
                button.setText(formButtonParameter.getValue());
                // Setting the listener on every bind stops a recycled button from running an
                // earlier row's action.
                button.setOnClickListener(formButtonParameter.getOnClickListener());
            }
        }

        public void setFormParameters(List<FormParameter> formParameters) {
            this.formParameters = formParameters;
        }

        @Override
        public int getItemViewType(int position) {
            // All three enum constants have a case, so no current type reaches the -1 default.
            switch (formParameters.get(position).getFormParameterType()) {
                case EDIT_TEXT:
                    return VIEW_TYPE_TEXT;
                case SPINNER:
                    return VIEW_TYPE_SPINNER;
                case BUTTON:
                    return VIEW_TYPE_BUTTON;
                default:
                    return -1;
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // VIEW_TYPE_TEXT has no case of its own; like any unmatched type, it gets the
            // edit-text layout.
            switch (viewType) {
                case VIEW_TYPE_SPINNER:
                    View spinnerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_form_spinner_entry, parent, false);
                    return new SpinnerViewHolder(spinnerView);
                case VIEW_TYPE_BUTTON:
                    View buttonView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_form_button_entry, parent, false);
                    return new ButtonViewHolder(buttonView);
                default:
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_form_edit_text_entry, parent, false);
                    return new EditTextViewHolder(view);
            }
        }

        /**
         * Every holder built above implements ViewHolderInterface, so this cast holds and each
         * kind binds itself from the list.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((ViewHolderInterface) holder).bindData(position);
        }

        @Override
        public int getItemCount() {
            // Before setFormParameters is called the list is null, which counts as zero rows.
            return formParameters == null ? 0 : formParameters.size();
        }

        class SpinnerViewHolder extends RecyclerView.ViewHolder implements ViewHolderInterface {

            private final TextView textView;
            private final Spinner spinner;

            public SpinnerViewHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.form_spinner_parameter);
                spinner = itemView.findViewById(R.id.form_spinner_spinner);
            }

            @Override
            public void bindData(int position) {
                FormSpinnerParameter formParameter = (FormSpinnerParameter) formParameters.get(position);

                textView.setText(formParameter.getParameter());
                // Setting the adapter on every bind swaps in this row's choices when the holder is
                // recycled from another spinner row.
                spinner.setAdapter(formParameter.getArrayAdapter());
            }
        }

        class EditTextViewHolder extends RecyclerView.ViewHolder implements ViewHolderInterface {

            private final TextInputLayout textInputLayout;
            private final TextInputEditText textInputEditText;
            /**
             * The parameter that typed text is written to, or null while a bind is in progress.
             */
            private FormParameter boundParameter;

            public EditTextViewHolder(View itemView) {
                super(itemView);
                textInputLayout = itemView.findViewById(R.id.form_edit_text_layout);
                textInputEditText = itemView.findViewById(R.id.form_edit_text);
                // The watcher is attached once per holder, not once per bind, so a recycled holder
                // never collects extra watchers and always writes to the parameter bound at that
                // time.
                textInputEditText.addTextChangedListener(new TextValidator() {
                    @Override
                    protected void validate(String text) {
                        if (boundParameter != null) {
                            boundParameter.setValue(text);
                        }
                    }
                });
            }

            /**
             * The field is filled from the parameter, and typed text is written back to it by the
             * listener set in the constructor.
             */
            @Override
            public void bindData(int position) {
                FormParameter formParameter = formParameters.get(position);

                // Cleared first because setText below fires the watcher. Without this, rebinding a
                // holder from a Name row to a City row valued Paris would write Paris into the
                // Name parameter before the switch.
                boundParameter = null;
                textInputLayout.setHint(formParameter.getParameter());
                textInputEditText.setText(formParameter.getValue());
                boundParameter = formParameter;
            }
        }

        private interface ViewHolderInterface {
            void bindData(int position);
        }
    }
}
