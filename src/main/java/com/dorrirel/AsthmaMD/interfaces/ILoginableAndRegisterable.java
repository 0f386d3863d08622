/*
 * Declares one callback that logs in with a given user and an account-save interval.
 */
package com.dorrirel.AsthmaMD.interfaces;

import android.support.annotation.NonNull;

import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;

public interface ILoginableAndRegisterable {
  void loginWithUser(@NonNull MDUser user, MDModel.SaveAccountInterval saveAccountInterval);
}
