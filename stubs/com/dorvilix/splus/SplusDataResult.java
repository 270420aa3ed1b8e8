// Stand-in for the engine's Java client library (see README): not the real one.

package com.dorvilix.splus;

import java.io.Serializable;

// ****************************************************************************
// SplusDataResult
// The value of an expression, or the error it gave
// ****************************************************************************

public class SplusDataResult
  implements Serializable
{
  protected Object m_data;
  protected String m_strError;
  protected String m_strExpression;
  protected String[] m_warnings;

  public SplusDataResult(Object data, String error, String expression,
                         String[] warnings)
  {
    m_data = data;
    m_strError = error;
    m_strExpression = expression;
    m_warnings = warnings;
  }

  public boolean hasError()
  { return m_strError != null && m_strError.length() > 0; }

  public String getError()
  { return m_strError; }

  public String[] getWarning()
  { return m_warnings; }

  // Throws ClassCastException where the value is no character vector
  public String[] getStringData()
  { return (String[])m_data; }
}

// end of file
