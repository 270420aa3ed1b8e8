// Stand-in for the engine's Java client library (see README): not the real one.

package com.dorvilix.splus;

// ****************************************************************************
// SplusIncompleteExpressionException
// An expression whose parentheses, braces or quotes don't close
// ****************************************************************************

public class SplusIncompleteExpressionException
  extends Exception
{
}

// end of file
