/*
 * Lowers the Python syntax tree of one function body into UCFG instructions appended to a shared
 * block builder. Statements are visited, and each expression is reduced by expression() to a
 * variable, a constant, or a fresh temporary holding the result of a real or synthetic call.
 * Assignments, deletes, returns and with-items write their targets through assignTo and
 * assignToTempVar, which draw temporaries from the shared variable scope and tag every instruction
 * with its file location. Calls go either to a handler keyed by the callee's fully qualified name
 * or to buildCall, which picks a virtual method call or a static call and appends the arguments.
 * Calls recorded on the way are kept in pendingCalls and written out before each return, unless a
 * flagged Headers.set call was seen earlier; instructions come out in visit order.
 */
package com.bravofen.security.frontend.python.ucfg;

import com.bravofen.ucfg.Expression;
import com.bravofen.ucfg.LocationInFile;
import com.bravofen.ucfg.UCFGBuilder;
import com.bravofen.ucfg.UCFGBuilder.BlockBuilder;
import com.bravofen.ucfg.UCFGBuilder.CallBuilder;
import com.bravofen.ucfg.UCFGElement.KeywordArgument;
import com.bravofen.ucfg.UCFGElement.LocalizedExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.sonar.plugins.python.api.PythonFile;
import org.sonar.plugins.python.api.symbols.AmbiguousSymbol;
import org.sonar.plugins.python.api.symbols.FunctionSymbol;
import org.sonar.plugins.python.api.symbols.Symbol;
import org.sonar.plugins.python.api.tree.AnnotatedAssignment;
import org.sonar.plugins.python.api.tree.Argument;
import org.sonar.plugins.python.api.tree.AssignmentExpression;
import org.sonar.plugins.python.api.tree.AssignmentStatement;
import org.sonar.plugins.python.api.tree.AwaitExpression;
import org.sonar.plugins.python.api.tree.BaseTreeVisitor;
import org.sonar.plugins.python.api.tree.BinaryExpression;
import org.sonar.plugins.python.api.tree.CallExpression;
import org.sonar.plugins.python.api.tree.CompoundAssignmentStatement;
import org.sonar.plugins.python.api.tree.ComprehensionClause;
import org.sonar.plugins.python.api.tree.ComprehensionExpression;
import org.sonar.plugins.python.api.tree.ComprehensionFor;
import org.sonar.plugins.python.api.tree.ComprehensionIf;
import org.sonar.plugins.python.api.tree.ConditionalExpression;
import org.sonar.plugins.python.api.tree.DelStatement;
import org.sonar.plugins.python.api.tree.DictCompExpression;
import org.sonar.plugins.python.api.tree.DictionaryLiteral;
import org.sonar.plugins.python.api.tree.DictionaryLiteralElement;
import org.sonar.plugins.python.api.tree.ExpressionList;
import org.sonar.plugins.python.api.tree.ExpressionStatement;
import org.sonar.plugins.python.api.tree.FunctionDef;
import org.sonar.plugins.python.api.tree.KeyValuePair;
import org.sonar.plugins.python.api.tree.ListLiteral;
import org.sonar.plugins.python.api.tree.Name;
import org.sonar.plugins.python.api.tree.NumericLiteral;
import org.sonar.plugins.python.api.tree.ParenthesizedExpression;
import org.sonar.plugins.python.api.tree.QualifiedExpression;
import org.sonar.plugins.python.api.tree.RegularArgument;
import org.sonar.plugins.python.api.tree.ReprExpression;
import org.sonar.plugins.python.api.tree.ReturnStatement;
import org.sonar.plugins.python.api.tree.SetLiteral;
import org.sonar.plugins.python.api.tree.SliceExpression;
import org.sonar.plugins.python.api.tree.SliceItem;
import org.sonar.plugins.python.api.tree.SliceList;
import org.sonar.plugins.python.api.tree.StringElement;
import org.sonar.plugins.python.api.tree.StringLiteral;
import org.sonar.plugins.python.api.tree.SubscriptionExpression;
import org.sonar.plugins.python.api.tree.Tree;
import org.sonar.plugins.python.api.tree.Tuple;
import org.sonar.plugins.python.api.tree.UnaryExpression;
import org.sonar.plugins.python.api.tree.UnpackingExpression;
import org.sonar.plugins.python.api.tree.WithItem;
import org.sonar.plugins.python.api.types.InferredType;

import static com.bravofen.ucfg.UCFGBuilder.call;
import static com.bravofen.ucfg.UCFGBuilder.constant;
import static com.bravofen.ucfg.UCFGBuilder.intLiteral;
import static com.bravofen.ucfg.UCFGBuilder.virtualCall;
import static com.bravofen.ucfg.UCFGBuilder.virtualCallWithoutDefaultMethodId;
import static org.sonar.plugins.python.api.tree.Tree.Kind.COMP_IF;
import static org.sonar.plugins.python.api.tree.Tree.Kind.KEY_VALUE_PAIR;
import static org.sonar.plugins.python.api.tree.Tree.Kind.MODULO;
import static org.sonar.plugins.python.api.tree.Tree.Kind.NAME;
import static org.sonar.plugins.python.api.tree.Tree.Kind.PLUS;
import static org.sonar.plugins.python.api.tree.Tree.Kind.QUALIFIED_EXPR;
import static org.sonar.plugins.python.api.tree.Tree.Kind.REGULAR_ARGUMENT;
import static org.sonar.plugins.python.api.tree.Tree.Kind.SLICE_EXPR;
import static org.sonar.plugins.python.api.tree.Tree.Kind.SLICE_ITEM;
import static org.sonar.plugins.python.api.tree.Tree.Kind.STRING_LITERAL;
import static org.sonar.plugins.python.api.tree.Tree.Kind.SUBSCRIPTION;
import static org.sonar.plugins.python.api.tree.Tree.Kind.TUPLE;
import static org.sonar.plugins.python.api.tree.Tree.Kind.UNPACKING_EXPR;

/**
 * Visitor over a single function body. hasExplicitReturn, pendingCalls and headerSetSeen
 * accumulate across the whole visit, so an instance reflects everything it has visited so far.
 */
class UcfgTreeVisitor extends BaseTreeVisitor {

