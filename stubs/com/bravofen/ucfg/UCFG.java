/*
 * Stand-in for the UCFG library (com.bravofen.ucfg), which is not served: a built UCFG, its
 * method id, parameters and labelled blocks of instructions, printed as text.
 */
package com.bravofen.ucfg;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public record UCFG(String methodId, List<Expression.Variable> parameters, Map<String, List<String>> blocks) {
  @Override
  public String toString() {
    StringBuilder text = new StringBuilder(methodId)
      .append(parameters.stream().map(Expression::toString).collect(Collectors.joining(", ", "(", ")\n")));
    blocks.forEach((label, instructions) -> {
      text.append(label).append(":\n");
      instructions.forEach(instruction -> text.append("  ").append(instruction).append('\n'));
    });
    return text.toString();
  }
}
