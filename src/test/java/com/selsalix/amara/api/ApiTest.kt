package com.selsalix.amara.api

import org.robolectric.RuntimeEnvironment
import com.selsalix.amara.BackendTest
import com.selsalix.amara.Config
import com.selsalix.amara.await
import com.selsalix.amara.model.Login
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class ApiTest : BackendTest() {
    private val service get() = Api.getAppService(RuntimeEnvironment.getApplication(), Config.defaultApiEndpoint)

    @Test
    fun loginReturnsTheAccountsLogin() {
        val response = service.login(Login("8900000001", "pass1234")).await().getOrThrow()

        assertEquals(backend.account("8900000001").token, response.authorization)
        assertEquals(false, response.shouldChangePassword)
    }

    @Test
    fun wrongPasswordReachesTheErrorSubject() {
        val errors = Api.errorSubject.test()

        val result = service.login(Login("8900000001", "wrong")).await()

        assertTrue(result.exceptionOrNull() is HttpException)
        assertEquals(ErrorResponse.ErrorCode.wrongLoginPassword, errors.values().single().fields.single().error)
    }
}
