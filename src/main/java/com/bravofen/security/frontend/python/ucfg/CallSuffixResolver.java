/*
 * Derives a suffix that tells environment lookups apart by their literal key, for getter calls and
 * for subscriptions of `os.environ`. The test expects names such as `os.getenv#HOME`, while a
 * lookup by a variable key keeps the bare signature.
 */
package com.bravofen.security.frontend.python.ucfg;

import java.util.Arrays;
import java.util.List;

import org.sonar.plugins.python.api.tree.CallExpression;
import org.sonar.plugins.python.api.tree.Expression;
import org.sonar.plugins.python.api.tree.RegularArgument;
import org.sonar.plugins.python.api.tree.SubscriptionExpression;
import org.sonar.plugins.python.api.tree.Tree;

class CallSuffixResolver {

  private static final List<String> ENVIRONMENT_GETTERS = Arrays.asList("os.getenv", "os.environ.get");

  private CallSuffixResolver() {
  }

  /** `#` and the literal key of an environment lookup, as in `os.environ["QUERY_STRING"]`; "" otherwise. */
  static String suffixFor(String signature, Tree tree) {
    Expression key = null;
    if (ENVIRONMENT_GETTERS.contains(signature)) {
      // The cast requires the caller to pass the call expression for a getter signature and the
      // subscription for `__getitem__`. A tree of another kind throws ClassCastException. The key
      // is the first positional argument or the `key` keyword.
      RegularArgument argument = TreeLocations.findArgument(((CallExpression) tree).arguments(), 0, "key");
      key = argument == null ? null : argument.expression();
    } else if ("os.environ.__getitem__".equals(signature)) {
      List<Expression> subscripts = ((SubscriptionExpression) tree).subscripts().expressions();
      // Only a single subscript counts as a key, so `os.environ[a, b]` gets no suffix.
      key = subscripts.size() == 1 ? subscripts.get(0) : null;
    }
    // plainString gives null for a missing key, a non-literal or an f-string, and each of these
    // yields no suffix.
    String value = TreeLocations.plainString(key);
    return value == null ? "" : ("#" + value);
  }
}
