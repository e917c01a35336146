/*
 * Stand-in for the UCFG library (com.bravofen.ucfg), which is not served: where an instruction
 * comes from, printed as its start line.
 */
package com.bravofen.ucfg;

public record LocationInFile(String fileId, int startLine, int startLineOffset, int endLine, int endLineOffset) {
  @Override
  public String toString() {
    return "@" + startLine;
  }
}
