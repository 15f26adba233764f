/*
 * Prepares text for speech: caps the number of words across lines, replaces URLs with a resource
 * string, and strips text through TextCleaner.
 */
package app.speech;

import android.content.Context;
import android.text.TextUtils;

import com.belnofen.speakify.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import text.TextCleaner;

public class TextHelper {

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public static LinkedList<String> truncateWords(List<String> lines, int words) {
        LinkedList<String> truncated = new LinkedList<>();
        for (String line : lines) {
            if (words <= 0)
                break;
            String[] lineWords = line.split(" ");
            if (lineWords.length > words) {
                lineWords = Arrays.copyOfRange(lineWords, 0, words);
                truncated.add(TextUtils.join(" ", lineWords));
            } else
                truncated.add(line);
            // Example: lines "a b c" and "d e" with 4 words give "a b c" then "d", after which the
            // budget is 0 and the loop stops; splitting on single spaces counts empty tokens from
            // repeated spaces.
            words -= lineWords.length;
        }
        return truncated;
    }

    public static String replaceUrls(String text, Context context) {
        String replace = context.getResources().getString(R.string.replace_uri_in_string);
        Pattern urlPattern = Pattern.compile(
                "((https?|ftp|gopher|telnet|file|Unsure|http):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = urlPattern.matcher(text);
        // The replacement is a replaceAll template, so a $ or backslash in the resource string is
        // read as a group reference or escape.
        return matcher.replaceAll(replace);
    }

    public static String cleanText(String text) {
        return TextCleaner.clean(text, TextCleaner.CleanMode.REMOVE);
    }
}
