package org.telegram.messenger;

import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.LayoutDirection;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Localized strings, plurals and dates read from the app's resources in the current locale.
 */
public class LocaleController {
    public static boolean isRTL = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == LayoutDirection.RTL;

    private static volatile LocaleController instance;

    private final Locale currentLocale;
    private final LocaleInfo currentLocaleInfo = new LocaleInfo();
    private final DateFormat formatterYearMax;
    private final DateFormat formatterDayMonth;
    private final DateFormat formatterYear;

    public static class LocaleInfo {
        public String pluralLangCode;
    }

    public LocaleController() {
        Locale locale = null;
        if (ApplicationLoader.applicationContext != null) {
            android.content.res.Configuration configuration = ApplicationLoader.applicationContext.getResources().getConfiguration();
            locale = Build.VERSION.SDK_INT >= 24 ? configuration.getLocales().get(0) : configuration.locale;
        }
        currentLocale = locale != null ? locale : Locale.getDefault();
        currentLocaleInfo.pluralLangCode = currentLocale.getLanguage();
        isRTL = TextUtils.getLayoutDirectionFromLocale(currentLocale) == LayoutDirection.RTL;
        formatterYearMax = pattern("ddMMyyyy");
        formatterDayMonth = pattern("MMMMd");
        formatterYear = pattern("yyyyMMMMd");
    }

    private DateFormat pattern(String skeleton) {
        return new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(currentLocale, skeleton), currentLocale);
    }

    public static LocaleController getInstance() {
        LocaleController local = instance;
        if (local == null) {
            synchronized (LocaleController.class) {
                local = instance;
                if (local == null) instance = local = new LocaleController();
            }
        }
        return local;
    }

    public Locale getCurrentLocale() {
        return currentLocale;
    }

    public LocaleInfo getCurrentLocaleInfo() {
        return currentLocaleInfo;
    }

    /** Date with day, month and full year, e.g. 05.03.2025. */
    public DateFormat getFormatterYearMax() {
        return formatterYearMax;
    }

    public static String getString(int res) {
        try {
            return ApplicationLoader.applicationContext.getString(res);
        } catch (Resources.NotFoundException e) {
            FileLog.e(e);
            return "";
        }
    }

    public static String formatString(int res, Object... args) {
        String format = getString(res);
        try {
            return String.format(getInstance().currentLocale, format, args);
        } catch (Exception e) {
            FileLog.e(e);
            return format;
        }
    }

    /** {@code key} names the string; only the resource is read. */
    public static String formatString(String key, int res, Object... args) {
        return formatString(res, args);
    }

    /**
     * Formats the plurals resource named {@code key} for {@code count}; the count is the first
     * format argument, {@code args} follow. Without such a resource the key is returned.
     */
    public static String formatPluralString(String key, int count, Object... args) {
        Resources resources = ApplicationLoader.applicationContext.getResources();
        int id = resources.getIdentifier(key, "plurals", resources.getResourcePackageName(R.string.AppName));
        if (id == 0) return key;
        Object[] all = new Object[args.length + 1];
        all[0] = count;
        System.arraycopy(args, 0, all, 1, args.length);
        try {
            return resources.getQuantityString(id, count, all);
        } catch (Exception e) {
            FileLog.e(e);
            return key;
        }
    }

    /** Date of a chat item, given in seconds: day and month this year, with the year otherwise. */
    public static String formatDateChat(long date) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(date * 1000);
        LocaleController controller = getInstance();
        DateFormat format = now.get(Calendar.YEAR) == then.get(Calendar.YEAR) ? controller.formatterDayMonth : controller.formatterYear;
        synchronized (format) {
            return format.format(new Date(date * 1000));
        }
    }

    /**
     * When someone was last online, given in seconds, relative to now (e.g. "5 minutes ago").
     * {@code madeShorter}, when given, gets false in its first element: the text is never shortened.
     */
    public static String formatDateOnline(long date, boolean[] madeShorter) {
        if (madeShorter != null && madeShorter.length > 0) madeShorter[0] = false;
        long now = System.currentTimeMillis();
        return DateUtils.getRelativeTimeSpanString(Math.min(date * 1000, now), now, DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
