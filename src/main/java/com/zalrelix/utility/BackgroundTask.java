package com.zalrelix.utility;

abstract public class BackgroundTask extends Thread
 {

  // --- Constructors ---
  public BackgroundTask (String name, boolean precedence)
   {
    // Construct and set daemon status
    super (name);
    super.setDaemon (precedence);
   }

  public BackgroundTask (ThreadGroup group, String name, boolean precedence)
   {
    // Construct and set daemon status
    super (group, name);
    super.setDaemon (precedence);
   }

  // --- Implementation ---
  @Override
  public void run()
   {
    performTask();
   }

  // --- Methods ---
  abstract public void performTask();

 }
