package com.sz.fspmobile.util;

/**
 * Phone number helpers.
 */
public class PhoneNumberUtils {

	/**
	 * Turns the SIM line number into the dialling form used in the network's country
	 * (e.g. "+821012345678" in "kr" gives "01012345678"), without separators.
	 *
	 * @param line1Number line number, may be null
	 * @param countryIso network country ISO code, e.g. "kr"
	 * @return the number, "" if there is none
	 */
	public static String getPhoneNumber(String line1Number, String countryIso) {
		if (line1Number == null || line1Number.trim().length() == 0) {
			return "";
		}
		String number = line1Number.trim();
		if (countryIso != null && countryIso.length() > 0) {
			String formatted = android.telephony.PhoneNumberUtils.formatNumber(number, countryIso);
			if (formatted != null) {
				number = formatted;
			}
		}
		return android.telephony.PhoneNumberUtils.normalizeNumber(number);
	}
}
