/*
 * Hosts a paged list of contacts and opens a contact's details when one is tapped. The activity
 * sets the CONTACT_LIST server action, reuses or creates ContactListFragment under a fixed tag,
 * and passes the action in its arguments. On each page the fragment parses records into Contact
 * objects on a background daemon thread, numbering them on from the rows already shown. It
 * replaces the list for page zero and appends for later pages. The adapter sorts by that number,
 * and a tap sends the tapped contact's uuid to ContactDetailActivity.
 */
package com.privirex.bizcloud.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ListActivity;
import com.privirex.bizcloud.helper.RecyclerFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SortedListAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

public class ContactListActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate so the value is already set while the inherited onCreate
        // runs.
        mTableServerAction = ServerActionHelper.ServerAction.CONTACT_LIST;
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment under this tag, so it is
        // looked up first and only created when absent.
        mRecyclerFragment = (RecyclerFragment)
                fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        if (mRecyclerFragment == null) {
            mRecyclerFragment = new ContactListFragment();
        }

        // The action goes into the arguments of the reused or new fragment under the key
        // RecyclerFragment reads by name.
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION",
                mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // Added only on first creation; on recreation the restored fragment is already in the
        // container and adding it again would duplicate it.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    public static class ContactListFragment extends RecyclerFragment {

        /**
         * Orders contacts by their running index, so rows appear in arrival order across pages.
         */
        private static final Comparator<Contact> INDEX_COMPARATOR =
                Comparators.comparing(Contact::getIndex);

        private ContactAdapter mAdapter;


        /**
         * Field positions inside one contact record after splitInputString; executeTask reads
         * eight of them, the highest being PERSON_IN_CHARGE at 20, so each record needs at least
         * 21 fields.
         */
        private enum ContactColumn {
            DATE(0),
            NAME(3),
            CREDIT_TERM(9),
            PERSON_IN_CHARGE(20),
            ASSIGN_USERNAME(10),
            ASSIGN(25),
            ADDRESS_CITY(21),
            ADDRESS_STATE(22),
            ADDRESS_POSTCODE(23),
            ADDRESS_COUNTRY(24),
            CATEGORY(15),
            EMAIL(17),
            PHONE_FAX(0),
            UUID(5);


            private final int column;

            ContactColumn(int column) {
                this.column = column;
            }

            int getColumn() {
                return column;
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mAdapter = new ContactAdapter(INDEX_COMPARATOR);
            // The listener receives the Contact itself, and its uuid is passed to
            // ContactDetailActivity under both the BaseActivity and DetailFragment input keys.
            mAdapter.setOnContactClickListener(contact -> {

                Intent intent = new Intent(getContext(), ContactDetailActivity.class);
                System.out.println("Key Passing ContactList:::: " + contact.getUuid());
                intent.putExtra("com.privirex.bizcloud.BaseActivity.INPUT_KEY", contact.getUuid());
                intent.putExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY", contact.getUuid());

                startActivity(intent);
                requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String data) {
            // Later pages continue numbering after the rows already listed.
            int startIndex = pageCount == 0 ? 0 : mAdapter.getItemCount();
            // Each call makes its own single-thread executor with a daemon thread, so a pending
            // parse does not keep the process alive.
            ExecutorService executor = Executors.newSingleThreadExecutor(runnable ->
            {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });

            executor.execute(() ->
            {
                // The fragment may already be detached when the task starts; then the page is
                // dropped without touching the progress bar.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                List<Contact> contactList = new ArrayList<>();

                // For example, on a later page with 25 rows already shown, startIndex is 25 and
                // this page's records get indices 25, 26 and on, so they sort after the existing
                // rows.
                String[] contactArray = FormatHelper.splitLevel2InputString(data);
                // i is the record's place in the whole list and becomes its sort key.
                int i = startIndex;
                for (String s : contactArray) {
                    String[] valueArray = FormatHelper.splitInputString(s);
                    // A record with too few fields throws ArrayIndexOutOfBoundsException on the
                    // worker thread before anything is shown.
                    Contact contact = new Contact(i, valueArray[ContactColumn.DATE.getColumn()],
                            valueArray[ContactColumn.NAME.getColumn()],
                            valueArray[ContactColumn.CREDIT_TERM.getColumn()],
                            valueArray[ContactColumn.PERSON_IN_CHARGE.getColumn()],
                            valueArray[ContactColumn.ASSIGN_USERNAME.getColumn()],
                            valueArray[ContactColumn.CATEGORY.getColumn()],
                            valueArray[ContactColumn.EMAIL.getColumn()],
                            valueArray[ContactColumn.UUID.getColumn()]
                    );
                    contactList.add(contact);
                    i++;
                }

                // Read again because the fragment can detach while the page is being parsed.
                activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() ->
                {
                    // pageCount is read again here when the UI-thread step runs; page zero
                    // replaces everything, and later pages are added to what is already listed.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(contactList);
                    } else {
                        mAdapter.addAll(contactList);
                    }
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown lets the queued task finish and then allows the executor's thread to end.
            executor.shutdown();
        }

        /**
         * Backs the contact rows with a SortedList and serves as the shared click listener for
         * every row view.
         */
        private static class ContactAdapter extends SortedListAdapter<ContactAdapter.ContactViewHolder, Contact>
                implements View.OnClickListener {

            private OnContactClickListener onContactClickListener;

            interface OnContactClickListener {
                void onContactClick(Contact contact);
            }

            void setOnContactClickListener(OnContactClickListener onContactClickListener) {
                this.onContactClickListener = onContactClickListener;
            }

            public ContactAdapter(Comparator<Contact> comparator) {
                // compare delegates to the given comparator. areItemsTheSame is reference
                // identity, and areContentsTheSame uses equals, which Contact does not override,
                // so a newly parsed contact never matches an earlier object.
                mSortedList = new SortedList<>(Contact.class, new SortedList.Callback<Contact>() {
                    @Override
                    public int compare(Contact o1, Contact o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(Contact oldItem, Contact newItem) {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(Contact item1, Contact item2) {
                        return item1 == item2;
                    }

                    @Override
                    public void onInserted(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public void onRemoved(int position, int count) {
                        notifyItemRangeRemoved(position, count);
                    }

                    @Override
                    public void onMoved(int fromPosition, int toPosition) {
                        notifyItemMoved(fromPosition, toPosition);
                    }
                });
            }

            @Override
            public ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.activity_contact_entry, viewGroup, false);
                // Every row shares the adapter as its click listener; onClick maps the tapped view
                // back to its contact.
                view.setOnClickListener(this);
                return new ContactViewHolder(view);
            }

            @Override
            public void onBindViewHolder(ContactViewHolder contactViewHolder, int i) {
                contactViewHolder.bindData(mSortedList.get(i));
            }

            @Override
            public void onClick(View v) {
                if (onContactClickListener != null) {
                    // Assumes the row view is a direct child of the RecyclerView; a view with
                    // NO_POSITION is ignored, and otherwise the contact at that sorted position is
                    // handed on.
                    RecyclerView recyclerView = (RecyclerView) v.getParent();
                    int position = recyclerView.getChildLayoutPosition(v);
                    if (position != RecyclerView.NO_POSITION) {
                        onContactClickListener.onContactClick(mSortedList.get(position));
                    }
                }
            }

            static class ContactViewHolder extends RecyclerView.ViewHolder {
                private final TextView textDate;
                private final TextView textName;
                private final EntryFieldView entryCreditTerm;
                private final EntryFieldView entryPersonInCharge;
                private final EntryFieldView entryAssign;
                private final EntryFieldView entryCategory;
                private final EntryFieldView entryEmail;

                ContactViewHolder(View itemView) {
                    super(itemView);
                    textDate = itemView.findViewById(R.id.contact_date);
                    textName = itemView.findViewById(R.id.contact_name);
                    entryCreditTerm = itemView.findViewById(R.id.contact_credit_term);
                    entryPersonInCharge = itemView.findViewById(R.id.contact_person_in_charge);
                    entryAssign = itemView.findViewById(R.id.contact_assign);
                    entryCategory = itemView.findViewById(R.id.contact_category);
                    entryEmail = itemView.findViewById(R.id.contact_email);
                }

                /**
                 * Fills the row from the contact; the assign field already carries its display
                 * prefix from the constructor.
                 */
                private void bindData(Contact contact) {
                    textDate.setText(contact.getDate());
                    textName.setText(contact.getName());
                    entryCreditTerm.setValue(contact.getCreditTerm());
                    entryPersonInCharge.setValue(contact.getPersonInCharge());
                    entryAssign.setValue(contact.getAssign());
                    entryCategory.setValue(contact.getCategory());
                    entryEmail.setValue(contact.getEmail());
                }
            }
        }

        /**
         * Immutable holder for one contact row. index is its place across all loaded pages and
         * serves as the sort key, and uuid identifies the contact for the detail screen.
         */
        private static class Contact {
            private final int index;
            private final String date;
            private final String name;
            private final String creditTerm;
            private final String personInCharge;
            private final String assign;
            private final String category;
            private final String email;
            private final String uuid;

            Contact(int index, String date, String name, String creditTerm, String personInCharge,
                    String assignUsername, String category, String email, String uuid) {
                this.index = index;
                this.date = date;
                this.name = name;
                this.creditTerm = creditTerm;
                this.personInCharge = personInCharge;
                // Stores display text rather than the raw username, so a username such as sales01
                // becomes "Entry : sales01".
                this.assign = String.format("Entry : %s", assignUsername);
                this.category = category;
                this.email = email;
                this.uuid = uuid;
            }

            public int getIndex() {
                return index;
            }

            String getDate() {
                return date;
            }

            String getName() {
                return name;
            }

            String getCreditTerm() {
                return creditTerm;
            }

            String getPersonInCharge() {
                return personInCharge;
            }

            String getAssign() {
                return assign;
            }

            public String getCategory() {
                return category;
            }

            String getEmail() {
                return email;
            }

            String getUuid() {
                return uuid;
            }

        }
    }

}
