/*
 * Stand-in for the Myanmar text library's mmtext (mm.technomation.mmtext), which no registry here
 * serves. Only what the app calls: isTextZawGyiProbably(String) and processText(String, int,
 * boolean, boolean). It detects and converts between Unicode Myanmar and the legacy Zawgyi font
 * encoding, limited to the table below.
 *
 * Detection: text is taken for Zawgyi when it holds a code point in U+1060..U+1097 (Zawgyi's glyph
 * variants; Burmese in Unicode does not use them), a vowel sign E (U+1031) or U+103B written before
 * its consonant (Zawgyi keeps visual order), or U+1039 not followed by a consonant (Zawgyi's asat).
 *
 * processText(text, mode, ...): mode 1 converts Unicode to Zawgyi, mode 0 Zawgyi to Unicode; any
 * other mode returns the text unchanged. The two flags are accepted and not used here.
 * Conversion table (Unicode <-> Zawgyi):
 *   asat U+103A <-> U+1039; medial ya U+103B <-> U+103A; medial ra U+103C <-> U+103B;
 *   medial wa U+103D <-> U+103C; medial ha U+103E <-> U+103D;
 *   stacked ka/kha/ga/gha U+1039+U+1000..U+1003 <-> U+1060..U+1063;
 *   kinzi U+1004 U+103A U+1039 before the consonant <-> U+1064 after it;
 *   vowel sign E and medial ra: after the consonant (Unicode) <-> before it (Zawgyi).
 *   Zawgyi to Unicode only: U+1033/U+1034 -> U+102F/U+1030, U+1094/U+1095 -> U+1037,
 *   U+107E..U+1084 -> U+103C, U+105A -> U+102B U+103A, U+1088/U+1089 -> U+103E U+102F/U+1030,
 *   U+108A -> U+103D U+103E.
 * Other stacked consonants are left as they are.
 */
package mm.technomation.mmtext;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class mmtext {
    private static final String KINZI = "\u1004\u103A\u1039";

    private static final Pattern ZAWGYI = Pattern.compile(
            "[\u1060-\u1097]"
                    + "|(?:^|[^\u1000-\u1021\u1039-\u103E])[\u1031\u103B][\u1000-\u1021\u103B]"
                    + "|\u1039(?![\u1000-\u1021])");

    /** A Unicode syllable head: kinzi, consonant, stacked consonant, medials, vowel sign E. */
    private static final Pattern UNICODE_CLUSTER = Pattern.compile(
            "(" + KINZI + ")?([\u1000-\u1021])(\u1039[\u1000-\u1021])?(\u103B)?(\u103C)?([\u103D\u103E]*)(\u1031)?");

    /** The same head in Zawgyi order, already mapped to Unicode code points. */
    private static final Pattern ZAWGYI_CLUSTER = Pattern.compile(
            "(\u1031)?(\u103C)?([\u1000-\u1021])(" + KINZI + ")?(\u1039[\u1000-\u1021])?([\u103B\u103D\u103E]*)");

    public static boolean isTextZawGyiProbably(String text) {
        return ZAWGYI.matcher(text).find();
    }

    public static String processText(String text, int mode, boolean flag1, boolean flag2) {
        if (mode == 1) {
            return unicodeToZawgyi(text);
        }
        if (mode == 0) {
            return zawgyiToUnicode(text);
        }
        return text;
    }

    private static String unicodeToZawgyi(String text) {
        StringBuilder out = new StringBuilder();
        Matcher m = UNICODE_CLUSTER.matcher(text);
        int last = 0;
        while (m.find()) {
            mapUnicodeMarks(text.substring(last, m.start()), out);
            if (m.group(7) != null) out.append('\u1031');
            if (m.group(5) != null) out.append('\u103B');
            out.append(m.group(2));
            if (m.group(1) != null) out.append('\u1064');
            String stack = m.group(3);
            if (stack != null) {
                char lower = stack.charAt(1);
                if (lower <= '\u1003') {
                    out.append((char) ('\u1060' + (lower - '\u1000')));
                } else {
                    out.append(stack);
                }
            }
            if (m.group(4) != null) out.append('\u103A');
            mapUnicodeMarks(m.group(6), out);
            last = m.end();
        }
        mapUnicodeMarks(text.substring(last), out);
        return out.toString();
    }

    private static void mapUnicodeMarks(String part, StringBuilder out) {
        for (int i = 0; i < part.length(); i++) {
            char c = part.charAt(i);
            out.append(c >= '\u103A' && c <= '\u103E' ? (char) (c - 1) : c);
        }
    }

    private static String zawgyiToUnicode(String text) {
        StringBuilder mapped = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '\u1039' && c <= '\u103D') {
                mapped.append((char) (c + 1));
            } else if (c >= '\u1060' && c <= '\u1063') {
                mapped.append('\u1039').append((char) ('\u1000' + (c - '\u1060')));
            } else if (c == '\u1064') {
                mapped.append(KINZI);
            } else if (c == '\u1033' || c == '\u1034') {
                mapped.append((char) (c - 4));
            } else if (c == '\u1094' || c == '\u1095') {
                mapped.append('\u1037');
            } else if (c >= '\u107E' && c <= '\u1084') {
                mapped.append('\u103C');
            } else if (c == '\u105A') {
                mapped.append("\u102B\u103A");
            } else if (c == '\u1088' || c == '\u1089') {
                mapped.append('\u103E').append(c == '\u1088' ? '\u102F' : '\u1030');
            } else if (c == '\u108A') {
                mapped.append("\u103D\u103E");
            } else {
                mapped.append(c);
            }
        }
        StringBuilder out = new StringBuilder();
        Matcher m = ZAWGYI_CLUSTER.matcher(mapped);
        int last = 0;
        while (m.find()) {
            out.append(mapped, last, m.start());
            if (m.group(4) != null) out.append(KINZI);
            out.append(m.group(3));
            if (m.group(5) != null) out.append(m.group(5));
            char[] medials = ((m.group(2) != null ? m.group(2) : "") + m.group(6)).toCharArray();
            Arrays.sort(medials);
            out.append(medials);
            if (m.group(1) != null) out.append('\u1031');
            last = m.end();
        }
        out.append(mapped, last, mapped.length());
        return out.toString();
    }
}
