package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.CardType;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Request to delete the product created by the given ISAM and sequence number from the card.
 */
@Root(name="DeleteProduct")
public class DeleteProductRequest extends SpecificProductRequest {

	private static final long serialVersionUID = 1L;

	/** Request parameters */
	@ElementList(inline=true, required=false)
	private List<Param> params = new ArrayList<Param>();

	/**
	 * @param cardId Card ID
	 * @param cardType Card type
	 * @param creatingIsamId ID of the ISAM that created the product
	 * @param creatingIsamSeqNum Sequence number of that ISAM
	 */
	public DeleteProductRequest(String cardId, CardType cardType, String creatingIsamId,
			String creatingIsamSeqNum) {
		this.cardId = cardId;
		this.cardType = cardType;
		this.creatingIsamId = creatingIsamId;
		this.creatingIsamSeqNum = creatingIsamSeqNum;
	}

	@Override
	public DeleteProductRequest addParam(String name, Object value) {
		params.add(new Param(name, value.toString()));
		return this;
	}
}
