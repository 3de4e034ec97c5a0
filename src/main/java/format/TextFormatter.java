package format;

import android.widget.TextView;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

/**
 * Small text helpers that the app's classes share: the data-class hash step, a checked
 * lower-casing and the text, colour and size of a TextView in one call.
 */
public final class TextFormatter {

    private TextFormatter() {
    }

    /** Sets the text, its colour and its size (in the given TypedValue unit). */
    public static void applyText(TextView textView, CharSequence text, int color, int unit, float size) {
        textView.setText(text);
        textView.setTextColor(color);
        textView.setTextSize(unit, size);
    }

    /** One step of a data-class hashCode: (hash + value.hashCode()) * multiplier. */
    public static int hashCombine(String value, int hash, int multiplier) {
        return (hash + value.hashCode()) * multiplier;
    }

    /** text.toLowerCase(locale), with null checks on the locale and the result. */
    public static String toLowerCaseChecked(String localeName, Locale checkedLocale, String text, Locale locale, String expression) {
        Intrinsics.checkNotNullExpressionValue(checkedLocale, localeName);
        String lowerCase = text.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerCase, expression);
        return lowerCase;
    }
}
