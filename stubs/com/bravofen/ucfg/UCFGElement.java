/*
 * Stand-in for the UCFG library (com.bravofen.ucfg), which is not served: the call arguments
 * that carry more than an expression.
 */
package com.bravofen.ucfg;

import javax.annotation.Nullable;

public interface UCFGElement {

  record KeywordArgument(String name, Expression expression) implements UCFGElement {
    @Override
    public String toString() {
      return name + "=" + expression;
    }
  }

  record LocalizedExpression(Expression expression, @Nullable LocationInFile location) implements UCFGElement {
    public LocalizedExpression(Expression expression) {
      this(expression, null);
    }
  }
}
