package com.bravofen.security.frontend.python.ucfg;

import com.bravofen.ucfg.Expression;
import com.bravofen.ucfg.LocationInFile;

import java.util.List;
import java.util.Optional;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.sonar.plugins.python.api.PythonFile;
import org.sonar.plugins.python.api.symbols.Symbol;
import org.sonar.plugins.python.api.tree.Argument;
import org.sonar.plugins.python.api.tree.RegularArgument;
import org.sonar.plugins.python.api.tree.StringElement;
import org.sonar.plugins.python.api.tree.StringLiteral;
import org.sonar.plugins.python.api.tree.Tree;
import org.sonar.python.tree.TreeUtils;

import static com.bravofen.ucfg.UCFGBuilder.constant;

class TreeLocations {

  private TreeLocations() {
  }

  static LocationInFile location(Tree tree, PythonFile file) {
    return location(tree, tree, file);
  }

  /** From the start of the first tree to the end of the last one. */
  static LocationInFile location(Tree first, Tree last, PythonFile file) {
    // Callers pass first and last in source order; the span takes start line and column from first
    // and end line and column from last, without reordering.
    org.sonar.plugins.python.api.LocationInFile start = TreeUtils.locationInFile(first, file.key());
    org.sonar.plugins.python.api.LocationInFile end = TreeUtils.locationInFile(last, file.key());
    return new LocationInFile(file.key(), start.startLine(), start.startLineOffset(), end.endLine(), end.endLineOffset());
  }

  static Optional<Symbol> symbolOf(org.sonar.plugins.python.api.tree.Expression expression) {
    return TreeUtils.getSymbolFromTree(expression);
  }

  @CheckForNull
  static RegularArgument findArgument(List<Argument> arguments, int position, String keyword) {
    return TreeUtils.nthArgumentOrKeyword(position, keyword, arguments);
  }

  /** The value of a string literal without interpolation, or null for any other expression. */
  @CheckForNull
  static String plainString(@Nullable org.sonar.plugins.python.api.tree.Expression expression) {
    if (expression instanceof StringLiteral) {
      StringLiteral literal = (StringLiteral) expression;
      // Any interpolated part, as in an f-string, makes the value unknown.
      if (literal.stringElements().stream().noneMatch(StringElement::isInterpolated)) {
        return literal.trimmedQuotesValue();
      }
    }
    return null;
  }

  /** The argument's plain string value as a constant, or the unknown constant. */
  static Expression stringConstant(@Nullable RegularArgument argument) {
    // An absent argument, a non-literal and an f-string all end up as the same unknown constant.
    String value = argument == null ? null : plainString(argument.expression());
    return constant(value == null ? "" : value);
  }

  /** The fully qualified name of the argument's symbol as a constant, or the unknown constant. */
  static Expression symbolConstant(RegularArgument argument) {
    // A symbol that cannot be resolved, or one without a qualified name, gives the unknown
    // constant; the argument itself must not be null.
    return constant(symbolOf(argument.expression()).map(Symbol::fullyQualifiedName).orElse(""));
  }
}
