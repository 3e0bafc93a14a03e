package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.types.Outcome;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Request to give the pass created by the given ISAM and sequence number a new expiry date.
 */
@Root(name="UpdatePassExpiryDate")
public class UpdatePassExpiryDateRequest extends SpecificProductRequest {

	private static final long serialVersionUID = 1L;

	/** New expiry date, as "yyyy-MM-dd" (the form UpdatePassExpiryDateResponse reads back) */
	@Element(name="ExpiryDate")
	private String expiryDate;

	/** Request parameters */
	@ElementList(inline=true, required=false)
	private List<Param> params = new ArrayList<Param>();

	/**
	 * @param cardId Card ID
	 * @param cardType Card type
	 * @param creatingIsamId ID of the ISAM that created the pass
	 * @param creatingIsamSeqNum Sequence number of that ISAM
	 * @param expiryDate New expiry date; null leaves it unset
	 */
	public UpdatePassExpiryDateRequest(String cardId, CardType cardType, String creatingIsamId,
			String creatingIsamSeqNum, Calendar expiryDate) {
		this.cardId = cardId;
		this.cardType = cardType;
		this.creatingIsamId = creatingIsamId;
		this.creatingIsamSeqNum = creatingIsamSeqNum;
		if (expiryDate != null) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			format.setTimeZone(expiryDate.getTimeZone());
			this.expiryDate = format.format(expiryDate.getTime());
		}
	}

	@Override
	public UpdatePassExpiryDateRequest addParam(String name, Object value) {
		params.add(new Param(name, value.toString()));
		return this;
	}

	@Override
	public Outcome validate() {
		Outcome out = super.validate();
		if (out != null) {
			return out;
		}
		if (expiryDate == null) {
			return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION,
					"Expiry date null");
		}
		return null;
	}
}
