/*
 * Base type of a formula tree, plus a parser and rewrite rules for it. parse splits a string at
 * brackets into nested lists, with ( giving a list, [ an index and { a block of lines, and splits
 * the text between brackets into operator and operand text nodes. findPatterns then walks the tree
 * with every registered NodePattern and folds matching runs of children into structured nodes such
 * as square root, abs, function, power, division, degree, for and range. Subclasses supply
 * measuring, drawing and evaluation strings. The static colours and scaleFactor are shared by
 * every node, and scaleFactor shrinks nested content.
 */
package org.ralririx.node;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.wizzardo.tools.collections.CollectionTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ralririx.Logger;
import org.ralririx.Size;
import org.ralririx.keyboard.ButtonText;

public abstract class Node {
  static final String TAG = "Node";
  protected static int color = Color.WHITE;
  protected static int colorMath = Color.parseColor("#CC7833");
  protected static int colorReservedWords = Color.parseColor("#C86254");
  protected static int colorNumbers = Color.parseColor("#629755");
  protected static int colorFunctions = Color.parseColor("#D3B96B");
  protected static int colorVariables = Color.parseColor("#82A3BF");

  protected static int colorSelected = Color.GREEN;
  /**
   * Each nesting level multiplies fontScale by this, so content two levels deep is drawn at 1 ×
   * 0.95 × 0.95 = 0.9025.
   */
  private static float scaleFactor = 0.95f;
  private static Pattern brackets = Pattern.compile("[\\(\\)\\{\\}\\[\\]]");

