package org.ralririx.node;

import java.util.ArrayList;
import java.util.List;

/**
 * Function call or definition: the name at index 0 and the bracketed arguments at index 1; a
 * definition goes on with "=" and its body.
 */
public class NodeFunction extends NodeList {

	public NodeFunction(NodeText name, NodeList args, float _fontScale) {
		super(_fontScale);
		add(name);
		add(args);
	}

	@Override
	public NodeType type() {
		return NodeType.FUNCTION;
	}

	/**
	 * The argument texts split at top-level commas, without the brackets: "plot(f,g)" gives [f, g].
	 */
	public List<String> getArgs() {
		String s = get(1).toEvaluateString();
		// Only one outer pair of brackets is stripped, so "((a,b))" gives the single argument
		// "(a,b)".
		if (s.startsWith("(") && s.endsWith(")"))
			s = s.substring(1, s.length() - 1);

		List<String> args = new ArrayList<>();
		int depth = 0, start = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// All three kinds of bracket share one depth, so "g(1,2)" and "[1,2]" stay whole:
			// "f,g(1,2)" gives [f, g(1,2)].
			if (c == '(' || c == '[' || c == '{')
				depth++;
			else if (c == ')' || c == ']' || c == '}')
				depth--;
			else if (c == ',' && depth == 0) {
				args.add(s.substring(start, i));
				start = i + 1;
			}
		}
		// The last piece is always added, so "()" gives one empty string and "a," gives [a, ""].
		args.add(s.substring(start));
		return args;
	}
}
