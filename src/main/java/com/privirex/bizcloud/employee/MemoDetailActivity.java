/*
 * Shows one memo, passed in as a delimited string extra, with its recipients, sender, date,
 * subject, description, links and attachments. `onCreate` binds the views and the two horizontal
 * link lists, then `populateMemo` splits the string and fills every section. When the memo asks
 * for confirmation, checking the read box sends a `MEMO_RESPONSE`. A successful reply in
 * `onActionComplete` sets a result, so the caller can tell the memo was acknowledged.
 */
package com.privirex.bizcloud.employee;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SortedListAdapter;
import com.privirex.bizcloud.helper.ViewAnimation;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import java9.util.Comparators;

public class MemoDetailActivity extends BaseActivity {

    /**
     * Intent extra key for the raw memo string that `populateMemo` splits into fields.
     */
    public static final String INTENT_MEMO_STRING = "com.privirex.bizcloud.employee.MemoDetailActivity.INTENT_MEMO_STRING";
    /**
     * Result extra set to true once the server accepts the read confirmation.
     */
    public static final String MEMO_READ_CHECKED = "com.privirex.bizcloud.employee.MemoDetailActivity.MEMO_READ_CHECKED";

    private CheckBox mCheckRead;
    private View mDividerRead;
    private TextView mTextTitle;
    private EntryFieldView mEntryTo;
    private CardView mCardTo;
    private TextView mTextToAll;
    private ImageButton mButtonExpand;
    private EntryFieldView mEntryFrom;
    private EntryFieldView mEntryDate;
    private EntryFieldView mEntrySubject;
    private TextView mTextDescription;

    private LinkAdapter mLinkAdapter;
    private LinkAdapter mAttachmentAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both adapters are created before the layout so they can be attached to their lists right
        // after the views are found.
        mLinkAdapter = new LinkAdapter(INDEX_COMPARATOR, this);
        mAttachmentAdapter = new LinkAdapter(INDEX_COMPARATOR, this);

        setContentView(R.layout.activity_memo_detail);

        mCheckRead = findViewById(R.id.memo_detail_read);
        mDividerRead = findViewById(R.id.memo_detail_divider_1);
        mTextTitle = findViewById(R.id.memo_detail_title);
        mEntryTo = findViewById(R.id.memo_detail_to);
        mCardTo = findViewById(R.id.memo_detail_to_card);
        mTextToAll = findViewById(R.id.memo_detail_to_all);
        mButtonExpand = findViewById(R.id.memo_detail_to_expand);
        mButtonExpand.setOnClickListener(v -> toggleSectionText(mButtonExpand));
        mEntryFrom = findViewById(R.id.memo_detail_from);
        mEntryDate = findViewById(R.id.memo_detail_date);
        mEntrySubject = findViewById(R.id.memo_detail_subject);
        mTextDescription = findViewById(R.id.memo_detail_description);

