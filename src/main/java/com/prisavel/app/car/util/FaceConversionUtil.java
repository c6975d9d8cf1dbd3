/*
 * Builds, on first use, a list of ChatEmoji and a code-to-drawable map from the emoji asset. It
 * then uses that map to draw matching bracketed codes in text as 20dp ImageSpans. The singleton
 * and the synchronized getEmojis make the load happen once. getExpressionString calls getEmojis
 * first so the map is filled before any lookup. A failed read keeps whatever lines were loaded
 * before the error, and the list is never reloaded.
 */
package com.prisavel.app.car.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;

import com.prisavel.app.car.entity.ChatEmoji;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chat emoji: the list of the face panel, read once from the asset "emoji" (one
 * "drawableName,[code]" a line, lines whose drawable is missing skipped), and the turning of
 * "[code]" text into images.
 */
public class FaceConversionUtil {

    /**
     * Matches one bracket pair holding at least one character and no inner brackets, so in "[[a]"
     * only "[a]" matches.
     */
    private static final Pattern CODE = Pattern.compile("\\[[^\\[\\]]+\\]");
    /**
     * Lazily created by getInstace, which is synchronized on the class so only one instance and
     * one emoji map exist.
     */
    private static FaceConversionUtil instance;

    private List<ChatEmoji> emojis;
    /**
     * Filled only by getEmojis; the lookup in getExpressionString depends on it.
     */
    private final Map<String, Integer> codeToId = new HashMap<String, Integer>();

    private FaceConversionUtil() {
    }

    public static synchronized FaceConversionUtil getInstace() {
        if (instance == null) {
            instance = new FaceConversionUtil();
        }
        return instance;
    }

    public synchronized List<ChatEmoji> getEmojis(Context context) {
        if (emojis == null) {
            // Assigned before reading, so even a failed read leaves a non-null list and later
            // calls do not retry.
            emojis = new ArrayList<ChatEmoji>();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        context.getAssets().open("emoji"), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Splits at the first comma only, so a code that contains commas stays whole.
                    // A line without a comma is skipped.
                    String[] parts = line.trim().split(",", 2);
                    if (parts.length < 2) {
                        continue;
                    }
                    String name = parts[0].trim();
                    // Drops a file extension, because resource names have none: "a.png" becomes
                    // "a". A name whose only dot is its first character is kept as it is.
                    int dot = name.lastIndexOf('.');
                    if (dot > 0) {
                        name = name.substring(0, dot);
                    }
                    // getIdentifier returns 0 for an unknown name, and that is how missing
                    // drawables are skipped.
                    int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
                    if (id != 0) {
                        ChatEmoji emoji = new ChatEmoji();
                        emoji.setId(id);
                        emoji.setCharacter(parts[1].trim());
                        emojis.add(emoji);
                        // With duplicate codes, the list keeps every line but the map keeps the id
                        // of the last one.
                        codeToId.put(emoji.getCharacter(), id);
                    }
                }
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return emojis;
    }

    /**
     * The code as text carrying the emoji's image, to append to an input box.
     */
    public SpannableString addFace(Context context, int imgId, String character) {
        SpannableString ss = new SpannableString(character);
        // The span covers the whole code text, so the image stands in for all of its characters.
        ss.setSpan(createSpan(context, imgId), 0, character.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * The text with every known "[code]" shown as its image; unknown codes stay as text.
     */
    public SpannableString getExpressionString(Context context, String text) {
        if (text == null) {
            text = "";
        }
        // Called only to make sure codeToId is loaded; the returned list is not used.
        getEmojis(context);
        SpannableString ss = new SpannableString(text);
        Matcher m = CODE.matcher(text);
        while (m.find()) {
            // The lookup is an exact match, brackets included, against the codes as trimmed from
            // the asset.
            Integer id = codeToId.get(m.group());
            if (id != null) {
                ss.setSpan(createSpan(context, id), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ss;
    }

    private ImageSpan createSpan(Context context, int imgId) {
        Drawable d = context.getResources().getDrawable(imgId);
        // Converts 20dp to pixels for this screen, giving 40 at a density of 2.0; the cast
        // truncates any fraction.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                context.getResources().getDisplayMetrics());
        d.setBounds(0, 0, size, size);
        // Aligned to the bottom of the text line.
        return new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
    }
}
