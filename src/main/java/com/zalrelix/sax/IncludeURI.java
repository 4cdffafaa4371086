/*
 * Pairs a jar file path with an entry path inside it, which Parser uses to find included
 * documents.
 */
package com.zalrelix.sax;

public class IncludeURI {
  private String  jar;
  /**
   * Entry name inside the jar, or a directory prefix when the pair serves as an include location.
   */
  private String  uri;
  
  //*****************************************************************************
  //***** Constructors
  //*****************************************************************************
  
  protected IncludeURI(String jar, String uri) {
    super();
    this.jar = jar;
    this.uri = uri;
  }
  
  //*****************************************************************************
  //***** Application interface
  //*****************************************************************************

  public String getJar() {
    return jar;
  }
  
  public String getURI() {
    return uri;
  }
  
}
