/*
 * Builds a date-and-time chooser from four NumberPickers (month, day, hour and minute) inflated
 * from a layout, and keeps the chosen moment in the mutable Calendar `selected`. Optional start
 * and end dates limit which months and days are listed. Setting either bound moves `selected` into
 * range, throws on a reversed range, and rebuilds the month and day lists. Each picker reports to
 * onValueChange, which writes the new position into `selected`. A month change also rebuilds the
 * day list, because day counts and bounds depend on the month. The pickers show labels through
 * displayedValues, so a picker's value is an index into its list, not the calendar field itself.
 */
package com.sybevik.datetime

import android.app.Activity
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import uk.co.eastmidlandstrains.app.R

class DateTimePicker(activity: Activity) : NumberPicker.OnValueChangeListener {

    /**
     * Null only until initCalendar first runs in init. After that, the apply methods and
     * updateDays edit this same instance in place.
     */
    var selected: Calendar? = null
        private set

    /**
     * Null means the month list begins at January and the day list at the 1st.
     */
    private var startDate: Calendar? = null

    /**
     * Null means the month list ends at December and the day list at the month's last day.
     */
    private var endDate: Calendar? = null

    /**
     * Stores the caller's Calendar itself and moves it to midnight by mutating it, so the caller's
     * object changes too. If `selected` is earlier than the start, it is replaced by a rounded
     * copy of the start.
     */
    fun setStartDate(start: Calendar) {
        startDate = start
        // Sets this to the start of the day as start date is assumed to just be a day
        start.set(Calendar.MINUTE, 0)
        start.set(Calendar.HOUR_OF_DAY, 0)
        selected?.run {
            if (before(start)) {
                // Cloned so that later edits to `selected` do not move the start bound.
                selected = roundTime(start.clone() as Calendar, minuteInterval, true)
            }
        }
        // The end is already at 23:59 of its day, so this fails only when the end day comes before
        // the start day.
        endDate?.run {
            if (before(start)) {
                Crashlytics.log("End date before Start Date : endDate - " + endDate + " - startDate - " + startDate)
                throw IllegalArgumentException("Start date cannot be after the end date")
            }
        }
        // initCalendar keeps the existing selection and only refreshes the month and day lists
        // against the new bounds.
        initCalendar()
    }

    /**
     * Mirrors setStartDate. It mutates the given Calendar to 23:59, pulls a later `selected` back
     * to the end, and throws if the start is after it.
     */
    fun setEndDate(end: Calendar) {
        endDate = end
        // Sets this to the end of the day as end date is assumed to just be a day
        end.set(Calendar.MINUTE, 59)
        end.set(Calendar.HOUR_OF_DAY, 23)
        selected?.run {
            if (after(end)) {
                // Rounded with roundUp false, so any rounding moves back toward the end rather
                // than past it.
                selected = roundTime(end.clone() as Calendar, minuteInterval, false)
            }
        }
        startDate?.run {
            if (after(end)) {
                Crashlytics.log("Start date after end Date : endDate - " + end + " - startDate - " + startDate)
                throw IllegalArgumentException("End date cannot be before the start date")
            }
        }
        initCalendar()
    }

    /**
     * Declared above the picker fields and the init block, so it is initialised before init uses
     * it. With 1, the minute list has 60 entries and roundTime only clears seconds and
     * milliseconds.
     */
    private val minuteInterval = 1

    val view: View = activity.layoutInflater.inflate(R.layout.date_time_picker, null)
    /**
     * Each picker registers this object as its listener. Wrapping is switched on here but reset by
     * populatePicker for each list.
     */
    private val monthPicker: NumberPicker = configurePicker(view.findViewById<NumberPicker>(R.id.month)!!, true)
    private val dayPicker: NumberPicker = configurePicker(view.findViewById<NumberPicker>(R.id.day)!!, true)
    private val hourPicker: NumberPicker = configurePicker(view.findViewById<NumberPicker>(R.id.hour)!!, true)
    private val minutePicker: NumberPicker = configurePicker(view.findViewById<NumberPicker>(R.id.minute)!!, true)
    private val separator = view.findViewById<TextView>(R.id.separator)!!

    /**
     * Runs after the picker fields exist. No bounds are set yet, so the selection starts at the
     * current time.
     */
    init {
        initCalendar()
        initPickers()
    }

