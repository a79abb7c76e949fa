/*
 * Describes a failed call as a general message plus a list of per-field errors, each tagged with
 * an ErrorCode. Api publishes values of this type through errorSubject.
 */
package com.selsalix.amara.api

class ErrorResponse(val fields: List<ErrorField>, val message: String) {

    /**
     * Under Gson's default enum handling, a code is matched by its exact, case-sensitive constant
     * name, and an unrecognised name gives null.
     */
    enum class ErrorCode {
        unknownError,
        unauthorized,

        wrongPUK,
        wrongEmail,
        wrongVerificationCode,
        wrongMsisdn,
        wrongCustomerId,

        wrongLoginId,
        wrongLoginPassword,

        wrongNRC,
        wrongMobileNumber,
        wrongBirthdate,
        wrongOldPassword,
        wrongNewPassword,
        wrongRepeatPassword,
        wrongPin,

        wrongProfileEmail,
        wrongProfilePhone,
        wrongProfileWard,
        wrongProfileStreetName,
        wrongProfileHouseNo,

        wrongDataAmount,
        wrongDataPassword,
        wrongContactId,
        wrongContactName,

        wrongCardHolderName,
        wrongCardNumber,
        wrongCardExpiration,
        wrongCardCvv,

        refillWithVoucherFailed,
        unlimitedPlanError,

        gifteeNotActive,
        dataTransferLimitError,

        alreadyActivatedAccount,

        wrongViberNumber,
        wrongDocumentFile,

        agreementRequired,
        preferredPaymentRequire
    }

    class ErrorField(val error: ErrorCode, val message: String)
}
