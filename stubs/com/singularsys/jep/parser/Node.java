// Stands in for the Jep expression library's parse-tree node.
package com.singularsys.jep.parser;

import java.util.List;

/** One node of a parsed expression: a constant, a variable, an operator or a function call. */
public final class Node {

    /** What a node is. */
    public enum Kind { CONSTANT, VARIABLE, OPERATOR, FUNCTION }

    /**
     * Jep's Node is an interface with ASTConstant, ASTVarNode, ASTOpNode and ASTFunNode classes;
     * this stub folds them into one Kind.
     */
    private final Kind kind;
    private final Object value;
    private final List<Node> children;

    /**
     * @param kind     what the node is
     * @param value    the constant, or the variable, operator or function name
     * @param children the operands or arguments
     */
    public Node(Kind kind, Object value, List<Node> children) {
        this.kind = kind;
        this.value = value;
        this.children = children;
    }

    /** @return what the node is */
    public Kind getKind() {
        return kind;
    }

    /** @return the constant, or the variable, operator or function name */
    public Object getValue() {
        return value;
    }

    /** @return the operands or arguments, in order */
    public List<Node> getChildren() {
        return children;
    }
}
