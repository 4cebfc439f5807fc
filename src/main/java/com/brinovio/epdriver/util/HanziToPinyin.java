/*
 * Converts text into a list of tokens. A single shared instance holds a pinyin4j output format set
 * to upper case, no tone marks and V for ü, and get walks the input one char at a time. A char
 * with pinyin becomes its own token. Chars without pinyin collect into a run, which is flushed as
 * one token before the next hanzi and at the end.
 */
package com.brinovio.epdriver.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;

/**
 * Splits a string into tokens: each hanzi becomes one token holding its pinyin (upper case, no
 * tone), and each run of other characters stays one token as it is.
 */
public class HanziToPinyin {
    /**
     * Created eagerly; the format is only set in the constructor, so after that the shared
     * instance only reads it.
     */
    private static final HanziToPinyin sInstance = new HanziToPinyin();
    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    public static class Token {
        public String target;

        Token(String target) {
            this.target = target;
        }
    }

    private HanziToPinyin() {
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // With WITH_V, ü is written as V, so 绿 gives LV.
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static HanziToPinyin getInstance() {
        return sInstance;
    }

    public ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<>();
        StringBuilder other = new StringBuilder();
        // Example: "ab中c" gives the tokens "ab", "ZHONG", "c"; an empty string gives an empty
        // list.
        for (char c : input.toCharArray()) {
            String[] pinyin;
            try {
                pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // A format error is handled like a char that has no pinyin.
                pinyin = null;
            }
            if (pinyin == null || pinyin.length == 0) {
                other.append(c);
                continue;
            }
            if (other.length() > 0) {
                tokens.add(new Token(other.toString()));
                other.setLength(0);
            }
            // Only the first reading of a char with several readings is kept.
            tokens.add(new Token(pinyin[0]));
        }
        if (other.length() > 0) {
            tokens.add(new Token(other.toString()));
        }
        return tokens;
    }
}
