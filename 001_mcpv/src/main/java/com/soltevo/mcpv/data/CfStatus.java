package com.soltevo.mcpv.data;

import java.io.Serializable;

/**
 * Class that's used to represent the cluster failover status.
 */
public class CfStatus implements Serializable {
	private static final long serialVersionUID = 7700280222303179297L;

	/**
	 * Constants that cluster failover statuses can take on. Some states carry a text form
	 * (with spaces instead of underscores) that is also accepted when parsing.
	 * <br>
	 * <ol>
	 * <li>{@link #CONNECTED}: This represents the state when the cluster is in normal condition.</li>
	 * <li>{@link #DISABLED}: This represents the state when the CF API is disabled.</li>
	 * </ol>
	 */
	public enum CfState {
		CONNECTED /* the cluster is under normal condition */,
		DISABLED /* the CF API is disabled */,
		TAKEOVER_SCHEDULED("TAKEOVER SCHEDULED"),
		TAKEOVER_STARTED("TAKEOVER STARTED"),
		TAKEOVER,
		TAKEN_OVER("TAKEN OVER"),
		GIVEBACK_STARTED("GIVEBACK STARTED"),
		ERROR,
		WAITING,
		TAKEOVER_FAILED("TAKEOVER FAILED");

		private String text = null;

		CfState() {
		}

		CfState(String text) {
			this.text = text;
		}

		/**
		 * Parse {@link CfState} based on its name or its text value. Users of this method should take the
		 * responsibility of checking whether the text is null.
		 * 
		 * @param text
		 *            text to be parsed.
		 * @return {@link CfState} instance.
		 */
		public static CfState parseCfStatus(String text) {
			// valueOf matches only the exact constant name, such as "TAKEN_OVER". On failure the
			// text forms, such as "TAKEN OVER", are tried next. A null text throws
			// NullPointerException from valueOf, which this catch does not handle.
			try {
				return valueOf(text);
			} catch (IllegalArgumentException iee) {
				for (CfState value : values()) {
					// Constants built without a text form keep a null text and can only be matched
					// by name above.
					if (text.equals(value.text)) {
						return value;
					}
				}

				throw new IllegalArgumentException("Unknown enum value: " + text);
			}
		}
	}

	private CfState state;
	private String reason;

	public CfStatus() {
	}

	public CfStatus(CfState state, String reason) {
		if (state == null) {
			throw new IllegalArgumentException("null is not acceptable");
		}

		this.state = state;
		this.reason = reason;
	}

	/**
	 * Unlike the other constructor, an unknown text throws IllegalArgumentException from parsing
	 * instead of storing a null state.
	 */
	public CfStatus(String textState, String reason) {
		this.state = CfState.parseCfStatus(textState);
		this.reason = reason;
	}

	public CfState getState() {
		return state;
	}

	public String getReason() {
		return reason;
	}

	@Override
	public String toString() {
		// For example "TAKEN_OVER: partner down"; with a null reason only the state name is
		// printed.
		return state + (reason != null ? ": " + reason : "");
	}
}
