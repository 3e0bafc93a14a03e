/*
 * Exposes tracking calls to React Native JavaScript that turn a ReadableMap of booking context
 * into Tune analytics events. Each tracking method first copies the customer id and email onto the
 * Tune singleton through setUserInfo, then reads its own keys, builds an event and measures it.
 * Origin and destination codes are joined into one lowercase search string, and the sale and
 * ticket events derive a per-passenger unit price from total revenue. Read and parse failures are
 * logged under TAG rather than thrown, except that trackSale catches only ParseException.
 */
package com.sybevik.tune

import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.tune.Tune
import com.tune.TuneEvent
import com.tune.TuneEventItem
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class TuneModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private val reactContext: ReactContext

    /**
     * Concatenates with no separator, so "ABC" and "XYZ" give "abcxyz"; a null argument is
     * formatted as the text "null".
     */
    private fun formatSearchString(from: String?, to: String?): String {
        return String.format("%s%s", from,to).toLowerCase()
    }

    /**
     * Only keys present in the map are applied, and nothing happens when there is no Tune
     * instance.
     */
    private fun setUserInfo(contextData: ReadableMap) {
        val ti = Tune.getInstance()
        if (ti != null) {
            if (contextData.hasKey("customerId")) {
                val userId: String? = contextData.getString("customerId")
                ti.setUserId(userId)
            }
            if (contextData.hasKey("customerEmail")) {
                val userEmail: String? = contextData.getString("customerEmail")
                ti.setUserEmail(userEmail)
            }
        }
    }

    @ReactMethod
    fun trackRegistration(eventName: String, contextData: ReadableMap) {
        val ti = Tune.getInstance()
        if (ti != null) {
            // User details are set on the instance before the measure call.
            setUserInfo(contextData)
            ti.measureEvent("registration")
        }
    }

    @ReactMethod
    fun trackLogin(eventName: String, contextData: ReadableMap) {
        val ti = Tune.getInstance()
        if (ti != null) {
            setUserInfo(contextData)
            ti.measureEvent("login")
        }
    }

    @ReactMethod
    fun trackSale(eventName: String, contextData: ReadableMap) {
        // Only ParseException is caught, so a missing required key or another failure propagates
        // to the caller.
        try {
            setUserInfo(contextData)

            val origin: String? = contextData.getString("selectionOriginCode")
            val destination: String? = contextData.getString("selectionDestinationCode")
            // Revenue is divided as a Double: 30.0 over 2 passengers gives 15.0, and 0 passengers
            // gives Infinity rather than an exception.
            val revenue: Double = contextData.getDouble("revenueInPounds")
            val quantity = contextData.getInt("passengers")
            val deliveryMethod = contextData.getString("deliveryMethod")
            val advertiserRefId = contextData.getString("transactionId")
            val searchStr = formatSearchString(origin, destination)
            // The pattern has no zone, so times are read in the device's default time zone.
            val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")


            val p = TuneEventItem(searchStr)
                    .withUnitPrice(revenue / quantity) // this should be the price per ticket
                    .withAttribute2(deliveryMethod)
                    .withQuantity(quantity)

            val pArr = ArrayList<TuneEventItem>()
            pArr.add(p)
            val departureFormatted = dateTimeFormat.parse(contextData.getString("departureDateTime"))

            var returnFormatted: Date? = null
            // The return date is optional and stays null when the key is absent.
            if (contextData.hasKey("returnDateTime")) {
                returnFormatted = dateTimeFormat.parse(contextData.getString("returnDateTime"))
            }

            val saleEvent = TuneEvent("purchase")
                    .withCurrencyCode(CURRENCY_CODE)
                    .withEventItems(pArr)
                    .withQuantity(quantity)
                    .withAdvertiserRefId(advertiserRefId)
                    .withDate1(departureFormatted)
                    .withDate2(returnFormatted)

            val ti = Tune.getInstance()
            ti?.measureEvent(saleEvent)
        } catch (ex: ParseException) {
           Log.e(TAG, "unable to track the Tune sale event "+ex.message)
        }
    }

    @ReactMethod
    fun trackTicketChosen(eventName: String, contextData: ReadableMap) {
        // Any Exception is caught here, so missing keys only produce a log entry.
        try {
            setUserInfo(contextData)

            val origin: String? = contextData.getString("selectionOriginCode")
            val destination: String? = contextData.getString("selectionDestinationCode")
            val revenue: Double = contextData.getDouble("revenueInPounds")
            val quantity = contextData.getInt("passengers")

            val searchStr = formatSearchString(origin, destination)

            val p = TuneEventItem(searchStr)
                    .withUnitPrice(revenue / quantity) // this should be the price per ticket
                    .withQuantity(quantity)

            // Unlike the purchase event, this carries no dates, reference id or delivery method.
            val chosenEvent = TuneEvent("TicketChosen")
                    .withEventItems(listOf(p))
                    .withCurrencyCode(CURRENCY_CODE)


            val ti = Tune.getInstance()
            ti?.measureEvent(chosenEvent)
        } catch (ex:  Exception) {
            Log.e(TAG, "unable to track the Tune ticket chosen event "+ex.message)
        }
    }


    @ReactMethod
    fun trackSearch(eventName: String, contextData: ReadableMap) {
        // When there is no instance the method returns before the try body does any work, and
        // nothing is logged.
        val ti = Tune.getInstance()
        try {
            if (ti == null) {
                return
            }
            setUserInfo(contextData)
            val destination = contextData.getMap("searchData")?.getMap("toStation")?.getString("Code")
            val origin = contextData.getMap("searchData")?.getMap("fromStation")?.getString("Code")

            // Destination comes first here, the reverse of the other events, so a search from ABC
            // to XYZ gives "xyzabc".
            val searchStr = formatSearchString(destination, origin)

            val quantity = contextData.getInt("passengers")
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")

            // If searchData or the value is missing, the string "null" is parsed, which fails and
            // is logged.
            val date1 = simpleDateFormat.parse(contextData.getMap("searchData")?.getDynamic("outboundDateTime")?.asString().toString())
            // The match ignores case, and a missing journeyType compares as false.
            val isReturn = contextData.getMap("searchData")?.getString("journeyType").equals("RETURN", true)

            var date2: Date? = null
            if (isReturn) {
                date2 = simpleDateFormat.parse(contextData.getMap("searchData")?.getString("returnDateTime"))
            }


            val searchEvent = TuneEvent("search")
                    .withSearchString(searchStr)
                    .withDate1(date1)
                    .withDate2(if (isReturn) date2 else null)
                    .withQuantity(quantity)

            ti.measureEvent(searchEvent)
        } catch (ex: Exception) {
            Log.e(TAG, "unable to track the Tune search event "+ex.message)
        }
    }

    /**
     * Name under which the module is exposed to JavaScript.
     */
    override fun getName(): String {
        return "TuneAnalyticsModule"
    }

    companion object {
        private var TAG: String = "TuneAnalyticsModule"
        /**
         * Every sale and ticket-chosen event is reported in this currency.
         */
        private var CURRENCY_CODE = "GBP"
    }

    init {
        // The field has no initializer, so it must be assigned here.
        this.reactContext = reactContext
    }
}
