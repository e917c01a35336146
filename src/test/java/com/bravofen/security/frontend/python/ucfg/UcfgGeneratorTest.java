/*
 * Checks UcfgGenerator end to end. Each test writes a Python snippet to a temporary `app.py`,
 * scans it the way the host does, and inspects the UCFGs as their toString prints them. One test
 * compares the whole output; the others look for substrings, so unrelated instructions do not
 * affect them. Locations print as `@` and the start line, counted from the snippet's first line.
 */
package com.bravofen.security.frontend.python.ucfg;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonar.python.TestPythonVisitorRunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UcfgGeneratorTest {

  /**
   * JUnit gives each test a fresh directory, so every test writes its own `app.py`.
   */
  @TempDir
  Path dir;

  /** Runs the snippet, as the module `app`, through UcfgGenerator as the host does, and prints its UCFGs. */
  private String ucfgs(String code) throws IOException {
    // The file name fixes the module name, so every method id begins with `app`.
    Path file = dir.resolve("app.py");
    Files.writeString(file, code);
    UcfgGenerator generator = new UcfgGenerator();
    generator.scanFile(TestPythonVisitorRunner.createContext(file.toFile()));
    // Each UCFG text already ends in a newline, so joining with another newline leaves a blank
    // line between UCFGs, as the first test's expected text shows.
    return generator.ucfgs().stream().map(Object::toString).collect(Collectors.joining("\n"));
  }

  private static void assertContains(String ucfgs, String... instructions) {
    for (String instruction : instructions) {
      // The message supplier builds the text only on failure; it names the missing instruction and
      // shows the full output.
      assertTrue(ucfgs.contains(instruction), () -> instruction + "\nmissing from\n" + ucfgs);
    }
  }

  @Test
  void module_and_functions_with_blocks_jumps_and_returns() throws IOException {
    // Exact output. `bad` has a stray `break` and gets no UCFG. The `*` separator is dropped from
    // f's parameters. The `while` body loops back with `jump 3`. A bare `return` returns `void` at
    // its own line. Every UCFG keeps a separate end block 2.
    assertEquals("""
      app()
      1:
        x = __id("")   @1
        jump 2
      2:
        ret "void"

      app.f(a, b)
      1:
        jump 6
      2:
        ret "void"
      3:
        jump 4 2
      4:
        b = __id(a)   @6
        jump 3
      5:
        ret a   @4
      6:
        jump 5 3

      app.C.m(self)
      1:
        jump 3
      2:
        ret "void"
      3:
        ret "void"   @9
      """, ucfgs("""
      x = 1
      def f(a, *, b):
          if a:
              return a
          while b:
              b = a
      class C:
          def m(self):
              return
      def bad():
          break
      """));
  }

  @Test
  void assignments() throws IOException {
    String ucfgs = ucfgs("""
      def f(o, m, t, x):
          o.f = x
          m["k"] = x
          n: int = x
          if (w := x):
              x += o
          p, *q, r = t
          with open(x) as fh:
              pass
      """);
    // `+=` becomes a concatenation followed by an identity copy. A subscript store is a virtual
    // `__setitem__`. The starred target reads with a constant index rather than a position, and
    // the last target reads with LAST.
    assertContains(ucfgs,
      "o.f = __id(x)   @2",
      "virtual __setitem__(m, \"k\", x)   @3",
      "n = __id(x)   @4",
      "w = __id(x)   @5",
      "%5 = __concat(x, o)   @6\n  x = __id(%5)",
      "%0 = virtual __iter__(t)   @7",
      "%1 = __arrayGet(%0, 0)   @7\n  p = __id(%1)",
      "%2 = __arrayGet(%0, \"\")   @7\n  q = __id(%2)",
      "%3 = __arrayGet(%0, LAST)   @7\n  r = __id(%3)",
      "%4 = open(\"\", x)   @8\n  fh = __id(%4)   @8");
  }

  @Test
  void calls() throws IOException {
    // Covers keyword arguments, a star argument, and index arguments that are negative or left
    // out.
    String ucfgs = ucfgs("""
      import os
      def f(o, args, x):
          os.path.join(x, k=x)
          o.meth(x)
          g(*args)
          o.get("k")
          o.insert(-1, x)
          o.pop()
      """);
    // `*args` expands into five reads at indices 0 to 4 (%2 to %6) passed to g. The -1 index and
    // the index `pop` leaves out both become LAST. Calls on a parameter print as virtual calls
    // with an empty default id in brackets.
    assertContains(ucfgs,
      "os.path.join(\"\", x, k=x)   @3",
      "virtual meth[](o, x)   @4",
      "%6 = __arrayGet(args, 4)   @5\n  %7 = g(\"\", %2, %3, %4, %5, %6)   @5",
      "virtual get[](o, \"k\")   @6",
      "virtual insert[](o, LAST, x)   @7",
      "virtual pop[](o, LAST)   @8");
  }

  @Test
  void containers() throws IOException {
    // Covers literal containers, unpacking into them, container constructors, subscripts, slices
    // and `del`.
    String ucfgs = ucfgs("""
      def f(a, b, x):
          t = (a, *b)
          d = {"k": a, **b}
          d2 = dict(a=x)
          l = list(x)
          u = {a}.union(b)
          c = [a] + [b]
          y = x[0]
          z = x[:]
          del x["k"]
          del x[:]
      """);
    // In `{a}.union(b)`, the argument is iterated before the virtual call. In `[a] + [b]`, each
    // list's contents are appended to the first list %13. A read subscript carries the `__mapGet`
    // default id. A full slice reads as copy and deletes as clear, and deleting a string key is a
    // map removal.
    assertContains(ucfgs,
      "%0 = new tuple   @2\n  %1 = __arrayAdd(%0, LAST, a)   @2\n  %2 = __arrayAddAll(%0, LAST, b)   @2",
      "%3 = new dict   @3\n  %4 = __mapSet(%3, \"k\", a)   @3\n  d = __id(%3)",
      "%5 = new dict   @4\n  %6 = __mapSet(%5, \"a\", x)   @4",
      "%7 = new list   @5\n  %8 = virtual __init__(%7, x)   @5",
      "%9 = new set   @6\n  %10 = __arrayAdd(%9, LAST, a)   @6\n  %11 = virtual __iter__(b)   @6\n"
        + "  %12 = virtual union(%9, %11)   @6",
      "%16 = __arrayAddAll(%13, LAST, %14)   @7",
      "%19 = __arrayAddAll(%13, LAST, %17)   @7",
      "virtual __getitem__[__mapGet](x, 0)   @8",
      "virtual copy(x)   @9",
      "__mapRemove(x, \"k\")   @10",
      "__arrayClear(x)   @11");
  }

  @Test
  void strings() throws IOException {
    // Covers f-strings, the `=` specifier, `%` formatting and chained `+`.
    String ucfgs = ucfgs("""
      def f(a, b):
          s = f"q{a}"
          e = f"{a=}"
          m = "%s %s" % (a, b)
          p = a + b + "c"
      """);
    // `{a=}` passes through a marker call before concatenation, and `a + b + "c"` flattens into
    // one three-argument `__concat`.
    assertContains(ucfgs,
      "%0 = __concat(\"\", a)   @2",
      "%1 = !fstring_equal_specifier(a)   @3\n  %2 = __concat(\"\", %1)   @3",
      "%3 = __concat(\"%s %s\", a, b)   @4",
      "%4 = __concat(a, b, \"c\")   @5");
  }

  @Test
  void comparisons_conditionals_comprehensions_and_await() throws IOException {
    // Covers a comparison, a conditional expression, a list comprehension with a condition and an
    // `await`.
    String ucfgs = ucfgs("""
      async def f(a, b, xs):
          c = a <= b
          v = a if c else b
          lc = [x.f() for x in xs if x.g()]
          r = await a.fetch()
      """);
    // The comprehension's condition call comes before its element call, and `lc` gets a constant
    // rather than the elements. `await` leaves no instruction of its own.
    assertContains(ucfgs,
      "%0 = virtual __le__(a, b)   @2",
      "%1 = __CONDITIONAL_EXPRESSION(c, a, b)   @3",
      "%2 = virtual g[](x)   @4\n  %3 = virtual f[](x)   @4\n  lc = __id(\"\")",
      "%4 = virtual fetch[](a)   @5\n  r = __id(%4)");
  }

  @Test
  void boto3_clients_by_service_name() throws IOException {
    // Only the athena service becomes an object creation; `s3` stays a plain call that carries its
    // service name.
    String ucfgs = ucfgs("""
      import boto3
      athena = boto3.client("athena")
      s3 = boto3.client("s3")
      """);
    assertContains(ucfgs, "%0 = new Athena.Client   @2", "%1 = boto3.client(\"\", \"s3\")   @3");
  }

  @Test
  void flask_views_responses_and_url_rules() throws IOException {
    // The snippet covers one view with a response, one view that sets Content-Type, one plain
    // function, and three add_url_rule calls, the last without a view.
    String ucfgs = ucfgs("""
      from flask import Flask, make_response, request
      app = Flask(__name__)
      @app.route("/")
      def view():
          resp = make_response(request.args.get("q"))
          return resp
      @app.route("/text")
      def text():
          resp = make_response(request.args.get("q"))
          resp.headers.set("content-type", "text/plain")
          return resp
      def other():
          return make_response("x")
      app.add_url_rule("/o", "o", other)
      app.add_url_rule("/t", view_func=text)
      app.add_url_rule("/n")
      """);
    // In `view`, the view-return marker and the recorded response marker both come before `ret`.
    // In `text`, setting Content-Type drops the response marker. `other` is not decorated, so only
    // the response marker appears. `add_url_rule("/n")` gets no `!flask_url_rule` marker.
    assertContains(ucfgs,
      "%3 = !flask_view_return(\"\", resp)   @6\n  %4 = !flask_response(\"\", %0)   @5\n  ret resp   @6",
      "%5 = !flask_view_return(\"\", resp)   @11\n  ret resp   @11",
      "%0 = flask.helpers.make_response(\"\", \"x\")   @13\n  %1 = !flask_response(\"\", \"x\")   @13\n  ret %0",
      "%3 = !flask_url_rule(\"\", \"/o\", \"app.other\")   @14\n  %4 = virtual add_url_rule",
      "%5 = !flask_url_rule(\"\", \"/t\", \"app.text\")   @15\n  %6 = virtual add_url_rule",
      "%7 = virtual add_url_rule[flask.app.Flask.add_url_rule](app, \"/n\")   @16");
  }

  @Test
  void django_url_patterns() throws IOException {
    // Covers `path`, `re_path` with keywords, `url`, and a `path` without a view.
    String ucfgs = ucfgs("""
      from django.urls import path, re_path
      from django.conf.urls import url
      def view(request): pass
      urlpatterns = [path("p/", view), re_path(route=r"^r/$", view=view), url("u", view), path("n/")]
      """);
    // `re_path` and `url` carry the flag `true` and `path` carries `false`. Each marker is written
    // before the real call, and `path("n/")` leaves only the call.
    assertContains(ucfgs,
      "!django_url(\"\", \"p/\", \"app.view\", \"false\")   @4\n  %2 = django.urls.conf.path(\"\", \"p/\", view)",
      "!django_url(\"\", \"^r/$\", \"app.view\", \"true\")   @4\n  %5 = django.urls.conf.re_path",
      "!django_url(\"\", \"u\", \"app.view\", \"true\")   @4\n  %8 = django.conf.urls.url",
      "%10 = django.urls.conf.path(\"\", \"n/\")");
  }

  @Test
  void flask_request_args_get_with_a_type_is_dropped() throws IOException {
    // Covers `request.args.get` with and without a `type` keyword.
    String ucfgs = ucfgs("""
      from flask import request
      q = request.args.get("q")
      n = request.args.get("q", type=int)
      """);
    // With `type=`, the lookup becomes an identity of a constant, so no get call is written.
    assertContains(ucfgs, "%0 = flask.globals.request.args.get(\"\", \"q\")   @2", "%1 = __id(\"\")   @3");
  }

  @Test
  void environment_lookups_with_literal_keys() throws IOException {
    // Covers subscript and getter lookups, each with a literal key and with a variable key.
    String ucfgs = ucfgs("""
      import os
      def f(k):
          a = os.environ["QUERY_STRING"]
          b = os.environ[k]
          c = os.getenv("HOME")
          d = os.environ.get(k)
      """);
    // Only literal keys add a `#` suffix; the lookups by the variable k keep the plain signature.
    assertContains(ucfgs,
      "os.environ.__getitem__#QUERY_STRING(%0, \"QUERY_STRING\")   @3",
      "os.environ.__getitem__(%2, k)   @4",
      "os.getenv#HOME(\"\", \"HOME\")   @5",
      "os.environ.get(\"\", k)   @6");
  }

  @Test
  void integer_index_beyond_int_range_gives_no_index() throws IOException {
    // 4294967296 is 2^32, which does not fit an int.
    String ucfgs = ucfgs("""
      def f(x):
          return x[4294967296], x[-1]
      """);
    // An int cast of 2^32 would wrap to 0, which the assertFalse rules out; the index becomes a
    // constant instead. -1 becomes LAST.
    assertContains(ucfgs, "virtual __getitem__[__mapGet](x, \"\")   @2", "virtual __getitem__[__mapGet](x, LAST)   @2");
    assertFalse(ucfgs.contains("(x, 0)"), ucfgs);
  }
}
