/*
 * Stand-in for the UCFG library (com.bravofen.ucfg), which is not served: the operands of UCFG
 * instructions, printed as the UCFG text shows them.
 */
package com.bravofen.ucfg;

public interface Expression {

  /** The last element of a collection. */
  Expression LAST = new Expression() {
    @Override
    public String toString() {
      return "LAST";
    }
  };

  default boolean isVariable() {
    return this instanceof Variable;
  }

  record Variable(String id) implements Expression {
    @Override
    public String toString() {
      return id;
    }
  }

  record Constant(String value) implements Expression {
    @Override
    public String toString() {
      return '"' + value + '"';
    }
  }

  record IntLiteral(int value) implements Expression {
    @Override
    public String toString() {
      return Integer.toString(value);
    }
  }

  record FieldAccess(Variable object, Variable field) implements Expression {
    @Override
    public String toString() {
      return object + "." + field;
    }
  }
}
