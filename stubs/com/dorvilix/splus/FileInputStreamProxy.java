// Stand-in for the engine's Java client library (see README): not the real one.

package com.dorvilix.splus;

import java.io.IOException;
import java.rmi.Remote;

// ****************************************************************************
// FileInputStreamProxy
// Reads a file on the engine's machine over RMI
// ****************************************************************************

public interface FileInputStreamProxy
  extends Remote
{
  // Up to n bytes; a zero-length array at the end of the file
  byte[] read(int n) throws IOException;

  void close() throws IOException;
}

// end of file
