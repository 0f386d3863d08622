/*
 * Response body for the programs request, holding a single boolean flag.
 */
package com.dorrirel.AsthmaMD.network.entities;

public class CheckPSPCountryResponse {
    public boolean pspProgram;
}
