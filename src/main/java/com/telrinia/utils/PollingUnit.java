package com.telrinia.utils;

/**
 * An interface which should be extended to provide a pluggable way of using the polling classes.
 */
public interface PollingUnit {
     /**
      * A pollable task which should be performed.
      */
     void performTask();
}
