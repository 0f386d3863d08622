/*
 * Retrofit interface with one GET request to the relative path programs, yielding
 * CheckPSPCountryResponse.
 */
package com.dorrirel.AsthmaMD.network.retrofit_services;

import com.dorrirel.AsthmaMD.network.entities.CheckPSPCountryResponse;

import retrofit2.Call;
import retrofit2.http.GET;

public interface CheckPSPCountryService {
    @GET("programs")
    Call<CheckPSPCountryResponse> checkPSPCountry();
}
