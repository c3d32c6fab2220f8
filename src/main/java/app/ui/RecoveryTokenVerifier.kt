/*
 * Checks a signed recovery token found in free text and turns it into a RecoveryToken. parseToken
 * pulls out two base64url parts. It verifies the second as an ECDSA SHA-256 signature, over a
 * fixed prefix plus the first, using the given key, which must be on the P-256 curve. Only then
 * does it parse the first part as JSON and check its fields. Every rejection goes through fail(),
 * so callers get the same ApiException whatever the cause.
 */
package app.ui

import java.math.BigDecimal
import java.math.BigInteger
import java.net.URI
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlin.math.abs
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

object RecoveryTokenVerifier {
    private val tokenPattern = Regex("""rantau-recovery-1:([A-Za-z0-9_-]+)\.([A-Za-z0-9_-]+)""")
    private val originPattern =
        Regex("""https://[a-z0-9]+(?:[a-z0-9.-]*[a-z0-9])?(?::[1-9][0-9]{0,4})?/v1""")

    fun parseToken(text: String, publicKey: String): RecoveryToken {
        // Caps the input at 8192 characters before the regex scan.
        if (text.length > 8192) fail()
        // find rather than matches, so the token may sit inside other text; only the first match
        // is used.
        val match = tokenPattern.find(text) ?: fail()
        val token = match.value
        if (token.length > 4096) fail()

        val payload = try {
            Base64.getUrlDecoder().decode(match.groupValues[1])
        } catch (error: IllegalArgumentException) {
            // The regex already limits the alphabet, but a part whose length can't be base64 (one
            // leftover character) still throws here.
            fail()
        }
        val signature = try {
            Base64.getUrlDecoder().decode(match.groupValues[2])
        } catch (error: IllegalArgumentException) {
            fail()
        }

        val verified = try {
            // The key is standard (not URL-safe) base64 of an X.509 SubjectPublicKeyInfo encoding.
            val publicKeySpec = X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))
            val key = KeyFactory.getInstance("EC").generatePublic(publicKeySpec) as ECPublicKey
            val expectedParameters = AlgorithmParameters.getInstance("EC").apply {
                init(ECGenParameterSpec("secp256r1"))
            }.getParameterSpec(ECParameterSpec::class.java)
            val actual = key.params
            // Matching curve, generator, order and cofactor against secp256r1 rejects EC keys on
            // any other curve.
            if (
                actual.curve == expectedParameters.curve &&
                    actual.generator == expectedParameters.generator &&
                    actual.order == expectedParameters.order &&
                    actual.cofactor == expectedParameters.cofactor
            ) {
                Signature.getInstance("SHA256withECDSA").apply {
                    initVerify(key)
                    // The prefix is fed before the payload, so the signature has to cover both; a
                    // signature made over the bare payload fails.
                    update("rantau-api-recovery-v1\n".toByteArray(Charsets.UTF_8))
                    update(payload)
                }.verify(signature)
            } else {
                false
            }
        } catch (error: Exception) {
            // Bad key text, a non-EC key, or a malformed signature all end here as false and then
            // in fail().
            false
        }
        if (!verified) fail()

        val object_ = try {
            JSONObject(payload.toString(Charsets.UTF_8))
        } catch (error: Exception) {
            fail()
        }
        // Signature checks come first, so JSON is only parsed from signed payloads.
        val schema = object_.opt("schema").safePositiveLong() ?: fail()
        if (schema != 1L) fail()
        val version = object_.opt("version").safePositiveLong() ?: fail()
        val issued = object_.opt("issued").safePositiveLong() ?: fail()
        val expires = object_.opt("expires").safePositiveLong() ?: fail()
        // The lifetime may be at most 31*24*60*60 = 2,678,400 units. For example, issued 1000 with
        // expires 2679400 passes, while one more unit fails.
        if (version < 1L || expires <= issued || expires - issued > 31L * 24L * 60L * 60L) fail()

        val originsValue = object_.opt("origins") as? JSONArray ?: fail()
        val origins = List(originsValue.length()) { originsValue.opt(it) }
        // Needs 1 to 8 origins, each a valid origin string, with no two strings equal.
        if (origins.size !in 1..8 || !origins.all { it.isValidOrigin() } || origins.toSet().size != origins.size) {
            fail()
        }
        return RecoveryToken(
            token,
            payload,
            version,
            issued,
            expires,
            ArrayList(origins.map { it as String }),
        )
    }

    /**
     * Gives one error message, the lowercase name of TimeCheckResult.INVALID, for every rejection.
     */
    private fun fail(): Nothing = throw ApiException(TimeCheckResult.INVALID.name.lowercase())

    /** Whole numbers within the JavaScript safe integer range; anything else gives null. */
    private fun Any?.safePositiveLong(): Long? = when (this) {
        is Int -> toLong()
        is Long -> this
        is Short -> toLong()
        is Byte -> toLong()
        is BigInteger -> if (bitLength() < 63) toLong() else null
        is BigDecimal -> try {
            // toBigIntegerExact throws for 1.5, which gives null, while 2.00 gives 2. Despite the
            // helper's name, negative whole numbers inside the range are returned.
            toBigIntegerExact().let { if (it.bitLength() < 63) it.toLong() else null }
        } catch (error: ArithmeticException) { null }
        is Double -> if (!isFinite() || this != floor(this) || abs(this) > 9007199254740991.0) null else toLong()
        is Float -> if (!isFinite() || this != floor(this) || abs(this) > 9007199254740991.0) null else toLong()
        else -> null
    }?.takeIf { it >= -9007199254740991L && it < 9007199254740992L }

    /**
     * The regex requires https, a lowercase host, an optional port without a leading zero, and the
     * path exactly /v1. URI then rejects ports the regex lets through, such as :70000, and hosts
     * it cannot read as a server name, which leave host null.
     */
    private fun Any?.isValidOrigin(): Boolean {
        if (this !is String || !originPattern.matches(this)) return false
        return try {
            val uri = URI(this)
            !uri.host.isNullOrBlank() && (uri.port == -1 || uri.port in 1..65535)
        } catch (error: Exception) {
            false
        }
    }
}
