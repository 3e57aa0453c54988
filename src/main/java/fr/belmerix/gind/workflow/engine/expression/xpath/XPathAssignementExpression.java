package fr.belmerix.gind.workflow.engine.expression.xpath;

/**
 * An assignment "left = right" of XPath expressions.
 */
public class XPathAssignementExpression {

	private final String left;
	private final String right;

	public XPathAssignementExpression(String assignment) throws Exception {
		int equal = assignmentSign(assignment);
		if (equal < 0) {
			throw new Exception("Not an assignment 'left = right': " + assignment);
		}
		this.left = assignment.substring(0, equal).trim();
		this.right = assignment.substring(equal + 1).trim();
	}

	/**
	 * @return the first '=' outside quotes, predicates and parentheses that is not part of !=, <= or >=, or -1
	 */
	private static int assignmentSign(String assignment) {
		char quote = 0;
		int depth = 0;
		for (int i = 0; i < assignment.length(); i++) {
			char c = assignment.charAt(i);
			if (quote != 0) {
				quote = c == quote ? 0 : quote;
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == '[' || c == '(') {
				depth++;
			} else if (c == ']' || c == ')') {
				depth--;
			} else if (c == '=' && depth == 0 && (i == 0 || "!<>".indexOf(assignment.charAt(i - 1)) < 0)) {
				return i;
			}
		}
		return -1;
	}

	public String getLeft() {
		return this.left;
	}

	public String getRight() {
		return this.right;
	}
}