  /**
   * Names of synthetic calls emitted for operations that have no direct Python method: conditional
   * expressions, concatenation, array reads and bulk adds, and map removal.
   */
  private static final String CONDITIONAL_EXPRESSION_FUNCTION = "__CONDITIONAL_EXPRESSION";
  private static final String GET_ITEM_METHOD = "__getitem__";
  private static final String SET_ITEM_METHOD = "__setitem__";
  private static final String CONCAT_METHOD = "__concat";
  private static final String ARRAY_GET_METHOD = "__arrayGet";
  private static final String ARRAY_ADD_ALL_METHOD = "__arrayAddAll";
  private static final String ITER_METHOD = "__iter__";
  private static final String MAP_REMOVE_METHOD = "__mapRemove";
  private static final String TUPLE_TYPE = "tuple";
  private static final String LIST_TYPE = "list";
  private static final String SET_TYPE = "set";
  private static final String FROZENSET_TYPE = "frozenset";
  private static final String USER_LIST_TYPE = "collections.UserList";
  private static final String DEQUE_TYPE = "collections.deque";
  private static final String UNION_METHOD = "union";
  private static final String FLASK_ARGS_GET = "flask.globals.request.args.get";
  /**
   * Methods whose arguments go through indexExpression rather than expression(), so integer
   * literals become int literals (-1 becomes LAST) and plain string literals become constants.
   */
  private static final List<String> KEYED_METHODS = Arrays.asList("get", "insert", GET_ITEM_METHOD, SET_ITEM_METHOD, "pop");
  /**
   * The first entry, "dict", is also the type created for dictionary literals.
   */
  private static final List<String> DICT_TYPES = Arrays.asList("dict", "collections.OrderedDict", "collections.UserDict");
  /**
   * Order matters in sequenceTypeOf: the first type the operand can only be wins.
   */
  private static final List<String> SEQUENCE_TYPES = Arrays.asList(LIST_TYPE, TUPLE_TYPE, USER_LIST_TYPE, DEQUE_TYPE);
  private static final List<String> SET_TYPES = Arrays.asList(SET_TYPE, FROZENSET_TYPE);
  /**
   * Produces the keys "set.union" and "frozenset.union", which the constructor maps to unionCall.
   */
  private static final List<String> SET_UNION_METHODS = Stream.of(SET_TYPE, FROZENSET_TYPE)
    .map(s -> String.format("%s.%s", s, UNION_METHOD))
    .collect(Collectors.toList());
  // UNPACK_SIZE is the fixed number of elements extracted when unpacking an argument (e.g *args)
  // in case we can't determine the callee's arguments count at analysis time
  private static final int UNPACK_SIZE = 5;

  /**
   * Maps a literal service name passed to boto3.client to the type that serviceClientCall creates;
   * any name not listed here falls back to an ordinary call.
   */
  private static final Map<String, String> SERVICE_CLIENTS = Map.of(
    "athena", "Athena.Client",
    "rds-data", "RDS.Client",
    "dynamodb", "DynamoDB.Client",
    "sdb", "SimpleDB.Client",
    "redshift-data", "RedshiftDataAPIService.Client"
  );

  /**
   * Fills the first argument slot that holds the receiver in method calls, so a static call's real
   * arguments also start at index 1.
   */
  static final Expression STATIC_CALL_FIRST_ARG = constant("");
  static final Map<String, String> COMPARISON_METHODS;
  static {
    // Maps operator text to the method comparison() calls; "<>", the old inequality spelling,
    // shares "__ne__" with "!=".
    Map<String, String> map = new HashMap<>();
    map.put("==", "__eq__");
    map.put("<=", "__le__");
    map.put(">=", "__ge__");
    map.put("<", "__lt__");
    map.put(">", "__gt__");
    map.put("!=", "__ne__");
    map.put("<>", "__ne__");
    COMPARISON_METHODS = Collections.unmodifiableMap(map);
  }
  /**
   * Block that receives every instruction this visitor emits.
   */
  private final BlockBuilder builder;
  /**
   * Source of named variables for Python names and of fresh temporaries.
   */
  private final UcfgGenerator.VariableScope scope;
  private final PythonFile file;
  /**
   * Filled only by the constructor and keyed by the callee's fully qualified name; each handler
   * receives the call and that name.
   */
  private final Map<String, BiFunction<CallExpression, String, Expression>> callHandlers = new HashMap<>();

  /**
   * Set by visitReturnStatement; left package-visible so it can be read after the visit.
   */
  boolean hasExplicitReturn = false;
  /**
   * Builders returned by CallRecorder for function calls, keyed to the call tree that supplies
   * their location. Being a HashMap, the order in which they are written at a return is not their
   * insertion order.
   */
  private final Map<CallBuilder, Tree> pendingCalls = new HashMap<>();
  /**
   * Once set to true it stays true, because buildMethodCall only ORs into it; from then on returns
   * skip writing pendingCalls.
   */
  private boolean headerSetSeen = false;

  /**
   * Registers the handlers: dict types build from keyword arguments, set and sequence types each
   * get their own initializingConstructor lambda, set unions go to unionCall, and boto3.client
   * goes to serviceClientCall. Because the name passed to a handler is the callee's fully
   * qualified name, an object created by a constructor handler takes that name as its type.
   */
  public UcfgTreeVisitor(BlockBuilder builder, UcfgGenerator.VariableScope scope, PythonFile file) {
    this.builder = builder;
    this.scope = scope;
    this.file = file;
    for (String type : DICT_TYPES) {
      callHandlers.put(type, this::writeDictionaryConstructor);
    }
    for (String type : SET_TYPES) {
      callHandlers.put(type, initializingConstructor());
    }
    for (String type : SEQUENCE_TYPES) {
      callHandlers.put(type, initializingConstructor());
    }
    for (String type : SET_UNION_METHODS) {
      callHandlers.put(type, this::unionCall);
    }
    callHandlers.put("boto3.client", this::serviceClientCall);
  }

  /**
   * The body does not call super, so nothing inside a nested def is visited and its statements add
   * no instructions to this block.
   */
  @Override
  public void visitFunctionDef(FunctionDef functionDef) {
    // Skip nested definitions
  }

  @Override
  public void visitExpressionStatement(ExpressionStatement statement) {
    // Each expression is lowered only for the instructions it emits; the resulting value is
    // discarded.
    statement.expressions().forEach(this::expression);
  }

  /**
   * Lowers the whole node through expression() instead of descending with super, so inner parts
   * are handled once, by expression(), and not also by the base visitor.
   */
  @Override
  public void visitQualifiedExpression(QualifiedExpression qualifiedExpression) {
    expression(qualifiedExpression);
  }

  /**
   * As with qualified expressions, the whole call, including its callee and arguments, is lowered
   * by expression() and not by the base visitor.
   */
  @Override
  public void visitCallExpression(CallExpression callExpression) {
    expression(callExpression);
  }

  /**
   * The resource is lowered first and the alias second, so `with open(p) as f` emits the open call
   * and then assigns f from __id of that result. When there is no alias, or the alias does not
   * lower to a variable, nothing is assigned.
   */
  @Override
  public void visitWithItem(WithItem withItem) {
    Expression resource = expression(withItem.test());
    org.sonar.plugins.python.api.tree.Expression alias = withItem.expression();
    if (alias == null) {
      return;
    }
    Expression aliasExpression = expression(alias);
    if (aliasExpression.isVariable()) {
      builder.assignTo((Expression.Variable) aliasExpression, call("__id").withArgs(resource), location(withItem));
    }
  }

  /**
   * A bare `return` yields the constant "void". One value is lowered directly, and several values
   * become a tuple whose location spans the first to the last expression; `return a, b` creates a
   * tuple object plus two __arrayAdd calls. The Flask view-return call is emitted only when a
   * value exists.
   */
  @Override
  public void visitReturnStatement(ReturnStatement statement) {
    hasExplicitReturn = true;
    Expression content;
    List<org.sonar.plugins.python.api.tree.Expression> expressions = statement.expressions();
    if (expressions.isEmpty()) {
      content = constant("void");
    } else {
      int size = expressions.size();
      if (size == 1) {
        content = expression(expressions.get(0));
      } else {
        content = buildTuple(expressions, location(expressions.get(0), expressions.get(size - 1)));
      }
      if (FlaskRouteHelper.isViewReturn(statement)) {
        assignToTempVar(call("!flask_view_return").withArgs(STATIC_CALL_FIRST_ARG, content), statement);
      }
    }
    // Recorded calls are written before the return unless a flagged Headers.set call was seen
    if (!headerSetSeen) {
      // The map is never cleared, so in a body with two returns every recorded call is written
      // before each of them.
      pendingCalls.forEach(this::assignToTempVar);
    }
    builder.ret(content, location(statement));
  }