    private fun configurePicker(picker: NumberPicker, wraps: Boolean): NumberPicker {
        picker.wrapSelectorWheel = wraps
        picker.setOnValueChangedListener(this)
        return picker
    }

    private fun validateInterval(interval: Int) {
        if (interval <= 0) {
            Crashlytics.log("Minutes interval not higher than zero : interval - $interval")
            throw IllegalArgumentException("Minutes interval should be higher than zero")
        }
    }

    /**
     * Converts a month index into a month counted from the start month, or from January when there
     * is no start. Example: start November (10) and position 3 give 13, which becomes month 13 %
     * 12 = 1 (February) in the start year plus one. The day is clamped first, using the new
     * month's length measured on a copy set to day 1; 31 January moving to a 28-day February
     * becomes the 28th.
     */
    private fun applyMonth(position: Int) {
        val startMonth: Int
        val startYear: Int
        if (startDate == null) {
            startMonth = 0
            startYear = GregorianCalendar().get(Calendar.YEAR)
        } else {
            startMonth = startDate!!.get(Calendar.MONTH)
            startYear = startDate!!.get(Calendar.YEAR)
        }
        val totalMonthsFromStart = startMonth + position
        val newCalendar = selected!!.clone() as Calendar
        newCalendar.set(Calendar.DAY_OF_MONTH, 1)
        newCalendar.set(Calendar.MONTH, totalMonthsFromStart)
        val maxDay = newCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)

