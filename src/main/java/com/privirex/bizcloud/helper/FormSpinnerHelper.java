/*
 * Fills a FormSpinnerView from a server action's reply and keeps the chosen row's uuid and name.
 * The constructor either requests the action through ServerActionHelper or, when the passed data
 * already carries a reply string, parses that string at once. Replies come back in
 * onActionComplete, which checks them with isRows before populateSpinner rebuilds the rows. Each
 * handled action maps to a SpinnerColumnIndex that names the columns holding the uuid and the
 * display name, and every populated list starts with a placeholder row whose uuid is empty. The
 * selection callback copies the chosen row into name and uuid and tells the listener whether the
 * event came from restoring stored state.
 */
package com.privirex.bizcloud.helper;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.privirex.bizcloud.helper.ServerActionHelper.ServerAction;
import com.privirex.bizcloud.parcelable.FormSpinnerParcelable;

import java.util.ArrayList;
import java.util.List;

public class FormSpinnerHelper implements ServerActionHelper.OnActionCompleteListener {

    //region PRIVATE PROPERTIES
    private static final String DEFAULT_SELECT = "-- Select --";

    /**
     * Shared with the view; populateSpinner clears and refills it together with items, so adapter
     * position n and items index n describe the same row.
     */
    private final ArrayAdapter<CharSequence> mAdapter;
    private final ServerActionHelper mServerActionHelper;
    private final ServerAction mServerAction;
    private String name;
    private String uuid;
    /**
     * Last raw reply accepted by onActionComplete, or the one passed in; getData carries it so a
     * new helper can repopulate without a request.
     */
    private String dataString;
    private List<Item> items;
    /**
     * Display names without the placeholder, so entry i here is spinner position i + 1.
     */
    private String[] nameArray;
    private final FormSpinnerHelperListener mListener;
    private final FormSpinnerView mFormSpinnerView;
    /**
     * Marks that the next selection event is caused by code restoring state rather than by the
     * user; the selection callback reports it once and then clears it.
     */
    private boolean isRestoringInstanceState;
    //endregion

    //region GETTER/SETTER
    public FormSpinnerParcelable getData() {
        // Snapshot of the current state; a helper built from it with a nonempty dataString skips
        // the server request and pre-selects from the stored name or uuid.
        return new FormSpinnerParcelable(name, uuid, dataString);
    }

    public String getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getDataString() {
        return dataString;
    }

    public ArrayAdapter<CharSequence> getAdapter() {
        return mAdapter;
    }

    public FormSpinnerView getFormSpinnerView() {
        return mFormSpinnerView;
    }

    public String[] getNameArray() {
        return nameArray;
    }

    //endregion

    //region PUBLIC METHODS
    public void setData(FormSpinnerParcelable data) {
        name = data.getName();
        uuid = data.getUuid();
        dataString = data.getDataString();
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDataString(String dataString) {
        this.dataString = dataString;
    }

    /**
     * Sets a stored choice and moves an already loaded spinner to it; the selection this fires is
     * reported as a restore, not as a user pick. A spinner not loaded yet selects it on load.
     */
    public void setStoredItem(String name, String uuid) {
        this.name = name;
        this.uuid = uuid;
        int position = mAdapter.getPosition(name);
        // position > 0 rules out both the placeholder (0) and a name the adapter lacks (-1); an
        // equal position fires no selection event, so setting the flag then would leave it pending
        // and the next user pick would be reported as a restore.
        if (position > 0 && position != mFormSpinnerView.getSelectedItemPosition()) {
            isRestoringInstanceState = true;
            mFormSpinnerView.setSelectedItemPosition(position);
        }
    }

    public void reloadSpinner(String... parameters) {
        // The parameters go out with this helper's action and the reply arrives in
        // onActionComplete; the flag is not set here, so the selection made by repopulating is
        // reported with whatever flag value is pending, normally false.
        mServerActionHelper.getAction(mServerAction, parameters);
    }
    //endregion

    //region CONSTRUCTOR
    public FormSpinnerHelper(Context context,
                             FormSpinnerParcelable data,
                             ServerAction serverAction,
                             FormSpinnerView formSpinnerView,
                             FormSpinnerHelperListener listener,
                             boolean isLoadSpinner) {
        // Runs first so that populateSpinner, which may be called further down, can pre-select
        // from the stored name or uuid.
        setData(data);

        // init adapter, ArrayList and request code
        mAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, android.R.id.text1);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mServerAction = serverAction;
        // Starts empty, so there is no placeholder row until a reply has been parsed.
        items = new ArrayList<>();
        nameArray = new String[0];

        // init view
        mFormSpinnerView = formSpinnerView;
        mFormSpinnerView.setAdapter(mAdapter);
        // The callback reads mListener when a selection fires, not when it is registered, so it
        // sees the value assigned further down.
        mFormSpinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // item selected
                uuid = items.get(position).getUuid();
                // Position 0 is the placeholder, so its display text is not kept as a name; its
                // uuid is the empty string.
                name = position == 0 ? "" : items.get(position).getName();

                // trigger event
                if (mListener != null) {
                    mListener.onSpinnerItemSelected(isRestoringInstanceState);
                }

                // Cleared after reporting so that only the one selection caused by loading or
                // setStoredItem counts as a restore.
                isRestoringInstanceState = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        mListener = listener;

        // load spinner
        mServerActionHelper = new ServerActionHelper(context, this);
        // With loading on, the first selection fired after the rows are filled is reported as a
        // restore, not as a user pick.
        isRestoringInstanceState = isLoadSpinner;
        if (isLoadSpinner) {
            // A stored reply is parsed directly; only an empty one leads to a server request.
            if (TextUtils.isEmpty(data.getDataString())) {
                mServerActionHelper.getAction(serverAction);
            } else {
                populateSpinner(data.getDataString());
            }
        }
    }