  @Override
  public void visitAssignmentStatement(AssignmentStatement statement) {
    // The right side is lowered once, before any target, so `a = b = f()` emits a single call
    // whose result is assigned to each target list in turn.
    Expression rhs = expression(statement.assignedValue());

    for (ExpressionList lhs : statement.lhsExpressions()) {
      // A target list without commas, such as `x = ...`, is a single target; `a, b = ...` has a
      // comma and is unpacked.
      if (lhs.commas().isEmpty()) {
        assignToSingleTarget(statement, lhs, rhs);
      } else {
        assignUnpacked(statement, lhs, rhs);
      }
    }
  }

  /**
   * Names, fields and subscriptions receive the value. For any other target the value is dropped
   * and a fresh temporary gets an empty constant at the statement's location.
   */
  private void assignToSingleTarget(AssignmentStatement statement, ExpressionList lhs, Expression rhs) {
    if (lhs.expressions().size() == 1 && lhs.expressions().get(0).is(NAME, QUALIFIED_EXPR, SUBSCRIPTION)) {
      assignTo(lhs.expressions().get(0), rhs, statement);
    } else {
      Expression.Variable temp = scope.newTemp();
      builder.id(temp, constant(""), location(statement));
    }
  }

  /**
   * The right side is wrapped in __iter__, and each target then reads one element by index. For
   * `a, *b, c = x` there are n = 3 targets: a gets index 0, the starred b gets "" and turns on
   * afterStar, and c starts at "" but, being the last target, gets LAST. In `a, *b, c, d = x`, c
   * gets "" and d gets LAST.
   */
  private void assignUnpacked(AssignmentStatement statement, ExpressionList lhs, Expression rhs) {
    Expression.Variable iterable = assignToTempVar(virtualCallWithoutDefaultMethodId(ITER_METHOD).withArgs(rhs), statement.assignedValue());
    int cursor = 0;
    int n = lhs.expressions().size();
    boolean afterStar = false;

    for (org.sonar.plugins.python.api.tree.Expression lhsItem : lhs.expressions()) {
      Expression index = afterStar ? constant("") : intLiteral(cursor);
      if (lhsItem.is(UNPACKING_EXPR)) {
        lhsItem = ((UnpackingExpression) lhsItem).expression();
        afterStar = true;
        index = constant("");
      } else if (cursor == n - 1) {
        index = Expression.LAST;
      }
      // The element is fetched into a temporary located at the target and then assigned. Targets
      // that assignTo does not handle still have their element fetched, but nothing is written to
      // them.
      Expression.Variable element = assignToTempVar(call(ARRAY_GET_METHOD).withArgs(iterable, index), lhsItem);
      assignTo(lhsItem, element, statement);
      cursor++;
    }
  }

  @Override
  public void visitAnnotatedAssignment(AnnotatedAssignment tree) {
    // A bare annotation such as `x: int` has no value and emits nothing.
    if (tree.assignedValue() == null) {
      return;
    }
    Expression rhs = expression(tree.assignedValue());
    assignTo(tree.variable(), rhs, tree);
  }

  /**
   * Only `+=` is modelled as producing a value. Every other operator lowers both sides for their
   * side effects and assigns the empty constant to the target, so `s *= 2` leaves s holding "".
   */
  @Override
  public void visitCompoundAssignment(CompoundAssignmentStatement tree) {
    org.sonar.plugins.python.api.tree.Expression lhs = tree.lhsExpression();
    org.sonar.plugins.python.api.tree.Expression rhs = tree.rhsExpression();
    Expression result;
    if (tree.compoundAssignmentToken().value().equals("+=")) {
      // Sequence operands build a fresh collection; otherwise a __concat call with both sides and
      // their locations is emitted, as for strings.
      if (isConcatOperands(lhs, rhs)) {
        String type = sequenceTypeOf(lhs);
        result = combineCollections(tree, lhs, rhs, type);
      } else {
        result = assignToTempVar(call(CONCAT_METHOD).withLocalizedArgs(localizedExpression(lhs), localizedExpression(rhs)), tree);
      }
    } else {
      expression(lhs);
      expression(rhs);
      result = constant("");
    }
    assignTo(tree.lhsExpression(), result, tree);
  }

  /**
   * Creates an object of typeName and appends both operands at LAST. `[1] + [2]` gives a new list,
   * then __arrayAddAll(sum, LAST, left), then __arrayAddAll(sum, LAST, right). Each operand is
   * lowered just before its own add, and each add is located at its operand.
   */
  private Expression.Variable combineCollections(Tree cause, org.sonar.plugins.python.api.tree.Expression one,
    org.sonar.plugins.python.api.tree.Expression two, String typeName) {
    Expression.Variable sum = scope.newTemp();
    builder.newObject(sum, typeName, location(cause));

    assignToTempVar(call(ARRAY_ADD_ALL_METHOD).withArgs(sum, Expression.LAST, expression(one)), one);
    assignToTempVar(call(ARRAY_ADD_ALL_METHOD).withArgs(sum, Expression.LAST, expression(two)), two);

    return sum;
  }

  @Override
  public void visitAssignmentExpression(AssignmentExpression tree) {
    // Handles walrus expressions reached through the base visitor; the same assignment inside a
    // lowered expression is handled by the ASSIGNMENT_EXPRESSION case of expression().
    Expression rhs = expression(tree.expression());
    assignTo(tree.lhsName(), rhs, tree);
  }

  @Override
  public void visitDelStatement(DelStatement statement) {
    // The `return` statements inside the lambda skip to the next target. `del d["k"]` becomes
    // __mapRemove and `del l[:]` becomes __arrayClear; any other target, including `del l[i]` with
    // a variable index, is only walked by the base visitor, so calls inside it are still lowered.
    statement.expressions().forEach(e -> {
      if (e.is(SUBSCRIPTION)) {
        SubscriptionExpression subscription = (SubscriptionExpression) e;
        List<org.sonar.plugins.python.api.tree.Expression> indices = subscription.subscripts().expressions();
        if (indices.size() == 1 && tryDeleteSubscript(subscription, indices.get(0))) {
          return;
        }
      } else if (isFullSlice(e)) {
        SliceExpression slice = (SliceExpression) e;
        Expression object = expression(slice.object());
        assignToTempVar(call("__arrayClear").withArgs(object), slice);
        return;
      }
      e.accept(this);
    });
  }

  /**
   * True only for `e[...]` holding exactly one slice item that has neither a lower nor an upper
   * bound, as in `e[:]`.
   */
  private static boolean isFullSlice(org.sonar.plugins.python.api.tree.Expression expression) {
    if (!expression.is(SLICE_EXPR)) {
      return false;
    }
    SliceList sliceList = ((SliceExpression) expression).sliceList();
    return sliceList.slices().size() == 1 && isEmptySliceItem(sliceList.slices().get(0));
  }

  private static boolean isEmptySliceItem(Tree tree) {
    if (!tree.is(SLICE_ITEM)) {
      return false;
    }
    SliceItem item = (SliceItem) tree;
    return item.lowerBound() == null && item.upperBound() == null;
  }

