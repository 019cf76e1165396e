package com.zenrirex.siddurlib.model;

import com.zenrirex.jewishutil.CalendarDebug;
import com.zenrirex.jewishutil.JewishCalendar;
import com.zenrirex.model.RBBaseModel;
import com.zenrirex.model.RBModelDBHelper;
import com.zenrirex.model.Repackable;
import com.zenrirex.model.Unpackable;
import com.zenrirex.model.UnpackableJSON;
import com.zenrirex.util.Util;

import java.util.Calendar;

/**
 *
 * Luach information
 *
 */
public class LuachItem extends RBBaseModel implements RBModelDBHelper.ModelWithId {

    public Integer primaryKey;
    public Boolean changed;
    public Boolean syncStatus, isDeleted;
    public Integer hebday, hebyear, _id;
    private Integer hebMonth;
    public String name, type, dateModified, dateLastSynced, GUID, date_english;

    /**
     * Returns the JewishCalendar dom for 1 March of the given year; time of day and other fields
     * keep what CalendarDebug.getInstance() set.
     */
    private int hebrewDayOnMarch1(int year) {
        Calendar cal = CalendarDebug.getInstance();
        cal.set(Calendar.MONTH, Calendar.MARCH);
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.YEAR, year);
        JewishCalendar jc = new JewishCalendar(cal.getTime());
        return jc.dom;
    }

    /**
     * Same as hebrewDayOnMarch1, for 1 April.
     */
    private int hebrewDayOnApril1(int year) {
        Calendar cal = CalendarDebug.getInstance();
        cal.set(Calendar.MONTH, Calendar.APRIL);
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.YEAR, year);
        JewishCalendar jc = new JewishCalendar(cal.getTime());
        return jc.dom;
    }

    /**
     * Jewish leap year test (7 of every 19 years).
     */
    private boolean isLeapYear(int year) {
        // Example: 5784 gives (5784*7+1) % 19 = 40489 % 19 = 0, a leap year; 5783 gives 12, not a
        // leap year.
        return ((year * 7) + 1) % 19 < 7;
    }

    /**
     * Returns a copy of this item with dates that don't exist in the given
     * year (like Adar II in a non leap year or a missing 30th day) moved to
     * an existing date.
     *
     * @param year the year to correct for
     */
    public LuachItem correctDatesThatDontExistWithLuachItem(int year) {
        // Every field is copied first, so the result keeps its id, GUID and sync state; only li's
        // month and day change below, and this item is never modified.
        LuachItem li = new LuachItem();
        li.name = this.name;
        li.type = this.type;
        li.hebMonth = this.hebMonth;
        li.hebday = this.hebday;
        li.hebyear = this.hebyear;
        li.primaryKey = this.primaryKey;
        li.changed = this.changed;
        li.dateModified = this.dateModified;
        li.date_english = this.date_english;
        li.dateLastSynced = this.dateLastSynced;
        li.GUID = this.GUID;
        li.syncStatus = this.syncStatus;
        li.isDeleted = this.isDeleted;
        li._id = this._id;

        // The branches are tested in order and only the first match applies.
        if (hebday == 30 && hebMonth == 7) {
            if (Util.safeEqual(li.type, "Yahrzeit")) {
                // Day 30 of month 7: move it depending on whether the day exists this year and next year
                int nextYearMarchDom = hebrewDayOnMarch1(year + 1);
                // Unchanged when 1 March of year is day 30. Otherwise 1 March of the next year
                // decides: 30 moves it to month 8 day 1, 29 to month 7 day 29, anything else
                // leaves it.
                int thisYearMarchDom = hebrewDayOnMarch1(year);
                if (thisYearMarchDom != 30) { //leave them alone
                    if (nextYearMarchDom == 30) {
                        li.hebMonth = 8;
                        li.hebday = 1;
                    } else if (nextYearMarchDom == 29) {
                        li.hebMonth = 7;
                        li.hebday = 29;
                    }
                }
            } else if (li.type.equals("Birthday")) {
                if (hebrewDayOnMarch1(year) == 29) {
                    li.hebMonth = 8;
                    li.hebday = 1;
                }
            }
        } else if (hebday == 30 && hebMonth == 8) {
            if (Util.safeEqual(li.type, "Yahrzeit")) {
                // Day 30 of month 8: same handling as above, one month later
                int nextYearAprilDom = hebrewDayOnApril1(year + 1);
                // Unchanged when 1 April of year is day 30. Otherwise 1 April of the next year
                // decides: 30 gives month 9 day 1, 29 gives month 8 day 29.
                int thisYearAprilDom = hebrewDayOnApril1(year);
                if (thisYearAprilDom != 30) { //leave them alone
                    if (nextYearAprilDom == 30) {
                        li.hebMonth = 9;
                        li.hebday = 1;
                    } else if (nextYearAprilDom == 29) {
                        li.hebMonth = 8;
                        li.hebday = 29;
                    }
                }
            } else if (Util.safeEqual(li.type, "Birthday")) {
                if (hebrewDayOnApril1(year) == 29) {
                    li.hebMonth = 9;
                    li.hebday = 1;
                }
            }
        } else if ((hebMonth == 11) && isLeapYear(year)) {
            // Leap year: Yahrzeits go to the first Adar, everything else to the second
            li.hebMonth = Util.safeEqual(li.type, "Yahrzeit") ? 12 : 13;

        } else if (((hebMonth == 12 && hebday != 30) || hebMonth == 13) && !isLeapYear(year)) {
            // Non leap year: both Adars become the single Adar; Adar I day 30 is handled below
            li.hebMonth = 11;

        } else if ((hebMonth == 12) && (hebday == 30) && !isLeapYear(year)) {
            if (Util.safeEqual(li.type, "Yahrzeit")) {
                li.hebMonth = 10;
            } else if (Util.safeEqual(li.type, "Birthday")) {
                li.hebMonth = 0;
                li.hebday = 1;
            }

        }
        return li;
    }

    /**
     * @param forLuachAdar map the leap year Adar months (12/13) down to 11/12
     * @return the Hebrew month
     */
    public Integer getHebMonth(boolean forLuachAdar) {
        // Without the flag the stored value comes back as is, null included. With it, hebMonth
        // must be set, since it is unboxed for the comparisons.
        Integer res = hebMonth;
        if (forLuachAdar) {
            if (hebMonth == 12)
                res = 11;
            if (hebMonth == 13)
                res = 12;
        }
        return res;
    }

    @Override
    public Integer getID() {
        return _id;
    }

    @Override
    protected void pack(Repackable repack) {
        // These keys, including lowercase hebmonth, are the ones the non-JSON branch of unpack
        // reads back.
        repack.putInteger("_id", _id);
        repack.putString("name", name);
        repack.putString("dateModified", dateModified);
        repack.putString("dateLastSynced", dateLastSynced);
        repack.putString("GUID", GUID);
        repack.putString("type", type);
        repack.putString("date_english", date_english);
        repack.putInteger("hebmonth", hebMonth);
        repack.putInteger("hebday", hebday);
        repack.putInteger("hebyear", hebyear);
        repack.putBoolean("syncStatus", syncStatus);
        repack.putBoolean("isDeleted", isDeleted);
    }

    /**
     * Converts the month position from the date picker to the stored
     * hebmonth value.
     * <p>
     * 0=Tishrei to 12/13 adar
     * <p>
     * Position 12 becomes 13; position 11 becomes 12 in a leap year.
     */
    public void setHebMonthFromDatePicker(int monthSpinPosition,
                                          boolean isLeapYear) {
        // Examples: position 12 gives 13 in any year; position 11 gives 12 in a leap year and 11
        // otherwise; positions 0 to 10 are stored unchanged.
        int storedHebMonth = monthSpinPosition;
        if (monthSpinPosition == 12) {
            storedHebMonth = 13;
        }

        if (monthSpinPosition == 11 && isLeapYear) {
            storedHebMonth = 12;
        }

        hebMonth = (storedHebMonth);
    }

    @Override
    public void setID(Integer id) {
        _id = id;
    }

    @Override
    protected void unpack(Unpackable u) {
        super.unpack(u);

        // Server JSON packs the Hebrew date as month/day/year, e.g. "7/30/5784" gives month 7, day
        // 30, year 5784. It needs three numeric parts. This branch leaves _id and date_english as
        // they were.
        if (u instanceof UnpackableJSON) {
            name = u.getString("name");
            type = u.getString("type");
            dateModified = u.getString("date_modified");
            dateLastSynced = u.getString("dateLastSynced");
            GUID = u.getString("id");
            String hebDatePacked = u.getString("date_hebrew");
            String [] dateComp=hebDatePacked.split("/");
            hebMonth = Integer.valueOf(dateComp[0]);
            hebday = Integer.valueOf(dateComp[1]);
            hebyear = Integer.valueOf(dateComp[2]);
            syncStatus = false;
            // is_deleted must be present; only "Y" marks the item deleted.
            isDeleted = u.getString("is_deleted").equals("Y") ? true : false;
        } else {
            _id = u.getInteger("_id");
            name = u.getString("name");
            dateModified = u.getString("dateModified");
            dateLastSynced = u.getString("dateLastSynced");
            GUID = u.getString("GUID");
            type = u.getString("type");
            date_english = u.getString("date_english");
            hebMonth = u.getInteger("hebmonth");
            hebday = u.getInteger("hebday");
            hebyear = u.getInteger("hebyear");
            syncStatus = u.getBoolean("syncStatus");
            isDeleted = u.getBoolean("isDeleted");
        }

    }
}
