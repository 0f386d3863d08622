/*
 * Chronos background operation that builds a CheckPSPCountryService from ApiHelper's shared
 * Retrofit, calls checkPSPCountry, and returns the response body's pspProgram flag. A failed HTTP
 * status, an empty body or an IOException all yield false, so callers cannot tell an error from a
 * negative answer.
 */
package com.dorrirel.AsthmaMD.ui.modalViews.fragments;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dorrirel.AsthmaMD.network.ApiHelper;
import com.dorrirel.AsthmaMD.network.entities.CheckPSPCountryResponse;
import com.dorrirel.AsthmaMD.network.retrofit_services.CheckPSPCountryService;
import com.redmadrobot.chronos.ChronosOperation;
import com.redmadrobot.chronos.ChronosOperationResult;

import java.io.IOException;

import retrofit2.Response;

public class CheckPSPCountryOperation extends ChronosOperation<Boolean> {

    @Nullable
    @Override
    public Boolean run() {
        CheckPSPCountryService service = ApiHelper.getInstance().getRetrofit().create(CheckPSPCountryService.class);
        try {
            // execute blocks, running the request on the thread Chronos gives this operation
            // rather than on the UI thread.
            Response<CheckPSPCountryResponse> response = service.checkPSPCountry().execute();
            if (response.isSuccess()) {
                if (response.body() != null) {
                    return response.body().pspProgram;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @NonNull
    @Override
    public Class<? extends ChronosOperationResult<Boolean>> getResultClass() {
        return CheckPSPCountryOperationResult.class;
    }

    /**
     * Empty subclass that gives this operation's Boolean result its own type, which getResultClass
     * reports to Chronos.
     */
    public static class CheckPSPCountryOperationResult extends ChronosOperationResult<Boolean> {}
}
