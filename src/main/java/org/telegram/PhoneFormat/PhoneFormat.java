package org.telegram.PhoneFormat;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Phone number display: digits in the grouping of their country, as libphonenumber's as-you-type
 * formatter lays them out, so a partly typed number formats too.
 */
public final class PhoneFormat {
    private static final PhoneFormat instance = new PhoneFormat();
    private final PhoneNumberUtil util = PhoneNumberUtil.getInstance();

    private PhoneFormat() {
    }

    public static PhoneFormat getInstance() {
        return instance;
    }

    /** Only the ASCII digits of the text; "" for null. */
    public static String stripExceptNumbers(String text) {
        if (text == null) return "";
        StringBuilder digits = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') digits.append(c);
        }
        return digits.toString();
    }

    /**
     * Groups the number: "+79161234567" gives "+7 916 123-45-67". A number with a leading plus is
     * read by its country code, one without by the device's region. Text without digits comes back
     * unchanged.
     */
    public String format(String phone) {
        String digits = stripExceptNumbers(phone);
        if (digits.isEmpty()) return phone == null ? "" : phone;
        // After a plus the country code decides and the region only has to be a known one.
        String region = Locale.getDefault().getCountry();
        AsYouTypeFormatter formatter = util.getAsYouTypeFormatter(util.getSupportedRegions().contains(region) ? region : "US");
        String result = "";
        if (phone.trim().startsWith("+")) formatter.inputDigit('+');
        for (int i = 0; i < digits.length(); i++) result = formatter.inputDigit(digits.charAt(i));
        return result;
    }
}
