/*
 * Callback that hands back a set PEF value as a float.
 */
package com.dorrirel.AsthmaMD.ui.interfaces;

public interface IReturnSetPEFValue {
    void returnSetValue(float pefValue);
}