        RecyclerView recyclerLink = findViewById(R.id.memo_detail_link_list);
        recyclerLink.setAdapter(mLinkAdapter);
        recyclerLink.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        RecyclerView recyclerAttachment = findViewById(R.id.memo_detail_attachment_list);
        recyclerAttachment.setAdapter(mAttachmentAdapter);
        recyclerAttachment.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        populateMemo();
    }

    /**
     * Rotates the arrow between 0 and 180 degrees over 200 ms. It returns true when turning toward
     * 180, which the caller treats as expand. Any rotation other than exactly 0, including one
     * caught mid-animation, counts as expanded and rotates back to 0.
     */
    public boolean toggleArrow(View view) {
        if (view.getRotation() == 0) {
            view.animate().setDuration(200).rotation(180);
            return true;
        } else {
            view.animate().setDuration(200).rotation(0);
            return false;
        }
    }

    /**
     * Fills every view from the memo string and must run after the views are bound in `onCreate`.
     * Fields are read by fixed position, so the split array must have at least 29 entries.
     */
    private void populateMemo() {
        String memoString = getIntent().getStringExtra(INTENT_MEMO_STRING);

        String[] memoArray = FormatHelper.splitInputString(memoString);

        final String infoUUID = memoArray[0];

        // Field 25 equal to "1" shows the read checkbox. Field 26 then decides whether the box is
        // still open ("0") or already checked and locked.
        if (memoArray[25].contentEquals("1")) {
            mCheckRead.setVisibility(View.VISIBLE);

            if (memoArray[26].contentEquals("0")) {
                mCheckRead.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        // Sends the confirmation with the memo id from field 0. Disabling the box
                        // stops it from being unchecked or sending the confirmation again.
                        mServerActionHelper.getAction(ServerActionHelper.ServerAction.MEMO_RESPONSE, infoUUID, "1");
                        mCheckRead.setEnabled(false);
                    }
                });
            } else {
                mCheckRead.setChecked(true);
                mCheckRead.setEnabled(false);
            }
        } else {
            mCheckRead.setVisibility(View.GONE);
            mDividerRead.setVisibility(View.GONE);
        }

        mTextTitle.setText(memoArray[2]);

        // The saved username is used to pick the current user out of the recipient list.
        String userName = mSharedPreferences.getString(getString(R.string.saved_username), "");

        List<String> mailToList = new ArrayList<>();
        String[] mailToArray = FormatHelper.splitString4(memoArray[7]);

        // Each recipient entry is split again, and only its first piece is used. A piece matching
        // the username, ignoring case, replaces `userName`, so the display uses the recipient's
        // own casing; every other piece goes into `mailToList`.
        for (String mailTo : mailToArray) {
            String[] mailToPieceArray = FormatHelper.splitString3(mailTo);

            if (mailToPieceArray[0].toLowerCase().contentEquals(userName.toLowerCase())) {
                userName = mailToPieceArray[0];
            } else {
                mailToList.add(mailToPieceArray[0]);
            }
        }

        // For example, with saved user "staff01" and recipients "Staff01", "staff02" and
        // "staff03", the To line reads "Staff01 and 2 other(s)" and the expanded card lists
        // "staff02, staff03".
        String otherPersonString = "";

        if (!mailToList.isEmpty()) {
            otherPersonString = String.format(" and %s other(s)", mailToList.size());
        } else {
            // With no other recipients there is nothing to expand, so the toggle is hidden.
            mButtonExpand.setVisibility(View.GONE);
        }

        String toString = String.format("%s%s", userName, otherPersonString);

        mEntryTo.setValue(toString);
        mTextToAll.setText(TextUtils.join(", ", mailToList));
        mEntryFrom.setValue(memoArray[3]);

        try {
            // The server date in field 6 is reparsed and shown in the display format. A null parse
            // result falls back to the current time. A `ParseException` is rethrown unchecked.
            Date date = FormatHelper.SERVER_DATE_FORMAT.parse(memoArray[6]);
            if (date == null) date = new Date();
            mEntryDate.setValue(FormatHelper.DATE_SERVER_DATE.format(date));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        mEntrySubject.setValue(memoArray[9]);
        mTextDescription.setText(memoArray[10]);

        // Fields 11 to 20 hold five link pairs, each with the URL in the lower field and the
        // description in the higher one. Indexes 0 to 4 keep the links in field order.
        ArrayList<Link> linkList = new ArrayList<>();

        linkList.add(new Link(0, memoArray[12], memoArray[11]));
        linkList.add(new Link(1, memoArray[14], memoArray[13]));
        linkList.add(new Link(2, memoArray[16], memoArray[15]));
        linkList.add(new Link(3, memoArray[18], memoArray[17]));
        linkList.add(new Link(4, memoArray[20], memoArray[19]));

        // The loop walks backward so that removing an entry does not shift the positions still to
        // be checked. Links with an empty URL are dropped.
        for (int i = linkList.size() - 1; i >= 0 ; i--) {
            if (TextUtils.isEmpty(linkList.get(i).getUrl())) linkList.remove(i);
        }

        mLinkAdapter.replaceAll(linkList);

        // Field 28 holds the attachment URLs. Each one is labelled by its 1-based position, for
        // example "Attachment 1" and "Attachment 2".
        String[] fileArray = FormatHelper.splitString4(memoArray[28]);

        ArrayList<Link> attachmentList = new ArrayList<>();

        int index = 1;

        for (String url : fileArray) {
            String description = String.format("Attachment %s", index);
            attachmentList.add(new Link(index, description, url));

            index++;
        }

        mAttachmentAdapter.replaceAll(attachmentList);

    }

    /**
     * Expands the recipients card when the arrow turns to 180 and collapses it when the arrow
     * turns back to 0.
     */
    private void toggleSectionText(View view) {
        boolean show = toggleArrow(view);
        if (show) {
            ViewAnimation.expand(mCardTo);
        } else {
            ViewAnimation.collapse(mCardTo);
        }
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean receivedResult) {

        // Only a `MEMO_RESPONSE` whose text contains "success" sets the result. `super` still runs
        // for every action.
        if (serverAction == ServerActionHelper.ServerAction.MEMO_RESPONSE && result.contains("success")) {
            Intent data = new Intent();
            data.putExtra(MEMO_READ_CHECKED, true);
            setResult(RESULT_OK, data);
        }

        super.onActionComplete(serverAction, result, receivedResult);
    }

    /**
     * Shows link buttons from a `SortedList` ordered by the given comparator. The context is kept
     * for starting the view intent when a button is tapped.
     */
    private static class LinkAdapter extends SortedListAdapter<LinkAdapter.LinkViewHolder, Link> {

        /**
         * The activity passed in at construction, used to start the browse intent.
         */
        private final Context context;

        public LinkAdapter(Comparator<Link> comparator, Context context) {
            super();

            mSortedList = new SortedList<>(Link.class, new SortedList.Callback<Link>() {

                @Override
                public int compare(Link o1, Link o2) {
                    return comparator.compare(o1, o2);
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

                @Override
                public void onChanged(int position, int count) {
                    notifyItemRangeChanged(position, count);
                }

                @Override
                public boolean areContentsTheSame(Link oldItem, Link newItem) {
                    // `Link` does not override `equals`, so both item checks compare references.
                    return oldItem.equals(newItem);
                }

                @Override
                public boolean areItemsTheSame(Link item1, Link item2) {
                    return item1 == item2;
                }
            });

            this.context = context;
        }

        @NonNull
        @Override
        public LinkViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, int viewType) {

            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_memo_detail_link_entry, viewGroup, false);
            return new LinkViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final LinkViewHolder vh, final int i) {

            vh.bindData(mSortedList.get(i), context);
        }

        static class LinkViewHolder extends RecyclerView.ViewHolder {

            private final Button buttonDescription;

            public LinkViewHolder(View view) {
                super(view);

                buttonDescription = view.findViewById(R.id.memo_detail_link_description);
            }

            /**
             * The click listener is replaced on every bind, so a recycled button always opens the
             * URL of the link it currently shows.
             */
            private void bindData(Link link, Context context) {

                buttonDescription.setText(link.getDescription());
                buttonDescription.setOnClickListener(v -> {
                    // The stored URL is parsed as is and opened with an `ACTION_VIEW` intent.
                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUrl()));
                    context.startActivity(browse);
                });
            }
        }
    }

    /**
     * Immutable link value. `index` sets the display order, `description` is the button label and
     * `url` is opened on click.
     */
    private static class Link {

        private final int index;
        private final String description;
        private final String url;

        public Link(int index, String description, String url) {
            this.index = index;
            this.description = description;
            this.url = url;
        }

        public int getIndex() {
            return index;
        }

        public String getDescription() {
            return description;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Orders links by ascending index: 0 to 4 for links and from 1 upward for attachments.
     */
    private static final Comparator<Link> INDEX_COMPARATOR = Comparators.comparing(Link::getIndex);
}
