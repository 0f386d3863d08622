/*
 * Callback that hands back a set FEV1 value as a float.
 */
package com.dorrirel.AsthmaMD.ui.interfaces;

public interface IReturnSetFEV1Value {
    void returnSetValue(float fev1Value);
}
