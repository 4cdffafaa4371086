package com.zalrelix.skin.theme;

import java.util.ArrayList;

/**
 * An object to help construct a timeline from a theme file.
 */
public final class Timeline {

  /* Timeline name */
  private String name = "";

  /* List of trigger names */
  private ArrayList<String> triggerNames = new ArrayList();

  /**
   * Constructs a blank Timeline object with default settings.
   */
  protected Timeline() {
  }

  /**
   * Sets the name.
   * @param name The name
   */
  protected void setName(String name) {
    this.name = name;
  }

  /**
   * Returns the name.
   * @return The name
   */
  protected String getName() {
    return name;
  }

  /**
   * Adds a trigger by name to the timeline.
   * @param name Name of trigger to add to timeline
   */
  protected void addTriggerName(String name) {
    // Names are kept in document order, and duplicates are allowed. Each entry becomes its own
    // trigger copy at run time.
    triggerNames.add(name);
  }

  /**
   * Returns an array of trigger names.
   * @return Array of trigger names
   */
  protected String[] getTriggerNames() {
    String[] names = new String[triggerNames.size()];
    // A new array is returned, so callers cannot change the stored list.
    triggerNames.toArray(names);
    return names;
  }
}
