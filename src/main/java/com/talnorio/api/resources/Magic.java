/*
 * Plain data holder for matched words, a template and a URL.
 */
package com.talnorio.api.resources;

import java.util.List;

public class Magic {
  public List<WordsMatched> mMatchedWords;
  public String mTemplate;
  public String mUrl;
}
