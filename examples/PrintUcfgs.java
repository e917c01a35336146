import com.bravofen.security.frontend.python.ucfg.UcfgGenerator;

import java.io.File;

import org.sonar.python.TestPythonVisitorRunner;

/** Does the host's part for one Python file: parses it, builds its context, runs UcfgGenerator and prints each UCFG. */
public class PrintUcfgs {
  public static void main(String[] args) {
    UcfgGenerator generator = new UcfgGenerator();
    // args[0] is the path of the Python file; without it this throws
    // ArrayIndexOutOfBoundsException.
    generator.scanFile(TestPythonVisitorRunner.createContext(new File(args[0])));
    generator.ucfgs().forEach(System.out::println);
  }
}
