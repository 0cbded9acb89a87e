/*
 * Turns one server row describing an event into labeled entries for a detail list. generateList
 * splits the row into trimmed fields and pairs each label from the event_detail_values string
 * array with one field, chosen and typed by the matching EventDetailGeneralColumn constant.
 */
package com.privirex.bizcloud.activity;

import android.os.Bundle;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerListDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;

public class EventDetailFragment extends RecyclerListDetailFragment {
  private static final String TITLE = "Event Details";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set after super.onCreate, so it is in place for later lifecycle steps but not during the
    // base class's onCreate.
    mTableServerAction = ServerActionHelper.ServerAction.ACTIVITY_EVENT_DETAILS;
  }

  @Override
  public String getTitle() {
    return TITLE;
  }

  @Override
  protected List<Entry> generateList(String inputString) {

    String[] valueArray = FormatHelper.splitTrimInputString(inputString);

    List<Entry> entryList = new ArrayList<>();

    String[] parameterArray = getResources()
      .getStringArray(R.array.event_detail_values);

    EventDetailGeneralColumn[] valueColumnArray = EventDetailGeneralColumn
      .values();

    // The i-th label pairs with the i-th enum constant, so the constants must stay in the order of
    // the string array; an array longer than the enum throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < parameterArray.length; i++)
      entryList.add(generateEntry(parameterArray[i],
        valueArray[valueColumnArray[i].column], valueColumnArray[i].type));

    return entryList;
  }

  /**
   * Each constant gives a field position and a display type; for example, CUSTOMER shows field 6
   * as a string and REMINDER_SMS shows field 48 as a boolean.
   */
  private enum EventDetailGeneralColumn {
    //    @formatter:off
      EVENT_CATEGORY(2, Type.STRING),
      CUSTOMER(6, Type.STRING),
      DATE(38, Type.STRING),
      EVENT_START_DATE(39, Type.STRING),
      EVENT_END_DATE(40,Type.STRING),
      TITLE(20, Type.STRING),
      VENUE(45, Type.STRING),
      VENUE_REMARK(46, Type.STRING),
      DESCRIPTION(50, Type.STRING),
      EVENT_COST(74, Type.STRING),
      MAX_ATTENDER(75, Type.STRING),

      MAX_OWNER(76, Type.STRING),
      OWNER_CONFIRMATION(77, Type.BOOLEAN),
      REMINDER(47, Type.STRING),
      REMINDER_SMS(48, Type.BOOLEAN),
      REMINDER_EMAIL(49, Type.BOOLEAN),

      /**
       * A heading entry: field 0 is still read, but the entry is typed TITLE.
       */
      TITLE_CONTACT_SUMMARY(0, Type.TITLE),
      CONTACT_NUMBER_1(82, Type.STRING),
      CONTACT_NUMBER_2(83, Type.STRING),
      EMAIL_ADDRESS(84, Type.STRING),
      EVENT_CONFIRMATION(78, Type.BOOLEAN);

    final int column;
    final Type type;

      EventDetailGeneralColumn(int column, Type type) {
        this.column = column;
        this.type = type;
      }
    //    @formatter:on
  }
}