  static {
    new NodePattern(NodeType.SQRT) {
      boolean find(NodeList n, int start) {
        boolean result = false;
        // Matches the text "sqrt" followed by a list. Two removals at the same index drop the name
        // and the list, so [sqrt, (x), +, 1] becomes [NodeSqrt, +, 1].
        if (n.get(start).isText() && start + 1 < n.size() && n.get(start + 1).type() == NodeType.LIST && n.get(start).toEvaluateString().equals("sqrt")) {
          NodeSqrt nf = new NodeSqrt(n.get(start + 1), n.fontScale * scaleFactor);
          n.remove(start);
          n.remove(start);
          n.add(start, nf);
          result = true;
        }
        return result;
      }
    };
    new NodePattern(NodeType.ABS) {
      boolean find(NodeList n, int start) {
        boolean result = false;
        if (n.get(start).isText() && start + 1 < n.size() && n.get(start + 1).type() == NodeType.LIST && n.get(start).toEvaluateString().equals("abs")) {
          NodeAbs nf = new NodeAbs(n.get(start + 1), n.fontScale * scaleFactor);
          n.remove(start);
          n.remove(start);
          n.add(start, nf);
          result = true;
        }
        return result;
      }
    };
    new NodePattern(NodeType.FUNCTION) {
      // A letter followed by letters or digits; matches() requires the whole text to fit.
      Pattern p = Pattern.compile("[a-zA-Z]+[a-zA-Z\\d]*");

      boolean find(NodeList n, int start) {
        boolean result = false;
        if (n.get(start).isText() && start + 1 < n.size() && n.get(start + 1).type() == NodeType.LIST && n.get(start).toEvaluateString().matches(p.pattern())) {
          NodeFunction nf = new NodeFunction((NodeText) n.get(start), (NodeList) n.get(start + 1), n.fontScale * scaleFactor);
          n.remove(start);
          n.remove(start);
          n.add(start, nf);
          result = true;
          // After folding, start points at the child that follows the new function node.
          start++;
          // With something after '=', every child after it moves into a new list appended to n and
          // '=' stays in place: [f, (x), =, a, +, b] becomes [NodeFunction, =, list(a, +, b)].
          if (start + 1 < n.size() && n.get(start).isText() && ((NodeText) n.get(start)).text().equals("=")) {
            start++;
            NodeList l = new NodeList(n.fontScale * scaleFactor);
            while (start < n.size())
              l.add(n.remove(start));
            n.add(l);
          } else if (start + 1 == n.size() && n.get(start).isText() && ((NodeText) n.get(start)).text().equals("=")) {
            n.get(start).select(false);
            ((NodeFunction) n.get(start - 1)).add(n.remove(start));
            NodeList l = new NodeList(n.fontScale * scaleFactor);
            l.add(new NodeText("%empty%", l.fontScale * scaleFactor).select(true));
            ((NodeFunction) n.get(start - 1)).add(l);
          }
        }
        return result;
      }
    };
    new NodePattern(NodeType.POWER) {
      boolean find(NodeList n, int start) {
        boolean result = false;
        if (n.get(start).isText() && start > 0 && start < n.size() - 1 && n.get(start).toEvaluateString().equals("^")) {
          NodePower nd;
          // A list of exactly three children (a ^ b) that has a parent is replaced in that parent
          // by the power node, dropping the wrapping list; otherwise the three children are
          // replaced in place.
          if (n.size() == 3 && n.parent != null) {
            int k = n.parent.indexOf(n);
            // -1 means n is no longer among its parent's children, so nothing is folded.
            if (k == -1)
              return result;
            nd = new NodePower(n.get(start - 1), n.get(start + 1), n.fontScale * scaleFactor);
            n.parent.set(k, nd);
          } else {
            nd = new NodePower(n.get(start - 1), n.get(start + 1), n.fontScale * scaleFactor);
            n.remove(start - 1);
            n.remove(start - 1);
            n.remove(start - 1);
            n.add(start - 1, nd);
          }
          result = true;
        }
        return result;
      }
    };
    new NodePattern(NodeType.DIVISION) {
      boolean find(NodeList n, int start) {
        boolean result = false;
        if (n.get(start).isText() && start > 0 && start < n.size() - 1 && n.get(start).toEvaluateString().equals("/")) {
          NodeDivision nd;
          if (n.size() == 3 && n.parent != null) {
            int k = n.parent.indexOf(n);
            if (k == -1)
              return result;
            // Unlike power, division keeps the operator node as its middle child.
            nd = new NodeDivision(n.get(start - 1), n.get(start), n.get(start + 1), n.fontScale * scaleFactor);
            n.parent.set(k, nd);
          } else {
            nd = new NodeDivision(n.get(start - 1), n.get(start), n.get(start + 1), n.fontScale * scaleFactor);
            n.remove(start - 1);
            n.remove(start - 1);
            n.remove(start - 1);
            n.add(start - 1, nd);
          }
          result = true;
        }
        return result;
      }
    };
    new NodePattern(NodeType.DEGREE) {
      boolean find(NodeList n, int start) {
        boolean result = false;
        Node node = n.get(start);
        // Wraps the degree token together with a preceding list or digits-only text. Inside a
        // DEGREE list it is skipped so the same pair is not wrapped again.
        if (start > 0 && node.isText() && n.type() != NodeType.DEGREE && node.toString().equals(ButtonText.degree.out) && (n.get(start - 1).isList() || (n.get(start - 1).isText() && n.get(start - 1).toString().matches("[0-9]+")))) {
          NodeDegree nd = new NodeDegree(n.fontScale);
          // Removing the left operand shifts the token to start - 1, and set then replaces it:
          // [45, °] becomes [NodeDegree(45, °)].
          nd.add(n.remove(start - 1));
          nd.add(node);
          n.set(start - 1, nd);
          result = true;
        }
        return result;
      }
    };
    new NodePattern(NodeType.FOR) {
      boolean find(NodeList n, int start) {
        Logger.log(n.children());
        boolean result = false;
        // Requires six consecutive children: "for", a list, "in", a list, a whitespace-only text
        // and a block.
        if (n.get(start).isText() && n.get(start).toEvaluateString().trim().equals("for") && start + 1 < n.size() && n.get(start + 1).isList() && start + 2 < n.size() && n.get(start + 2).isText() && n.get(start + 2).toEvaluateString().trim().equals("in") && start + 3 < n.size() && n.get(start + 3).isList() && start + 4 < n.size() && n.get(start + 4).isText() && n.get(start + 4).toEvaluateString().trim().length() == 0 && start + 5 < n.size() && n.get(start + 5).type() == NodeType.BLOCK) {

          NodeFor nodeFor = new NodeFor((NodeList) n.get(start + 1), (NodeList) n.get(start + 3), (NodeList) n.get(start + 5), n.fontScale * scaleFactor);

          // Six removals at the same index drop the whole matched run before the single NodeFor is
          // inserted.
          n.remove(start);
          n.remove(start);
          n.remove(start);
          n.remove(start);
          n.remove(start);
          n.remove(start);
          n.add(start, nodeFor);

          result = true;
        }
        return result;
      }
    };
    new NodePattern(NodeType.RANGE) {
      boolean find(NodeList n, int start) {
        boolean result = false;
        if (n.get(start).isText() && start > 0 && start < n.size() - 1 && n.get(start).toEvaluateString().equals("..")) {
          // A list already replaced in its parent is checked once more, as the division pattern
          // does; its children then belong to the range built the first time.
          if (n.size() == 3 && n.parent != null && n.parent.indexOf(n) == -1)
            return result;
          NodeRange nd = new NodeRange(n.get(start - 1), n.get(start), n.get(start + 1), n.fontScale * scaleFactor);
          if (n.size() == 3 && n.parent != null) {
            n.parent.set(n.parent.indexOf(n), nd);
          } else {
            n.remove(start - 1);
            n.remove(start - 1);
            n.remove(start - 1);
            n.add(start - 1, nd);
          }
          result = true;
        }
        return result;
      }
    };
  }

