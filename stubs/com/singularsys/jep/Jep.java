// Stands in for the Jep expression library's parser and evaluator (com.singularsys.jep.Jep).
package com.singularsys.jep;

import com.singularsys.jep.parser.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses and evaluates expressions: numbers, double-quoted strings, variables, the operators
 * {@code || && == != < <= > >= + - * / % ^ !} and unary minus, and the functions {@code if, exp,
 * log, log10, sqrt, abs, min, max, pow, floor, ceil, round}. Comparisons give 1.0 or 0.0.
 */
public class Jep {

    private final Map<String, Variable> variables = new HashMap<>();

    /** Adds a variable, or returns the one already of that name. */
    public Variable addVariable(String name) {
        return variables.computeIfAbsent(name, Variable::new);
    }

    /** Adds a variable with a value, or sets the value of the one already of that name. */
    public Variable addVariable(String name, Object value) {
        Variable variable = addVariable(name);
        variable.setValue(value);
        return variable;
    }

    /**
     * Parses an expression.
     *
     * @throws IllegalArgumentException the expression is malformed
     */
    public Node parse(String expression) {
        // Malformed input ends in an unchecked IllegalArgumentException in this stub, while Jep's
        // own parse declares its checked ParseException.
        Parser parser = new Parser(expression);
        Node node = parser.or();
        parser.skip();
        if (parser.pos < expression.length()) {
            throw parser.error("unexpected '" + expression.charAt(parser.pos) + "'");
        }
        return node;
    }

    /**
     * Evaluates a parsed expression with the variables' current values.
     *
     * @return a Double or a String
     * @throws IllegalArgumentException an unknown name, or operands of the wrong kind
     */
    public Object evaluate(Node node) {
        // Unknown names and wrong operand kinds fail here with IllegalArgumentException, where
        // Jep's evaluate throws its checked EvaluationException.
        List<Node> args = node.getChildren();
        String name = String.valueOf(node.getValue());
        switch (node.getKind()) {
            case CONSTANT:
                return node.getValue();
            case VARIABLE:
                Variable variable = variables.get(name);
                if (variable != null) {
                    return variable.getValue();
                }
                switch (name) {
                    case "pi": return Math.PI;
                    case "e": return Math.E;
                    case "true": return 1.0;
                    case "false": return 0.0;
                    default: throw new IllegalArgumentException("Unknown variable '" + name + "'");
                }
            case OPERATOR:
                return operate(name, args);
            default:
                return call(name, args);
        }
    }

    private Object operate(String op, List<Node> args) {
        // The logical operators evaluate their right side only when it decides the answer.
        if (op.equals("&&")) {
            return bool(truth(args.get(0)) && truth(args.get(1)));
        }
        if (op.equals("||")) {
            return bool(truth(args.get(0)) || truth(args.get(1)));
        }
        if (op.equals("!")) {
            return bool(!truth(args.get(0)));
        }
        if (op.equals("neg")) {
            return -number(evaluate(args.get(0)));
        }
        Object a = evaluate(args.get(0));
        Object b = evaluate(args.get(1));
        if (op.equals("==") || op.equals("!=")) {
            // A number meets a string as a number when the string reads as one: 1 == "1.0" holds.
            Double x = asNumber(a);
            Double y = asNumber(b);
            boolean equal = (a instanceof Double || b instanceof Double) && x != null && y != null
                    ? x.doubleValue() == y : String.valueOf(a).equals(String.valueOf(b));
            return bool(equal == op.equals("=="));
        }
        if (op.equals("+") && (a instanceof String || b instanceof String)) {
            return String.valueOf(a) + b;
        }
        double x = number(a);
        double y = number(b);
        switch (op) {
            case "+": return x + y;
            case "-": return x - y;
            case "*": return x * y;
            case "/": return x / y;
            case "%": return x % y;
            case "^": return Math.pow(x, y);
            case "<": return bool(x < y);
            case "<=": return bool(x <= y);
            case ">": return bool(x > y);
            default: return bool(x >= y);
        }
    }

    private Object call(String function, List<Node> args) {
        if (function.equals("if")) {
            arity(function, args, 3);
            return evaluate(args.get(truth(args.get(0)) ? 1 : 2));
        }
        double[] x = new double[args.size()];
        for (int i = 0; i < x.length; i++) {
            x[i] = number(evaluate(args.get(i)));
        }
        switch (function) {
            case "min":
            case "max":
                if (x.length == 0) {
                    throw new IllegalArgumentException(function + " needs arguments");
                }
                return function.equals("min") ? Arrays.stream(x).min().getAsDouble() : Arrays.stream(x).max().getAsDouble();
            case "pow":
                arity(function, args, 2);
                return Math.pow(x[0], x[1]);
            default:
                break;
        }
        arity(function, args, 1);
        // Only these one-argument functions exist in this stub, so a name such as sin or cos,
        // which Jep's standard function table provides, falls to the unknown-function error.
        switch (function) {
            case "exp": return Math.exp(x[0]);
            case "log": return Math.log(x[0]);
            case "log10": return Math.log10(x[0]);
            case "sqrt": return Math.sqrt(x[0]);
            case "abs": return Math.abs(x[0]);
            case "floor": return Math.floor(x[0]);
            case "ceil": return Math.ceil(x[0]);
            case "round": return (double) Math.round(x[0]);
            default: throw new IllegalArgumentException("Unknown function '" + function + "'");
        }
    }

