/*
 * An enum of keyboard keys, where each constant pairs the label drawn on the key (text) with the
 * string sent when it is pressed (out). Some out strings carry markers such as %empty%, %newLine%
 * or %up%, which are left for whoever consumes out. Keys built with isNode true also use such a
 * marker in their label. get() turns a label back into its constant through a map that is built on
 * first use.
 */
package org.ralririx.keyboard;

import java.util.HashMap;

public enum ButtonText {
    _1("1", "1"),
    _2("2", "2"),
    _3("3", "3"),
    _4("4", "4"),
    _5("5", "5"),
    _6("6", "6"),
    _7("7", "7"),
    _8("8", "8"),
    _9("9", "9"),
    _0("0", "0"),

    q("q", "q"),
    w("w", "w"),
    e("e", "e"),
    r("r", "r"),
    t("t", "t"),
    y("y", "y"),
    u("u", "u"),
    i("i", "i"),
    o("o", "o"),
    p("p", "p"),

    a("a", "a"),
    s("s", "s"),
    d("d", "d"),
    f("f", "f"),
    g("g", "g"),
    h("h", "h"),
    j("j", "j"),
    k("k", "k"),
    l("l", "l"),

    z("z", "z"),
    x("x", "x"),
    c("c", "c"),
    v("v", "v"),
    b("b", "b"),
    n("n", "n"),
    m("m", "m"),
    degree("°", "°"),

    _for("for", "for (%empty%) in (%empty%) {%empty%}"),
    comma(",", ","),
    ln("ln", "ln(%empty%)"),
    lg("lg", "lg(%empty%)"),
    log("log", "log(%empty%,%empty%)"),
    sin("sin", "sin(%empty%)"),
    cos("cos", "cos(%empty%)"),
    tg("tg", "tan(%empty%)"),
    ctg("ctg", "ctg(%empty%)"),
    asin("arcsin", "asin(%empty%)"),
    acos("arccos", "acos(%empty%)"),
    atg("arctg", "atan(%empty%)"),
    actg("arcctg", "arcctg(%empty%)"),
    toDegrees("x → °", "toDegrees(%empty%)"),
    brackets("( ■ )", "(%empty%)"),
    plot("plot", "plot(%empty%)"),
    /**
     * power, sqrt, abs and index are the constants built with isNode true, and each of their
     * labels contains %empty%.
     */
    power("x^%empty%", "^%empty%", true),
    sqrt("sqrt(%empty%)", "sqrt(%empty%)", true),
    abs("abs(%empty%)", "abs(%empty%)", true),
    /**
     * backspace is the one key whose out is null, so code that reads out must handle null for it.
     */
    backspace("←", null),
    minus("-", "-"),
    plus("+", "+"),
    multiply("×", "*"),
    divide("/", "/%empty%"),
    dot(".", "."),

    colon(":", ":"),
    question("?", "?"),
    equally("=", "=%empty%"),
    newLine("new line", "%newLine%"),

    squareBracketLeft("[", "["),
    squareBracketRight("]", "]"),
    lower("<", "<"),
    greater(">", ">"),
    index("x[%empty%]", "[%empty%]", true),
    up("⇑", "%up%");

    /**
     * This is volatile so that once get() assigns the finished map, other threads see the full map
     * and not a partly built one.
     */
    private static volatile HashMap<String, ButtonText> map;

    public final String text;
    public final String out;
    final boolean isNode;
    /**
     * Always four entries, ordered top, right, bottom, left as the constructor's error message
     * states.
     */
    final int[] offsets;

    ButtonText(String text, String out) {
        this(text, out, false);
    }

    ButtonText(String text, String out, boolean isNode) {
        this.text = text;
        this.out = out;
        this.isNode = isNode;
        // Each constant gets its own default array {7, 15, 13, 15}.
        this.offsets = new int[]{7, 15, 13, 15};
    }

    ButtonText(String text, String out, boolean isNode, int[] offsets) {
        this.text = text;
        this.out = out;
        this.isNode = isNode;
        // Any length other than 4 is rejected; an accepted array is stored as given, not copied.
        if (offsets.length != 4)
            throw new IllegalArgumentException("length of offsets must be 4. [top right bottom left]");
        this.offsets = offsets;
    }

    /**
     * Looks a constant up by its label (text), not by its out string or its enum name.
     */
    public static ButtonText get(String text) {
        if (map == null) {
            synchronized (ButtonText.class) {
                // The map is built once on first use; checking again inside the lock stops two
                // threads from both filling it, and it is published only once it is full.
                if (map == null) {
                    HashMap<String, ButtonText> full = new HashMap<String, ButtonText>();
                    for (ButtonText b : values()) {
                        // If two constants shared a label, the one later in values() would replace
                        // the earlier.
                        full.put(b.text, b);
                    }
                    map = full;
                }
            }
        }
        // Returns null for a label no constant has, and also for null, since no constant has a
        // null text.
        return map.get(text);
    }
}