  /**
   * Accepts integer literals, including signed ones, and string literals; anything else returns
   * false before lowering, leaving the caller to walk the target. `del l[0]` removes int 0, `del
   * l[-1]` removes LAST, and `del d["k"]` removes the constant "k". An f-string key is lowered to
   * its concatenation temporary.
   */
  private boolean tryDeleteSubscript(SubscriptionExpression subscription, org.sonar.plugins.python.api.tree.Expression index) {
    Optional<Integer> integerIndex = integerValue(index);
    if (integerIndex.isEmpty() && !index.is(STRING_LITERAL)) {
      return false;
    }
    Expression collection = expression(subscription.object());
    Expression indexExpression = integerIndex.map(UcfgTreeVisitor::indexLiteral)
      .orElseGet(() -> expressionOrConstant(index));
    assignToTempVar(call(MAP_REMOVE_METHOD).withArgs(collection, indexExpression), subscription);
    return true;
  }

  /**
   * A field target is written only when its qualifier lowers to a variable. A subscription target
   * becomes a __setitem__(object, index, rhs) call whose result goes into an unused temporary. Any
   * other kind of target emits nothing. Because rhs was lowered by the caller, the target object's
   * instructions come after those of the value.
   */
  private void assignTo(org.sonar.plugins.python.api.tree.Expression lhs, Expression rhs, Tree cause) {
    if (lhs.is(QUALIFIED_EXPR)) {
      Expression.FieldAccess fieldAccess = fieldAccess((QualifiedExpression) lhs);
      if (fieldAccess != null) {
        builder.id(fieldAccess, rhs, location(cause));
      }
    } else if (lhs.is(NAME)) {
      Name nameTree = (Name) lhs;
      Expression.Variable var = scope.variableFor(nameTree);
      builder.id(var, rhs, location(cause));
    } else if (lhs.is(SUBSCRIPTION)) {
      SubscriptionExpression subscription = (SubscriptionExpression) lhs;
      Expression.Variable temp = scope.newTemp();
      builder.assignTo(temp,
        virtualCallWithoutDefaultMethodId(SET_ITEM_METHOD).withArgs(
          expression(subscription.object()),
          subscriptIndex(subscription),
          rhs),
        location(cause));
    }
  }

  /**
   * The method path needs both a qualified callee and a positive isInstanceMethodCall. `obj.m()`
   * with an unresolved symbol takes it, while `mod.f()` resolving to a plain function with a fully
   * qualified name becomes a static call.
   */
  private CallBuilder buildCall(CallExpression call) {
    if (call.callee().is(QUALIFIED_EXPR) && isInstanceMethodCall(call)) {
      return buildMethodCall(call);
    }
    return buildFunctionCall(call);
  }

  /**
   * The order is: route registration for add_url_rule, recording the call (its result unused
   * here), lowering the qualifier, then resolving the full method name first from declared
   * members, then from all members, and finally from fallbackFullName.
   */
  private CallBuilder buildMethodCall(CallExpression call) {
    QualifiedExpression callee = (QualifiedExpression) call.callee();
    String name = callee.name().name();
    if (name.equals("add_url_rule")) {
      FlaskRouteHelper.registerUrlRule(call.arguments(), builder, scope, file);
    }

    CallRecorder.record(name, call, this);

    Expression qualifier = expression(callee.qualifier());
    InferredType qualifierType = callee.qualifier().type();

    String qualifiedName = qualifierType.resolveDeclaredMember(name)
      .or(() -> qualifierType.resolveMember(name))
      .map(Symbol::fullyQualifiedName)
      .orElse(null);
    if (qualifiedName == null) {
      qualifiedName = fallbackFullName(name);
    }

    if ("werkzeug.datastructures.Headers.set".equals(qualifiedName)
      || "werkzeug.datastructures.headers.Headers.set".equals(qualifiedName)) {
      // The flag is set only when the resolved name is one of the two Headers.set spellings and
      // FlaskRouteHelper approves the call, and it is never reset.
      headerSetSeen = headerSetSeen || FlaskRouteHelper.setsHeaders(call);
    }

    // `lst.pop()` with no arguments receives LAST as its index, so it reads the last element; pop
    // with arguments takes the keyed path below.
    if (name.equals("pop") && call.arguments().isEmpty()) {
      return virtualCall(name, qualifiedName).withArgs(qualifier, Expression.LAST);
    }

    CallBuilder callBuilder = virtualCall(name, qualifiedName);
    return addArguments(callBuilder, qualifier, call, KEYED_METHODS.contains(name));
  }

  /**
   * Only "replace" has a fallback; every other unresolved method gets the empty string as its full
   * name.
   */
  private static String fallbackFullName(String methodName) {
    if ("replace".equals(methodName)) {
      return "str.replace";
    }
    return "";
  }

  /**
   * The callee must be a dotted chain of names. Otherwise, as with `f()()` or `x[0]()`, an __id
   * call on the placeholder is returned and the arguments are never lowered. A symbol's fully
   * qualified name wins over its plain name, which wins over the text. Flask args.get with dynamic
   * or typed arguments also collapses to __id. The Django routing functions register a URL and get
   * no suffix.
   */
  private CallBuilder buildFunctionCall(CallExpression call) {
    Symbol symbol = call.calleeSymbol();
    String functionName = qualifiedName(call.callee());
    if (functionName == null) {
      return UCFGBuilder.call("__id").withArgs(STATIC_CALL_FIRST_ARG);
    }
    if (symbol != null) {
      functionName = Optional.ofNullable(symbol.fullyQualifiedName()).orElse(symbol.name());
    }
    Objects.requireNonNull(functionName);
    if (isFlaskArgsGet(functionName, call.arguments())) {
      return UCFGBuilder.call("__id").withArgs(STATIC_CALL_FIRST_ARG);
    }
    if (functionName.equals("django.urls.conf.path")
      || functionName.equals("django.urls.conf.re_path")
      || functionName.equals("django.conf.urls.url")) {
      DjangoUrlHelper.registerUrl(call.arguments(), builder, scope, file, !functionName.equals("django.urls.conf.path"));
    } else {
      functionName = functionName + CallSuffixResolver.suffixFor(functionName, call);
    }
    // The recorded builder is kept for the next return, keyed to this call, while the call itself
    // is still emitted here through the returned builder.
    CallRecorder.record(functionName, call, this).ifPresent(callBuilder -> pendingCalls.put(callBuilder, call));
    return addArguments(call(functionName), STATIC_CALL_FIRST_ARG, call, false);
  }

  /**
   * True when the callee is unresolved, has no fully qualified name, is an instance method, or is
   * ambiguous with every alternative an instance method; a resolved module function or class
   * yields false.
   */
  private static boolean isInstanceMethodCall(CallExpression call) {
    Symbol symbol = call.calleeSymbol();
    return symbol == null || symbol.fullyQualifiedName() == null || isInstanceMethod(symbol) ||
      (symbol.kind() == Symbol.Kind.AMBIGUOUS &&
        ((AmbiguousSymbol) symbol).alternatives().stream().allMatch(UcfgTreeVisitor::isInstanceMethod));
  }

  private static boolean isInstanceMethod(Symbol symbol) {
    return symbol.kind() == Symbol.Kind.FUNCTION && ((FunctionSymbol) symbol).isInstanceMethod();
  }

