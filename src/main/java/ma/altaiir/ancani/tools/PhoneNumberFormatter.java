/*
 * Uses libphonenumber to normalize numbers to E.164 and to check validity. Numbers with no country
 * prefix are parsed against the region code that SplashActivity gives when the formatter is built.
 */
package ma.altaiir.ancani.tools;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import ma.altaiir.ancani.SplashActivity;

public class PhoneNumberFormatter {

    private PhoneNumberUtil phoneNumberUtil;
    private String defaultRegion;

    public PhoneNumberFormatter() {
        phoneNumberUtil = PhoneNumberUtil.getInstance();
        defaultRegion = SplashActivity.getCountryCode();
    }

    /**
     * Returns the input unchanged when parsing fails or formatting gives nothing, so callers
     * always get a string back. Example: with region MA, 0600000000 becomes +212600000000.
     */
    public String formatToE164(String number) {
        Phonenumber.PhoneNumber phoneNumber = null;
        try {
             phoneNumber = phoneNumberUtil.parse(number, defaultRegion);
        } catch (NumberParseException e) {
            return number;
        }
        String normalizedNumber = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        if (normalizedNumber == null || normalizedNumber.isEmpty()) {
            return number;
        }
        return normalizedNumber;
    }

    /**
     * A number that fails to parse counts as invalid.
     */
    public boolean isValidNumber(String number) {
        Phonenumber.PhoneNumber phoneNumber = null;
        boolean success = false;

        try {
            phoneNumber = phoneNumberUtil.parse(number, defaultRegion);
            success = phoneNumberUtil.isValidNumber(phoneNumber);
        } catch (NumberParseException e) {
            // success == false
        }

        return success;
    }

}
