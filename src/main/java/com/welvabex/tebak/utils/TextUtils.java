/*
 * Grades a player's typed answer against the expected answer word by word as correct, almost
 * correct or incorrect. Also provides helpers that take the last segment of a URL path, load a
 * font from assets and build a vertical two-color text gradient.
 */
package com.welvabex.tebak.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.Log;

import java.util.ArrayList;

public class TextUtils {
    public static final String TAG = "TextUtils";
    public static final String PATTERN_NONALPHANUMERIC = "[^a-zA-Z0-9\\s]";
    public static final String PATTERN_ALPHANUMERIC = "^[a-zA-Z0-9]*$";

    public static final int ANSWER_CORRECT = 2001;
    public static final int ANSWER_ALMOST_CORRECT = 2002;
    public static final int ANSWER_INCORRECT = 2003;

    public static int checkAnswer(String realAnswer, String currAnswer) {

        // Whitespace becomes "-", which the pattern treats as a separator, so both strings split
        // into words at spaces and punctuation. Leading or doubled separators leave empty words,
        // and trailing ones are dropped by split.
        String[] divReal = realAnswer.replaceAll("\\s", "-").split(PATTERN_NONALPHANUMERIC);
        String[] divCurr = currAnswer.replaceAll("\\s", "-").split(PATTERN_NONALPHANUMERIC);
        /* initialize */
        ArrayList<Boolean> recorder = new ArrayList<Boolean>();

        // j indexes the real words. flag counts the real words used, including empty ones.
        int j = 0;
        int flag = 0;

        /* should using zero index */
        for (int i = 0; i < divCurr.length; i++) {
            Log.i(TAG, "User's Answer : " + divCurr[i] + " :: index " + i);
            /* break when j is bigger than real answer lenght */
            if (j >= divReal.length) break;

            Log.i(TAG, "Real Answer : " + divReal[j] + " :: index " + j);

            /* preventing j index stuck */
            if (divReal[j].isEmpty()) {
                // i is stepped back so the same user word is compared with the next real word.
                // flag still increases for the skipped empty word.
                j++;
                i--;
            } else if (divCurr[i].isEmpty()) {
                // An empty user word (from a leading or doubled space) is skipped and not counted.
                continue;
            } else {
                // The comparison is exact and case-sensitive, so "ayam" does not match "Ayam".
                recorder.add(divCurr[i].compareTo(divReal[j]) == 0);
                j++;
            }
            flag++;
        }

        // A false is added when the user gave fewer words than the real answer. Extra user words
        // are ignored, because the loop stops once j passes the end.
        if (divReal.length != flag)
            recorder.add(false);

        // With real "ayam goreng", "ayam goreng enak" is correct and "ayam" is almost correct,
        // since [true] gets a false appended. "bebek" is incorrect, and so is an empty recorder.
        return (recorder.contains(true) && (!recorder.contains(false))) ?
                ANSWER_CORRECT :
                (recorder.contains(true) && recorder.contains(false)) ?
                        ANSWER_ALMOST_CORRECT :
                        ANSWER_INCORRECT;
    }

    /**
     * Returns the text after the last "/", or the whole string if there is none. split drops
     * trailing empty parts, so "a/b/" gives "b".
     */
    public static String getFileNameFromUrl(final String url) {

        String[] sUrl = url.split("/");
        String result = sUrl[sUrl.length - 1];

        return result;

    }

    /**
     * Color.parseColor takes strings such as "#RRGGBB" and throws IllegalArgumentException on an
     * unknown format.
     */
    public static Shader getTextShader(String color1, String color2){
        return getTextShader(Color.parseColor(color1), Color.parseColor(color2));
    }

    /**
     * fontDir is a path inside the app's assets.
     */
    public static Typeface getTypeface(Context context, String fontDir) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontDir);
        return typeface;
    }

    /**
     * The gradient runs from y=0 to y=50. With CLAMP, everything below 50 takes color2 and
     * everything above 0 takes color1.
     */
    public static Shader getTextShader(int color1, int color2) {
        Shader shader = new LinearGradient(
                0, 0, 0, 50,
                new int[]{color1, color2},
                new float[]{0, 1},
                Shader.TileMode.CLAMP);
        return shader;
    }
}