  protected float scaleFactor() {
    return scaleFactor;
  }

  public NodeList parent;

  /**
   * Operator runs such as "+=" or "^", the ".." token or a comma. parseParts uses this to separate
   * operators from operands.
   */
  public static final Pattern actions = Pattern.compile("[+\\-*/=><\\^°]+|(\\.\\.)|,");

  /**
   * Each closure reuses one Matcher, reset on every call, so all callers share that matcher's
   * state.
   */
  public static final CollectionTools.Closure<Boolean, String> numbersMatch = new CollectionTools.Closure<Boolean, String>() {
    // Digits with an optional dot and fraction: "12", "12." and "3.5" match, ".5" does not.
    Pattern pattern = Pattern.compile("^[0-9]+\\.?[0-9]*$");
    Matcher matcher = pattern.matcher("");

    @Override
    public Boolean execute(String s) {
      return matcher.reset(s).matches();
    }
  };
  public static final CollectionTools.Closure<Boolean, String> startsWithNumbersMatch = new CollectionTools.Closure<Boolean, String>() {
    // True when the text begins with a number or with a dot, whatever follows.
    Pattern pattern = Pattern.compile("^(?:([0-9]+\\.?[0-9]*)|\\.).*");
    Matcher matcher = pattern.matcher("");

    @Override
    public Boolean execute(String s) {
      return matcher.reset(s).matches();
    }
  };
  public static final CollectionTools.Closure<Boolean, String> actionsMatch = new CollectionTools.Closure<Boolean, String>() {
    // An operator token, optionally followed directly by the %empty% placeholder.
    Pattern pattern = Pattern.compile("(" + actions.pattern() + ")(%empty%)?");
    Matcher matcher = pattern.matcher("");

    @Override
    public Boolean execute(String s) {
      return matcher.reset(s).matches();
    }
  };


  public enum NodeType {
    LIST, TEXT, DIVISION, FUNCTION, RANGE, FOR, INDEX, BLOCK, POWER, SQRT, DEGREE, ABS
  }

  public boolean selected;
  public float fontScale = 1f;

  public abstract Size draw(Paint p, float fontSize, Canvas canvas, float x, float y);

  public Size size;

  public abstract Size measure(Paint p, float fontSize);

  public PointF point;

  public abstract NodeType type();

  public abstract void backspace();

  public abstract String toEvaluateString();

  public static NodeList parse(String s) {
    return parse(s, 1);
  }

