package com.zalrelix.utility;

abstract public class BackgroundTask extends Thread
 {

  // --- Constructors ---
  public BackgroundTask (String name, boolean daemon)
   {
    // Construct and set daemon status
    super (name);
    super.setDaemon (daemon);
   }

  public BackgroundTask (ThreadGroup group, String name, boolean daemon)
   {
    // Construct and set daemon status
    super (group, name);
    super.setDaemon (daemon);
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
