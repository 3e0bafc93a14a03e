package com.ixmeto.rtd.enabler.types;

import java.io.Serializable;

/**
 * Result of an enabler operation: the state it was in and the code it ended with, plus an
 * optional description.
 */
public class Outcome implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Stage of the operation the outcome belongs to. */
	public enum State {
		START
	}

	/** How the operation ended; toString() is the status passed on to the app. */
	public enum Code {
		SUCCESS,
		ERROR_CM_NOT_PRESENT,
		ERROR_CM_IO,
		ERROR_CM_UNSUPPORTED,
		ERROR_CM_APDU_SW,
		ERROR_RTD_CARD_NOT_SUPPORTED,
		DENIED_PARAMETER_VALIDATION
	}

	private final State state;
	private final Code code;
	private final String description;

	public Outcome(State state, Code code) {
		this(state, code, null);
	}

	public Outcome(State state, Code code, String description) {
		this.state = state;
		this.code = code;
		this.description = description;
	}

	public State getState() {
		return state;
	}

	public Code getCode() {
		return code;
	}

	@Override
	public String toString() {
		return "Outcome [state=" + state + ", code=" + code
				+ (description != null ? ", description=" + description : "") + "]";
	}
}