    public FormSpinnerHelper(Context context,
                             FormSpinnerParcelable data,
                             ServerAction serverAction,
                             FormSpinnerView formSpinnerView,
                             FormSpinnerHelperListener listener) {
        this(context, data, serverAction, formSpinnerView, listener, true);
    }

    public FormSpinnerHelper(Context context,
                             FormSpinnerParcelable data,
                             ServerAction serverAction,
                             FormSpinnerView formSpinnerView) {
        this(context, data, serverAction, formSpinnerView, null);
    }

    //endregion

    //region LISTENER
    @Override
    public void onActionComplete(ServerAction action, String data, boolean isSuccess) {
        // The result is ignored unless it answers this spinner's own action with rows.
        // dataString is stored even when the action has no column mapping.
        if (action == mServerAction && isSuccess && isRows(data)) {
            // populateSpinner runs before dataString is updated, so inside onSpinnerLoaded
            // getDataString still returns the previous reply while the new one arrives as the
            // argument.
            populateSpinner(data);
            dataString = data;
        }
    }

    /** An error text ("Authentication failed", ...) has no row with the mapped columns; an empty reply is a valid empty list. */
    private boolean isRows(String data) {
        SpinnerColumnIndex columns = getSpinnerColumnIndex();
        // With no mapping nothing is parsed, so any reply passes.
        if (columns == null || TextUtils.isEmpty(data)) return true;
        // Example: PICK_EMPLOYEE(9, 1) gives need 9, so each row needs at least 10 fields and a
        // single row of 9 rejects the whole reply; for ACTIVITY_CASE_LIST need is 33, which also
        // covers column 23 read in populateSpinner.
        int need = Math.max(columns.getIndexUUID(), columns.getIndexName());
        for (String row : FormatHelper.splitLevel2InputString(data)) {
            if (FormatHelper.splitInputString(row).length <= need) return false;
        }
        return true;
    }
    //endregion

    //region INTERFACE
    public interface FormSpinnerHelperListener {
        void onSpinnerItemSelected(boolean isRestoringInstanceState);

        void onSpinnerLoaded(String inputString);
    }
    //endregion

    //region STRUCT ITEM
    private static class Item {
        private final String uuid;
        private final String name;

        public Item(String uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }

        public String getUuid() {
            return uuid;
        }

        public String getName() {
            return name;
        }
    }
    //endregion

    //region PRIVATE METHODS
    private void populateSpinner(String data) {
        SpinnerColumnIndex spinnerColumnIndex = getSpinnerColumnIndex();

        // An action without a mapping leaves the adapter, items and nameArray as they were, and
        // the listener hears of no load.
        if (spinnerColumnIndex == null) {
            return;
        }

        items = new ArrayList<>();
        List<String> nameList = new ArrayList<>();
        mAdapter.clear();

        // The placeholder goes into items and the adapter at the same time, keeping both lists
        // aligned from index 0.
        items.add(new Item("", DEFAULT_SELECT));
        mAdapter.add(DEFAULT_SELECT);
        String[] valueStrings = FormatHelper.splitLevel2InputString(data);
        String[] valueArray;
        int selectedPostion;

        switch (spinnerColumnIndex) {
            case PICK_EMPLOYEE:
                // This case selects by uuid instead of by name; no match leaves the placeholder
                // selected.
                selectedPostion = 0;

                for (int i = 0; i < valueStrings.length; i++) {
                    valueArray = FormatHelper.splitInputString(valueStrings[i]);
                    items.add(new Item(valueArray[spinnerColumnIndex.getIndexUUID()], valueArray[spinnerColumnIndex.getIndexName()]));
                    nameList.add(valueArray[spinnerColumnIndex.getIndexName()]);

                    if (uuid.equals(valueArray[spinnerColumnIndex.getIndexUUID()])) {
                        // i + 1 skips the placeholder; if several rows carry the uuid, the last
                        // one wins. Example: three rows where the second one's column 9 equals
                        // uuid gives i = 1, so position 2 is selected.
                        selectedPostion = i + 1;
                    }
                }

                mAdapter.addAll(nameList);
                mFormSpinnerView.setSelectedItemPosition(selectedPostion);
                break;
            case ACTIVITY_CASE_LIST:
                for (String valueString : valueStrings) {
                    valueArray = FormatHelper.splitInputString(valueString);
                    // The display text joins column 23 and name column 33 with " - ", and the
                    // selection below looks up this joined text, so a stored name only matches in
                    // that form.
                    String itemName = String.format("%s - %s", valueArray[23], valueArray[spinnerColumnIndex.getIndexName()]);
                    items.add(new Item(valueArray[spinnerColumnIndex.getIndexUUID()], itemName));
                    nameList.add(itemName);
                }

                mAdapter.addAll(nameList);
                // An empty name selects the placeholder; otherwise the stored name is looked up
                // among the display names.
                mFormSpinnerView.setSelectedItemPosition(TextUtils.isEmpty(name) ? 0 : mAdapter.getPosition(name));
                break;
            default:
                for (String valueString : valueStrings) {
                    valueArray = FormatHelper.splitInputString(valueString);
                    items.add(new Item(valueArray[spinnerColumnIndex.getIndexUUID()], valueArray[spinnerColumnIndex.getIndexName()]));
                    nameList.add(valueArray[spinnerColumnIndex.getIndexName()]);
                }

                mAdapter.addAll(nameList);
                mFormSpinnerView.setSelectedItemPosition(TextUtils.isEmpty(name) ? 0 : mAdapter.getPosition(name));
                break;
        }

        // Built from the same display names as the adapter, without the placeholder.
        nameArray = nameList.toArray(new String[0]);

        // notify listener
        if (mListener != null) {
            // The listener receives the raw reply that was just parsed.
            mListener.onSpinnerLoaded(data);
        }
    }

