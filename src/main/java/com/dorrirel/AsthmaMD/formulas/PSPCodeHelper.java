/*
 * Checks a PSP code against the model and reports the outcome through a two-method callback. An
 * empty code does nothing and calls neither callback. An unknown code shows an OK alert and
 * reports invalid at once. A valid code opens a consent dialog, and the outcome waits until the
 * user presses one of its two buttons.
 */
package com.dorrirel.AsthmaMD.formulas;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;

public class PSPCodeHelper {
  /**
   * Callers receive the outcome here rather than as a return value, because with a valid code the
   * answer only exists after the user responds to a dialog.
   */
  public interface PSPCodeDelegate {
    void pspCodeValid();
    void pspCodeInvalid();
  }

  /**
   * pspCode must be non-null because equals is called on it. When it is empty the method returns
   * without calling the delegate, so a caller waiting for an outcome gets none in that case.
   */
  public static void checkPSPCode(@NonNull String pspCode, @NonNull Context context, @NonNull final PSPCodeDelegate delegate) {
    MDModel model = MDModel.getInstance(context);
    if (!pspCode.equals("")){
      if (model.isValidPSP(pspCode))
      {
        DialogUtils.createActionAlertDialog(context,
            Lang.localizedStringForKey("I consent to be enrolled in the A-connect program, collaboration with AstraZeneca and AsthmaMD. I have read and understood the information on the program and have had all my questions answered to my satisfaction.\n" +
                "\n" +
                "I understand that my enrolment is voluntary and that I am free to withdraw at any time, without giving reason and without my medical care or legal rights being affected. I understand that the A-connect program is to be used as a support tool in my Asthma care management. I will not expect diagnostic or health decision capabilities from this program. I will refer all Asthma care decisions to my health care provider.\n" +
                "\n" +
                "I consent to be part of a biannual measurement survey to ensure this program meets the needs of patients. In the event that I withdraw from the program, I consent to fill out a short exit survey. I understand that a copy of this consent will be available to me through the application and the account sign-up information will be kept confidential.\n" +
                "\n" +
                "The personal information collected will be securely stored for the purpose of providing you, the patient user, with the information relating to the A-connect program. You will also have this information available to discuss with your health care provider in order to discuss the administration and evaluation of your personal program success. Your personal identifiable information will only be made available to health care provider(s) and/or family members that you approve through your account. Your personal identifiable information will not be disclosed to any third party and will be stored in accordance to patient privacy standards on a Google-based cloud. Anonymized patient data may be subsequently used for analyses at the aggregate level. No patient-identifiable information will be accessible or used for any analyses purposes.\n" +
                "\n" +
                "The A-connect program is brought to you by AstraZeneca and AsthmaMD in conjunction with the Emirates Allergy and Respiratory Society."),
            Lang.localizedStringForKey("I agree"),
            Lang.localizedStringForKey("Dismiss"), new DialogUtils.ActionDialogDelegate() {
          @Override
          public void actionButtonPressed() {
            // The code counts as accepted only after consent, so a known code whose dialog is
            // dismissed still ends as invalid.
            delegate.pspCodeValid();
          }

          @Override
          public void cancelButtonPressed() {
            delegate.pspCodeInvalid();
          }
        }).show();
      }
      else
      {
        // The alert is shown and the invalid callback fires immediately, before the user closes
        // the alert.
        DialogUtils.createOkAlertDialog(context, Lang.localizedStringForKey("Unknown PSP Code")).show();
        delegate.pspCodeInvalid();
      }
    }
  }
}
