// Stand-in for Tune's attribution SDK (TuneEvent): an event built with the with... calls, shown by toString.
package com.tune;

import java.util.Date;
import java.util.List;

public final class TuneEvent {

    private final String name;
    private String currencyCode;
    private List<TuneEventItem> eventItems;
    private int quantity;
    private String advertiserRefId;
    private Date date1;
    private Date date2;
    private String searchString;

    public TuneEvent(String name) {
        this.name = name;
    }

    public TuneEvent withCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    public TuneEvent withEventItems(List<TuneEventItem> eventItems) {
        this.eventItems = eventItems;
        return this;
    }

    public TuneEvent withQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    public TuneEvent withAdvertiserRefId(String advertiserRefId) {
        this.advertiserRefId = advertiserRefId;
        return this;
    }

    public TuneEvent withDate1(Date date1) {
        this.date1 = date1;
        return this;
    }

    public TuneEvent withDate2(Date date2) {
        this.date2 = date2;
        return this;
    }

    public TuneEvent withSearchString(String searchString) {
        this.searchString = searchString;
        return this;
    }

    @Override
    public String toString() {
        return "TuneEvent{name=" + name + ", currencyCode=" + currencyCode + ", eventItems=" + eventItems
                + ", quantity=" + quantity + ", advertiserRefId=" + advertiserRefId + ", date1=" + date1
                + ", date2=" + date2 + ", searchString=" + searchString + "}";
    }
}
