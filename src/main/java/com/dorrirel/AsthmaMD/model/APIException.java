/*
 * Checked exception whose getMessage returns the stored text, or an empty string when none is
 * given.
 */
package com.dorrirel.AsthmaMD.model;

public class APIException extends Exception {
  String message;

  public APIException(){
    super();
    message = "";
  }

  public APIException(String message) {
    super(message);
    this.message = message;
  }

  @Override
  public String getMessage(){
    return this.message;
  }
}
