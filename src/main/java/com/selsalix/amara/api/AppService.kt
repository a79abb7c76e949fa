/*
 * Declares the server API as a Retrofit interface. Each method maps one HTTP endpoint, relative to
 * the base URL given to Api.getAppService, onto an RxJava Observable of the decoded reply. Request
 * bodies and replies go through the Gson converter set up in Api. Methods typed ResponseBody
 * return the raw reply, undecoded. The header interceptor in Api adds Authorization only once a
 * login is stored, so login, password-reset and registration calls made before that go out without
 * it.
 */
package com.selsalix.amara.api

import com.selsalix.amara.model.AccountBlockStatus
import com.selsalix.amara.model.Advertisement
import com.selsalix.amara.model.Autorenew
import com.selsalix.amara.model.Balances
import com.selsalix.amara.model.BasicOffer
import com.selsalix.amara.model.BrandCompatibility
import com.selsalix.amara.model.Carousel
import com.selsalix.amara.model.ChangePassword
import com.selsalix.amara.model.CompanyInfo
import com.selsalix.amara.model.CompatibleDevice
import com.selsalix.amara.model.DataGiftingFriend
import com.selsalix.amara.model.DataGiftingFriendRequest
import com.selsalix.amara.model.Device
import com.selsalix.amara.model.DeviceItemInfo
import com.selsalix.amara.model.EmergencyCreditInformation
import com.selsalix.amara.model.FaqItem
import com.selsalix.amara.model.GetPayOtcRequest
import com.selsalix.amara.model.GetPayOtcResponse
import com.selsalix.amara.model.GetPayOtcSuccessNotiRequest
import com.selsalix.amara.model.Group
import com.selsalix.amara.model.InvitationResult
import com.selsalix.amara.model.IpAddressBody
import com.selsalix.amara.model.LatLong
import com.selsalix.amara.model.LocationAgreement
import com.selsalix.amara.model.Login
import com.selsalix.amara.model.LoginResponse
import com.selsalix.amara.model.MsisdnResponse
import com.selsalix.amara.model.NetworkCoverage
import com.selsalix.amara.model.NewNotificationCounts
import com.selsalix.amara.model.Notification
import com.selsalix.amara.model.Occupation
import com.selsalix.amara.model.PackageItemInfo
import com.selsalix.amara.model.PaymentChannel
import com.selsalix.amara.model.Plan
import com.selsalix.amara.model.PlanItemInfo
import com.selsalix.amara.model.Profile
import com.selsalix.amara.model.Purchase
import com.selsalix.amara.model.PurchasePlan
import com.selsalix.amara.model.PushToken
import com.selsalix.amara.model.ReferralContacts
import com.selsalix.amara.model.ReferralStatus
import com.selsalix.amara.model.RegistrationInfo
import com.selsalix.amara.model.RegistrationPassword
import com.selsalix.amara.model.RegistrationSendVerification
import com.selsalix.amara.model.RegistrationValidation
import com.selsalix.amara.model.RegistrationVerify
import com.selsalix.amara.model.RemindPassword
import com.selsalix.amara.model.ResendVerification
import com.selsalix.amara.model.ResetPassword
import com.selsalix.amara.model.Shop
import com.selsalix.amara.model.ShopDetails
import com.selsalix.amara.model.SimId
import com.selsalix.amara.model.Sims
import com.selsalix.amara.model.SupportInfo
import com.selsalix.amara.model.Ticket
import com.selsalix.amara.model.TopupCreditCard
import com.selsalix.amara.model.TopupCreditCardRequest
import com.selsalix.amara.model.TopupCreditCardTransaction
import com.selsalix.amara.model.TopupOnepayRequest
import com.selsalix.amara.model.TopupSaiSaiPayRequest
import com.selsalix.amara.model.TopupVoucherRequest
import com.selsalix.amara.model.TopupWaveMoneyRequest
import com.selsalix.amara.model.Township
import com.selsalix.amara.model.TransferDataOTPVerifyRequest
import com.selsalix.amara.model.TransferDataRequest
import com.selsalix.amara.model.TransferDataResponse
import com.selsalix.amara.model.UsageMonth
import com.selsalix.amara.model.UsageMonthSummary
import com.selsalix.amara.model.VerifyUser

import io.reactivex.Observable

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths with no leading slash are appended to the base URL, and Retrofit rejects a base URL that
 * does not end in a slash.
 */
interface AppService {

