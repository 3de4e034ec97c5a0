package flags;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.Arrays;
import java.util.List;

import kotlin.Pair;
import ru.wellenor.vpn.R;

/**
 * Flag pictures for the country flag emoji the app shows, so banners look the same on devices
 * whose fonts draw no flags.
 */
public final class CountryFlags {
    /** Flag emoji → its drawable. */
    public static final List<Pair<String, Integer>> icons = Arrays.asList(
            new Pair<>("🇳🇱", R.drawable.flag_nl),
            new Pair<>("🇩🇪", R.drawable.flag_de),
            new Pair<>("🇷🇺", R.drawable.flag_ru));

    private CountryFlags() {
    }

    /** The text with every known flag emoji drawn as its picture, sizePx square. */
    public static CharSequence decorate(String text, Context context, int sizePx) {
        SpannableStringBuilder out = new SpannableStringBuilder(text);
        for (Pair<String, Integer> icon : icons) {
            String code = icon.getFirst();
            for (int at = text.indexOf(code); at >= 0; at = text.indexOf(code, at + code.length())) {
                Drawable drawable = context.getDrawable(icon.getSecond());
                if (drawable == null) {
                    break;
                }
                drawable.setBounds(0, 0, sizePx, sizePx);
                out.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), at, at + code.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return out;
    }
}
