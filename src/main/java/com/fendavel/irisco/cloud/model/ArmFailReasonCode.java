package com.fendavel.irisco.cloud.model;

/**
 * One reason code of an ArmFailReason, kept as the code the server sent (e.g. "ZoneOpen").
 */
public class ArmFailReasonCode {

	private final String code;

	public ArmFailReasonCode(String code) {
		this.code = code;
	}

	/**
	 * The code as sent, like Enum.name().
	 */
	public String name() {
		return code;
	}

	/**
	 * The code as words for display: "ZoneOpen" gives "Zone open".
	 */
	public String getName() {
		if (code == null)
			return "";
		String words = code.replaceAll("([a-z0-9])([A-Z])", "$1 $2").replace('_', ' ');
		return words.length() > 1 ? words.charAt(0) + words.substring(1).toLowerCase() : words;
	}

	@Override
	public String toString() {
		return code;
	}
}