  /**
   * Only a call whose sole argument is `*x` takes the unpacking path; `f(*a, b)` and `f(**kw)` go
   * through the regular path.
   */
  private CallBuilder addArguments(CallBuilder callBuilder, Expression qualifier, CallExpression call, boolean isKeyed) {
    List<Argument> arguments = call.arguments();
    if (isStarredSingle(arguments)) {
      return addUnpackedArguments(callBuilder, qualifier, (UnpackingExpression) arguments.get(0), call.calleeSymbol());
    } else {
      return addRegularArguments(callBuilder, qualifier, arguments, isKeyed);
    }
  }

  /**
   * Checking the star token excludes `**kw`, which is also an unpacking expression.
   */
  private static boolean isStarredSingle(List<Argument> arguments) {
    return arguments.size() == 1
      && arguments.get(0).is(UNPACKING_EXPR)
      && "*".equals(((UnpackingExpression) arguments.get(0)).starToken().value());
  }

  /**
   * With a known function, a variadic parameter gives the iterable itself when it is the only
   * parameter and "" otherwise, and a non-variadic function with three parameters gets elements 0
   * to 2. With an unknown callee, `g(*xs)` passes the qualifier and then xs[0] to xs[4].
   */
  private CallBuilder addUnpackedArguments(CallBuilder callBuilder, Expression qualifier, UnpackingExpression unpacking,
    @Nullable Symbol symbol) {
    List<Expression> expressions;
    if (symbol instanceof FunctionSymbol) {
      FunctionSymbol functionSymbol = (FunctionSymbol) symbol;
      int parameters = functionSymbol.parameters().size();
      if (functionSymbol.hasVariadicParameter()) {
        // A function whose only parameter is variadic receives the unpacked iterable itself;
        // with other parameters the starred value is left unknown
        if (parameters == 1) {
          expressions = Collections.singletonList(expression(unpacking.expression()));
        } else {
          expressions = Collections.singletonList(constant(""));
        }
      } else {
        expressions = unpackElements(unpacking, parameters);
      }
    } else {
      expressions = unpackElements(unpacking, UNPACK_SIZE);
    }
    return callBuilder.withArgs(
      Stream.concat(Stream.of(qualifier), expressions.stream()).toArray(Expression[]::new));
  }

  /**
   * The iterable is lowered once, and each element is read into its own temporary. When howMany is
   * 0 there are no reads and only the qualifier is passed.
   */
  private List<Expression> unpackElements(UnpackingExpression unpack, int howMany) {
    List<Expression> expressions = new ArrayList<>();
    Expression iterable = expression(unpack.expression());
    for (int i = 0; i < howMany; i++) {
      Expression.IntLiteral idx = intLiteral(i);
      Expression.Variable elem = assignToTempVar(call(ARRAY_GET_METHOD).withArgs(iterable, idx), unpack);
      expressions.add(elem);
    }
    return expressions;
  }

  /**
   * The qualifier always comes first. Any argument that is not regular (an unpacking) keeps its
   * position as "". Keyword arguments are collected separately in source order, so `f(a, k=b)`
   * passes (qualifier, a) plus keyword k=b.
   */
  private CallBuilder addRegularArguments(CallBuilder callBuilder, Expression qualifier,
    List<Argument> arguments, boolean isKeyed) {
    List<Expression> positional = new ArrayList<>();
    List<KeywordArgument> keywordArguments = new ArrayList<>();
    for (Argument argument : arguments) {
      if (!argument.is(REGULAR_ARGUMENT)) {
        positional.add(constant(""));
      } else {
        RegularArgument regArg = (RegularArgument) argument;
        Expression expression;
        if (isKeyed) {
          // Keyed methods get literal keys and indices as constants
          expression = indexExpression(regArg.expression());
        } else {
          expression = expression(regArg.expression());
        }
        Name keywordArgument = regArg.keywordArgument();
        if (keywordArgument != null) {
          KeywordArgument keywordExpression = new KeywordArgument(keywordArgument.name(), expression);
          keywordArguments.add(keywordExpression);
        } else {
          positional.add(expression);
        }
      }
    }
    return callBuilder.withArgs(Stream.concat(Stream.of(qualifier), positional.stream())
      .toArray(Expression[]::new))
      .withKeywordArguments(keywordArguments);
  }

  private static boolean isFlaskArgsGet(String functionName, List<Argument> arguments) {
    return functionName.equals(FLASK_ARGS_GET) && hasDynamicOrTypedArgs(arguments);
  }

  /**
   * Returns true on any unpacking, on a keyword named `type`, or on more than two regular
   * arguments: get("a") and get("a", "d") give false, while get("a", "d", int) and get("a",
   * type=int) give true. Every argument that is not an unpacking is cast to RegularArgument.
   */
  private static boolean hasDynamicOrTypedArgs(List<Argument> arguments) {
    int regularArgs = 0;
    for (Argument argument : arguments) {
      if (argument.is(UNPACKING_EXPR)) {
        return true;
      }
      Name keywordArgument = ((RegularArgument) argument).keywordArgument();
      if (keywordArgument != null && keywordArgument.name().equals("type")) {
        return true;
      }
      regularArgs += 1;
    }
    return regularArgs > 2;
  }

