/*
 * Maps a resolved callee name to an extra marker call. Only the two Flask response constructors
 * listed below produce one: `!flask_response`, with the static first argument and, when there is
 * one, the translated body. Every other name produces empty.
 */
package com.bravofen.security.frontend.python.ucfg;

import com.bravofen.ucfg.UCFGBuilder.CallBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.sonar.plugins.python.api.tree.CallExpression;
import org.sonar.plugins.python.api.tree.RegularArgument;

import static com.bravofen.ucfg.UCFGBuilder.call;

class CallRecorder {

  private static final List<String> FLASK_RESPONSES = Arrays.asList("flask.helpers.make_response", "flask.wrappers.Response");

  private CallRecorder() {
  }

  /** The call to write before the function's return: `!flask_response("", body)` for Flask's response constructors. */
  static Optional<CallBuilder> record(String name, CallExpression call, UcfgTreeVisitor visitor) {
    if (!FLASK_RESPONSES.contains(name)) {
      return Optional.empty();
    }
    CallBuilder response = call("!flask_response").withArgs(UcfgTreeVisitor.STATIC_CALL_FIRST_ARG);
    // The body is the first positional argument or the `response` keyword. Without either, the
    // marker keeps only the static first argument. withArgs appends to the same builder, so the
    // two arguments come out in this order.
    RegularArgument body = TreeLocations.findArgument(call.arguments(), 0, "response");
    return Optional.of(body == null ? response : response.withArgs(visitor.expression(body.expression())));
  }
}
