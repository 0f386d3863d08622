/*
 * Exposes the MDUser produced by a user-creation screen.
 */
package com.dorrirel.AsthmaMD.ui.interfaces;

import com.dorrirel.AsthmaMD.model.MDUser;

public interface ICreateUser {
    MDUser getCreatedUser();
}