    // Login

    @POST("account/login")
    fun login(@Body body: Login): Observable<LoginResponse>

    /**
     * Sends the device's IP address in place of credentials and returns the same LoginResponse
     * type as login.
     */
    @POST("account/loginSso")
    fun loginAutomatic(@Body body: IpAddressBody): Observable<LoginResponse>

    @POST("register/getMsisdnByIp")
    fun getMsisdn(@Body body: IpAddressBody): Observable<MsisdnResponse>

    @POST("account/resetPasswordPin")
    fun remindPassword(@Body body: RemindPassword): Observable<ResponseBody>

    /**
     * resetPassword and newresetPassword post the same ResetPassword body to different paths, and
     * both reply with a SimId.
     */
    @POST("account/resetPasswordMobile")
    fun resetPassword(@Body body: ResetPassword): Observable<SimId>

    @POST("account/resetPassword")
    fun newresetPassword(@Body body: ResetPassword): Observable<SimId>

    /**
     * Sends no body, so the request carries only the URL and the headers added by the Api
     * interceptor.
     */
    @POST("account/logout")
    fun logout(): Observable<ResponseBody>

    // Registration

    @Multipart
    @POST("register/RegisterUser")
    fun register(
        @Part emergency_credit_information: MultipartBody.Part,
        @Part emergency_credit_information2: MultipartBody.Part,
        @Part emergency_credit_information3: MultipartBody.Part,
        @Part emergency_credit_information4: MultipartBody.Part
    ): Observable<ResponseBody>

    @POST("register/SendCustomerInformation")
    fun sendCustomerInfo(@Body body: RegistrationInfo): Observable<ResponseBody>

    /**
     * Retrofit leaves null file parts out of the multipart request. isPassport is a named part
     * converted by Gson, so it is sent as true or false.
     */
    @Multipart
    @POST("register/uploadRegistrationDocument")
    fun uploadDocuments(
        @Part msisdn: MultipartBody.Part,
        @Part("isPassport") isPassport: Boolean,
        @Part firstFile: MultipartBody.Part?,
        @Part secondFile: MultipartBody.Part?
    ): Observable<ResponseBody>

    @POST("register/sendVerificationCode")
    fun sendVerificationCode(@Body body: RegistrationSendVerification): Observable<ResponseBody>

    @POST("register/verifyCode")
    fun verifyCode(@Body body: RegistrationVerify): Observable<ResponseBody>

    /**
     * setRegistrationPassword and verifyUser reply with LoginResponse, the type whose stored value
     * Api reads the Authorization header from. Nothing in this interface stores it in preferences.
     */
    @POST("register/setPassword")
    fun setRegistrationPassword(@Body body: RegistrationPassword): Observable<LoginResponse>

    @POST("register/checkRegistrationFieldValidity")
    fun validateRegistration(@Body body: RegistrationValidation): Observable<ResponseBody>

    @POST("register/ResendVerificationCode")
    fun resendVerification(@Body body: ResendVerification): Observable<ResponseBody>

    @POST("register/VerifyUser")
    fun verifyUser(@Body body: VerifyUser): Observable<LoginResponse>


    // Setups

    @GET("setups/occupations")
    fun getOccupation(): Observable<List<Occupation>>

    @GET("setups/townships")
    fun getTownship(): Observable<List<Township>>


    // Account

    @GET("account/settings/profile")
    fun getProfile(): Observable<Profile>

    /**
     * updateProfile and sendProfileVerificationCode both post a whole Profile object.
     */
    @POST("account/settings/profile")
    fun updateProfile(@Body body: Profile): Observable<ResponseBody>

    @POST("account/settings/SendProfileValidationCode")
    fun sendProfileVerificationCode(@Body body: Profile): Observable<ResponseBody>

    @POST("account/settings/pushNotificationToken")
    fun sendPush(@Body body: PushToken): Observable<ResponseBody>

    @GET("account/status")
    fun getBalances(): Observable<Balances>

    @POST("account/autorenew")
    fun setAutoRenewal(@Body body: Autorenew): Observable<ResponseBody>

    @GET("account/history/usage")
    fun getMonths(): Observable<List<UsageMonthSummary>>

    /**
     * The path ends in a slash, so the query follows it: bssid "abc" gives
     * account/history/usageBssId/?bssid=abc.
     */
    @GET("account/history/usageBssId/")
    fun getUsageHistorybySims(@Query("bssid") bssid: String): Observable<List<UsageMonthSummary>>