  /**
   * Runs every pattern over the list and then recurses into its children; non-list nodes are left
   * unchanged.
   */
  public static void findPatterns(Node n) {
    if (n.isList()) {
      NodeList l = (NodeList) n;
      for (NodePattern pattern : NodePattern.patterns) {
        pattern.check(l);
      }
      for (Node ch : l.children) {
        findPatterns(ch);
      }
    }
  }

  public static NodeList parse(String s, float fontScale) {
    NodeList l = new NodeList(fontScale);
    parse(s, fontScale, l);
    return l;
  }

  public static NodeList parse(String s, float fontScale, NodeList l) {
    Logger.log("parse: " + s);
    // Block content is split into top-level lines, and each line is parsed into its own list at
    // the same fontScale.
    if (l.getClass() == NodeBlock.class) {
      for (String line : getLines(s))
        l.add(parse(line, fontScale));
    } else {
      try {
        int last = 0;
        int bracketsStart, end;
        // Text before each opening bracket becomes tokens, and the bracket's contents are parsed
        // recursively into a list whose type depends on the bracket: '(' gives a plain list, '['
        // an index at 0.7 scale and '{' a block.
        while ((bracketsStart = findBracketStart(s, last)) != -1) {
          l.addAll(parseParts(s.substring(last, bracketsStart)));
          // An unmatched bracket yields -1 here, so substring below throws and the fallback in the
          // catch applies.
          end = findBracketEnd(s, bracketsStart + 1);

          NodeList inner = null;
          switch (s.charAt(bracketsStart)) {
            case '(':
              inner = new NodeList(scaleFactor * fontScale);
              break;
            case '[':
              inner = new NodeIndex(0.7f * fontScale);
              break;
            case '{':
              inner = new NodeBlock(scaleFactor * fontScale);
              break;
          }
          inner = parse(s.substring(bracketsStart + 1, end), scaleFactor * fontScale, inner);

          if (s.charAt(bracketsStart) == '(') {
            // Parentheses stay in the list as text nodes at the outer fontScale, so they are drawn
            // and evaluated with the contents.
            inner.add(0, new NodeText("(", fontScale, true));
            inner.add(new NodeText(")", fontScale, false));
          }
          if (inner.type() == NodeType.INDEX) {
            // An empty index is shown as the literal text "[]" instead of an empty list.
            if (inner.children.isEmpty()) {
              l.add(new NodeText("[]", scaleFactor * fontScale));
            } else {
              l.add(inner);
            }
          } else
            l.add(inner);

          last = end + 1;
        }
        if (last != s.length()) {
          l.addAll(parseParts(s.substring(last)));
        }
      } catch (Exception ex) {
        Logger.log(TAG, "can't parse " + s, ex);
        // Any failure discards the partial children and shows the whole input as one text node.
        l.children.clear();
        l.add(new NodeText(s, fontScale));
      }
    }
    return l;
  }

