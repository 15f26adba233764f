package text;

import java.util.regex.Pattern;

public class TextCleaner {
    public enum CleanMode {
        REMOVE
    }

    // Emoji and pictographs, dingbats, flags, and the joiners and selectors that build emoji.
    private static final Pattern EMOJI = Pattern.compile(
            "[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{2B00}-\\x{2BFF}\\x{FE0F}\\x{200D}\\x{E0020}-\\x{E007F}]");

    /**
     * Every matched code point is dropped, so emoji built of several parts, such as flags, vanish
     * whole rather than partly.
     */
    public static String clean(String text, CleanMode mode) {
        return EMOJI.matcher(text).replaceAll("");
    }
}