  /**
   * Returns the value of a Python expression, emitting whatever instructions computing it needs.
   * Kinds that break out of the switch, or that are not listed, end with the empty constant after
   * their parts have been lowered for side effects.
   */
  Expression expression(org.sonar.plugins.python.api.tree.Expression expression) {
    switch (expression.getKind()) {
      case NAME:
        return scope.variableFor((Name) expression);
      case STRING_LITERAL:
        return stringLiteral((StringLiteral) expression);
      case CALL_EXPR:
        return callExpression((CallExpression) expression);
      case QUALIFIED_EXPR:
        // The field is read into a fresh temporary at the expression's location; when the
        // qualifier is not a variable the case ends with the empty constant.
        Expression.FieldAccess fieldAccess = fieldAccess((QualifiedExpression) expression);
        if (fieldAccess != null) {
          Expression.Variable temp = scope.newTemp();
          builder.id(temp, fieldAccess, location(expression));
          return temp;
        }
        break;
      case ASSIGNMENT_EXPRESSION:
        AssignmentExpression assignExpr = (AssignmentExpression) expression;
        Expression rhs = expression(assignExpr.expression());
        assignTo(assignExpr.lhsName(), rhs, assignExpr);
        // The value of a walrus expression is its right side, not the assigned variable.
        return rhs;
      case SUBSCRIPTION:
        return assignToTempVar(subscriptCall((SubscriptionExpression) expression), expression);
      case PARENTHESIZED:
        return expression(((ParenthesizedExpression) expression).expression());
      case PLUS:
        BinaryExpression plusExpression = (BinaryExpression) expression;
        org.sonar.plugins.python.api.tree.Expression left = plusExpression.leftOperand();
        org.sonar.plugins.python.api.tree.Expression right = plusExpression.rightOperand();
        // Sequence operands build a new collection; anything else becomes a flattened __concat
        // over the whole `+` chain.
        if (isConcatOperands(left, right)) {
          String typeName = sequenceTypeOf(left);
          return combineCollections(plusExpression, left, right, typeName);
        }
        return concatenation(plusExpression);
      case MODULO:
        // `%` formatting is modelled as a concatenation of the format string and its operands.
        return concatenation((BinaryExpression) expression);
      case COMPARISON:
        return comparison((BinaryExpression) expression);
      case EXPRESSION_LIST:
        List<Expression> expressions = ((ExpressionList) expression).expressions().stream().map(this::expression)
          .collect(Collectors.toList());
        // A one-element list unwraps to its element; with more elements each is lowered but the
        // result is the empty constant.
        if (expressions.size() == 1) {
          return expressions.get(0);
        }
        break;
      case AWAIT:
        return expression(((AwaitExpression) expression).expression());
      case DICTIONARY_LITERAL:
        return dictionaryLiteral((DictionaryLiteral) expression);
      case LIST_LITERAL:
        return listLiteral((ListLiteral) expression);
      case TUPLE:
        return tupleLiteral((Tuple) expression);
      case DICT_COMPREHENSION:
        // The clauses, key and value are lowered for their side effects; the comprehension itself
        // has no tracked value.
        DictCompExpression dictComp = (DictCompExpression) expression;
        comprehension(dictComp.comprehensionFor());
        expression(dictComp.keyExpression());
        expression(dictComp.valueExpression());
        break;
      case GENERATOR_EXPR:
      case SET_COMPREHENSION:
      case LIST_COMPREHENSION:
        ComprehensionExpression comprehensionExpression = (ComprehensionExpression) expression;
        comprehension(comprehensionExpression.comprehensionFor());
        expression(comprehensionExpression.resultExpression());
        break;
      case UNPACKING_EXPR:
        expression(((UnpackingExpression) expression).expression());
        break;
      case REPR:
        expression(((ReprExpression)expression).expressionList());
        break;
      case SET_LITERAL:
        return setLiteral((SetLiteral) expression);
      case CONDITIONAL_EXPR:
        ConditionalExpression conditionalExpression = (ConditionalExpression) expression;
        // All three parts are lowered unconditionally and in order, then combined into a single
        // call, since both branches may supply the value.
        Expression condition = expression(conditionalExpression.condition());
        Expression trueExp = expression(conditionalExpression.trueExpression());
        Expression falseExp = expression(conditionalExpression.falseExpression());
        return assignToTempVar(call(CONDITIONAL_EXPRESSION_FUNCTION).withArgs(condition, trueExp, falseExp), expression);
      case SLICE_EXPR:
        SliceExpression slice = (SliceExpression) expression;
        // The object is lowered before the full-slice check, so its instructions are emitted in
        // both cases; other slices only lower their bounds and have no tracked value.
        Expression sliceObject = expression(slice.object());
        if (isFullSlice(expression)) {
          // `e[:]` is a shallow copy
          return assignToTempVar(virtualCallWithoutDefaultMethodId("copy").withArgs(sliceObject), expression);
        }
        expressionSlices(slice.sliceList());
        break;
      default:
        // Other binary operators, such as `-` or `and`, and unary operators only lower their
        // operands.
        if (expression instanceof BinaryExpression) {
          BinaryExpression binaryExpression = (BinaryExpression) expression;
          expression(binaryExpression.leftOperand());
          expression(binaryExpression.rightOperand());
        } else if (expression instanceof UnaryExpression) {
          expression(((UnaryExpression) expression).expression());
        }
    }
    return constant("");
  }

  /**
   * Indicates if we are concatenating collections: at least one operand can only be a sequence type.
   */
  private static boolean isConcatOperands(org.sonar.plugins.python.api.tree.Expression left,
                                          org.sonar.plugins.python.api.tree.Expression right) {
    // One side is enough: `x + [1]` with x of unknown type still counts as list concatenation.
    InferredType leftType = left.type();
    InferredType rightType = right.type();
    return isSequenceType(leftType) || isSequenceType(rightType);
  }

  private static boolean isSequenceType(InferredType type) {
    // canOnlyBe requires the inferred type to be exactly one of these types, not merely possibly
    // one.
    return SEQUENCE_TYPES.stream().anyMatch(type::canOnlyBe);
  }

  private static String sequenceTypeOf(org.sonar.plugins.python.api.tree.Expression operand) {
    // Only the given operand is checked: `(1,) + x` gives "tuple", while `x + (1,)` with x unknown
    // falls back to "list".
    InferredType t = operand.type();
    return SEQUENCE_TYPES.stream()
      .filter(t::canOnlyBe)
      .findFirst()
      // LIST_TYPE is the default
      .orElse(LIST_TYPE);
  }

  /**
   * Creates a "dict" object and emits one __mapSet per key/value pair. Plain string keys become
   * constants and other keys are lowered. `{"a": x, **d}` gives a single __mapSet(dict, "a", x),
   * with d only lowered.
   */
  private Expression dictionaryLiteral(DictionaryLiteral dictionaryLiteral) {
    Expression.Variable dictObject = scope.newTemp();
    builder.newObject(dictObject, DICT_TYPES.get(0), location(dictionaryLiteral));
    for (DictionaryLiteralElement item : dictionaryLiteral.elements()) {
      if (item.is(UNPACKING_EXPR)) {
        // unpacked dictionaries are only visited, their entries are not recorded
        expression((UnpackingExpression) item);
      } else if (item.is(KEY_VALUE_PAIR)) {
        KeyValuePair elementOfDict = (KeyValuePair) item;
        Expression key = expressionOrConstant(elementOfDict.key());
        Expression value = expression(elementOfDict.value());
        assignToTempVar(call("__mapSet").withArgs(dictObject, key, value), elementOfDict);
      }
    }
    return dictObject;
  }

  private Expression tupleLiteral(Tuple tuple) {
    // A tuple operand of `%` is expanded by the concatenation itself
    if (tuple.parent().is(MODULO)) {
      return constant("");
    }
    // Used both for tuple literals and for multi-value returns.
    return buildTuple(tuple.elements(), location(tuple));
  }

  private Expression buildTuple(List<org.sonar.plugins.python.api.tree.Expression> expressions, LocationInFile location) {
    Expression.Variable tupleObject = scope.newTemp();
    builder.newObject(tupleObject, TUPLE_TYPE, location);
    addElements(tupleObject, expressions, Expression.LAST);
    return tupleObject;
  }

  private Expression listLiteral(ListLiteral listLiteral) {
    Expression.Variable listObject = scope.newTemp();
    builder.newObject(listObject, LIST_TYPE, location(listLiteral));
    addElements(listObject, listLiteral.elements().expressions(), Expression.LAST);
    return listObject;
  }

  private Expression setLiteral(SetLiteral setLiteral) {
    Expression.Variable setObject = scope.newTemp();
    builder.newObject(setObject, SET_TYPE, location(setLiteral));
    addElements(setObject, setLiteral.elements(), Expression.LAST);
    return setObject;
  }

  /**
   * Every element goes in at the given index, which is LAST for all callers here. `[a, *b]` gives
   * __arrayAdd(list, LAST, a) followed by __arrayAddAll(list, LAST, b), each located at its
   * element.
   */
  private void addElements(Expression container, List<org.sonar.plugins.python.api.tree.Expression> elements, Expression index) {
    for (org.sonar.plugins.python.api.tree.Expression element : elements) {
      if (element.is(UNPACKING_EXPR)) {
        // unpacked elements are added all at once
        Expression unpackedElement = expression(((UnpackingExpression) element).expression());
        assignToTempVar(call(ARRAY_ADD_ALL_METHOD).withArgs(container, index, unpackedElement), element);
      } else {
        Expression value = expression(element);
        assignToTempVar(call("__arrayAdd").withArgs(container, index, value), element);
      }
    }
  }

