/*
 * Checks parameter builders reached through MultiTaskHandler with different kind numbers. Valid
 * inputs must come back unchanged, and bad combinations must throw GeneralSecurityException with a
 * telling message. aesCtrHmac builds AES-CTR-HMAC parameters from key objects of a chosen byte
 * length. fails asserts both the exception type and a substring of its message.
 */
package app.bridge

import com.google.android.gms.internal.firebase_auth_api.A3
import com.google.android.gms.internal.firebase_auth_api.D4
import com.google.android.gms.internal.firebase_auth_api.E4
import com.google.android.gms.internal.firebase_auth_api.F4
import com.google.android.gms.internal.firebase_auth_api.Z2_2
import com.google.android.gms.internal.firebase_auth_api.d0_2
import com.google.android.gms.internal.firebase_auth_api.f6
import com.google.android.gms.internal.firebase_auth_api.i0_2
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CryptoParametersTest {
  /**
   * Only the array length is used by the size checks below.
   */
  private fun key(size: Int) = d0_2(i0_2(ByteArray(size)))

  private fun aesCtrHmac(variant: Z2_2, id: Int?, aesKeySize: Int = 16) =
    MultiTaskHandler(15, A3(16, 32, variant), key(aesKeySize), key(32), id).buildAesCtrHmacParameters()

  private fun fails(message: String, build: () -> Unit) {
    val e = assertThrows(GeneralSecurityException::class.java) { build() }
    assertTrue(e.message, e.message!!.contains(message))
  }

  @Test
  fun buildersKeepTheirValues() {
    // With id 0x01020304 the prefix is one leading byte followed by the id, high byte first.
    // Z2_2.A gives 1,1,2,3,4 and Z2_2.B gives 0,1,2,3,4, while Z2_2.C with no id gives an empty
    // prefix.
    assertArrayEquals(byteArrayOf(1, 1, 2, 3, 4), aesCtrHmac(Z2_2.A, 0x01020304).outputPrefix.a)
    assertArrayEquals(byteArrayOf(0, 1, 2, 3, 4), aesCtrHmac(Z2_2.B, 0x01020304).outputPrefix.a)
    assertEquals(0, aesCtrHmac(Z2_2.C, null).outputPrefix.a.size)
    // setDefaultTagSize supplies the tag size, without which buildAesGcmParameters fails, as the
    // "Tag size is not set" case shows.
    val gcm = MultiTaskHandler(16).apply { setKeySize(32); setIvSize(16); setDefaultTagSize() }.buildAesGcmParameters()
    assertEquals(listOf(32, 16), listOf(gcm.keySize, gcm.ivSize))
    assertSame(Z2_2.F, gcm.variant)
    // Calling resetIvSize after setIvSize(16) still builds; only the key size and variant are
    // checked.
    val gcmKey = MultiTaskHandler(17).apply { setKeySize(24); setIvSize(16); resetIvSize(); setDefaultTagSize() }.buildAesGcmKeyParameters()
    assertEquals(24, gcmKey.keySize)
    assertSame(Z2_2.I, gcmKey.variant)
    val aead = D4("AES_256_GCM")
    val hpke = MultiTaskHandler(0, F4.h, E4.d, aead, Z2_2.A).buildHpkeParameters()
    assertEquals(listOf(F4.h, E4.d, aead, Z2_2.A), listOf(hpke.kem, hpke.kdf, hpke.aead, hpke.variant))
    // second and third are assigned directly as tag size and hash type, and they come back as
    // tagSize and hashType.
    val hmac = MultiTaskHandler(20).apply { setKeySize(32); second = 32; third = f6.d }.buildHmacParameters()
    assertEquals(listOf(32, 32, f6.d, Z2_2.u0), listOf(hmac.keySize, hmac.tagSize, hmac.hashType, hmac.variant))
  }

  @Test
  fun badCombinationsThrow() {
    // A 24-byte AES key against parameters that declare 16 bytes fails with a size mismatch.
    fails("AES key size mismatch") { aesCtrHmac(Z2_2.A, 1, aesKeySize = 24) }
    // Z2_2.C refuses an id and Z2_2.A requires one, and each mismatch throws.
    fails("Cannot create key with ID requirement") { aesCtrHmac(Z2_2.C, 1) }
    fails("Cannot create key without ID requirement") { aesCtrHmac(Z2_2.A, null) }
    // Key size 15 throws InvalidAlgorithmParameterException. For the tag, 9 is below the 10-byte
    // floor, and 21 is over the 20-byte limit that applies with f6.b.
    assertThrows(InvalidAlgorithmParameterException::class.java) { MultiTaskHandler(20, 15, 16, f6.d, null).buildHmacParameters() }
    fails("must be at least 10 bytes") { MultiTaskHandler(20, 16, 9, f6.d, null).buildHmacParameters() }
    fails("at most 20 bytes for SHA1") { MultiTaskHandler(20, 16, 21, f6.b, null).buildHmacParameters() }
    // A KDF of HKDF-SHA512 is rejected because only SHA256 is accepted.
    fails("Only SHA256 KDF") { MultiTaskHandler(0, F4.h, E4("HKDF-SHA512"), D4("AES_256_GCM"), Z2_2.A).buildHpkeParameters() }
    fails("Tag size is not set") { MultiTaskHandler(16).apply { setKeySize(16); resetIvSize() }.buildAesGcmParameters() }
    // setKeySize and setIvSize check their input at once, so 20 and 8 throw at the setter rather
    // than at build.
    assertThrows(InvalidAlgorithmParameterException::class.java) { MultiTaskHandler(16).setKeySize(20) }
    fails("Invalid IV size in bytes 8") { MultiTaskHandler(16).setIvSize(8) }
  }
}
