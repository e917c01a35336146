/*
 * Records a Django URL route as a marker call that links the route string to the view's fully
 * qualified name, with the regex flag written as the string constant `true` or `false`.
 */
package com.bravofen.security.frontend.python.ucfg;

import com.bravofen.ucfg.UCFGBuilder.BlockBuilder;

import java.util.List;

import org.sonar.plugins.python.api.PythonFile;
import org.sonar.plugins.python.api.tree.Argument;
import org.sonar.plugins.python.api.tree.RegularArgument;

import static com.bravofen.ucfg.UCFGBuilder.call;
import static com.bravofen.ucfg.UCFGBuilder.constant;

class DjangoUrlHelper {

  private DjangoUrlHelper() {
  }

  /** For `path(route, view)`, `re_path` and `url`, writes `!django_url("", route, view, regex)`. */
  static void registerUrl(List<Argument> arguments, BlockBuilder builder, UcfgGenerator.VariableScope scope, PythonFile file,
    boolean regex) {
    // The view is the second positional argument or the `view` keyword. Without it, as in
    // `path("n/")`, nothing is written. Because a found view means the argument list is not empty,
    // the location's get(0) cannot fail.
    RegularArgument view = TreeLocations.findArgument(arguments, 1, "view");
    if (view != null) {
      builder.assignTo(scope.newTemp(),
        call("!django_url").withArgs(UcfgTreeVisitor.STATIC_CALL_FIRST_ARG,
          TreeLocations.stringConstant(TreeLocations.findArgument(arguments, 0, "route")), TreeLocations.symbolConstant(view),
          constant(String.valueOf(regex))),
        TreeLocations.location(arguments.get(0), arguments.get(arguments.size() - 1), file));
    }
  }
}
