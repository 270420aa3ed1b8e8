// Stand-in for the engine's Java client library (see README): not the real one.

package com.dorvilix.splus;

// ****************************************************************************
// SplusEngineBusyException
// The engine is busy with another query; the stand-in never is
// ****************************************************************************

public class SplusEngineBusyException
  extends Exception
{
}

// end of file