  /**
   * A handler registered for the callee's fully qualified name takes precedence, so `dict(a=1)`
   * builds a dictionary object. Without a symbol or a handler, the call is built by buildCall and
   * its result stored in a temporary.
   */
  private Expression callExpression(CallExpression call) {
    Symbol symbol = call.calleeSymbol();
    if (symbol != null) {
      String fqn = symbol.fullyQualifiedName();
      BiFunction<CallExpression, String, Expression> handler = callHandlers.get(fqn);
      if (handler != null) {
        return handler.apply(call, fqn);
      }
    }

    return assignToTempVar(buildCall(call), call);
  }

  /**
   * Only keyword arguments become entries: `dict(a=x)` gives a new object plus __mapSet(dict, "a",
   * x). Positional and `**` arguments are neither recorded nor lowered.
   */
  Expression writeDictionaryConstructor(CallExpression expr, String fullyQualifiedName) {
    Expression.Variable dict = scope.newTemp();
    builder.newObject(dict, fullyQualifiedName, location(expr));
    expr.arguments().stream()
      .filter(a -> a.is(REGULAR_ARGUMENT))
      .map(RegularArgument.class::cast)
      .filter(a -> a.keywordArgument() != null)
      .forEach(a -> assignToTempVar(call("__mapSet").withArgs(dict, constant(a.keywordArgument().name()),
          expression(a.expression())), a));

    return dict;
  }

  /**
   * Only the first argument, and only if it is regular, is lowered and passed to __init__.
   * `list()` gives an empty object, `list(*xs)` has no initialisation, and further arguments are
   * not lowered.
   */
  private BiFunction<CallExpression, String, Expression> initializingConstructor() {
    return (call, typeName) -> {
      Expression.Variable container = scope.newTemp();
      builder.newObject(container, typeName, location(call));
      if (!call.arguments().isEmpty()) {
        Argument arg = call.arguments().get(0);
        if (arg.is(REGULAR_ARGUMENT)) {
          Expression init = expression(((RegularArgument)arg).expression());
          assignToTempVar(virtualCallWithoutDefaultMethodId("__init__").withArgs(container, init), call);
        }
      }
      return container;
    };
  }

  /**
   * The callee is cast to a qualified expression, so the receiver is the qualifier. `s.union(a,
   * b)` becomes union(s, __iter__(a), __iter__(b)), and unpacking arguments are skipped.
   */
  private Expression unionCall(CallExpression call, String ignored) {
    QualifiedExpression callee = (QualifiedExpression) call.callee();
    Expression set = expression(callee.qualifier());
    List<Argument> arguments = call.arguments();
    List<Expression> args = new ArrayList<>(arguments.size() + 1);
    // 'this' argument
    args.add(set);
    for (Argument a : arguments) {
      if (a.is(REGULAR_ARGUMENT)) {
        RegularArgument regularArg = (RegularArgument) a;
        Expression expression = expression(regularArg.expression());
        Expression argIter = assignToTempVar(virtualCallWithoutDefaultMethodId(ITER_METHOD).withArgs(expression), regularArg);
        args.add(argIter);
      }
    }
    return assignToTempVar(virtualCallWithoutDefaultMethodId(UNION_METHOD).withArgs(args), call);
  }

  /**
   * Bounds, strides and plain subscripts are lowered only for their side effects; their values are
   * not used.
   */
  private void expressionSlices(SliceList sliceList) {
    for (Tree tree : sliceList.slices()) {
      if (tree instanceof org.sonar.plugins.python.api.tree.Expression) {
        expression((org.sonar.plugins.python.api.tree.Expression) tree);
      } else if (tree.is(SLICE_ITEM)) {
        org.sonar.plugins.python.api.tree.Expression lower = ((SliceItem) tree).lowerBound();
        org.sonar.plugins.python.api.tree.Expression upper = ((SliceItem) tree).upperBound();
        org.sonar.plugins.python.api.tree.Expression stride = ((SliceItem) tree).stride();
        if (lower != null) {
          expression(lower);
        }
        if (upper != null) {
          expression(upper);
        }
        if (stride != null) {
          expression(stride);
        }
      }
    }
  }

  /**
   * Lowers the loop target and the iterable, then follows nested for clauses recursively; an if
   * clause contributes its condition.
   */
  private void comprehension(ComprehensionFor comprehensionFor) {
    expression(comprehensionFor.loopExpression());
    expression(comprehensionFor.iterable());
    ComprehensionClause clause = comprehensionFor.nestedClause();
    if (clause != null) {
      if (clause.is(COMP_IF)) {
        expression(((ComprehensionIf) clause).condition());
      } else {
        comprehension((ComprehensionFor) clause);
      }
    }
  }

  /**
   * Returns the field access on the qualifier's variable,
   * or null if the qualifier is not a variable.
   */
  @CheckForNull
  private Expression.FieldAccess fieldAccess(QualifiedExpression access) {
    // The qualifier is lowered first, so for `a.b.c` the read of a.b lands in a temporary t and
    // the result is the field c of t.
    Expression target = expression(access.qualifier());
    if (target.isVariable()) {
      return UCFGBuilder.fieldAccess((Expression.Variable) target, scope.variableFor(access.name()));
    }
    return null;
  }

  private Expression.Variable comparison(BinaryExpression expr) {
    // Both operands are lowered left then right, and the method is chosen from the operator text:
    // `a < b` becomes __lt__(a, b) stored in a temporary.
    Expression[] args = new Expression[] { expression(expr.leftOperand()), expression(expr.rightOperand()) };
    CallBuilder call = virtualCallWithoutDefaultMethodId(COMPARISON_METHODS.get(expr.operator().value())).withArgs(args);
    return assignToTempVar(call, expr);
  }

  /**
   * The call's result goes into a fresh temporary located at cause, and that temporary is returned
   * so callers can use it as the expression's value.
   */
  Expression.Variable assignToTempVar(CallBuilder callBuilder, Tree cause) {
    Expression.Variable result = scope.newTemp();
    builder.assignTo(result, callBuilder, location(cause));
    return result;
  }

  /**
   * A literal without interpolation becomes a constant of its unquoted text. An f-string becomes
   * __concat of "" followed by each formatted expression in order, each with its own location. The
   * literal text between fields is not included, so f"a{x}b{y}" gives __concat("", x, y). A field
   * with `=` is first wrapped in !fstring_equal_specifier.
   */
  private Expression stringLiteral(StringLiteral literal) {
    List<StringElement> elements = literal.stringElements();
    if (elements.stream().noneMatch(StringElement::isInterpolated)) {
      return constant(literal.trimmedQuotesValue());
    }
    Stream<LocalizedExpression> baseStream = Stream.of(new LocalizedExpression(constant("")));
    Stream<LocalizedExpression> formattedExpressionStream = elements.stream()
      .flatMap(elem -> elem.formattedExpressions().stream())
      .map(formatted -> {
        Expression expr = expression(formatted.expression());
        if (formatted.equalToken() != null) {
          expr = assignToTempVar(call("!fstring_equal_specifier").withArgs(expr), literal);
        }
        return new LocalizedExpression(expr, location(formatted.expression()));
      });
    LocalizedExpression[] localizedExpressions = Stream.concat(baseStream, formattedExpressionStream)
      .toArray(LocalizedExpression[]::new);
    CallBuilder callBuilder = call(CONCAT_METHOD).withLocalizedArgs(localizedExpressions);
    return assignToTempVar(callBuilder, literal);
  }