    private SpinnerColumnIndex getSpinnerColumnIndex() {
        // Actions not listed give null, which makes populateSpinner do nothing and isRows accept
        // any reply.
        switch (mServerAction) {
            case ACTIVITY_CASE_TYPE:
                return SpinnerColumnIndex.ACTIVITY_CASE_TYPE;
            case ACTIVITY_POINT_STATUS:
                return SpinnerColumnIndex.ACTIVITY_POINT_STATUS;
            case PICK_ITEM:
                return SpinnerColumnIndex.PICK_ITEM;
            case PICK_EMPLOYEE:
                return SpinnerColumnIndex.PICK_EMPLOYEE;
            case ADD_SERVICE_RECORD_SERVICE_CASE:
                return SpinnerColumnIndex.ADD_SERVICE_RECORD_SERVICE_CASE;
            case ADD_SERVICE_RECORD_SERVICE_STATUS:
                return SpinnerColumnIndex.ADD_SERVICE_RECORD_SERVICE_STATUS;
            case PICK_QUOTATION_STATUS:
                return SpinnerColumnIndex.PICK_QUOTATION_STATUS;
            case CONTACT_LIST:
                return SpinnerColumnIndex.CONTACT_LIST;
            case PICK_BRANCH_SPINNER:
                return SpinnerColumnIndex.PICK_BRANCH_SPINNER;
            case ACTIVITY_QUOTATION_LIST_SPINNER:
                return SpinnerColumnIndex.ACTIVITY_QUOTATION_LIST_SPINNER;
            case PICK_QUOTATION_RELATED_INVOICE:
                return SpinnerColumnIndex.PICK_QUOTATION_RELATED_INVOICE;
            case PICK_QUOTATION_HEADER:
                return SpinnerColumnIndex.PICK_QUOTATION_HEADER;
            case PICK_CURRENCY:
                return SpinnerColumnIndex.PICK_CURRENCY;
            case ACTIVITY_CASE_LIST:
                return SpinnerColumnIndex.ACTIVITY_CASE_LIST;
            case LOCATION:
                return SpinnerColumnIndex.LOCATION;
            default:
                return null;
        }
    }
    //endregion

    //region ENUM
    // column positions of the uuid and the display name in each server result row
    enum SpinnerColumnIndex {
        /**
         * Each constant gives the uuid column first, then the name column; PICK_ITEM(2, 0), for
         * example, reads the uuid from column 2 and the name from column 0.
         */
        ACTIVITY_CASE_TYPE(2, 3),
        ACTIVITY_POINT_STATUS(0, 1),
        PICK_ITEM(2, 0),
        PICK_EMPLOYEE(9, 1),
        ADD_SERVICE_RECORD_SERVICE_CASE(1, 2),
        ADD_SERVICE_RECORD_SERVICE_STATUS(1, 3),
        PICK_QUOTATION_STATUS(0, 1),
        CONTACT_LIST(5, 3),
        PICK_BRANCH_SPINNER(2, 4),
        ACTIVITY_QUOTATION_LIST_SPINNER(14, 0),
        PICK_QUOTATION_RELATED_INVOICE(0, 1),
        PICK_QUOTATION_HEADER(0, 1),
        PICK_CURRENCY(0, 1),
        ACTIVITY_CASE_LIST(19, 33),
        LOCATION(2, 1);

        private final int indexUUID;
        private final int indexName;

        SpinnerColumnIndex(int indexUUID, int indexName) {
            this.indexUUID = indexUUID;
            this.indexName = indexName;
        }

        public int getIndexUUID() {
            return indexUUID;
        }

        public int getIndexName() {
            return indexName;
        }
    }
    //endregion
}