    /**
     * Both arguments fill path segments: year y and monthId 3 give account/history/usage/y/3.
     */
    @GET("account/history/usage/{year}/{monthId}")
    fun getMonthUsage(@Path("year") year: Int, @Path("monthId") monthId: Int): Observable<UsageMonth>

    /**
     * Paged by query: page 2 requests account/history/transactions?page=2.
     */
    @GET("account/history/transactions")
    fun getPurchaseHistory(@Query("page") page: Int): Observable<List<Group<Purchase>>>

    @GET("account/notifications")
    fun getNotifications(): Observable<List<Notification>>

    @GET("account/promonotifications")
    fun getPromotionNotifications(): Observable<List<Notification>>

    @GET("account/NewNotificationCounts")
    fun getNewNotiCount(): Observable<NewNotificationCounts>

    @GET("account/parentChildSims")
    fun getSims(): Observable<Sims>

    /**
     * Gson encodes the String body as a JSON string literal, quotes included, not as raw text.
     */
    @POST("account/emergencyCredit")
    fun emergencyCredit(@Body emptyBody: String): Observable<ResponseBody>

    @GET("account/GetEmergencyCreditInformation")
    fun getEmergencyCreditInfo(): Observable<EmergencyCreditInformation>

    @GET("account/checkAccountStatus")
    fun checkAccountBlockStatus(): Observable<AccountBlockStatus>


    // Topup

    @GET("account/topup/amounts")
    fun getTopupAmounts(): Observable<List<Int>>

    /**
     * Shares its path with topupCreditCard, and only the HTTP method tells the two apart.
     */
    @GET("account/topup/cc")
    fun getCreditCards(): Observable<List<TopupCreditCard>>

    @POST("account/topup/cc")
    fun topupCreditCard(@Body body: TopupCreditCardRequest): Observable<TopupCreditCardTransaction>

    @POST("account/topup/voucher")
    fun topupVoucher(@Body body: TopupVoucherRequest): Observable<ResponseBody>

    @POST("account/topup/updateTopupLatLong")
    fun uploadLatLong(@Body latLong: LatLong): Observable<ResponseBody>


    // Friends

    @GET("account/friends")
    fun getFriends(): Observable<List<DataGiftingFriend>>

    /**
     * Like getFriends, addFriend and deleteFriend both reply with a full List<DataGiftingFriend>.
     */
    @POST("account/friends")
    fun addFriend(@Body friend: DataGiftingFriendRequest): Observable<List<DataGiftingFriend>>

    /**
     * The id is sent as a query: 7 gives account/friends?simId=7.
     */
    @DELETE("account/friends")
    fun deleteFriend(@Query("simId") friendId: Long): Observable<List<DataGiftingFriend>>

    /**
     * The TransferDataResponse returned here is also the body type of dataGiftingResendOTP, so the
     * same object can be posted back to resendVerificationCode.
     */
    @POST("account/friends/transferData")
    fun transferData(@Body body: TransferDataRequest): Observable<TransferDataResponse>

    @POST("account/friends/verifyTransferData")
    fun dataGiftingOTP(@Body body: TransferDataOTPVerifyRequest): Observable<ResponseBody>

    @POST("account/friends/resendVerificationCode")
    fun dataGiftingResendOTP(@Body body: TransferDataResponse): Observable<ResponseBody>


    // Info

    @GET("information/faq")
    fun getFaqAnswers(): Observable<List<FaqItem>>

    @GET("information/company")
    fun getCompanyInfo(): Observable<CompanyInfo>

    @GET("information/networkCoverage")
    fun getNetworkCoverage(): Observable<List<NetworkCoverage>>

    @GET("information/GetLocationAgreement")
    fun getLocationAgreement(): Observable<LocationAgreement>

    @GET("help/details")
    fun getHelpInfo(): Observable<SupportInfo>

    @GET("help/tickets")
    fun getTickets(): Observable<List<Ticket>>

    /**
     * An absolute URL replaces the base URL, so this call goes to that host whatever base URL the
     * service was built with. Gson parses the reply as a JSON string.
     */
    @GET("https://api-staging.example/account/settings/downloadNRC")
    fun downloadNRC(): Observable<String>

    /**
     * The file part may be null, in which case Retrofit leaves it out of the request.
     */
    @Multipart
    @POST("account/settings/UploadNRC")
    fun uploadNRC(@Part firstFile: MultipartBody.Part?): Observable<ResponseBody>

