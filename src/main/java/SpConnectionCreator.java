/*
 * Reads the connections XML file with SAX and turns each connection element into an SpConnection,
 * adding those that connect to the given pool. startElement creates a new connection for each
 * connection element and clears the text buffer for other elements. characters accumulates text,
 * and endElement applies the trimmed text to the matching setting by element name. On the
 * connection end tag it connects and pools the object. parseFile returns how many connections were
 * pooled, including those added before a parse error stopped the parse.
 */
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

// ****************************************************************************
// SpConnectionCreator
// Reads a connections file using the SAX parser and creates a set of
// SpConnections
// ****************************************************************************

public class SpConnectionCreator
  extends DefaultHandler
{

// ****************************************************************************
// CLASS VARIABLES
// ****************************************************************************

  protected ObjPool m_pool;
  /**
   * Counts only connections that connected and entered the pool; it is not reset between calls to
   * parseFile.
   */
  protected int m_nCount;

  /**
   * Holds the text of the element being read; it is cleared at each start tag other than
   * connection, so a setting's end tag sees only its own text.
   */
  protected StringBuffer m_strbufText = new StringBuffer();

  /**
   * Replaced at every connection start tag, so each setting element applies to the connection that
   * encloses it.
   */
  protected SpConnection m_con;        // SpConnection under construction

// ****************************************************************************
// PUBLIC methods
// ****************************************************************************

  public SpConnectionCreator(ObjPool pool)
  {
    m_pool = pool;
    m_nCount = 0;
  }

  public int parseFile(File f)
  {
    FileReader reader = null;
    try
    {
      /* Create SAX parser */

      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setValidating(false);
      // External entities are turned off so the file cannot pull in content from outside itself.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser parser = factory.newSAXParser();

      /* Parse file */

      reader = new FileReader(f);
      // This object is the handler, so the parse drives characters, startElement and endElement
      // below.
      parser.parse(new InputSource(reader), this);
    }
    catch (ParserConfigurationException e)
    {
      System.err.println("Error creating parser: " + e.getMessage());
    }
    catch (SAXException e)
    {
      System.err.println("Error parsing: " + e.getMessage());
    }
    catch (IOException e)
    {
      System.err.println("Configuration file IO error: " + e.getMessage());
    }
    finally
    {
      if (reader != null)
        { try { reader.close(); } catch (IOException e) {} }
    }

    // Errors are printed and not rethrown, so the count still includes connections pooled before
    // the failure.
    return m_nCount;
  }

// ****************************************************************************
// PROTECTED methods
// ****************************************************************************

  // ***
  // SAX DefaultHandler methods
  // ***

  public void characters(char[] buf, int offset, int len)
  {
    m_strbufText.append(buf, offset, len);
  }

  public void startElement(String nsUri, String localName,
                           String qName, Attributes atts)
  {
    // Element names are matched on qName exactly; a missing name attribute gives null, which the
    // constructor turns into an empty name.
    if (qName.equals("connection"))
      {
        String connname = atts.getValue("name");
        m_con = new SpConnection(connname);
      }
    else
      {
        m_strbufText.setLength(0);
      }
  }

  public void endElement(String nsUri, String localName, String qName)
  {
    if (qName.equals("splus-connections"))
      {
        // end of file - nothing to do
      }
    else if (qName.equals("connection"))
      {
        // A connection that fails to connect is neither pooled nor counted; its reason is only
        // logged by connect.
        if (m_con.connect())
          {
            m_pool.addObj(m_con);
            m_nCount++;
          }
      }
    else if (qName.equals("host"))
      {
        // Whitespace around the value is trimmed, so the text may be indented inside the tag.
        String host = m_strbufText.toString().trim();
        m_con.setHost(host);
      }
    else if (qName.equals("username"))
      {
        String username = m_strbufText.toString().trim();
        m_con.setUsername(username);
      }
    else if (qName.equals("password"))
      {
        String password = m_strbufText.toString().trim();
        m_con.setPassword(password);
      }
    else if (qName.equals("rmiport"))
      {
        String port = m_strbufText.toString().trim();
        m_con.setRMIPort(port);
      }
    else if (qName.equals("cwd"))
      {
        String wd = m_strbufText.toString().trim();
        m_con.setWorkingDirectory(wd);
      }
    else if (qName.equals("display"))
      {
        String display = m_strbufText.toString().trim();
        m_con.setXDisplay(display);
      }
    else if (qName.equals("prompt"))
    {
        String prompt = m_strbufText.toString().trim();
        m_con.setPrompt(prompt);
    }
  }

  public void warning(SAXParseException e)
  {
    System.err.println("XML parse warning, line " +
                       e.getLineNumber() + ":  " +
                       e.getMessage());
  }

  public void error(SAXParseException e)
  {
    System.err.println("XML parse error, line " +
                       e.getLineNumber() + ":  " +
                       e.getMessage());
  }

  public void fatalError(SAXParseException e)
    throws SAXParseException
  {
    System.err.println("XML parse error, line " +
                       e.getLineNumber() + ":  " +
                       e.getMessage());
    // Rethrowing stops the parse, and parseFile catches the exception as a SAXException.
    throw e;
 }

}  // SpConnectionCreator

// end of file