  /**
   * Flattens a left-nested `+` chain. `a + b + c` parses as (a + b) + c: c is added first, then b
   * and a are pushed to the front, giving [a, b, c]. The operands are therefore lowered right to
   * left. With `%` and a tuple on the right, the format string is followed by the tuple's
   * elements; with any other right side, only the two operands are used.
   */
  private Expression.Variable concatenation(BinaryExpression expr) {
    org.sonar.plugins.python.api.tree.Expression rhsExpr = expr.rightOperand();
    LinkedList<LocalizedExpression> leafs = new LinkedList<>();
    if (expr.is(MODULO) && rhsExpr.is(TUPLE)) {
      Stream.concat(Stream.of(expr.leftOperand()), ((Tuple) rhsExpr).elements().stream())
        .map(this::localizedExpression)
        .forEach(leafs::add);
    } else {
      leafs.add(localizedExpression(expr.rightOperand()));
      org.sonar.plugins.python.api.tree.Expression lhsExpr = expr.leftOperand();
      while (lhsExpr.is(PLUS)) {
        BinaryExpression tree = (BinaryExpression) lhsExpr;
        leafs.addFirst(localizedExpression(tree.rightOperand()));
        lhsExpr = tree.leftOperand();
      }
      leafs.addFirst(localizedExpression(lhsExpr));
    }
    return assignToTempVar(call(CONCAT_METHOD).withLocalizedArgs(leafs), expr);
  }

  /**
   * A single subscript becomes an index expression. Several, as in `m[a, b]`, are lowered as an
   * expression list, which yields the empty constant.
   */
  private Expression subscriptIndex(SubscriptionExpression tree) {
    List<org.sonar.plugins.python.api.tree.Expression> subscripts = tree.subscripts().expressions();
    if (subscripts.size() == 1) {
      return indexExpression(subscripts.get(0));
    }
    return expression(tree.subscripts());
  }

  /**
   * Resolves integer literals through unary signs: `-1` gives -1 and `-(+3)` gives -3. Any other
   * expression, including an arithmetic one, gives empty.
   */
  private static Optional<Integer> integerValue(org.sonar.plugins.python.api.tree.Expression expression) {
    switch (expression.getKind()) {
      case UNARY_MINUS:
        Optional<Integer> valueOfChild = integerValue(((UnaryExpression) expression).expression());
        return valueOfChild.map(v -> -v);
      case UNARY_PLUS:
        return integerValue(((UnaryExpression) expression).expression());
      case NUMERIC_LITERAL:
        NumericLiteral literal = (NumericLiteral) expression;
        try {
          int value = Math.toIntExact(literal.valueAsLong());
          return Optional.of(value);
        } catch (NumberFormatException | ArithmeticException e) {
          // not readable as a long, or beyond the int range
          return Optional.empty();
        }
      default:
        return Optional.empty();
    }
  }

  /**
   * The object is lowered first. When its symbol has no fully qualified name, a virtual
   * __getitem__ with __mapGet as default id is emitted. Otherwise a static call is emitted, so an
   * object resolving to "m.v" calls "m.v.__getitem__" plus the resolver's suffix.
   */
  private CallBuilder subscriptCall(SubscriptionExpression subscription) {
    Expression object = expression(subscription.object());
    Expression[] args = new Expression[] {object, subscriptIndex(subscription)};
    String fqn = TreeLocations.symbolOf(subscription.object())
      .map(Symbol::fullyQualifiedName)
      .orElse(null);
    if (fqn == null) {
      return UCFGBuilder.virtualCall(GET_ITEM_METHOD, "__mapGet")
        .withArgs(args);
    }

    String typedSignature = fqn + "." + GET_ITEM_METHOD;
    String suffix = CallSuffixResolver.suffixFor(typedSignature, subscription);

    return UCFGBuilder.call(typedSignature + suffix).withArgs(args);
  }

  /**
   * `x[2]` gives int 2, `x[-1]` gives LAST, `x["k"]` gives the constant "k", and `x[i]` gives the
   * lowered variable i.
   */
  private Expression indexExpression(org.sonar.plugins.python.api.tree.Expression index) {
    return integerValue(index)
      .map(UcfgTreeVisitor::indexLiteral)
      .orElseGet(() -> expressionOrConstant(index));
  }

  private static Expression indexLiteral(int value) {
    // Only -1 maps to LAST; other negative indices such as -2 stay negative int literals.
    return value == -1 ? Expression.LAST : UCFGBuilder.intLiteral(value);
  }

  /**
   * Only string literals without interpolation become constants; everything else, f-strings
   * included, is lowered normally.
   */
  private Expression expressionOrConstant(org.sonar.plugins.python.api.tree.Expression expression) {
    if (expression.is(STRING_LITERAL)) {
      StringLiteral literal = (StringLiteral) expression;
      if (literal.stringElements().stream().noneMatch(StringElement::isInterpolated)) {
        return UCFGBuilder.constant(literal.trimmedQuotesValue());
      }
    }
    return expression(expression);
  }

  /**
   * The service name is taken from the first positional argument or the service_name keyword. For
   * a listed literal such as "dynamodb", an object of the mapped type is created and the call's
   * other arguments are not lowered. Otherwise the call is built normally, and the typeName
   * argument, already overwritten, is not used.
   */
  private Expression.Variable serviceClientCall(CallExpression callExpression, String typeName) {
    RegularArgument serviceName = TreeLocations.findArgument(callExpression.arguments(), 0, "service_name");
    if (serviceName != null && serviceName.expression().is(STRING_LITERAL)) {
      String serviceNameValue = ((StringLiteral) serviceName.expression()).trimmedQuotesValue();
      typeName = SERVICE_CLIENTS.get(serviceNameValue);
      if (typeName != null) {
        Expression.Variable client = scope.newTemp();
        builder.newObject(client, typeName, location(callExpression));
        return client;
      }
    }

    return assignToTempVar(buildCall(callExpression), callExpression);
  }

  @CheckForNull
  private static String qualifiedName(Tree tree) {
    if (tree.is(QUALIFIED_EXPR)) {
      QualifiedExpression qualifiedExpression = (QualifiedExpression) tree;
      String qualifier = qualifiedName(qualifiedExpression.qualifier());
      if (qualifier == null) {
        return null;
      }
      return qualifier + "." + qualifiedExpression.name().name();
    } else if (tree.is(NAME)) {
      return ((Name) tree).name();
    }
    return null;
  }

  private LocationInFile location(Tree tree) {
    return TreeLocations.location(tree, file);
  }

  private LocationInFile location(Tree first, Tree last) {
    return TreeLocations.location(first, last, file);
  }

  /**
   * Pairs the lowered value with the source location of the original expression, as concatenation
   * calls require.
   */
  private LocalizedExpression localizedExpression(org.sonar.plugins.python.api.tree.Expression expression) {
    return new LocalizedExpression(expression(expression), location(expression));
  }


}