  // splits block content into top-level lines, keeping newlines inside nested braces
  private static List<String> getLines(String s) {
    StringBuilder sb = new StringBuilder();
    ArrayList<String> l = new ArrayList<>();
    int b = 0;
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      switch (ch) {
        case '{':
          b++;
          sb.append('{');
          break;
        case '}':
          b--;
          sb.append('}');
          break;
        // A newline at depth 0 ends a line; inside braces the case falls through to default and
        // the newline is kept.
        case '\n':
          if (b == 0) {
            String str = sb.toString().trim();
            if (str.length() > 0)
              l.add(str);
            sb.setLength(0);
            break;
          }
        default:
          sb.append(ch);
      }
    }
    if (sb.length() > 0) {
      String str = sb.toString().trim();
      if (str.length() > 0)
        l.add(str);
    }
    return l;
  }

  /**
   * Splits at operator tokens and keeps both sides: "a+b2" gives [a, +, b2] and "x..y" gives [x,
   * .., y].
   */
  private static List<Node> parseParts(String s) {
    List<Node> l = new ArrayList<>();
    Matcher m = actions.matcher(s);
    int last = 0;
    while (m.find()) {
      if (last != m.start()) {
        l.add(new NodeText(s.substring(last, m.start())));
      }
      l.add(new NodeText(m.group()));
      last = m.end();
    }
    if (last != s.length()) {
      l.add(new NodeText(s.substring(last)));
    }
    return l;
  }

  private static int findBracketEnd(String s, int from) {
    // Depth starts at 1 because the opening bracket is already consumed. Any opening or closing
    // bracket counts, whatever its kind. For "(a(b))" searched from 1, the depth goes 2, 1, 0, and
    // the result is 5, the index of the final ')'.
    int b = 1;
    Matcher m = brackets.matcher(s);
    while (b > 0 && m.find(from)) {
      if (m.group().equals("(") || m.group().equals("{") || m.group().equals("[")) {
        b++;
      } else if (m.group().equals(")") || m.group().equals("}") || m.group().equals("]")) {
        b--;
      }
      from = m.end();
    }
    if (b != 0)
      return -1;
    return from - 1;
  }

  /**
   * The first bracket at or after from must be an opening one; a closing one found first throws,
   * and parse turns that into its single-text fallback.
   */
  private static int findBracketStart(String s, int from) {
    Matcher m = brackets.matcher(s);
    if (m.find(from)) {
      if (m.group().equals("(") || m.group().equals("{") || m.group().equals("[")) {
        return m.start();
      } else {
        throw new IllegalArgumentException("closing brackets without openning one! " + s);
      }
    }
    return -1;
  }

  public boolean isText() {
    return type() == NodeType.TEXT;
  }

  public boolean isList() {
    // DIVISION and FUNCTION count as lists, so getSelected, select and pattern checks cast them to
    // NodeList and descend into them.
    return type() == NodeType.LIST || type() == NodeType.DIVISION || type() == NodeType.FUNCTION;
  }

  /**
   * A depth-first search that returns the first selected node, or the node itself when it is
   * selected.
   */
  public Node getSelected() {
    Node n = null;
    if (selected)
      n = this;
    else if (isList()) {
      for (Node ch : ((NodeList) this).children()) {
        n = ch.getSelected();
        if (n != null)
          break;
      }
    }
    return n;
  }

  public Node select(boolean b) {
    this.selected = b;
    if (isList()) {
      for (Node ch : ((NodeList) this).children()) {
        ch.select(b);
      }
    }
    return this;
  }

  public void setFontScale(float fontScale) {
    this.fontScale = fontScale;
  }

  public abstract void setCustomColor(int color);

  public String toSaveString() {
    return toEvaluateString();
  }

  /**
   * Builds the path from child indexes up to the root: the node at index 2 of the list at index 0
   * of the root gives "/0/2", and the root gives "/".
   */
  public String getPath() {
    String s;
    if (parent == null) {
      s = "/";
    } else {
      StringBuilder sb = new StringBuilder();
      Node n = this;
      while (n.parent != null) {
        sb.insert(0, n.parent.indexOf(n)).insert(0, '/');
        n = n.parent;
      }
      s = sb.toString();
    }
    return s;
  }

  protected static abstract class NodePattern {
    static List<NodePattern> patterns = new ArrayList<>();
    private NodeType type;

    protected NodePattern(NodeType type) {
      patterns.add(this);
      this.type = type;
    }

    abstract boolean find(NodeList n, int start);

    /**
     * Lists already of this pattern's type, or of any type other than LIST, are only searched for
     * nested lists. Otherwise each index is tried in turn. A match changes the indexes, so the
     * list is rescanned from the start and the loop returns.
     */
    void check(NodeList n) {
      if (n.type() == type || n.type() != NodeType.LIST) {
        for (Node ch : n.children()) {
          if (ch.isList())
            check((NodeList) ch);
        }
      } else {
        for (int i = 0; i < n.size(); i++) {
          if (find(n, i)) {
            check(n);
            return;
          } else if (n.get(i).isList())
            check((NodeList) n.get(i));
        }
      }
    }
  }
}
