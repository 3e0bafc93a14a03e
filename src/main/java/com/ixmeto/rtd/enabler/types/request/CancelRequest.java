package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.types.Outcome;

import java.util.Arrays;
import java.util.List;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.ElementList;

/**
 * Request to cancel pending instructions, identified by their request IDs.
 */
@Root(name="Cancel")
public class CancelRequest implements Request {

	private static final long serialVersionUID = 1L;
	
	@ElementList(inline=true)
	List<String> requestIds = null;
	
	/**
	 * Create an instance using array/list of transaction ID parameters
	 * @param requestIds Request ID of the transaction instructions to cancel.
	 */
	public CancelRequest(String... requestIds) {
		super();
		// Arrays.asList returns a fixed-size list backed by the argument array, so add or remove
		// throws and changes to the caller's array show through.
		this.requestIds = Arrays.asList(requestIds);
	}

	@Override
	public Outcome validate() {
		// Empty arguments give an empty list and pass. One null ID fails the whole request.
		if (requestIds == null || requestIds.contains(null))
			return new Outcome(Outcome.State.START, 
					Outcome.Code.DENIED_PARAMETER_VALIDATION,
					"Request ID null");
		else
			return null;
	}

}
