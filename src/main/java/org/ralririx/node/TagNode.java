package org.ralririx.node;

/**
 * Subclass of NodeText that adds no fields or behavior; each constructor forwards to NodeText.
 */
public class TagNode extends NodeText {

    public TagNode(String s) {
        super(s);
    }

    public TagNode(String s, float scale) {
        super(s, scale);
    }

    public TagNode(String s, float scale, boolean selectable) {
        super(s, scale, selectable);
    }
}
