/*
 * Drives SAX parsing of configuration XML from files, streams, byte arrays or jar entries, sending
 * all events through one Handler built around the caller's SAXHandler. When the handler reaches an
 * include, processInclude looks up the named entry in jar files. It searches next to the entry
 * last opened by parse(jar, uri), then this parser's local locations, then the static global
 * locations shared by all parsers, each in the order added. The entry found is read into memory
 * and parsed recursively with the same handler.
 */
package com.zalrelix.sax;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class Parser {
  private Handler           handler             = null;
  /**
   * Set only by parse(jarFileName, fileURI) and used as the base for relative include lookup;
   * included documents do not replace it.
   */
  private IncludeURI        currentInclude      = null;
  /**
   * Static, so locations added here apply to every Parser; access is synchronized on the list.
   */
  private static final ArrayList<IncludeURI>  globalIncludes  = new ArrayList<IncludeURI>();
  private final ArrayList<IncludeURI>         localIncludes   = new ArrayList<IncludeURI>();
  
  //*****************************************************************************
  //***** Constructors
  //*****************************************************************************
  
  public Parser(SAXHandler handler, String[] tokenNames) throws SAXException {
    super();
    this.handler = new Handler(this, handler, tokenNames);
  }
  
  //*****************************************************************************
  //***** Application interface
  //*****************************************************************************
  
  public void parse(File file) throws SAXException, IOException {
    createSaxParser().parse(file, handler);
  }

  public void parse(InputStream is) throws SAXException, IOException {
    createSaxParser().parse(is, handler);
  }

  //*****************************************************************************
  //***** Global include management
  //*****************************************************************************
  
  public static void addInclude(String jar, String uri) {
    synchronized (globalIncludes) {
      globalIncludes.add(new IncludeURI(jar, uri));
    }
  }
  
  //*****************************************************************************
  //***** Local include management
  //*****************************************************************************
  
  public void addLocalInclude(String jar, String uri) {
    synchronized (localIncludes) {
      localIncludes.add(new IncludeURI(jar, uri));
    }
  }

  //*****************************************************************************
  //***** Embedded includes
  //*****************************************************************************
  
  private ByteArrayInputStream openIncludeStream(IncludeURI include, String subURI, boolean relative) {
    try {
      if (include == null) return null;
      // A relative lookup starts from the current entry's directory; otherwise the location's URI
      // is itself the base, so a current entry cfg/main.xml and subURI part.xml give cfg/part.xml.
      String base = relative ? new File(include.getURI()).getParent() : new File(include.getURI()).getPath();
      // Backslashes become '/' because jar entry names use forward slashes.
      String path = ((base == null ? "" : base + "/") + subURI).replace('\\', '/');
      byte[] b = readJarEntry(include.getJar(), path);
      return new ByteArrayInputStream(b, 0, b.length);
    } catch (Throwable t) {
      return null;
    }
  }
  
  protected boolean processInclude(String subURI) throws SAXException {
    try {
      // Search relative to the current file, then in all local URIs, in order specified
      ByteArrayInputStream is = openIncludeStream(currentInclude, subURI, true);
      synchronized (localIncludes) {
        for (int i = 0; i < localIncludes.size() && is == null; i++) {
          is = openIncludeStream(localIncludes.get(i), subURI, false);
        }
      }
      // Search in all global URIs, in order specified
      synchronized (globalIncludes) {
        for (int i = 0; i < globalIncludes.size() && is == null; i++) {
          is = openIncludeStream(globalIncludes.get(i), subURI, false);
        }
      }
      // Process the embedded file if a resource was found
      if (is == null) throw new SAXException("<include> not found: " + subURI);
      // Parsing reenters the shared handler, so the included elements are reported as if written
      // in place of the include tag.
      parse(is);
      is.close();
      return true;
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }
  
  public void parse(String fileName) throws SAXException, IOException {
    String uri;
    try {
      // The file name becomes a URI string that serves as the document's system identifier.
      uri = new File(fileName).toURI().toString();
    } catch (Exception e) {
      throw new SAXException(e);
    }
    createSaxParser().parse(uri, handler);
  }

  private byte[] readJarEntry(String jar, String uri) throws SAXException, IOException {
    // The jar is opened without signature verification.
    JarFile jf = new JarFile(new File(jar), false);
    JarEntry je = jf.getJarEntry(uri);
    if (je == null) {
      jf.close();
      throw new SAXException("Jar entry not found: " + uri + " in " + jar);
    }
    InputStream is = jf.getInputStream(je);
    // The buffer is sized from the entry's recorded size and filled by repeated reads, since one
    // read may return fewer bytes.
    byte[] b = new byte[(int)je.getSize()];
    for (int n = 0; n != b.length; n += is.read(b, n, b.length - n));
    is.close();
    jf.close();
    return b;
  }
  
  public void parse(String jarFileName, String fileURI) throws SAXException, IOException {
    currentInclude = new IncludeURI(jarFileName, fileURI);
    byte[] b = readJarEntry(jarFileName, fileURI);
    ByteArrayInputStream is = new ByteArrayInputStream(b, 0, b.length);
    parse(is);
    is.close();
  }

  public void parse(byte[] buf) throws SAXException, IOException {
    int n;
    // Bytes before the first '<' are skipped, so for "  <a/>" parsing starts at index 2; a buffer
    // with no '<' is ignored without error.
    for (n = 0; n < buf.length && buf[n] != '<'; n++);
    if (n == buf.length) return;
    ByteArrayInputStream is = new ByteArrayInputStream(buf, n, buf.length - n);
    parse(is);
    is.close();
  }
  
  private SAXParser createSaxParser() throws SAXException {
    try {
      // The factory lookup runs as a privileged action, so it uses this code's permissions rather
      // than those of its callers.
      SAXParserFactory factory = AccessController.doPrivileged(
          new PrivilegedAction<SAXParserFactory>() {
            public SAXParserFactory run() {
              return SAXParserFactory.newInstance();
            }
          }
      );
      // Every parse builds a new factory and sets it to be namespace aware and validating.
      factory.setNamespaceAware(true);
      factory.setValidating(true);
      // Do not resolve external general or parameter entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      return factory.newSAXParser();
    } catch (ParserConfigurationException e) {
      throw new SAXException(e);
    }
  }
}