    /**
     * The path ends in a slash before the query: q "x" gives information/shopsearch/?q=x. Retrofit
     * URL-encodes the query value.
     */
    @GET("information/shopsearch/")
    fun getShops(@Query("q") q: String): Observable<List<Shop>>

    /**
     * The id fills the path: 42 gives information/shops/42.
     */
    @GET("information/shops/{id}")
    fun getShopDetails(@Path("id") id: Long): Observable<ShopDetails>

    /**
     * The leading slash makes this path relative to the host root, so any path segments of the
     * base URL, such as a trailing api/, are dropped.
     */
    @GET("/information/compatibility/brands")
    fun getBrands(): Observable<List<BrandCompatibility>>

    @GET("information/compatibility/devices/{brandId}")
    fun getCompatibleDevices(@Path("brandId") brandId: Long): Observable<List<CompatibleDevice>>

    @POST("getOTC/SentNotification")
    fun pushNotiForGetOtcSuccess(@Body body: GetPayOtcSuccessNotiRequest): Observable<ResponseBody>


    /**
     * These four promotion calls and getOnlyYouOffers all return List<Carousel> and differ only by
     * path.
     */
    @GET("shop/promotionsHome")
    fun getSpecialOffers(): Observable<List<Carousel>>

    @GET("shop/generalOffer")
    fun getGeneralOffers(): Observable<List<Carousel>>

    @GET("shop/promotionsDevices")
    fun getDevicesPromotions(): Observable<List<Carousel>>

    @GET("shop/promotionsPlans")
    fun getPlansPromotions(): Observable<List<Carousel>>

    /**
     * Plans and devices come grouped, as List<Group<...>>, while getPlan and getDevice fetch one
     * item by id.
     */
    @GET("shop/plans")
    fun getPlans(): Observable<List<Group<Plan>>>

    @GET("shop/devices")
    fun getDevices(): Observable<List<Group<Device>>>

    @GET("shop/plans/{id}")
    fun getPlan(@Path("id") id: Long): Observable<PlanItemInfo>

    @GET("shop/devices/{id}")
    fun getDevice(@Path("id") id: Long): Observable<DeviceItemInfo>

    @POST("shop/purchase")
    fun purchasePlan(@Body body: PurchasePlan): Observable<ResponseBody>

    @GET("shop/onlyYouOffers")
    fun getOnlyYouOffers(): Observable<List<Carousel>>

    @GET("shop/BasicOffers")
    fun getBasicOffers(): Observable<List<BasicOffer>>

    @GET("shop/advertisements")
    fun getAdvertisement(): Observable<List<Advertisement>>

    @GET("shop/addons/{id}")
    fun getPackage(@Path("id") id: Long): Observable<PackageItemInfo>


    // Account

    @POST("account/settings/password")
    fun changePassword(@Body body: ChangePassword): Observable<ResponseBody>

    /**
     * Takes the same ChangePassword body as changePassword, posted to the firstTime sub-path.
     */
    @POST("account/settings/password/firstTime")
    fun changeFirstTimePassword(@Body body: ChangePassword): Observable<ResponseBody>

    /**
     * The path ends in a slash, so the request goes to payment/api/ under the base URL.
     */
    @POST("payment/api/")
    fun createPaymentOrder(@Body body: GetPayOtcRequest): Observable<GetPayOtcResponse>

    @GET("PaymentSurvey/GetAll")
    fun getPaymentChannel(): Observable<List<PaymentChannel>>

    //Topup
    @POST("onepay/DirectPayment")
    fun topupOnepay(@Body body: TopupOnepayRequest):Observable<ResponseBody>

    /**
     * Like topupOnepay and topupSaiSaiPay, this posts a request type of its own and returns the
     * raw reply body rather than a typed model.
     */
    @POST("wavemoney/SendPaymentRequest")
    fun topupWaveMoney(@Body body:TopupWaveMoneyRequest):Observable<ResponseBody>

    @POST("SaiSaiPay/RequestPayment")
    fun topupSaiSaiPay(@Body body:TopupSaiSaiPayRequest):Observable<ResponseBody>

    //referral
    @GET("referral/getStatus")
    fun getReferralInfo():Observable<ReferralStatus>

    @POST("referral/sendInvites")
    fun sendReferralInvite(@Body contacts : ReferralContacts):Observable<InvitationResult>



}
