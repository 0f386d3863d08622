/*
 * Holds an email and password pair as public fields, set together by the constructor.
 */
package com.dorrirel.AsthmaMD.model;

public class UserAccountData {

    public String email;
    public String password;

    public UserAccountData(String email, String password) {
        this.email = email;
        this.password = password;
    }

}
