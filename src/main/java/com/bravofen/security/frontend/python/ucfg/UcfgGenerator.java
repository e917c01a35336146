/*
 * Turns each Python file into UCFGs. It builds a control flow graph for the module body and for
 * each function definition, nested ones and methods included, and translates every CFG block into
 * a labelled UCFG block through UcfgTreeVisitor. Results pile up across scanFile calls in one
 * list, so ucfgs() returns everything scanned so far. Each UCFG gets its own VariableScope, so
 * temporaries restart at %0 in every function.
 */
package com.bravofen.security.frontend.python.ucfg;

import com.bravofen.ucfg.Expression;
import com.bravofen.ucfg.UCFG;
import com.bravofen.ucfg.UCFGBuilder;
import com.bravofen.ucfg.UCFGBuilder.BlockBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.sonar.plugins.python.api.PythonFile;
import org.sonar.plugins.python.api.PythonFileConsumer;
import org.sonar.plugins.python.api.PythonVisitorContext;
import org.sonar.plugins.python.api.cfg.CfgBlock;
import org.sonar.plugins.python.api.cfg.ControlFlowGraph;
import org.sonar.plugins.python.api.symbols.Symbol;
import org.sonar.plugins.python.api.tree.BaseTreeVisitor;
import org.sonar.plugins.python.api.tree.FunctionDef;
import org.sonar.plugins.python.api.tree.Name;
import org.sonar.plugins.python.api.tree.Parameter;
import org.sonar.python.tree.TreeUtils;

import static com.bravofen.ucfg.UCFGBuilder.constant;

/**
 * Builds the UCFGs of each scanned file: one for the module's own code, named after the module, and one for every
 * function and method, named by its fully qualified name.
 */
public class UcfgGenerator implements PythonFileConsumer {

  /**
   * Grows with each scanned file and is never cleared.
   */
  private final List<UCFG> ucfgs = new ArrayList<>();

  @Override
  public void scanFile(PythonVisitorContext context) {
    PythonFile file = context.pythonFile();
    // Only a trailing `.py` is removed, so `app.py` gives the module UCFG `app()`.
    String moduleName = file.fileName().replaceFirst("\\.py$", "");
    generate(moduleName, Collections.emptyList(), ControlFlowGraph.build(context.rootTree(), file), file);
    context.rootTree().accept(new BaseTreeVisitor() {
      @Override
      public void visitFunctionDef(FunctionDef functionDef) {
        Symbol symbol = functionDef.name().symbol();
        // As for callees, a symbol without a fully qualified name, e.g. a `global` one, goes by its own name.
        String id = Optional.ofNullable(symbol.fullyQualifiedName()).orElse(symbol.name());
        // Keyword-only parameters stay: `def f(a, *, b)` prints as `app.f(a, b)`.
        generate(id, TreeUtils.nonTupleParameters(functionDef), ControlFlowGraph.build(functionDef, file), file);
        // Recursing lets nested functions and class methods, such as `app.C.m`, get their own
        // UCFGs.
        super.visitFunctionDef(functionDef);
      }
    });
  }

  /** The UCFGs built so far. */
  public List<UCFG> ucfgs() {
    return Collections.unmodifiableList(ucfgs);
  }

  private void generate(String id, List<Parameter> parameters, @Nullable ControlFlowGraph cfg, PythonFile file) {
    // A null CFG, which the test gets for a function with a stray `break`, produces no UCFG at
    // all.
    if (cfg == null) {
      return;
    }
    VariableScope scope = new VariableScope();
    UCFGBuilder ucfg = UCFGBuilder.createUCFGForMethod(id);
    // Nameless parameters, such as the bare `*` separator, are filtered out.
    parameters.stream().map(Parameter::name).filter(Objects::nonNull).map(scope::variableFor).forEach(ucfg::addMethodParam);

    Map<CfgBlock, BlockBuilder> blocks = new LinkedHashMap<>();
    // The start block is always labelled 1, whatever its position in cfg.blocks(). The
    // LinkedHashMap keeps insertion order for printing. Each later block gets size + 1, so the
    // first block added after the start block is labelled 2. computeIfAbsent skips the start block
    // when the loop meets it again.
    blocks.put(cfg.start(), ucfg.newBasicBlock("1"));
    for (CfgBlock block : cfg.blocks()) {
      blocks.computeIfAbsent(block, b -> ucfg.newBasicBlock(String.valueOf(blocks.size() + 1)));
    }
    blocks.forEach((block, builder) -> {
      UcfgTreeVisitor visitor = new UcfgTreeVisitor(builder, scope, file);
      block.elements().forEach(element -> element.accept(visitor));
      // Once the visitor reports an explicit return, no jump or default return is added, so the
      // block does not end twice.
      if (visitor.hasExplicitReturn) {
        return;
      }
      // A block with no successors returns the constant `void`, printed as `ret "void"`.
      if (block.successors().isEmpty()) {
        builder.ret(constant("void"), null);
      } else {
        // Successors keep CFG order, so a branch prints as `jump 4 2`.
        builder.jumpTo(block.successors().stream().map(blocks::get).toArray(BlockBuilder[]::new));
      }
    });
    ucfgs.add(ucfg.build());
  }

  /** The variables of one UCFG: fresh temporaries, and Python names as they are written. */
  static class VariableScope {
    /**
     * The `%` prefix keeps temporaries apart from Python names, which cannot start with `%`.
     */
    private int temporaries = 0;

    Expression.Variable newTemp() {
      return new Expression.Variable("%" + temporaries++);
    }

    Expression.Variable variableFor(Name name) {
      // Python names are not renamed, so one name used in several blocks is a single UCFG
      // variable.
      return new Expression.Variable(name.name());
    }
  }
}
