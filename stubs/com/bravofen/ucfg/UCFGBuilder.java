/*
 * Stand-in for the UCFG library (com.bravofen.ucfg), which is not served: builds a UCFG for a
 * method, block by block, each instruction kept as the text it prints as.
 */
package com.bravofen.ucfg;

import com.bravofen.ucfg.UCFGElement.KeywordArgument;
import com.bravofen.ucfg.UCFGElement.LocalizedExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public class UCFGBuilder {

  private final String methodId;
  private final List<Expression.Variable> parameters = new ArrayList<>();
  private final Map<String, List<String>> blocks = new LinkedHashMap<>();

  private UCFGBuilder(String methodId) {
    this.methodId = methodId;
  }

  public static UCFGBuilder createUCFGForMethod(String methodId) {
    return new UCFGBuilder(methodId);
  }

  public void addMethodParam(Expression.Variable parameter) {
    parameters.add(parameter);
  }

  /** Adds an empty block; the first block added is the entry of the UCFG. */
  public BlockBuilder newBasicBlock(String label) {
    BlockBuilder block = new BlockBuilder(label);
    blocks.put(label, block.instructions);
    return block;
  }

  public UCFG build() {
    return new UCFG(methodId, List.copyOf(parameters), blocks);
  }

  public static CallBuilder call(String methodId) {
    return new CallBuilder(methodId);
  }

  public static CallBuilder virtualCall(String name, String defaultMethodId) {
    return new CallBuilder("virtual " + name + "[" + defaultMethodId + "]");
  }

  public static CallBuilder virtualCallWithoutDefaultMethodId(String name) {
    return new CallBuilder("virtual " + name);
  }

  public static Expression.Constant constant(String value) {
    return new Expression.Constant(value);
  }

  public static Expression.IntLiteral intLiteral(int value) {
    return new Expression.IntLiteral(value);
  }

  public static Expression.FieldAccess fieldAccess(Expression.Variable object, Expression.Variable field) {
    return new Expression.FieldAccess(object, field);
  }

  public static class CallBuilder {
    private final String callee;
    private final List<Object> arguments = new ArrayList<>();

    private CallBuilder(String callee) {
      this.callee = callee;
    }

    public CallBuilder withArgs(Expression... args) {
      return withArgs(Arrays.asList(args));
    }

    public CallBuilder withArgs(List<Expression> args) {
      arguments.addAll(args);
      return this;
    }

    public CallBuilder withLocalizedArgs(LocalizedExpression... args) {
      return withLocalizedArgs(Arrays.asList(args));
    }

    public CallBuilder withLocalizedArgs(List<LocalizedExpression> args) {
      return withArgs(args.stream().map(LocalizedExpression::expression).collect(Collectors.toList()));
    }

    /** Keyword arguments come after the positional ones. */
    public CallBuilder withKeywordArguments(List<KeywordArgument> keywordArguments) {
      arguments.addAll(keywordArguments);
      return this;
    }

    @Override
    public String toString() {
      return callee + arguments.stream().map(String::valueOf).collect(Collectors.joining(", ", "(", ")"));
    }
  }

  public static class BlockBuilder {
    private final String label;
    private final List<String> instructions = new ArrayList<>();

    private BlockBuilder(String label) {
      this.label = label;
    }

    public void assignTo(Expression.Variable target, CallBuilder call, @Nullable LocationInFile location) {
      add(target + " = " + call, location);
    }

    /** Identity assignment, `target = __id(value)`, to a variable or a field access. */
    public void id(Expression target, Expression value, @Nullable LocationInFile location) {
      add(target + " = " + call("__id").withArgs(value), location);
    }

    public void newObject(Expression.Variable target, String type, @Nullable LocationInFile location) {
      add(target + " = new " + type, location);
    }

    public void ret(Expression value, @Nullable LocationInFile location) {
      add("ret " + value, location);
    }

    public void jumpTo(BlockBuilder... successors) {
      instructions.add(Stream.of(successors).map(b -> b.label).collect(Collectors.joining(" ", "jump ", "")));
    }

    private void add(String instruction, @Nullable LocationInFile location) {
      instructions.add(location == null ? instruction : (instruction + "   " + location));
    }
  }
}
