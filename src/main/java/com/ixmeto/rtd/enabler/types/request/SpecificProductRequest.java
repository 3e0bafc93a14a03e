package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.types.Outcome;

import org.simpleframework.xml.Element;

/**
 * Superclass for requests that also name the ISAM that created the product.
 * 
 */
public abstract class SpecificProductRequest extends ModifyRequest {

	private static final long serialVersionUID = 1L;
	
	/** main constructor blocked - shouldn't be instantiated directly */	
	protected SpecificProductRequest() {
		super();
	}
	
	/** ID of the creating ISAM */
	@Element(name="CreatingIsamId")
	protected String creatingIsamId;
	
	/** Sequence number of creating ISAM */
	@Element(name="CreatingIsamSeqNum")
	protected String creatingIsamSeqNum;

	@Override
	public Outcome validate() {
		// Parent checks run first, so their failure is reported ahead of the ISAM checks.
		Outcome out = super.validate();
		if (out != null) {
			return out; // exit early if parent class validation fails
		}
		// Both ISAM fields must be set. The first missing one is the one reported.
		if (creatingIsamId == null) {
			return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION, 
				"ISAM ID null");
		}
		if (creatingIsamSeqNum == null) {
			return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION, 
					"ISAM sequence number null");
		}
		// Null means all checks passed.
		return null; // success!
	}
}
