/*
 * Checked exception with an optional message and no other state.
 */
package com.dorrirel.AsthmaMD.model;

public class DBException extends Exception {
  public DBException(){
  }

  public DBException(String message){
    super(message);
  }
}