        val selected = selected!!
        // Clamped before the month changes; otherwise a lenient Calendar set to 31 February would
        // roll into March.
        if (selected.get(Calendar.DAY_OF_MONTH) > maxDay) {
            selected.set(Calendar.DAY_OF_MONTH, maxDay)
        }
        // Make sure the month is in the 0- 11
        selected.set(Calendar.MONTH, totalMonthsFromStart % 12)
        // Multiple of 12 - adjust the year
        if (totalMonthsFromStart > 11) {
            selected.set(Calendar.YEAR, startYear + 1)
        } else {
            selected.set(Calendar.YEAR, startYear)
        }
        // The new month may have different day bounds, so the day list is rebuilt.
        updateDays()
    }

    /**
     * Creates `selected` only once, at the start date or at the current time, then rebuilds the
     * month and day lists.
     */
    private fun initCalendar() {
        //Prevent overwriting previously set/selected
        if (selected == null) {
            selected = if (startDate == null) {
                val now = GregorianCalendar()
                roundTime(now, minuteInterval, true)
            } else {
                roundTime(startDate!!.clone() as Calendar, minuteInterval, true)
            }
        }
        updateMonths()
        updateDays()
    }

    /**
     * If the selected month is the start's month, the list begins at the start day, so the day of
     * year is the start's plus the position. Example: start 15 March in a non-leap year (day 74)
     * and position 3 give day 77, which is 18 March. In any other month the list begins at the
     * 1st.
     */
    private fun applyDay(position: Int) {
        val start = startDate
        val selectedCalendar = selected!!

        if (start != null && start.get(Calendar.YEAR) == selectedCalendar.get(Calendar.YEAR) &&
                selectedCalendar.get(Calendar.MONTH) == start.get(Calendar.MONTH)) {
            selectedCalendar.set(Calendar.DAY_OF_YEAR, position + start.get(Calendar.DAY_OF_YEAR))
        } else {
            // Update can only update days within the range , we're just updating the day of the month
            // as we know the range will take care of it
            selectedCalendar.set(Calendar.DAY_OF_MONTH, position + 1)
        }
    }

    /**
     * The hour and minute lists do not depend on the bounds, so only these two are filled here.
     */
    private fun initPickers() {
        initMinutes()
        initHours()
    }

    /**
     * The hour list runs from 00 to 23 in order, so the index equals the hour.
     */
    private fun applyHour(position: Int) {
        selected!!.set(Calendar.HOUR_OF_DAY, position)
    }

    private fun initMinutes() {
        validateInterval(minuteInterval)
        // Each label is its index times the interval; with an interval of 1 the labels run from 00
        // to 59.
        val minutes = Array<String>(60 / minuteInterval) { i -> String.format(Locale.UK, minuteFormat, i * minuteInterval) }
        populatePicker(minutes, minutePicker, true)
        // Integer division picks the entry at or below the current minute.
        minutePicker.value = selected!!.get(Calendar.MINUTE) / minuteInterval  // Set the minute interval value
    }

    private fun applyMinute(position: Int) {
        selected!!.set(Calendar.MINUTE, position * minuteInterval)
    }

    private fun initHours() {
        val hours = Array<String>(24) { i ->
            String.format(Locale.UK, hourFormat, i)
        }
        populatePicker(hours, hourPicker, true)
        hourPicker.value = selected!!.get(Calendar.HOUR_OF_DAY) // Set the hour value
    }

    /**
     * Lists the days between the bounds in the selected month. The list starts at the start day
     * when the start falls in this year and month, otherwise at the 1st. It ends at the end day
     * when the end falls in this year and month, otherwise at the month's last day. The entry for
     * the current date reads "Today".
     */
    private fun updateDays() {
        val selectedCalendar = selected!!
        val selectedCalendarMaxDays = selectedCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)

        val yearOfSelected: Int = selectedCalendar.get(Calendar.YEAR)
        val monthOfSelected: Int = selectedCalendar.get(Calendar.MONTH)

        val dayStart: Int
        val dayEnd: Int

        if (startDate == null || yearOfSelected != startDate!!.get(Calendar.YEAR) ||
                monthOfSelected != startDate!!.get(Calendar.MONTH)) {
            dayStart = 1
        } else {
            dayStart = startDate!!.get(Calendar.DAY_OF_MONTH)
        }

        if (endDate == null || yearOfSelected != endDate!!.get(Calendar.YEAR)
                || monthOfSelected != endDate!!.get(Calendar.MONTH)) {
            dayEnd = selectedCalendarMaxDays
        } else {
            dayEnd = endDate!!.get(Calendar.DAY_OF_MONTH)
        }

        // Example: a start on the 15th with the selection on the 10th gives -5, which the clamp
        // below moves to the 15th at index 0.
        val currentDayWithinBounds = selectedCalendar.get(Calendar.DAY_OF_MONTH) - dayStart
        val days = Array<String>(dayEnd - dayStart + 1) { "" }

        val sdf = SimpleDateFormat(dayFormat, locale)
        // A copy walks through the listed days so that `selected` itself is not moved.
        val calendar = selectedCalendar.clone() as Calendar

        val today = GregorianCalendar()

        calendar.set(Calendar.DAY_OF_MONTH, dayStart)
        var index = 0
        for (day in dayStart..dayEnd) {
            days[index] = if (today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                    && today.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
                "Today"
            } else {
                sdf.format(calendar.time)
            }
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            index++
        }
        // Filled before the value is set, because populatePicker resets the value to 0 and defines
        // the range the index must fit.
        populatePicker(days, dayPicker, false)
        // Keeps `selected` inside the listed days so that the picker and the calendar agree.
        if (currentDayWithinBounds > dayEnd - dayStart) {
            selectedCalendar.set(Calendar.DAY_OF_MONTH, dayEnd)
            dayPicker.value = dayEnd - dayStart
        } else if (currentDayWithinBounds < 0) {
            selectedCalendar.set(Calendar.DAY_OF_MONTH, dayStart)
            dayPicker.value = 0
        } else {
            dayPicker.value = currentDayWithinBounds
        }
    }

    /**
     * Lists month labels from the start month to the end month, defaulting to January and
     * December. A start month later than the end month is treated as crossing a year end. Example:
     * start November (10) and end March (2) give 12 - 10 + 2 + 1 = 5 entries: Nov, Dec, Jan, Feb,
     * Mar. Only month numbers are compared when choosing which entry to select.
     */
    private fun updateMonths() {
        val startMonth = startDate?.get(Calendar.MONTH) ?: 0
        val endMonth = endDate?.get(Calendar.MONTH) ?: 11
        val isDifferentYear = startMonth > endMonth
        val sdf = SimpleDateFormat(monthFormat, locale)
        var monthIndexToSelect = 0
        val currentMonthOfSelected = selected!!.get(Calendar.MONTH)
        val months: Array<String>
        var index = 0

        // When the range crosses the year end, list the start month up to December first
        if (isDifferentYear) {
            months = Array<String>(12 - startMonth + endMonth + 1) { "" }
            for (month in startMonth..11) {
                val calendar = GregorianCalendar()
                // Day 1 is set first so that setting the month cannot roll over from a day the
                // month lacks, such as the 31st.
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                calendar.set(Calendar.MONTH, month)
                if (currentMonthOfSelected == month) {
                    monthIndexToSelect = index
                }
                months[index] = sdf.format(calendar.time)
                index++
            }
        } else {
            months = Array<String>(endMonth - startMonth + 1) { "" }
        }
        // Runs from January to the end month after a year wrap, or over the whole start-to-end
        // range otherwise. The index carries on from the first loop.
        for (month in (if (isDifferentYear) 0 else startMonth)..endMonth) {
            val calendar = GregorianCalendar(locale)
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            calendar.set(Calendar.MONTH, month)
            if (currentMonthOfSelected == month) {
                monthIndexToSelect = index
            }
            months[index] = sdf.format(calendar.time)
            index++
        }
        populatePicker(months, monthPicker, false)
        monthPicker.value = monthIndexToSelect
    }

    /**
     * Only visibility changes; `selected` keeps its hour and minute.
     */
    private fun hideTimeFields() {
        hourPicker.visibility = View.GONE
        minutePicker.visibility = View.GONE
        separator.visibility = View.GONE
    }

    /**
     * Re-runs setup while keeping any existing selection. The time pickers are hidden when type
     * equals "date", ignoring case; null or any other value leaves them shown.
     */
    fun setType(type: String?) {
        initCalendar()
        initPickers()
        if (type?.equals("date", true) == true) {
            hideTimeFields()
        }
    }

    /**
     * Sends each picker's new index to the matching apply method, which edits `selected` in place.
     */
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
        if (picker == monthPicker) {
            applyMonth(newVal)
        } else if (picker == dayPicker) {
            applyDay(newVal)
        } else if (picker == hourPicker) {
            applyHour(newVal)
        } else if (picker == minutePicker) {
            applyMinute(newVal)
        }
    }

    companion object {
        /**
         * Label patterns: weekday and day, short month, and zero-padded two-digit hours and
         * minutes, all formatted with the UK locale.
         */
        private var dayFormat = "EEE, d"
        private var monthFormat = "MMM"

        private var padFormat = "%02d" // Used for minutes & hours
        private var minuteFormat = padFormat // Used for minutes
        private var hourFormat = minuteFormat // Used for hours
        private val locale = Locale.UK

        /**
         * Zeroes seconds and milliseconds and mutates and returns the same Calendar. For intervals
         * above 1 it also snaps the minute to a multiple of the interval and keeps exact
         * multiples. Example: interval 15, minute 50 and roundUp give ceil(3.33) = 4 and 4 * 15 %
         * 60 = 0; because the minute was above 0, the hour moves forward one.
         */
        private fun roundTime(time: Calendar, interval: Int, roundUp: Boolean): Calendar {
            //Round the minutes to a multiple of the interval, up or down
            if (interval > 1) {
                val minutesInThatTime = time.get(Calendar.MINUTE)
                val roundedInterval = minutesInThatTime.toFloat() / interval
                val roundedMinutes = if (roundedInterval.toDouble() == Math.floor(roundedInterval.toDouble()) && !java.lang.Double.isInfinite(roundedInterval.toDouble())) {
                    minutesInThatTime
                } else {
                    (if (roundUp) Math.ceil(roundedInterval.toDouble()) else Math.floor(roundedInterval.toDouble())).toInt() * interval % 60
                }

                if (minutesInThatTime > 0 && roundedMinutes == 0) {
                    time.add(Calendar.HOUR_OF_DAY, 1)
                }
                time.set(Calendar.MINUTE, roundedMinutes)
            }
            time.set(Calendar.SECOND, 0)
            time.set(Calendar.MILLISECOND, 0)
            return time
        }

        /**
         * Replaces the labels with indexes from 0 to values.size - 1 and resets the value to 0.
         * The labels and the max are set in an order that keeps the labels array at least as long
         * as the range at every step: labels first when growing, max first when shrinking.
         */
        private fun populatePicker(values: Array<String>, picker: NumberPicker, wrap: Boolean) {
            val currentMax = picker.maxValue
            val newMax = values.size - 1
            val startValue = 0
            picker.minValue = startValue
            picker.value = startValue
            if (newMax > currentMax) {
                picker.displayedValues = values
                picker.maxValue = newMax
            } else {
                picker.maxValue = newMax
                picker.displayedValues = values
            }
            if (values.size > 3) {
                picker.wrapSelectorWheel = wrap
            } else {
                //With three or fewer values the selector never wraps
                picker.wrapSelectorWheel = false
            }
        }
    }
}