    private static void arity(String function, List<Node> args, int count) {
        if (args.size() != count) {
            throw new IllegalArgumentException(function + " takes " + count + " argument(s)");
        }
    }

    private boolean truth(Node node) {
        return number(evaluate(node)) != 0.0;
    }

    private static Double bool(boolean value) {
        return value ? 1.0 : 0.0;
    }

    private static Double asNumber(Object value) {
        if (value instanceof Double) {
            return (Double) value;
        }
        try {
            return Double.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static double number(Object value) {
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("'" + value + "' is not a number");
        }
        return ((Number) value).doubleValue();
    }

    /** Recursive descent over the grammar, lowest precedence first. */
    private static final class Parser {
        private static final String[] COMPARISONS = {"==", "!=", "<=", ">=", "<", ">"};
        private final String s;
        private int pos;

        Parser(String s) {
            this.s = s;
        }

        Node or() {
            Node node = and();
            while (eat("||")) {
                node = op("||", node, and());
            }
            return node;
        }

        Node and() {
            Node node = comparison();
            while (eat("&&")) {
                node = op("&&", node, comparison());
            }
            return node;
        }

        Node comparison() {
            Node node = sum();
            for (String c : COMPARISONS) {
                if (eat(c)) {
                    return op(c, node, sum());
                }
            }
            return node;
        }

        Node sum() {
            Node node = product();
            while (true) {
                if (eat("+")) {
                    node = op("+", node, product());
                } else if (eat("-")) {
                    node = op("-", node, product());
                } else {
                    return node;
                }
            }
        }

        Node product() {
            Node node = unary();
            while (true) {
                String o = eat("*") ? "*" : eat("/") ? "/" : eat("%") ? "%" : null;
                if (o == null) {
                    return node;
                }
                node = op(o, node, unary());
            }
        }

        Node unary() {
            if (eat("-")) {
                return op("neg", unary());
            }
            if (eat("!")) {
                return op("!", unary());
            }
            if (eat("+")) {
                return unary();
            }
            // Power binds tighter than unary minus on its left and is right-associative: -2^2 is -4.
            Node base = primary();
            return eat("^") ? op("^", base, unary()) : base;
        }

        Node primary() {
            skip();
            if (eat("(")) {
                Node node = or();
                expect(")");
                return node;
            }
            if (pos >= s.length()) {
                throw error("unexpected end");
            }
            char c = s.charAt(pos);
            if (c == '"') {
                int end = s.indexOf('"', pos + 1);
                if (end < 0) {
                    throw error("unterminated string");
                }
                String text = s.substring(pos + 1, end);
                pos = end + 1;
                return new Node(Node.Kind.CONSTANT, text, List.of());
            }
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                    pos++;
                }
                if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                    int mark = pos++;
                    if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
                        pos++;
                    }
                    if (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                        while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                            pos++;
                        }
                    } else {
                        pos = mark;
                    }
                }
                try {
                    return new Node(Node.Kind.CONSTANT, Double.parseDouble(s.substring(start, pos)), List.of());
                } catch (NumberFormatException ex) {
                    throw error("bad number '" + s.substring(start, pos) + "'");
                }
            }
            if (Character.isLetter(c) || c == '_') {
                int start = pos;
                while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_')) {
                    pos++;
                }
                String name = s.substring(start, pos);
                if (!eat("(")) {
                    return new Node(Node.Kind.VARIABLE, name, List.of());
                }
                List<Node> args = new ArrayList<>();
                if (!eat(")")) {
                    do {
                        args.add(or());
                    } while (eat(","));
                    expect(")");
                }
                return new Node(Node.Kind.FUNCTION, name, args);
            }
            throw error("unexpected '" + c + "'");
        }

        private static Node op(String o, Node... operands) {
            return new Node(Node.Kind.OPERATOR, o, List.of(operands));
        }

        void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        private boolean eat(String token) {
            skip();
            if (!s.startsWith(token, pos)) {
                return false;
            }
            // A lone '<', '>' or '!' must not swallow the first half of a two-character operator.
            if (token.length() == 1 && "<>!=".indexOf(token.charAt(0)) >= 0 && s.startsWith("=", pos + 1)) {
                return false;
            }
            pos += token.length();
            return true;
        }

        private void expect(String token) {
            if (!eat(token)) {
                throw error("expected '" + token + "'");
            }
        }

        IllegalArgumentException error(String what) {
            return new IllegalArgumentException("Cannot parse '" + s + "' at " + pos + ": " + what);
        }
    }
}
