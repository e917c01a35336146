/*
 * Groups Flask-specific helpers that work independently of one another. One decides whether a
 * return sits in a route-decorated view. One writes a `!flask_url_rule` marker linking an
 * `add_url_rule` rule to its view function. One tells whether a call sets the Content-Type header
 * through a literal key.
 */
package com.bravofen.security.frontend.python.ucfg;

import com.bravofen.ucfg.UCFGBuilder.BlockBuilder;

import java.util.List;
import java.util.Objects;

import org.sonar.plugins.python.api.PythonFile;
import org.sonar.plugins.python.api.symbols.Symbol;
import org.sonar.plugins.python.api.tree.Argument;
import org.sonar.plugins.python.api.tree.CallExpression;
import org.sonar.plugins.python.api.tree.Decorator;
import org.sonar.plugins.python.api.tree.FunctionDef;
import org.sonar.plugins.python.api.tree.RegularArgument;
import org.sonar.plugins.python.api.tree.ReturnStatement;
import org.sonar.python.tree.TreeUtils;

import static com.bravofen.ucfg.UCFGBuilder.call;
import static org.sonar.plugins.python.api.tree.Tree.Kind.CALL_EXPR;
import static org.sonar.plugins.python.api.tree.Tree.Kind.FUNCDEF;

class FlaskRouteHelper {

  private FlaskRouteHelper() {
  }

  /** True for a return of a Flask view: a function with a route decorator, e.g. `@app.route("/")`. */
  static boolean isViewReturn(ReturnStatement statement) {
    // Only the nearest enclosing function decides. A plain function nested inside a view is not a
    // view, and a return outside any function gives null here and therefore false.
    FunctionDef function = (FunctionDef) TreeUtils.firstAncestorOfKind(statement, FUNCDEF);
    // Only decorators that are calls count, so a bare `@app.route` without parentheses is ignored.
    // The callee must resolve to a symbol whose fully qualified name starts with `flask.` and ends
    // with `.route`, as `@app.route("/")` does in the test.
    return function != null && function.decorators().stream()
      .map(Decorator::expression)
      .filter(expression -> expression.is(CALL_EXPR))
      .map(expression -> ((CallExpression) expression).calleeSymbol())
      .filter(Objects::nonNull)
      .map(Symbol::fullyQualifiedName)
      .anyMatch(name -> name != null && name.startsWith("flask.") && name.endsWith(".route"));
  }

  /** For `app.add_url_rule(rule, endpoint, view_func)`, writes `!flask_url_rule("", rule, view)`. */
  static void registerUrlRule(List<Argument> arguments, BlockBuilder builder, UcfgGenerator.VariableScope scope, PythonFile file) {
    // The view is the third positional argument or the `view_func` keyword, so
    // `add_url_rule("/n")` gets no marker. A rule that is missing or not a plain string falls back
    // to stringConstant's default constant.
    RegularArgument view = TreeLocations.findArgument(arguments, 2, "view_func");
    if (view != null) {
      builder.assignTo(scope.newTemp(),
        call("!flask_url_rule").withArgs(UcfgTreeVisitor.STATIC_CALL_FIRST_ARG,
          TreeLocations.stringConstant(TreeLocations.findArgument(arguments, 0, "rule")), TreeLocations.symbolConstant(view)),
        TreeLocations.location(arguments.get(0), arguments.get(arguments.size() - 1), file));
    }
  }

  /** True for a `Headers.set` call whose key is the literal `Content-Type`, in any case. */
  static boolean setsHeaders(CallExpression call) {
    // The callee is not checked here; callers decide that this is a header set. The key is the
    // first positional argument or `_key`. A variable or f-string key gives null from plainString
    // and so false. `"content-type"` in the test matches through equalsIgnoreCase.
    RegularArgument key = TreeLocations.findArgument(call.arguments(), 0, "_key");
    return key != null && "Content-Type".equalsIgnoreCase(TreeLocations.plainString(key.expression()));
  }
}
