/*
 * Keeps one shared auIdLoginLOLa client behind a lazily created singleton and forwards login,
 * token, cancel and logout calls to it, logging each result code before returning the result
 * unchanged. Callers get the instance from obtain, and every method works on the same loginClient,
 * so setup done through initialize carries over to later calls. Tokens are packed into one JSON
 * string and passed to the client's secure storage, where only a result code of 0 counts as
 * success.
 */
package com.lanretix.dezilla.common

import android.app.Activity
import android.content.Context
import com.lanretix.android.lola.auIdLoginLOLa
import org.json.JSONException
import org.json.JSONObject

class LOLaKppHelper private constructor(context: Context) {

    /**
     * Created once per instance; since obtain keeps a single instance, every caller shares this
     * client.
     */
    private val loginClient = auIdLoginLOLa()

    fun cancelInForeground(): auIdLoginLOLa.Result {
        LogUtil.logDebug(TAG, "LOLa KPP : cancelInForeground:$loginClient")
        val result = loginClient.cancelInForeground()
        LogUtil.logDebug(TAG, "LOLa KPP : cancelInForeground : result:" + result.code)
        return result
    }

    /**
     * The context argument is not used; deleting data is done only by calling logout on the
     * client.
     */
    fun deleteData(context: Context): auIdLoginLOLa.Result {
        val result = loginClient.logout()
        LogUtil.logDebug(TAG, "LOLa KPP : deleteData : result desc:" + result.code)
        return result
    }

    fun getAuthToken(callback: auIdLoginLOLa.AuthTokenCallback): auIdLoginLOLa.Result {
        LogUtil.logDebug(TAG, "LOLa KPP : getAuthToken")
        val result = loginClient.getAuthToken(null, callback)
        LogUtil.logDebug(TAG, "LOLa KPP : getAuthToken : result desc:" + result.code)
        return result
    }

    fun getRefreshAuthToken(callback: auIdLoginLOLa.AuthTokenCallback): auIdLoginLOLa.Result {
        LogUtil.logDebug(TAG, "LOLa KPP : getRefreshAuthToken")
        val result = loginClient.refreshAuthToken(callback)
        LogUtil.logDebug(TAG, "LOLa KPP : getRefreshAuthToken : result desc:" + result.code)
        return result
    }

    /**
     * Returns the client's isLoggedIn state rather than a separate check for a stored refresh
     * token.
     */
    fun hasRefreshToken(): Boolean {
        LogUtil.logDebug(TAG, "LOLa KPP : refreshTokenExists$loginClient")
        val result = loginClient.isLoggedIn()
        LogUtil.logDebug(TAG, "LOLa KPP : refreshTokenExists : result:$result")
        return result
    }

    fun requestAuthentication(
        activity: Activity,
        callback: auIdLoginLOLa.OidcCallback
    ): auIdLoginLOLa.Result {
        LogUtil.logDebug(TAG, "LOLa KPP : getRequestAuthentication")
        // A fresh OidcParam is built on each call with the same fixed scope, authzUrl and
        // cocoaParam values.
        val param = auIdLoginLOLa.OidcParam()
        param.scope = "openid"
        param.authzUrl = "com.example.app://auidlogin"
        param.cocoaParam = "svc_charge"
        val result = loginClient.startOidcLogin(activity, param, callback)
        LogUtil.logDebug(TAG, "LOLa KPP : getRequestAuthentication : result desc:" + result.code)
        return result
    }

    fun initialize(context: Context): auIdLoginLOLa.Result {
        val result = loginClient.initialize(context, kppKey)
        // Any nonzero code is logged as an error, and the result is returned to the caller either
        // way.
        if (result.code != 0) {
            LogUtil.logError(TAG, "LOLa init failed")
        }
        LogUtil.logDebug(TAG, "LOLa init:" + result.code)
        return result
    }

    private fun storeSecureData(storeData: String): Boolean {
        val result = loginClient.storeSecureString(storeData)
        // Only a result.code of 0 counts as stored; every other value returns false.
        if (result.code == 0) {
            LogUtil.logDebug(TAG, "storeSecureString succeeded")
            return true
        } else if (result.code == 10) {
            LogUtil.logError(TAG, "storeSecureString failed")
            loginClient.logout()
            return false
        }
        LogUtil.logError(TAG, "storeSecureString failed")
        return false
    }

    fun storeTokens(
        accessToken: String?,
        idToken: String?,
        auoneToken: String?,
        auoneUrl: String?
    ): Boolean {
        val jsonObject = JSONObject()
        return try {
            // With org.json, putting a null value leaves that key out, so null tokens are absent
            // from the stored JSON rather than stored as null.
            jsonObject
                .put("accessToken", accessToken)
                .put("idToken", idToken)
                .put("auoneToken", auoneToken)
                .put("auoneUrl", auoneUrl)
            storeSecureData(jsonObject.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
            false
        }
    }


    companion object {
        private const val TAG = "LOLaKppHelper"
        private val kppKey = "YOUR_APP_KEY"
        private var instance: LOLaKppHelper? = null

        @JvmStatic
        @Synchronized
        fun obtain(context: Context): LOLaKppHelper {
            // Only the first call's context reaches the constructor; later calls return the
            // existing instance and ignore their context, and @Synchronized keeps two threads from
            // creating two instances.
            if (instance == null) {
                LogUtil.logDebug(TAG, "LOLa KPP : getInstance create context:$context")
                instance = LOLaKppHelper(context)
            }
            return instance as LOLaKppHelper
        }
    }

}
